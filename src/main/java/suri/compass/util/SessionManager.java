package suri.compass.util;

import android.content.Context;
import android.content.SharedPreferences;

import suri.compass.MyApplication;
import suri.compass.R;

public final class SessionManager {
    /**
     * The file name is the app_name string plus "Pref". It is built on first use of this class, so
     * the application instance must already exist.
     */
    private static final String prefName = MyApplication.Companion.getInstance().getResources().getString(R.string.app_name) + "Pref";
    private static String firstTimeKey = "IsFirstTime";
    private static String rateDialogNeverShowKey = "IsRateDialogNeverShow";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * 0 equals Context.MODE_PRIVATE, so only this app can read the file.
     */
    private int privateMode = 0;

    public SessionManager(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, privateMode);
        this.prefs = sharedPreferences;
        SharedPreferences.Editor edit = this.prefs.edit();
        this.editor = edit;
    }

    public final void setFirstTime(boolean z) {
        this.editor.putBoolean(firstTimeKey, z);
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        this.editor.commit();
    }

    public final boolean getFirstTime() {
        return this.prefs.getBoolean(firstTimeKey, true);
    }

    public final void setRateDialogNeverShow(boolean z) {
        this.editor.putBoolean(rateDialogNeverShowKey, z);
        this.editor.commit();
    }

    public final boolean getRateDialogNeverShow() {
        return this.prefs.getBoolean(rateDialogNeverShowKey, false);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
