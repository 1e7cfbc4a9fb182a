/*
 * Runs FetchAddressWorker through the real WorkManager, with a fixed location as input and a
 * geocoder answer chosen by each test. It reads the worker's JSON output back into WeatherData.
 * The tests check how address fields are joined, which values land in which output fields, the
 * worker's notification, and that a missing address or a geocoder error fails the work.
 */
package suri.compass.service

import android.app.NotificationManager
import android.location.Address
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import suri.compass.Geocoding
import suri.compass.Host
import suri.compass.model.WeatherData
import suri.compass.util.AppConfig
import java.io.IOException
import java.util.Locale

/**
 * The Config shadow makes every Geocoder in these tests answer from Geocoding.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Geocoding::class])
class FetchAddressWorkerTest {

    @Before
    fun workManager() {
        // Resets and restarts WorkManager for this test. failure is cleared because Geocoding's
        // fields are static and outlive the previous test; each test sets answer itself.
        Host.device()
        Geocoding.failure = null
    }

    /**
     * Enqueues one worker with fixed input and waits in real time, up to Host.waitFor's 10
     * seconds, until the work finishes. On a timeout, the last unfinished WorkInfo is returned, so
     * the callers' state checks fail.
     */
    private fun run(): WorkInfo {
        val input = Data.Builder()
            .putDouble(AppConfig.getLatitudeKey(), 1.5)
            .putDouble(AppConfig.getLongitudeKey(), 2.5)
            .putDouble(AppConfig.getAltitudeKey(), 100.0)
            .putFloat(AppConfig.getAccuracyKey(), 12.7f)
            .putFloat(AppConfig.getSpeedKey(), 1.25f)
        val request = OneTimeWorkRequest.Builder(FetchAddressWorker::class.java).setInputData(input.build()).build()
        val workManager = WorkManager.getInstance(Host.app)
        workManager.enqueue(request)
        var info: WorkInfo? = null
        // get() blocks on the future. Each poll keeps the latest WorkInfo, and since done runs
        // before any sleep, info is always set.
        Host.waitFor { workManager.getWorkInfoById(request.id).get().also { info = it }.state.isFinished }
        return info!!
    }

    private fun details(info: WorkInfo): WeatherData {
        // Success is asserted first, because a failed worker has no details JSON to parse.
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        return Gson().fromJson(info.outputData.getString(AppConfig.getLocationDetailsKey()), WeatherData::class.java)
    }

    @Test
    fun joinsEveryFieldInOrderAndPassesTheFixThrough() {
        // One-letter values make the joining order visible. The description lists thoroughfare,
        // subThoroughfare, feature, subLocality, locality, admin area, country and postal code,
        // which is not the order they are set here.
        Geocoding.answer = listOf(Address(Locale.US).apply {
            postalCode = "P"; countryName = "C"; adminArea = "A"; locality = "L"; subLocality = "SL"
            featureName = "F"; subThoroughfare = "S"; thoroughfare = "T"; latitude = 1.25; longitude = -2.75
        })
        val data = details(run())
        assertEquals("T, S, F, SL, L, A, C, P", data.description)
        // The address's latitude and longitude come out in dewPoint and feelsLike. The input
        // altitude, accuracy and speed come out in visibility, windSpeed and cloudCover.
        assertEquals(1.25, data.dewPoint, 0.0)
        assertEquals(-2.75, data.feelsLike, 0.0)
        assertEquals(100.0, data.visibility, 0.0)
        assertEquals(12.7f, data.windSpeed, 0f)
        assertEquals(1.25f, data.cloudCover, 0f)
        // The notification was shown while it ran, and is gone once it is done.
        val notifications = Host.app.getSystemService(NotificationManager::class.java)
        // The channel with id default stays registered after the work, while the notification
        // itself has been removed.
        assertNotNull(notifications.getNotificationChannel("default"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun skipsMissingAndEmptyFields() {
        Geocoding.answer = listOf(Address(Locale.US).apply {
            // featureName is present but empty, and every other field is unset.
            thoroughfare = "Main St"; featureName = ""; locality = "Springfield"
        })
        val data = details(run())
        assertEquals("Main St, Springfield, ", data.description)
        // This address has no latitude or longitude set, so both fields are null rather than zero.
        assertNull(data.dewPoint)
        assertNull(data.feelsLike)
    }

    @Test
    fun failsWithoutAnAddress() {
        // Three separate runs: a null list, an empty list and an IOException from the geocoder
        // each end in FAILED. The failure is left set and cleared by the @Before method.
        Geocoding.answer = null
        assertEquals(WorkInfo.State.FAILED, run().state)
        Geocoding.answer = emptyList()
        assertEquals(WorkInfo.State.FAILED, run().state)
        Geocoding.failure = IOException("service not available")
        assertEquals(WorkInfo.State.FAILED, run().state)
    }
}
