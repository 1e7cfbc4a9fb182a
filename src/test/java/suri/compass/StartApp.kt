/*
 * Runs one launch from a first start through to the compass screen with native graphics. It feeds
 * 200 readings of each sensor, logs the heading, direction, field strength and dial rotation, and
 * saves two screenshots through shoot.
 */
package suri.compass

import android.graphics.Bitmap
import android.hardware.Sensor
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a device would, under Robolectric: `mvn -B test -Dtest=StartApp`. Prints what
 * the compass screen shows and writes a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The first-run flag is set, so the calibrate dialog path runs too.
        Host.device(firstRun = true)
        val activity = Host.launch().get()
        // 100 ms lets the splash draw before it is captured.
        Host.idle(100)
        shoot(activity, "splash")
        // Moves past the splash delay to the compass screen.
        Host.idle(2100)
        // A device lying flat, turned about 30° west of magnetic north.
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f, times = 200)
        // 200 readings bring each filtered vector to 1 − 0.97^200 ≈ 99.8% of the reading. The
        // heading depends only on the vectors' directions.
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 11f, 19f, -40f, times = 200)
        Host.idle(100)
        val root = activity.window.decorView
        for (id in listOf(R.id.tvValActCompass, R.id.tvDirectionActCompass, R.id.tvStrengthActCompass)) {
            println(activity.resources.getResourceEntryName(id) + ": " + root.findViewById<TextView>(id).text)
        }
        println("dial rotation: " + root.findViewById<android.view.View>(R.id.ivDialActCompass).rotation)
        shoot(activity, "compass")
    }

    private fun shoot(activity: android.app.Activity, name: String) {
        val view = activity.window.decorView
        // Sized to the laid-out window. createBitmap throws if either size is zero, so shoot needs
        // a window that has been measured.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Each view drawn on its own canvas, as a device's hardware renderer does.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // The completion listener does nothing, and the bitmap is compressed as soon as the
        // request returns.
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        // The path is relative to the working directory, which under Maven is the module.
        val file = File("target/screen-$name.png")
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote " + file.absolutePath)
    }
}
