package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.errors.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.Credentials;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 Service request class for making REST calls.
 */
public class WebRequest {

  private static String TAG = "WebRequest";

  /**
   * Runs the request on a worker thread and reports the outcome on the main thread.
   * isRetriedRequest is true only on the one automatic re-send after a 401, so a second 401 is
   * never retried.
   */
  private static void sendRequest(final Activity activity, final Map<String, String> additionalHeaders,
                                  final HttpMethod method,
                                  final String path, final JSONObject query, final JSONObject body,
                                  final LcdWebViewManager.WebViewCallback callback, final boolean isRetriedRequest) {

    // doInBackground runs off the main thread, and onPostExecute runs on it, so every callback is
    // invoked on the UI thread.
    new AsyncTask<Void, Void, ResponseResult>() {

      @Override
      protected ResponseResult doInBackground(Void... params) {
        HttpURLConnection c = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        ResponseResult result;

        try {
          Uri.Builder builder = new Uri.Builder();
          builder.scheme("https")
              .encodedAuthority(LcdWebViewManager.getHost())
              .path(path);

          // Append query parameters...
          if (query != null) {
            Iterator<String> keys = query.keys();
            while (keys.hasNext()) {
              try {
                String key = keys.next();
                builder.appendQueryParameter(key, query.getString(key));
              } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
              }
            }
          }

          URL url = new URL(builder.build().toString());
          c = (HttpURLConnection) url.openConnection();
          // A chunk length of 0 picks the default chunk size. The body is streamed instead of
          // buffered, and no Content-Length header is sent.
          c.setChunkedStreamingMode(0);
          c.setRequestMethod(method.name());
          // Redirects are not followed. A 3xx status lands in the generic error branch of
          // handleResponse.
          c.setInstanceFollowRedirects(false);
          c.setRequestProperty("Accept-Charset", "UTF-8");
          // The token is read when each request is built, so a retry sent after a session refresh
          // uses whatever token is current then.
          c.setRequestProperty("Authorization", "Bearer " + Credentials.getAccessToken());
          c.setRequestProperty("X-LCD-BundleId", Capabilities.getBundleId());
          c.setRequestProperty("X-LCD-SignatureHash", Capabilities.getSignatureHash());
          c.setRequestProperty("Accept", "application/json");
          c.setRequestProperty("Content-Type", "application/json");

          // Include the additional headers...
          if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
              // setRequestProperty replaces an existing value, so a caller header with the same
              // name overrides the standard header set above.
              c.setRequestProperty(entry.getKey(), entry.getValue());
            }
          }

          // The limit is 10 000 ms for the connection and 10 000 ms for each read. A timeout is an
          // IOException, which ends up as status 0.
          c.setConnectTimeout(10000);
          c.setReadTimeout(10000);

          // Only POST and PUT send a body. A body passed with GET or DELETE is ignored.
          if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            c.setDoOutput(true);
            if (body != null) {
              writer = new BufferedWriter(new OutputStreamWriter(c.getOutputStream(), "UTF-8"));
              writer.write(body.toString());
              writer.flush();
            }
          }

          // Get Status code.
          int responseCode = c.getResponseCode();

          // getErrorStream may return null. In that case the body stays "".
          InputStream responseBodyStream = null;
          try {
            // Get stream of statusCode 2XX.
            responseBodyStream = c.getInputStream();
          } catch (FileNotFoundException fileNotFoundException) {
            // Get stream of statusCode 4XX and 5XX.
            responseBodyStream = c.getErrorStream();
          }

          String responseBody = "";
          if (responseBodyStream != null) {
            reader = new BufferedReader(new InputStreamReader(responseBodyStream, "UTF-8"));
            StringBuilder responseStringBuilder = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so a multi-line body arrives joined into one line.
            while ((line = reader.readLine()) != null) {
              responseStringBuilder.append(line);
            }
            responseBody = responseStringBuilder.toString();
          }

