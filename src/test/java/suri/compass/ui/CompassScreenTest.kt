/*
 * Drives the app from its launcher activity and checks what the compass screen shows and does.
 * That covers the splash delay and its recreation, heading, tilt, strength and accuracy icons from
 * sensor readings, the gauge ring colour, the no-compass and first-run dialogs, and the rate
 * dialog and double back press on the way out. Each test starts with Host.device, directly or
 * through compassScreen, so the sensors, flags and singletons start fresh. Dialogs are answered
 * with Host.press and time moves with Host.idle, except where the app waits in real time.
 */
package suri.compass.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import android.widget.ImageView
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import suri.compass.Host
import suri.compass.R
import suri.compass.accelerometer.AccelerometerView
import suri.compass.dialog.showCalibrateDialog
import suri.compass.sensor.OrientationSensor
import suri.compass.util.SessionManager
import java.lang.ref.WeakReference

/** Jobs 1, 3, 4, 5 and 12: the start, the compass reading, no compass, the first run, back. */
@RunWith(RobolectricTestRunner::class)
class CompassScreenTest {

    /**
     * Set only by compassScreen. Tests that call Host.launch directly keep their own controller.
     */
    private lateinit var controller: ActivityController<Activity>

    private fun compassScreen(compass: Boolean = true): Activity {
        controller = Host.compassScreen(compass)
        return controller.get()
    }

    private fun text(activity: Activity, id: Int) = Host.text(activity, id)

    private fun icon(activity: Activity) =
        shadowOf(activity.findViewById<ImageView>(R.id.ivAccuracyActCompass).drawable).createdFromResId

    @Test
    fun startShowsSplashThenCompassAndBackNeverReturnsToSplash() {
        Host.device()
        val activity = Host.launch().get()
        assertTrue(Host.screen<Fragment>(activity) is SplashFragment)
        // The screen is still the splash at 1900 ms and the main screen by 2100 ms, which puts the
        // splash delay between the two.
        Host.idle(1900)
        assertTrue(Host.screen<Fragment>(activity) is SplashFragment)
        Host.idle(200)
        assertTrue(Host.screen<Fragment>(activity) is MainFragment)

        activity.onBackPressed()
        Host.press(DialogInterface.BUTTON_NEGATIVE)
        // "Later" goes on with the back press, which leaves the app instead of showing the splash.
        assertTrue(activity.isFinishing)
        // Later leaves the never-show flag off, so the rate dialog still appears on later back
        // presses.
        assertFalse(SessionManager(Host.app).rateDialogNeverShow)
    }

    @Test
    fun splashTurnedDuringItsDelayIsLetGoAndTheNewOneMovesOn() {
        Host.device()
        val controller = Host.launch()
        Host.idle(1000)
        // Held weakly so that the test itself does not keep the old splash alive.
        val splash = WeakReference(Host.screen<Fragment>(controller.get()))
        controller.recreate()
        // System.gc is only a request, so it is repeated up to ten times. The reference clears
        // only once nothing strongly reaches the old fragment.
        repeat(10) { if (splash.get() != null) System.gc() }
        assertNull("the old splash is no longer held", splash.get())
        // 2100 ms counted from the recreation covers the new splash's own delay, after which it
        // moves on.
        Host.idle(2100)
        assertTrue(Host.screen<Fragment>(controller.get()) is MainFragment)
    }

