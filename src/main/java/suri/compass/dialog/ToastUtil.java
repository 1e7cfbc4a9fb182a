/*
 * Shows a toast from any thread: on the main thread it is shown at once, otherwise the same call
 * is posted to the main Looper. The application context is used in both paths, and any exception
 * raised while showing or posting is swallowed.
 */
package suri.compass.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtil {

    public static final void showToast(Context context, String msg, int duration) {
        try {
            if (isMainThread()) {
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(context.getApplicationContext(), msg, duration).show();
                    }
                });
            }
        } catch (Exception ex) {
            // Toast failures are ignored.
        }
    }

    // Uses the default duration when bit 2 of the mask is set.
    public static void showToast(Context context, String msg, int duration, int defaultsMask, Object unused) {
        // Mask 3 has the 2 bit set, so any passed duration becomes LENGTH_SHORT; mask 1 keeps the
        // given duration. The last argument is never read.
        if ((defaultsMask & 2) != 0) {
            duration = Toast.LENGTH_SHORT;
        }
        showToast(context, msg, duration);
    }

    public static final boolean isMainThread() {
        // A thread without a looper gets null from myLooper, which compares false and takes the
        // posting path.
        return Looper.myLooper() == Looper.getMainLooper();
    }

}
