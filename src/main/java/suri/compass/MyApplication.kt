/*
 * Keeps the one running application instance in a static field, and reads and writes the dark
 * theme flag in the default shared preferences; the flag is false until first set.
 */
package suri.compass

import android.app.Application
import androidx.preference.PreferenceManager

/**
 * The application named by the manifest. It keeps its one instance and the dark theme choice,
 * stored under the settings switch's own key so that both read and write the same value.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This is the only place the instance is set, so reading it before onCreate has run
        // throws, as with any unset lateinit property.
        instance = this
    }

    fun isDarkTheme(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_theme), false)

    fun setThemeDark(dark: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean(getString(R.string.key_theme), dark).apply()
    }

    companion object {
        lateinit var instance: MyApplication
            private set
    }
}
