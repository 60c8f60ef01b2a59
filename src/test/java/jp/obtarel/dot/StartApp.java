package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does (Dot as the launcher activity on a device with GLES 2 and a
 * signed package) and prints what the screen shows. Not a test: run it with
 * {@code mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.freshProcess();
        Dot dot = Robolectric.buildActivity(Dot.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder("\n== Screen of " + dot.getClass().getName() + " ==\n");
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog title:   ").append(shadowOf(dialog).getTitle()).append('\n')
               .append("Dialog message: ").append(shadowOf(dialog).getMessage()).append('\n')
               .append("Cancelable:     ").append(shadowOf(dialog).isCancelable()).append('\n');
        } else {
            out.append("No dialog shown\n");
        }
        out.append("Root view and its children:\n");
        tree(dot.rootView, "  ", out);
        System.out.print(out);
        System.out.flush();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName())
           .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
