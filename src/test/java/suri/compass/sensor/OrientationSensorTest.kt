/*
 * Builds an OrientationSensor on a device set up by Host and records every azimuth and magnitude
 * it reports. Readings sent through Host.sense then check its low-pass filter and the range of its
 * azimuth. Each test calls listening() first, so the sensors exist before start registers with
 * them.
 */
package suri.compass.sensor

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import suri.compass.Host

@RunWith(RobolectricTestRunner::class)
class OrientationSensorTest {
    /**
     * JUnit makes a new instance for each test, so these lists start empty every time.
     */
    private val magnitudes = mutableListOf<Float>()
    private val azimuths = mutableListOf<Float>()

    /**
     * Host.device adds the sensors first, then start registers with them, so readings sent
     * afterwards reach the listener.
     */
    private fun listening(): OrientationSensor {
        Host.device()
        return OrientationSensor(Host.app).apply {
            setListener(object : OrientationSensor.OrientationListener {
                override fun onOrientationChanged(azimuth: Float, pitch: Float, roll: Float) {
                    azimuths += azimuth
                }

                override fun onMagnitudeChanged(magnitude: Float) {
                    magnitudes += magnitude
                }

                // Accuracy changes are not checked here.
                override fun onSensorAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            })
            start()
        }
    }

    @Test
    fun readingsPassThroughALowPassFilter() {
        listening()
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 100f, times = 2)
        // Each reading moves the stored value 3% of the way: 3, then 3 * 0.97 + 3.
        assertEquals(3f, magnitudes[0], 0.001f)
        assertEquals(5.91f, magnitudes[1], 0.001f)
        // No orientation while the accelerometer's filtered vector is still zero.
        assertTrue(azimuths.isEmpty())
    }

    @Test
    fun azimuthIsWithinZeroTo360() {
        listening()
        // 50 readings bring the filtered vectors to about 1 − 0.97^50 ≈ 78% of the readings. Their
        // directions are unchanged, so the azimuth is already exact.
        Host.sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f, times = 50)
        // Turned 90° west of north: -90° becomes 270°.
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f, times = 50)
        assertEquals(270f, azimuths.last(), 0.5f)
        // Turned 90° east of north.
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f, times = 300)
        assertEquals(90f, azimuths.last(), 1f)
        // Covers every azimuth reported along the way, including those while the field swung from
        // west to east.
        assertTrue(azimuths.all { it >= 0f && it < 360f })
    }
}
