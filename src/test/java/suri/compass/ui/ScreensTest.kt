/*
 * Drives the compass app's accuracy and settings screens and its day/night start-up through
 * Robolectric. Each test uses `open` to build the compass screen, clear its recorded starts and
 * click a toolbar icon. It then checks the screen's title, labels, colours, stored preferences and
 * night mode, and the intents the screen starts. Accuracy levels are read from the default
 * EventBus through `Levels`. Task stack starts are read from the shared list in `TaskStarts`,
 * which every test in this class sees.
 */
package suri.compass.ui

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.bumptech.glide.load.resource.gif.GifDrawable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import suri.compass.Host
import suri.compass.MyApplication
import suri.compass.R
import suri.compass.model.IntHolder
import suri.compass.sensor.OrientationSensor

/** Jobs 2, 10 and 11: the day/night theme, the accuracy screen, the settings screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreensTest.TaskStarts::class])
class ScreensTest {

    /** The system's side of a task stack start, which Robolectric does not record: this does. */
    @Implements(TaskStackBuilder::class)
    class TaskStarts {
        /**
         * Robolectric injects the `TaskStackBuilder` whose `startActivities` call is being
         * replaced, so its queued intents can be read.
         */
        @RealObject
        private lateinit var builder: TaskStackBuilder

        @Implementation
        fun startActivities() {
            // Only the intents are recorded; no activity is actually started by this replacement.
            started += builder.intents
        }

        companion object {
            /**
             * Lives in the companion, so it is shared by every shadow instance and outlives a
             * single start.
             */
            val started = mutableListOf<Intent>()
        }
    }

    /**
     * Subscriber that keeps every `IntHolder` value posted on the bus, in order, so a test can
     * read the latest accuracy level.
     */
    class Levels {
        val posted = mutableListOf<Int>()

        @Subscribe
        fun onLevel(event: IntHolder) {
            posted += event.value
        }
    }

    private lateinit var controller: ActivityController<Activity>

    /**
     * Clearing the recorded starts before the click means any later `nextStartedActivity` check
     * sees only what this screen itself launched.
     */
    private fun open(icon: Int): Activity {
        controller = Host.compassScreen()
        val activity = controller.get()
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<View>(icon).performClick()
        Host.idle(100)
        return activity
    }

    private fun title(activity: Activity) = Host.text(activity, R.id.toolbar_title)

    /**
     * Presses the toolbar's single `ImageButton` child; `single()` fails the test if the toolbar
     * holds none or more than one.
     */
    private fun tapUp(activity: Activity) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        Host.idle(100)
    }

    private fun label(activity: Activity) = activity.findViewById<TextView>(R.id.tvAccValActAcc)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun accuracyScreenShowsCalibrationStrengthAndLevelThenGoesUp() {
        val levels = Levels().also { EventBus.getDefault().register(it) }
        val activity = open(R.id.ivAccuracyActCompass)
        assertTrue(Host.screen<Fragment>(activity) is AccuracyFragment)
        assertEquals("Accuracy", title(activity))
        val calibration = activity.findViewById<android.widget.ImageView>(R.id.ivCalibrateActAccuracy)
        // The calibration image's drawable is only read once it has become a `GifDrawable`,
        // because the first-frame check casts it.
        Host.waitFor { calibration.drawable is GifDrawable }
        // The day animation: its first frame is light.
        assertEquals(0xFFFFFFFF.toInt(), (calibration.drawable as GifDrawable).firstFrame.getPixel(0, 0))

        // The vector (0, 60, -80) has length sqrt(3600 + 6400) = 100 μT. After 300 readings the
        // screen shows 99, which falls in the Low band (92 up to below 121) from the next test's
        // table.
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 60f, -80f, times = 300)
        assertEquals("99 μT", Host.text(activity, R.id.tvStrengthValActAcc))
        assertEquals("Low", label(activity).text.toString())
        assertEquals(activity.getColor(R.color.colorPoorAccuracy), label(activity).currentTextColor)
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, levels.posted.last())
        // Unregistering before leaving the screen keeps the next post out of `levels`.
        EventBus.getDefault().unregister(levels)

        tapUp(activity)
        assertTrue(Host.screen<Fragment>(activity) is MainFragment)
        // The compass screen, started again, takes its icon from a posted level.
        EventBus.getDefault().post(IntHolder(SensorManager.SENSOR_STATUS_UNRELIABLE))
        val icon = activity.findViewById<android.widget.ImageView>(R.id.ivAccuracyActCompass)
        assertEquals(R.drawable.ic_unreliable_accuracy, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun accuracyLabelFromStrengthAndFromTheMagnetometer() {
        val activity = open(R.id.ivAccuracyActCompass)
        val screen = Host.screen<AccuracyFragment>(activity)
        // Band edges: below 71 is High (negative values included), 71 to below 92 is Medium, 92 to
        // below 121 is Low, and 121 and up is Unreliable.
        val expected = mapOf(
            -5f to "High", 70.9f to "High", 71f to "Medium", 91.9f to "Medium",
            92f to "Low", 120.9f to "Low", 121f to "Unreliable"
        )
        for ((strength, text) in expected) {
            screen.onMagnitudeChanged(strength)
            assertEquals("$strength", text, label(activity).text.toString())
        }
        val sensors = Host.app.getSystemService(SensorManager::class.java)
        // `single()` requires exactly one registered `OrientationSensor` listener once the
        // accuracy screen is open.
        val orientation = shadowOf(sensors).listeners.filterIsInstance<OrientationSensor>().single()
        orientation.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        assertEquals("Medium", label(activity).text.toString())
        assertEquals(activity.getColor(R.color.colorModerateAccuracy), label(activity).currentTextColor)
        // An accuracy change from the accelerometer leaves the label at the magnetometer's Medium.
        orientation.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        assertEquals("Medium", label(activity).text.toString())
    }

    /**
     * The preferences live in a nested fragment inside the settings screen's `content_frame`; the
     * cast fails the test if something else is there.
     */
    private fun settings(activity: Activity) = Host.screen<MySettingsFragment>(activity).childFragmentManager
        .findFragmentById(R.id.content_frame) as MySettingsFragment.SettingsPreferenceFragment

    private fun tapPreference(activity: Activity, key: Int) {
        // `!!` fails the test if no preference has that key.
        settings(activity).findPreference<androidx.preference.Preference>(activity.getString(key))!!.performClick()
        Host.idle(100)
    }

    @Test
    fun settingsScreenShowsVersionAndSwitchesTheTheme() {
        val activity = open(R.id.ivSettingsActCompass)
        assertEquals("Settings", title(activity))
        val version = settings(activity).findPreference<androidx.preference.Preference>(activity.getString(R.string.key_version))!!
        assertEquals("1.0", version.summary)

        // One tap flips the theme switch from its default of false to true, so the stored value,
        // the app's dark flag and the default night mode must all agree afterwards.
        tapPreference(activity, R.string.key_theme)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app).getBoolean(activity.getString(R.string.key_theme), false))
        assertTrue(MyApplication.instance.isDarkTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The home screen starts again under the settings screen.
        assertEquals(listOf(HomeActivity::class.java.name, HomeActivity::class.java.name), TaskStarts.started.map { it.component!!.className })

        // Night mode recreated the activity, on the settings screen.
        val recreated = controller.get()
        // Masking `uiMode` with `UI_MODE_NIGHT_MASK` keeps only the night bits, so other
        // configuration flags cannot affect the comparison.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, recreated.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        tapPreference(recreated, R.string.key_theme)
        assertFalse(MyApplication.instance.isDarkTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        // Switching back to day recreates the activity again, so the controller is read once more
        // before going up.
        val again = controller.get()
        tapUp(again)
        assertTrue(Host.screen<Fragment>(again) is MainFragment)
    }

    @Test
    fun settingsLinksOpenTheirPagesOrSayNoAppFound() {
        val activity = open(R.id.ivSettingsActCompass)
        tapPreference(activity, R.string.key_send_feedback)
        // With no resolver registered for the mail intent, the tap starts nothing and the test
        // goes on.
        assertNull("no mail app: nothing starts", shadowOf(activity).nextStartedActivity)
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Registers a fake mail app for `ACTION_SENDTO` with a `mailto:` URI, so the same tap now
        // finds a handler.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" }
        })
        tapPreference(activity, R.string.key_send_feedback)
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)

        val pages = mapOf(
            R.string.key_more_apps to "http://play.google.com/store/search?q=pub:ExampleDeveloper",
            R.string.key_rate_app to "http://play.google.com/store/apps/details?id=suri.compass",
            R.string.key_privacy to activity.getString(R.string.url_privacy)
        )
        for ((key, page) in pages) {
            tapPreference(activity, key)
            assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)
        }
        // From here `startActivity` throws when no activity resolves an intent, so each link must
        // fall back to the "no app found" toast.
        shadowOf(Host.app).checkActivities(true)
        for (key in pages.keys) {
            // Resetting first makes the latest toast the one this tap produced.
            ShadowToast.reset()
            tapPreference(activity, key)
            assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun storedThemeSetsNightModeAtStart() {
        Host.device()
        val key = Host.app.getString(R.string.key_theme)
        // `commit()` writes synchronously, so the stored theme is in place before `launch` reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putBoolean(key, true).commit()
        val night = Host.launch().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)

        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putBoolean(key, false).commit()
        val day = Host.launch().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_NO, day.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }
}