          result = new ResponseResult(responseCode, responseBody);

        } catch (MalformedURLException mue) {
          Logger.errorWithThrowable(TAG, mue.getMessage(), mue);
          // Status 0 marks a transport failure. handleResponse maps it to NETWORK_ERROR, with the
          // exception message as the body.
          result = new ResponseResult(0, mue.getLocalizedMessage());
        } catch (IOException ioe) {
          Logger.errorWithThrowable(TAG, ioe.getMessage(), ioe);
          result = new ResponseResult(0, ioe.getLocalizedMessage());
        } finally {
          if (c != null) {
            c.disconnect();
          }
          if (writer != null) {
            try {
              writer.close();
            } catch (IOException ioe) {
              Logger.errorWithThrowable(TAG, ioe.getMessage(), ioe);
              result = new ResponseResult(0, ioe.getLocalizedMessage());
            }
          }
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException ioe) {
              Logger.errorWithThrowable(TAG, ioe.getMessage(), ioe);
              result = new ResponseResult(0, ioe.getLocalizedMessage());
            }
          }
        }
        return result;
      }

      @Override
      protected void onPostExecute(ResponseResult response) {
        handleResponse(response);
      }

      // Branches are checked in this order: no callback, transport failure, 2xx, 401, then any
      // other status. With a null callback the response is dropped.
      protected void handleResponse(final ResponseResult response) {

        if (callback == null) {
          return;
        }

        if (response.getStatusCode() == 0) {
          callback.onFailure(new ApiError(LCDError.ErrorType.NETWORK_ERROR, response.getStatusCode(), response.getBody()));
          return;
        }

        if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
          JSONObject responseJsonObject = new JSONObject();
          try {
            // A 2xx with an empty body succeeds with an empty JSONObject.
            if (response.getBody() != null && !response.getBody().isEmpty()) {
              responseJsonObject = new JSONObject(response.getBody());
            }
          } catch (JSONException jsonEx) {
            Logger.errorWithThrowable(TAG, jsonEx.getMessage(), jsonEx);
            // A 2xx body that is not a JSON object is reported as code 500, not the real status.
            callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, 500, jsonEx.getLocalizedMessage()));
            return;
          }

          callback.onSuccess(responseJsonObject);
        } else if (response.getStatusCode() == 401) {
          // Invalid / expired credentials was presented... This can be handled by returning a new bearer
          // token with a refreshed expiration time and try the request again...

          if (!isRetriedRequest && activity != null) {

            // Refreshes the session once. This needs an Activity, so with a null activity the 401
            // goes straight to the caller.
            Credentials.requestSession(activity, Credentials.LifecycleEvent.START,
                    new LcdWebViewManager.WebViewCallback() {
                      @Override
                      public void onSuccess(final JSONObject result) {
                        // If the original request was to get a new bearer token, then send the credential details
                        // from it. Otherwise, try the request again.

                        if ("/session".equals(path)) {
                          // When the request that got the 401 was itself "/session", the refreshed
                          // session result is the answer, so nothing is re-sent.
                          callback.onSuccess(result);
                        } else {
                          // Re-sends with identical arguments and marks the request as retried,
                          // which limits the refresh loop to one round.
                          WebRequest.sendRequest(activity, additionalHeaders, method, path, query, body, callback, true);
                        }
                      }

                      @Override
                      public void onFailure(final LCDError error) {
                        callback.onFailure(error);
                      }
                    }
            );
          } else {
            // A 401 that was already retried, or that has no activity, is passed to the caller
            // with the server body.
            callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, response.getStatusCode(), response.getBody()));
          }
        } else {
          String errorMessage = response.getBody();

          if (response.getStatusCode() == 503) {
            // For a 503 the server body is replaced by this fixed message.
            errorMessage = "This application is temporarily over its serving quota. Please try again later.";
          }

          callback.onFailure(new ApiError(LCDError.ErrorType.LCD_ERROR, response.getStatusCode(), errorMessage));
        }
      }
    }.execute();
  }

  /**
   * Sends a REST request.
   *
   * @param additionalHeaders Additional HTTP header key-value pairs that needs to be added to the request. Can optionally
   *                          be null.
   * @param method            HTTP method - Supported Http Methods are GET, POST, PUT, DELETE.
   * @param path              URI of the request
   * @param query             JSONObject specifying the Query string key-value pairs. Can optionally be null. For e.g.
   *                          Setting this to {accessToken:456} would result in "?accessToken=456" being appended to the URI.
   * @param body              JSONObject specifying the request body. Can optionally be null.
   * @param callback          Function callback that will be invoked when the operation completes
   */
  public static void executeWithHeaders(Activity activity, final Map<String, String> additionalHeaders, HttpMethod method,
                              final String path, JSONObject query, JSONObject body,
                              LcdWebViewManager.WebViewCallback callback) {
    sendRequest(activity, additionalHeaders, method, path, query, body, callback, false);
  }

  /**
   * Sends a REST request. The standard headers will be included automatically.
   *
   * @param method   HTTP method - Supported Http Methods are GET, POST, PUT, DELETE.
   * @param path     URI of the request
   * @param query    JSONObject specifying the Query string key-value pairs. Can optionally be null. For e.g.
   *                 Setting this to {accessToken:456} would result in "?accessToken=456" being appended to the URI.
   * @param body     JSONObject specifying the request body. Can optionally be null.
   * @param callback Function callback that will be invoked when the operation completes
   */
  public static void execute(Activity activity, HttpMethod method, String path, JSONObject query, JSONObject body,
                              LcdWebViewManager.WebViewCallback callback) {
    // Same as executeWithHeaders with no extra headers.
    sendRequest(activity, null, method, path, query, body, callback, false);
  }

  private static class ResponseResult {
    /**
     * The only constructor assigns both fields, so these defaults are never read.
     */
    private int statusCode = 500;
    private String body = "Internal SDK error";

    ResponseResult(int statusCode, String body) {
      this.statusCode = statusCode;
      this.body = body;
    }

    int getStatusCode() {
      return this.statusCode;
    }

    String getBody() {
      return this.body;
    }
  }

  /**
   * name() is sent as the HTTP method string, so each constant must match an HTTP verb exactly.
   */
  public static enum HttpMethod {GET, PUT, POST, DELETE};
}
