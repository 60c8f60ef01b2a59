// Stand-in for androidx.core's ActivityCompat: only the permission-result callback interface, which
// an Activity implements with the framework's own onRequestPermissionsResult.
package androidx.core.app;

public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
