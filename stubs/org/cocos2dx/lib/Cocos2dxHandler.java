// Stand-in for the Cocos2d-x engine's Cocos2dxHandler: the main-thread handler that shows the
// engine's dialogs; an edit-box message opens a text dialog whose answer goes back to the engine
// through Cocos2dxHelper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public class Cocos2dxHandler extends Handler {

    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

    private final WeakReference<Activity> mActivity;

    public Cocos2dxHandler(Activity activity) {
        super(Looper.getMainLooper());
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the edit-box message is handled in this stub; any other message code, such as the
        // engine's plain alert dialog message, is dropped without effect.
        if (msg.what == HANDLER_SHOW_EDITBOX_DIALOG && msg.obj instanceof EditBoxMessage) {
            showEditBoxDialog((EditBoxMessage) msg.obj);
        }
    }

    private void showEditBoxDialog(EditBoxMessage editBoxMessage) {
        Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The stub's dialog is a plain EditText that applies only maxLength, leaving inputMode,
        // inputFlag and returnType unused, whereas the engine's edit-box dialog sets the keyboard
        // and return key from them.
        final EditText input = new EditText(activity);
        input.setText(editBoxMessage.content);
        if (editBoxMessage.maxLength > 0) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(editBoxMessage.maxLength)});
        }
        new AlertDialog.Builder(activity)
                .setTitle(editBoxMessage.title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cocos2dxHelper.setEditTextDialogResult(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class EditBoxMessage {
        public String title;
        public String content;
        public int inputMode;
        public int inputFlag;
        public int returnType;
        public int maxLength;

        public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength) {
            this.title = title;
            this.content = content;
            this.inputMode = inputMode;
            this.inputFlag = inputFlag;
            this.returnType = returnType;
            this.maxLength = maxLength;
        }
    }
}
