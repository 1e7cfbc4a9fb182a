/*
 * Checks the compass screen's location path: the permission request through Dexter, the settings
 * check and its resolution, location updates and their removal, the background address lookup, and
 * the details sheet. answered() installs a PlayServices instance into the screen before the
 * permission is answered, and Geocoding supplies the address, reset before each test. Addresses
 * come from background work, so tests wait for them in real time with Host.waitFor.
 */
package suri.compass.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationResult
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import suri.compass.Geocoding
import suri.compass.Host
import suri.compass.PlayServices
import suri.compass.R
import java.util.Locale

/** Jobs 6 to 9: the location permission and settings, the address, the details sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Geocoding::class])
class LocationTest {
    /**
     * A fresh instance for each test, so its counters start at zero. It answers only once
     * answered() has served it to the screen.
     */
    private val play = PlayServices()

    /**
     * 12.3456° is 12° 20.736', shown as 12° 20' 44". −45.6789° gives 45° 40' 44", and the sign
     * gives W.
     */
    private val fix = Location("fused").apply {
        latitude = 12.3456
        longitude = -45.6789
        altitude = 100.0
        accuracy = 12.7f
        speed = 1.25f
    }

    private fun address(street: String) = Address(Locale.US).apply {
        thoroughfare = street
        locality = "Springfield"
        countryName = "Utopia"
        postalCode = "12345"
        latitude = 12.3456
        longitude = -45.6789
    }

    @Before
    fun geocoder() {
        // Geocoding's fields are static, so both are set here before every test.
        Geocoding.answer = listOf(address("Main St"))
        Geocoding.failure = null
    }

    /** The compass screen once the user has answered the location permission request. */
    private fun answered(grant: Boolean): Activity {
        val activity = Host.compassScreen().get()
        // Served before the permission is answered, so the settings check and location calls that
        // follow the answer reach play.
        play.serve(Host.screen(activity))
        // Builds the Dexter activity from the intent the screen started and lets it make its
        // request.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        // Granting in the shadow application makes the screen's later permission checks pass.
        if (grant) shadowOf(Host.app).grantPermissions(*asked.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result for each requested permission, either all granted or all denied.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        // Lets the screen's reaction to the result run.
        Host.idle(100)
        return activity
    }

    private fun text(activity: Activity, id: Int) = Host.text(activity, id)

    /**
     * If the address never fills in, the caller's next assertion fails.
     */
    private fun waitForAddress(activity: Activity) = Host.waitFor { text(activity, R.id.tvAddressActCompass).isNotEmpty() }

    /**
     * What a tap does depends on state: with no address it checks the settings again, with one it
     * opens the details sheet.
     */
    private fun tapLocation(activity: Activity) {
        activity.findViewById<View>(R.id.tvAddressActCompass).performClick()
        Host.idle(100)
    }

    @Test
    fun grantedShowsLocationChecksSettingsAndLooksUpLastLocation() {
        // With a last known location, the screen has an address to look up at once.
        play.lastLocation = fix
        val activity = answered(grant = true)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvAddressActCompass).visibility)
        // The grant is followed by one settings check, one last-location lookup and one request
        // for updates.
        assertEquals(1, play.settingsChecks)
        assertNotNull("location updates requested", play.callback)
        assertEquals(1, play.lastLocationLookups)
        waitForAddress(activity)
        // The address's four set fields, joined in order by commas.
        assertEquals("Main St, Springfield, Utopia, 12345", text(activity, R.id.tvAddressActCompass))
    }

    @Test
    fun leavingTheScreenRemovesItsLocationUpdates() {
        val activity = answered(grant = true)
        val callback = play.callback!!
        // Clicking the accuracy icon must hand removeLocationUpdates the same callback the screen
        // registered.
        activity.findViewById<View>(R.id.ivAccuracyActCompass).performClick()
        Host.idle(100)
        assertEquals(callback, play.removed)
    }

    @Test
    fun deniedClosesTheApp() {
        val activity = answered(grant = false)
        assertTrue(activity.isFinishing)
        // The settings are never checked after a denial.
        assertEquals(0, play.settingsChecks)
    }

    @Test
    fun withoutPlayServicesTheChecksFailQuietly() {
        // No serve here, so the screen keeps its own Play services clients. Their failures must
        // leave the app running.
        Host.device()
        // Granted up front, so no permission request is needed.
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Host.launch().get()
        // 3000 ms passes the splash and runs what follows it.
        Host.idle(3000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvAddressActCompass).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun resolutionDialogOkStartsUpdatesAndCancelAsksOnce() {
        val activity = answered(grant = true)
        // Cleared so that a new registration after the resolution can be seen.
        play.callback = null
        // Every later settings check now fails with a resolvable error.
        play.settingsFailure = play.resolutionRequired()
        tapLocation(activity)
        val request = shadowOf(activity).lastIntentSenderRequest
        assertNotNull("system dialog started", request)
        // OK from the system dialog leads to a request for location updates.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertNotNull("location updates requested", play.callback)

        // Each resolution is a new request; the user cancels the next one.
        fun cancel() = shadowOf(activity).run { callOnActivityResult(lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null) }
        tapLocation(activity)
        cancel()
        // The cancel brings up the app's own dialog asking again.
        Host.idle(10)
        val dialog = Host.dialog()
        assertTrue(dialog.isShowing)
        val checks = play.settingsChecks
        // Its positive button checks the settings once more, and that check fails again with a new
        // resolution.
        Host.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(checks + 1, play.settingsChecks)
        // Only once: cancelling again shows nothing more.
        cancel()
        Host.idle(10)
        // The newest dialog is still the earlier one, now dismissed.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsThatCannotChangeHideTheLocation() {
        val activity = answered(grant = true)
        play.settingsFailure = play.settingsUnchangeable()
        // The tap checks settings, which fail with no resolution, and the address view is hidden.
        tapLocation(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvAddressActCompass).visibility)
    }

    @Test
    fun anotherResultAsksForThePermissionAgain() {
        val activity = answered(grant = true)
        // A result under a request code the screen did not start still ends in a second settings
        // check.
        Host.screen<MainFragment>(activity).onActivityResult(777, Activity.RESULT_OK, null)
        Host.idle(100)
        assertEquals(2, play.settingsChecks)
    }

    @Test
    fun eachFixShowsItsAddressAndCoordinates() {
        val activity = answered(grant = true)
        // Delivers a location as Play services would. The address and coordinates update from it.
        play.callback!!.onLocationResult(LocationResult.create(listOf(fix)))
        waitForAddress(activity)
        // N and W come from the signs of latitude and longitude.
        assertEquals("N", text(activity, R.id.tvLatDirectActCompass))
        assertEquals("W", text(activity, R.id.tvLngDirectActCompass))
        assertEquals("12° 20' 44\"", text(activity, R.id.tvLatValActCompass))
        assertEquals("45° 40' 44\"", text(activity, R.id.tvLngValActCompass))
        assertEquals("Main St, Springfield, Utopia, 12345", text(activity, R.id.tvAddressActCompass))
    }

    @Test
    fun detailsSheetShowsRefreshesCopiesAndOpensMaps() {
        val activity = answered(grant = true)
        val main = Host.screen<MainFragment>(activity)
        tapLocation(activity)
        // Without an address, the tap checks the settings instead of opening the sheet.
        assertNull("no sheet before an address", main.childFragmentManager.findFragmentByTag("loc_details_dialog_fragment"))

        play.callback!!.onLocationResult(LocationResult.create(listOf(fix)))
        waitForAddress(activity)
        // Changed after the first address, so Second St can only come from the sheet's own lookup.
        Geocoding.answer = listOf(address("Second St"))
        tapLocation(activity)
        val sheet = main.childFragmentManager.findFragmentByTag("loc_details_dialog_fragment") as BottomDialogLocDetailsFragment
        val dialog = sheet.dialog!!
        fun shown(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals("12° 20' 44\"", shown(R.id.tvLatValBtmDlgLocDtls))
        assertEquals("45° 40' 44\"", shown(R.id.tvLogValBtmDlgLocDtls))
        // Feet are metres × 3.28084, so 100 m is 328.08 ft. Accuracy 12.7 m is 41.67 ft, though
        // its metres show as 12, and a speed of 1.25 shows with one decimal as 1.3.
        assertEquals("100.00 m / 328.08 ft", shown(R.id.tvAltitudeValBtmDlgLocDtls))
        assertEquals("12 m / 41.67 ft", shown(R.id.tvAccuracyValBtmDlgLocDtls))
        assertEquals("1.3 m/s", shown(R.id.tvSpeedValBtmDlgLocDtls))
        // Its own worker run brings the address of the same place again.
        Host.waitFor { shown(R.id.tvAddBtmDlgLocDtls).startsWith("Second St") }
        assertEquals("Second St, Springfield, Utopia, 12345", shown(R.id.tvAddBtmDlgLocDtls))

        val clipboard = Host.app.getSystemService(ClipboardManager::class.java)
        dialog.findViewById<View>(R.id.ivCopyAddressBtmDlgLocDtls).performClick()
        assertEquals("Second St, Springfield, Utopia, 12345", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.address_copied), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.ivCopyLocationBtmDlgLocDtls).performClick()
        assertEquals("12.3456, -45.6789", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.location_copied), ShadowToast.getTextOfLatestToast())

        dialog.findViewById<View>(R.id.mbtnMapBtmDlgLocDtls).performClick()
        Host.idle(100)
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // The maps intent names the maps package. daddr holds the coordinates with six decimals
        // and the address in brackets, and the sheet is dismissed afterwards.
        assertEquals("http://maps.google.com/maps?daddr=12.345600,-45.678900(Second St, Springfield, Utopia, 12345)", maps.dataString)
        assertNull(main.childFragmentManager.findFragmentByTag("loc_details_dialog_fragment"))
    }

    @Test
    fun mapsMissingIsLoggedWithoutACrash() {
        val activity = answered(grant = true)
        play.callback!!.onLocationResult(LocationResult.create(listOf(fix)))
        waitForAddress(activity)
        tapLocation(activity)
        val sheet = Host.screen<MainFragment>(activity).childFragmentManager
            .findFragmentByTag("loc_details_dialog_fragment") as BottomDialogLocDetailsFragment
        // Nothing resolves the maps intent now, so starting it throws, and the app must go on
        // running.
        shadowOf(Host.app).checkActivities(true)
        sheet.dialog!!.findViewById<View>(R.id.mbtnMapBtmDlgLocDtls).performClick()
        Host.idle(100)
        assertFalse(activity.isFinishing)
    }
}
