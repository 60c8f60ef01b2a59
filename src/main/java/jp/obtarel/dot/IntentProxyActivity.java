/*
 * Acts as a pass-through entry point: on every resume it starts the Dot activity and then finishes
 * itself. When the incoming intent has a URI, the URI's query parameters and the intent's string
 * extras are merged into one JSON object, which is passed on as the "getquery" extra. A Twitter
 * callback URI also adds its oauth_verifier as a separate extra. onNewIntent replaces the stored
 * intent so that onResume reads the latest one.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

public class IntentProxyActivity extends Activity{

    private final static String TAG = "Dot";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would still return the intent that first launched
        // the activity.
        setIntent(intent);
    }

	@Override
	public void onResume() {
        DotQualityTracking.Log.i( TAG, "IntentProxyActivity.onResume called" );
		super.onResume();

        // Created before the data check, so Dot is started even when there is no URI; in that case
        // no extras are forwarded.
        Intent i = new Intent( this, Dot.class );

        // save getquery pattern
        if( this.getIntent() != null && this.getIntent().getData() != null ){
            Uri data = this.getIntent().getData();

            // For the Twitter callback URL, oauth_verifier is also passed on as its own extra
            // (null when the player declined).
            if (TwitterBridge.twitterCallbackURL != null
                    && this.getIntent().getData().toString().startsWith(
                            TwitterBridge.twitterCallbackURL)) {
                // getQueryParameter returns the decoded value, or null when the parameter is
                // absent.
                String verifier = this.getIntent().getData().getQueryParameter(
                        "oauth_verifier");
                i.putExtra("twitter_oauth_verifier", verifier);
            }

            // Build JSON query object
            StringBuilder queryJson = new StringBuilder();
            ArrayList<String> queryNames = getQueryParameterNameList( data );
            if(queryNames!=null && queryNames.size()>0)
            {
                queryJson.append("{");
                for(String k : queryNames)
                {
                    // Each pair is written as "name":"value" followed by a comma, and the trailing
                    // comma is dropped afterwards. For example, ?a=1&b=x"y becomes
                    // {"a":"1","b":"x\"y"}. A name with no value yields the text "null" inside the
                    // quotes.
                    queryJson.append( String.format("\"%s\":\"%s\",",escapeJson(k),escapeJson(data.getQueryParameter(k))) );
                }
                queryJson.deleteCharAt(queryJson.length()-1);
                queryJson.append("}");
            }
            Bundle extras = this.getIntent().getExtras();
            if( extras != null )
            {

                Set<String> keywords = extras.keySet();

                //puts it on the end of the getquery string
                if( queryJson.length() > 0 )
                {
                    // Turns the closing brace into a comma, so the extras continue the same object
                    // instead of starting a second one.
                    queryJson.setCharAt(queryJson.length()-1, ',');
                }
                else
                {
                    queryJson.append("{");
                }

                for( String k : keywords )
                {
                    // Bundle.getString returns null for non-string extras, so these are written as
                    // the string "null".
                    queryJson.append( String.format("\"%s\":\"%s\",",escapeJson(k),escapeJson(extras.getString(k))) );
                }
                queryJson.deleteCharAt(queryJson.length()-1);
                queryJson.append("}");
            }

            if( queryJson.length() > 0 )
            {
                i.putExtra("getquery", new String(queryJson) );
            }
        }
        startActivity( i );
		if( !this.isFinishing() ){
        this.finish();
	}
	}

    // Escapes backslashes and quotes so a value stays inside its JSON string.
    private static String escapeJson( String value )
    {
        // Null is returned unchanged, and String.format then prints it as the four letters null.
        if ( value == null )
        {
            return null;
        }
        return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
    }

    private ArrayList<String> getQueryParameterNameList( Uri data )
    {
        String query = data.getEncodedQuery();
        if ( query == null )
        {
            return null;
        }


        ArrayList<String> queryNames = new ArrayList<String>();
        int start = 0;
        do
        {
            int next = query.indexOf( '&', start );
            int end = ( next == -1 )
                    ? query.length()
                    : next;

            int separator = query.indexOf( '=', start );
            // indexOf can find an '=' in a later piece, so it only counts when it lies before this
            // piece's end.
            if ( separator <= end && separator != -1 )
            {
                String name = query.substring( start, separator );
                queryNames.add( Uri.decode( name ) );
            }

            start = end + 1;
        }
        while ( start < query.length() );

        return queryNames;
    }

}
