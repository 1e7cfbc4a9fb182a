/*
 * Shows the settings screen: a toolbar set up as the activity's action bar, styled status bar, and
 * a nested preference list. onViewCreated runs setupToolbar, which installs the toolbar, recolours
 * the status bar and adds SettingsPreferenceFragment into the content frame, then setupNavigation,
 * which sends the up arrow to NavigateUpListener. The nested fragment inflates its items from XML.
 * On every resume it fills in the app version summary and attaches handlers: the theme switch
 * changes night mode and restarts the activity stack, while the other items open email, store or
 * privacy pages.
 */
package suri.compass.ui

import android.app.TaskStackBuilder
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import suri.compass.MyApplication
import suri.compass.R
import suri.compass.util.DebugLog

class MySettingsFragment : Fragment() {

    private fun setupToolbar(savedInstanceState: Bundle?) {
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
        val mainActivity: AppCompatActivity = activity as AppCompatActivity
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val titleView: AppCompatTextView = requireView().findViewById(R.id.toolbar_title)

        // This must come before reading supportActionBar, which is what the next lines configure.
        mainActivity.setSupportActionBar(toolbar)

        val actionBar = mainActivity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // The home icon and default title are hidden because the centred titleView shows the
            // title.
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
        }

        titleView.text = mainActivity.getString(R.string.action_settings)

        mainActivity.window.let { window ->
            val decor = window.decorView

            // statusBarColor only takes effect when system bar backgrounds are drawn and
            // translucent status is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            window.statusBarColor = ContextCompat.getColor(mainActivity, R.color.primaryBackgroundColor)

            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23. It gives dark icons for the
            // light background, and assigning it replaces any other visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MyApplication.instance.isDarkTheme()) {
                decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // After recreation the child manager restores the existing child, so adding it again would
        // stack a duplicate preference list.
        if (savedInstanceState == null) {
            val fragment = SettingsPreferenceFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.content_frame, fragment)
                .commit()
        }
    }

    private fun setupNavigation() {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        // Installing the toolbar as the support action bar gives it its own navigation handler, so
        // this must run after setupToolbar to replace it.
        toolbar.setNavigationOnClickListener(NavigateUpListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(savedInstanceState)
        setupNavigation()
    }

    class SettingsPreferenceFragment : PreferenceFragmentCompat() {
        /**
         * This is assigned in onResume and only checked for null there.
         */
        private var prefs: SharedPreferences? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?,
                                         rootKey: String?) {
            // rootKey is ignored, so the whole preferences resource is always inflated.
            addPreferencesFromResource(R.xml.preferences)
        }

        private fun sendFeedbackEmail() {
            // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps, and the
            // recipient is passed through EXTRA_EMAIL.
            Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@developer.example"))
            }.also { intent ->
                requireContext().packageManager?.let { pMgr ->
                    if (intent.resolveActivity(pMgr) != null) {
                        // When no app resolves the intent, nothing happens and no toast is shown,
                        // unlike the other launchers.
                        startActivity(intent)
                    }
                }
            }
        }

        private fun openDeveloperPage() {
            val devUrl = "http://play.google.com/store/search?q=pub:ExampleDeveloper"
            try {
                // With no handler installed, startActivity throws ActivityNotFoundException, which
                // the catch turns into a toast.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(devUrl)))
            }
            catch (e: Exception) {
                Toast.makeText(context, getString(R.string.no_app_found), Toast.LENGTH_LONG).show()
            }
        }

        private fun openPrivacyPage() {
            val privUrl = getString(R.string.url_privacy)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privUrl)))
            }
            catch (e: Exception) {
                Toast.makeText(context, getString(R.string.no_app_found), Toast.LENGTH_LONG).show()
            }
        }

        private fun openRatingPage() {
            try {
                val packageName = context!!.packageName
                // The store listing is addressed by this app's own package name.
                val uri = Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            catch (e: Exception) {
                Toast.makeText(context, getString(R.string.no_app_found), Toast.LENGTH_LONG).show()
            }
        }

        // Individual Preference event methods

        private fun restartApp() {
            // A no-argument Handler binds to the calling thread's looper, here the main thread
            // that runs preference callbacks.
            val handler = Handler()
            // Taken now: switching night mode recreates the activity, and detaches this fragment,
            // before the posted block runs.
            val act = activity
            // Posting defers the restart until after the change listener has returned and the new
            // value has been saved.
            handler.post {
                if (act != null) {
                    val intent = Intent(act, HomeActivity::class.java)

                    // startActivities clears the current task and rebuilds it with HomeActivity at
                    // the bottom and the current activity on top, so Back from the restarted
                    // screen returns home.
                    TaskStackBuilder.create(act)
                        .addNextIntent(intent)
                        .addNextIntent(act.intent)
                        .startActivities()
                }
            }
        }

        override fun onResume() {
            super.onResume()

            // This runs on every resume, and the listeners below are reassigned each time, which
            // replaces them rather than stacking them.
            prefs = PreferenceManager.getDefaultSharedPreferences(context)

            if (prefs != null) {
                // Any failure here, such as the package lookup throwing, is ignored, and the
                // version summary keeps its XML value.
                try {
                    context?.let { cntxt ->
                        val pkgName = cntxt.packageName
                        val packageInfo = cntxt.packageManager?.getPackageInfo(pkgName, 0)
                        if (packageInfo != null) {
                            val verName = packageInfo.versionName
                            findPreference<Preference>(getString(R.string.key_version))?.let { pref ->
                                pref.summary = verName.toString()
                            }
                        }
                    }
                }
                catch (e: Exception) {
                }
            }

            // individual preference-modifying methods...
            (findPreference<Preference>(getString(R.string.key_theme)) as SwitchPreference).let { pref ->
                pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
                    // For a SwitchPreference newValue is a Boolean, so toString().toBoolean()
                    // yields true only for "true". The theme is stored first and then read back to
                    // choose the mode.
                    _, newValue ->
                    MyApplication.instance.setThemeDark(newValue.toString().toBoolean())

                    try {
                        if (MyApplication.instance.isDarkTheme()) {
                            // Changing the default night mode can recreate the activity, which is
                            // why restartApp captures the activity before posting.
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        }
                        else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        }
                    }
                    catch (e: Exception) {
                        DebugLog.logger.logError("MySettingsAct", e)
                    }

                    this.restartApp()
                    // Returning true lets the switch save the new value.
                    true
                }
            }

            // Each click handler returns true to mark the click as handled, and items missing from
            // the XML are skipped by the safe call.
            findPreference<Preference>(getString(R.string.key_send_feedback))?.let { pref ->
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    this.sendFeedbackEmail()
                    true
                }
            }

            findPreference<Preference>(getString(R.string.key_more_apps))?.let { pref ->
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    this.openDeveloperPage()
                    true
                }
            }

            findPreference<Preference>(getString(R.string.key_rate_app))?.let { pref ->
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    this.openRatingPage()
                    true
                }
            }

            findPreference<Preference>(getString(R.string.key_privacy))?.let { pref ->
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    this.openPrivacyPage()
                    true
                }
            }
        }

        override fun onDisplayPreferenceDialog(preference: Preference) {
            super.onDisplayPreferenceDialog(preference)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
