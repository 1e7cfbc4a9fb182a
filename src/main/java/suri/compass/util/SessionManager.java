/*
 * Persists two boolean flags, a first-run marker and whether the rate prompt is suppressed, in a
 * private SharedPreferences file. Each setter writes through the editor created in the constructor
 * and commits immediately.
 */
package suri.compass.util;

import android.content.Context;
import android.content.SharedPreferences;

import suri.compass.MyApplication;
import suri.compass.R;

public final class SessionManager {
    /**
     * The file name comes from the app name resource when the class first loads, so the
     * application instance must already exist by then.
     */
    private static final String prefName = MyApplication.Companion.getInstance().getResources().getString(R.string.app_name) + "Pref";
    private static String firstTimeKey = "IsFirstTime";
    private static String rateDialogNeverShowKey = "IsRateDialogNeverShow";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int privateMode = Context.MODE_PRIVATE;

    public SessionManager(Context context) {
        this.prefs = context.getSharedPreferences(prefName, privateMode);
        this.editor = this.prefs.edit();
    }

    public final void setFirstTime(boolean firstTime) {
        this.editor.putBoolean(firstTimeKey, firstTime);
        // commit writes synchronously, so the value is saved before the next read or a restart.
        this.editor.commit();
    }

    public final boolean getFirstTime() {
        // Defaults to true when never written, so a fresh install reports its first run.
        return this.prefs.getBoolean(firstTimeKey, true);
    }

    public final void setRateDialogNeverShow(boolean neverShow) {
        this.editor.putBoolean(rateDialogNeverShowKey, neverShow);
        this.editor.commit();
    }

    public final boolean getRateDialogNeverShow() {
        // Defaults to false, so the rate dialog keeps appearing until a setter stores true.
        return this.prefs.getBoolean(rateDialogNeverShowKey, false);
    }
}
