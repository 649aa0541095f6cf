// Stand-in for the support-v13 FragmentCompat (not served by the registry): permission calls on android.app.Fragment.
package android.support.v13.app;

import android.app.Fragment;
import android.support.annotation.NonNull;

public class FragmentCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    public static void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, int requestCode) {
        // Forwarded on every API level; the library does so only from API 23.
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(@NonNull Fragment fragment, @NonNull String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