    @Test
    fun readingsShowHeadingDirectionDialTiltStrengthAndAccuracy() {
        val activity = compassScreen()
        // Lying flat, pointing 31° west of magnetic north.
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f, times = 300)
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 11f, 19f, -40f, times = 300)
        // The field (11, 19, −40) read while flat gives a heading of about 329.2°, shown whole as
        // 329° with the name NW. The dial turns by the negative of the heading.
        assertEquals("329°", text(activity, R.id.tvValActCompass))
        assertEquals("NW", text(activity, R.id.tvDirectionActCompass))
        assertEquals(-329.2f, activity.findViewById<View>(R.id.ivDialActCompass).rotation, 0.1f)
        // Top edge raised by 30°.
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 4.905f, 8.496f, times = 300)
        val tilt = activity.findViewById<AccelerometerView>(R.id.acViewActCompass).sensorValue
        assertEquals(-30f, tilt.pitch, 1f)
        assertEquals(0f, tilt.roll, 1f)
        // √(11² + 19² + 40²) ≈ 45.6 μT shows as 45, so the fraction is dropped. Below 71, the icon
        // stays excellent.
        assertEquals("45 μT", text(activity, R.id.tvStrengthActCompass))
        assertEquals(R.drawable.ic_excellent_accuracy, icon(activity))

        // Accuracy changes from the magnetometer or accelerometer set the icon; others don't.
        val sensors = Host.app.getSystemService(SensorManager::class.java)
        // The OrientationSensor registers itself as the listener. single fails if there are none
        // or several, so this also checks that it is registered exactly once.
        val orientation = shadowOf(sensors).listeners.filterIsInstance<OrientationSensor>().single()
        // Platform accuracy 0 is unreliable and 2 is medium, which matches the icons expected.
        orientation.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 0)
        assertEquals(R.drawable.ic_unreliable_accuracy, icon(activity))
        orientation.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 2)
        assertEquals(R.drawable.ic_moderate_accuracy, icon(activity))
        // An accuracy change from a gyroscope leaves the moderate icon in place.
        orientation.onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), 3)
        assertEquals(R.drawable.ic_moderate_accuracy, icon(activity))

        // Listening stops while the screen is paused.
        controller.pause()
        assertTrue(shadowOf(sensors).listeners.none { it is OrientationSensor })
    }

    @Test
    fun fieldStrengthBucketsSetTheAccuracyIcon() {
        val activity = compassScreen()
        val main = Host.screen<MainFragment>(activity)
        // Each pair sits on either side of a boundary: below 71 is excellent, 71 to below 92
        // moderate, 92 to below 121 poor, and 121 and above unreliable.
        val expected = mapOf(
            70.9f to R.drawable.ic_excellent_accuracy, 71f to R.drawable.ic_moderate_accuracy,
            91.9f to R.drawable.ic_moderate_accuracy, 92f to R.drawable.ic_poor_accuracy,
            120.9f to R.drawable.ic_poor_accuracy, 121f to R.drawable.ic_unreliable_accuracy
        )
        for ((strength, drawable) in expected) {
            // Called on the screen directly, so these values bypass the sensor's filter.
            main.onMagnitudeChanged(strength)
            assertEquals("$strength", drawable, icon(activity))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gaugeRingIsGreenWhenLevelAndAccentWhenTilted() {
        val activity = compassScreen()
        val gauge = activity.findViewById<AccelerometerView>(R.id.acViewActCompass)
        fun ringColour(): Int {
            // The gauge lays itself out on the canvas: at 1000 px a unit is a pixel.
            val bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
            gauge.draw(Canvas(bitmap))
            // On the ring, 470 units out from the centre.
            return bitmap.getPixel(500 + 470, 500)
        }
        gauge.sensorValue.setAngles(0f, 0f, 0f)
        assertEquals(activity.getColor(R.color.colorGreen), ringColour())
        // A 10 in the second argument is enough to turn the ring from green to the accent colour.
        gauge.sensorValue.setAngles(0f, 10f, 0f)
        assertEquals(activity.getColor(R.color.colorAccent), ringColour())
    }

    @Test
    fun noCompassShowsUnsupportedDialogAndYesShowsTheContainer() {
        val activity = compassScreen(compass = false)
        val container = activity.findViewById<View>(R.id.clContainerActMain)
        assertEquals(View.GONE, container.visibility)
        // Nothing is started, not even the permission request, until the no-compass dialog is
        // answered.
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = Host.dialog()
        // The negative button carries the yes label. Pressing it keeps the app open and shows the
        // container.
        assertEquals(activity.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        Host.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, container.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun noCompassAndNoClosesTheApp() {
        val activity = compassScreen(compass = false)
        // Here the positive button is the one that closes the app.
        Host.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstRunShowsCalibrateDialogThenAsksForLocation() {
        Host.device(firstRun = true)
        val activity = Host.launch().get()
        // The dialog's one-second wait is real time: the field is read as the screen resumes.
        (activity as FragmentActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    // A field of √(20² + 40²) ≈ 44.7 μT, fed 300 times as the main screen resumes.
                    // The calibrate dialog then labels it High in the excellent colour.
                    if (f is MainFragment) Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f, times = 300)
                }
            }, true)
        Host.idle(2100)
        // The permission request waits for the calibrate dialog, so no activity has started yet.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The dialog appears after a real-time wait, so the looper is run while polling.
        Host.waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = Host.dialog()
        val label = dialog.findViewById<TextView>(R.id.tvCompassAccDialogCalibrate)!!
        assertEquals("High", label.text.toString())
        assertEquals(activity.getColor(R.color.colorExcellentAccuracy), label.currentTextColor)
        Host.press(DialogInterface.BUTTON_POSITIVE)
        // The positive button goes on to the Dexter permission activity.
        assertEquals(DexterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The flag is stored: the next start asks at once.
        val again = Host.launch().get()
        // Host.launch clears Dexter's instance first, so this launch can start its own request.
        Host.idle(2100)
        assertEquals(DexterActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun calibrateDialogLabelAndColourPerLevel() {
        val activity = compassScreen()
        // Levels 3 to 0 each have their own label. −1 falls back to the low label and the poor
        // colour, like 1.
        val expected = listOf(
            3 to (R.string.high to R.color.colorExcellentAccuracy),
            2 to (R.string.medium to R.color.colorModerateAccuracy),
            1 to (R.string.low to R.color.colorPoorAccuracy),
            0 to (R.string.unreilable to R.color.colorPoorAccuracy),
            -1 to (R.string.low to R.color.colorPoorAccuracy)
        )
        for ((level, look) in expected) {
            // Each call shows a new dialog over the last one, and Host.dialog reads the newest.
            activity.showCalibrateDialog(level) {}
            val label = Host.dialog().findViewById<TextView>(R.id.tvCompassAccDialogCalibrate)!!
            assertEquals(activity.getString(look.first), label.text.toString())
            assertEquals(activity.getColor(look.second), label.currentTextColor)
        }
    }

    @Test
    fun rateOpensTheStoreAndFallsBackToTheWebPage() {
        val activity = compassScreen()
        // Clears the permission request started at launch, so the next started activity is the
        // rate link.
        shadowOf(activity).clearNextStartedActivities()
        activity.onBackPressed()
        Host.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(SessionManager(Host.app).rateDialogNeverShow)
        // The rate button stores never-show and opens a market: link for the app's package.
        assertEquals("market://details?id=suri.compass", shadowOf(activity).nextStartedActivity.dataString)

        // Where nothing opens market: links, the web page opens instead.
        SessionManager(Host.app).setRateDialogNeverShow(false)
        // Makes startActivity throw when nothing resolves an intent, so the market link fails from
        // here on.
        shadowOf(Host.app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=suri.compass"))
        // Only the web page resolves, to an activity registered here.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // The flag was cleared above, so back shows the rate dialog again.
        activity.onBackPressed()
        Host.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun neverThenBackTwiceWithinTwoSecondsLeaves() {
        val activity = compassScreen()
        activity.onBackPressed()
        // Never stores never-show and shows the press-again toast instead of leaving.
        Host.press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(SessionManager(Host.app).rateDialogNeverShow)
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // 2100 ms later the earlier press no longer counts, so this press only shows the toast
        // again.
        Host.idle(2100)
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)

        // 1500 ms is within two seconds of the last press, and the rate dialog no longer shows, so
        // this press finishes the activity.
        Host.idle(1500)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
