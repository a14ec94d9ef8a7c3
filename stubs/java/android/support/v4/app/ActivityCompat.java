// Stand-in for the Android support library's ActivityCompat: hands the permission request on to
// the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    protected ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No fallback before API 23, unlike ActivityCompat.
        activity.requestPermissions(permissions, requestCode);
    }
}
