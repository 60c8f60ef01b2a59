/*
 * Shows a non-cancelable list of boot modes and returns the chosen index to the calling activity
 * as the bootMode extra with RESULT_OK. When AppConfig enables it, a credentials prompt from
 * DotDevServerAuthenticationManager comes between the choice and the result. Completing the prompt
 * finishes with the stored choice, and cancelling it shows the list again. The list is shown on
 * each resume and dismissed on each pause.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.sphybrid.AppConfig;

public class BootModeSelector extends Activity implements DotDevServerAuthenticationManager.OnInputListener
{
  private static final String TAG = "Dot";

  Dialog mChooser;
  int bootMode;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // The authentication manager reaches this activity through a static field.
    DotDevServerAuthenticationManager.context = this;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The items come from an array resource looked up by name at runtime; each item's index is the
    // boot mode value.
    int arrayId = getResources().getIdentifier("bootModes", "array", getPackageName());
    mChooser = builder.setTitle("Boot Mode").setCancelable(false).setItems(arrayId, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Kept in a field because, when the prompt is used, onInputCompleted sends the result
        // later.
        bootMode = which;
        if(AppConfig.enableDialogForDotDevServerAuthentication()) {
          DotDevServerAuthenticationManager.showCredentialsInputView(BootModeSelector.this);
        } else {
          bootGame(bootMode);
        }

      }
    }).create();
  }

  private void bootGame(int bootMode)
  {
    Intent intent = new Intent();
    intent.putExtra("bootMode", bootMode);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onResume()
  {
    DotQualityTracking.Log.i(TAG, "BootModeSelector.onResume called");
    super.onResume();
    mChooser.show();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    mChooser.dismiss();
  }

  @Override
  public void onInputCompleted() {
    bootGame(bootMode);
  }

  @Override
  public void onInputCanceled() {
    mChooser.show();
  }
}
