/*
 * Swaps the compass screen's settings client and fused location client for objects that answer
 * from this instance's fields and record what the screen asked. serve overwrites the screen's
 * fields by reflection, so it must run after the screen exists and before the calls a test wants
 * to watch. Tests choose answers through settingsFailure and lastLocation, then read the counters
 * and callbacks. They deliver new locations by calling onLocationResult on callback.
 */
package suri.compass

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Google Play services, which is not on these machines, played by the test: it answers the
 * location clients that the compass screen made, as the device's Play services would.
 */
class PlayServices {
    /** The settings check's answer: null when the settings suffice. */
    var settingsFailure: Exception? = null
    /**
     * Returned by getLastLocation as it is. Left null, the task succeeds with a null result.
     */
    var lastLocation: Location? = null
    /**
     * Counts every checkLocationSettings call over the screen's life, including the checks made
     * after a resolution.
     */
    var settingsChecks = 0
    var lastLocationLookups = 0
    /**
     * The last callback the screen registered. A new registration replaces it.
     */
    var callback: LocationCallback? = null
    /**
     * The callback last handed to removeLocationUpdates, kept for comparison with callback.
     */
    var removed: LocationCallback? = null

    /**
     * A resolvable failure that carries a PendingIntent, so the screen can start a system dialog,
     * which tests see as an IntentSender request. Creating a PendingIntent needs an explicit
     * mutability flag on recent Android versions.
     */
    fun resolutionRequired() = ResolvableApiException(
        Status(6, "", PendingIntent.getActivity(Host.app, 0, Intent("settings"), PendingIntent.FLAG_IMMUTABLE))
    )

    /**
     * A plain ApiException with no resolution. LocationTest shows the screen answers it by hiding
     * the address.
     */
    fun settingsUnchangeable() = ApiException(Status(8502))

    /**
     * Calls the screen made before this point went to the clients it built itself.
     */
    fun serve(screen: Fragment) {
        set(screen, "settingsClient", object : SettingsClient(Host.app) {
            override fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
                settingsChecks++
                return settingsFailure?.let { Tasks.forException(it) } ?: Tasks.forResult(LocationSettingsResponse())
            }
        })
        set(screen, "fusedLocationClient", object : FusedLocationProviderClient(Host.app) {
            override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
                // Only the latest registration is kept.
                this@PlayServices.callback = callback
                return Tasks.forResult(null)
            }

            override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
                removed = callback
                return Tasks.forResult(null)
            }

            override fun getLastLocation(): Task<Location> {
                lastLocationLookups++
                return Tasks.forResult(this@PlayServices.lastLocation)
            }
        })
    }

    /**
     * getDeclaredField looks only at the screen's own class, so the field must be declared there
     * under this exact name, or NoSuchFieldException is thrown.
     */
    private fun set(screen: Fragment, field: String, value: Any) =
        screen.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(screen, value)
}
