/*
 * Gives tests one place to set up and drive the app under Robolectric. device() must run before
 * launch(). It writes the first-run flag, declares the compass feature and the two sensors, and
 * clears static singletons before it starts the androidx-startup provider. launch() then builds
 * and resumes the launcher activity. idle, press and waitFor move the main looper on, and sense
 * feeds readings to whatever sensor listeners the app registered.
 */
package suri.compass

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.karumi.dexter.Dexter
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import suri.compass.util.SessionManager
import java.time.Duration

/**
 * The host's part under Robolectric, and no more: the device's sensors and features, the
 * manifest provider that starts WorkManager, the launcher intent, the clock and sensor events.
 */
object Host {
    /**
     * This is read afresh on every use. Host is a single object, so this way it always works on
     * the running test's application rather than one kept from an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter for the same reason, so each use reaches the current application's sensor
     * manager.
     */
    private val sensors: ShadowSensorManager get() = shadowOf(app.getSystemService(SensorManager::class.java))

    /** Past the first run unless asked: its dialog waits in real time, and would show in a later test. */
    fun device(compass: Boolean = true, firstRun: Boolean = false) {
        // Written before launch so that the app reads this test's value. compassScreen leaves it
        // false.
        SessionManager(app).setFirstTime(firstRun)
        // With compass false, the app shows its no-compass dialog, as CompassScreenTest checks.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass)
        // Both sensors are added so that getDefaultSensor finds them, both for the app and for
        // sense.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // A device names the process; without it WorkManager hands work to JobScheduler.
        app.applicationInfo.processName = app.packageName
        // androidx.startup and WorkManager keep one instance per process; each test is a new process here.
        reset(AppInitializer::class.java, "sInstance")
        reset(WorkManagerImpl::class.java, "sDefaultInstance", "sDelegatedInstance")
        // So do AppCompat's list of live activities, which a change of night mode recreates.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        // Runs after the resets, so the provider's startup builds fresh AppInitializer and
        // WorkManager instances. The authority is the package name followed by .androidx-startup.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    private fun reset(type: Class<*>, vararg fields: String) {
        // Each name must be a static field declared by type itself. A null receiver sets the
        // static value, and a wrong name throws NoSuchFieldException.
        for (name in fields) type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    fun launch(): ActivityController<Activity> {
        // Each launch here is a new process: Dexter starts with no request pending.
        reset(Dexter::class.java, "instance")
        // Throws if the manifest declares no launcher activity. The class is taken from the
        // intent, so launches follow whatever activity the manifest names.
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup takes the activity through create, start, post-create, resume and visible, so it
        // is on screen when returned.
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** A device started on the compass screen, past the splash. */
    fun compassScreen(compass: Boolean = true): ActivityController<Activity> {
        device(compass)
        // 2100 ms carries past the splash delay, which CompassScreenTest shows ends between 1900
        // and 2100 ms after launch.
        return launch().also { idle(2100) }
    }

    /**
     * Throws if no view has this id or the view is not a TextView.
     */
    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The screen that the navigation host shows. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> screen(activity: Activity): T =
        (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as T

    /**
     * The newest dialog shown in this test, cast to AppCompat's AlertDialog; any other dialog type
     * throws ClassCastException.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a dialog's button; the dialog hands the click on through the main looper. */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        // idle(0) runs the posted handler, so the button's action has happened when press returns.
        idle(0)
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span, so delayed steps happen without a real wait. idle(0) runs only the tasks already due.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits in real time for work on background threads, running the main looper meanwhile. */
    fun waitFor(ms: Long = 10000, done: () -> Boolean) {
        // It returns without failing either way. A timeout shows up only in the caller's next
        // assertion.
        val end = System.currentTimeMillis() + ms
        // done is checked before each sleep, so a condition that is already true costs no wait.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Results that background work posts to the main thread run only when the looper is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Sends the same reading `times` times to every registered listener. Repeating it lets a
     * filtered value settle: with 3% steps, 300 readings leave 0.97^300 ≈ 0.0001 of the old value.
     */
    fun sense(type: Int, vararg values: Float, times: Int = 1) {
        // Finds the sensors that device() added; a type not added there gives null.
        val sensor = app.getSystemService(SensorManager::class.java).getDefaultSensor(type)
        repeat(times) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build()) }
    }
}
