/*
 * Sets the app-wide night mode from the application's dark-theme flag during creation. Subclasses
 * such as HomeActivity call super.onCreate before inflating their layouts, so the mode is already
 * applied when views are built.
 */
package suri.compass.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import suri.compass.MyApplication;
import suri.compass.util.DebugLog;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            if (MyApplication.Companion.getInstance().isDarkTheme())
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } catch (Exception e) {
            // Any exception while reading the flag is logged and swallowed, which leaves the
            // previous night mode in place and lets the activity still open.
            DebugLog.logger.logError("BaseAct", e);
        }
    }
}
