/*
 * Asks for development-server credentials in a dialog and keeps them in private SharedPreferences.
 * The static context must be set to an Activity before any call: the dialog casts it, and both
 * storage methods read preferences through it. The dialog pre-fills the last saved values and
 * shows their date in its title. OK saves the values with today's Tokyo date only when they
 * changed, then notifies the listener; Cancel only notifies. loadCredentials returns either all
 * three stored values or null.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DotDevServerAuthenticationManager {
    /**
     * Must be an Activity by the time showCredentialsInputView runs, because it is cast to
     * Activity there; any other Context type throws ClassCastException.
     */
    public static Context context;
    
    final static String credentialsSharedPreferencesFileName = "dff-dev.credentials";
    final static String usernameSharedPreferencesKey = "dff-dev.server_authentication.username";
    final static String passwordSharedPreferencesKey = "dff-dev.server_authentication.password";
    final static String updatedAtSharedPreferencesKey = "dff-dev.server_authentication.updated_at";

    public static void showCredentialsInputView(final OnInputListener listener) {
        // 以前に入力された内容を用意.
        final DotDevServerAuthentication lastCredentials = loadCredentials();
        String dialogTitle = "Last Updated:";
        if (lastCredentials != null) {
            dialogTitle += lastCredentials.getUpdatedAt();
        } else {
            dialogTitle += "----/--/--";
        }
        
        // レイアウトを用意.
        final Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout and the two field ids are resolved by name at runtime from the app's own
        // resources.
        int layoutID = context.getResources().getIdentifier("dev_server_authentication_dialog", "layout", context.getPackageName());
        int usernameViewID = context.getResources().getIdentifier("username", "id", context.getPackageName());
        int passwordViewID = context.getResources().getIdentifier("password", "id", context.getPackageName());
        View view = inflater.inflate(layoutID, null);
        final EditText usernameView = view.findViewById(usernameViewID);
        final EditText passwordView = view.findViewById(passwordViewID);
        if (lastCredentials != null) {
            usernameView.setText(lastCredentials.getUsername());
            passwordView.setText(lastCredentials.getPassword());
        }
        
        // ダイアログ生成.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder
            .setTitle(dialogTitle)
            .setMessage("Please enter username and password for the development server.")
            .setView(view)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onInputCanceled();
                    }
                }
            })
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String username = usernameView.getText().toString();
                    String password = passwordView.getText().toString();
                    // Unchanged credentials are not saved again, so the stored date still shows
                    // when the values last actually changed.
                    if ((lastCredentials != null) &&
                        username.equals(lastCredentials.getUsername()) &&
                        password.equals(lastCredentials.getPassword())) {
                        if (listener != null) {
                            listener.onInputCompleted();
                        }
                        return;
                    }
                    // Both the calendar and the formatter use Asia/Tokyo, so the stored date is
                    // Tokyo's date whatever the device's zone; a save late in the UTC evening
                    // records the next day.
                    TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
                    Calendar cal = Calendar.getInstance(tz);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    sdf.setTimeZone(tz);
                    String today = sdf.format(cal.getTime());
                    saveCredentials(username,password,today);
                    if (listener != null) {
                        listener.onInputCompleted();
                    }
                }
            })
            .show();
    }
    
    private static void saveCredentials(String username, String password, String updatedAt){
        SharedPreferences.Editor editor = 
            context.getSharedPreferences(credentialsSharedPreferencesFileName, Context.MODE_PRIVATE).edit();
        editor.putString(usernameSharedPreferencesKey, username);
        editor.putString(passwordSharedPreferencesKey, password);
        editor.putString(updatedAtSharedPreferencesKey,updatedAt);
        // commit writes synchronously, so a loadCredentials call right after sees the new values.
        editor.commit();
    }
    
    public static DotDevServerAuthentication loadCredentials(){
        SharedPreferences sp = context.getSharedPreferences(credentialsSharedPreferencesFileName, Context.MODE_PRIVATE);
        String username = sp.getString(usernameSharedPreferencesKey, null);
        String password = sp.getString(passwordSharedPreferencesKey, null);
        String updatedAt = sp.getString(updatedAtSharedPreferencesKey, null);
        // If any one of the three keys is missing, the result is null, so a partial record never
        // reaches the dialog.
        if((username == null) || (password == null) || (updatedAt == null)){
            return null;
        }else{
            return new DotDevServerAuthentication(username, password, updatedAt);
        }
    }
    
    /**
     * Callback for the dialog's two buttons; both call sites skip it when the listener is null.
     */
    interface OnInputListener {
        public void onInputCompleted();
        public void onInputCanceled();
    }
}
