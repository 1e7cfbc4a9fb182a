/*
 * Drives the main compass screen. An orientation sensor listener rotates the dial and fills in the
 * heading, direction and field-strength text. A location flow asks for permission, checks device
 * location settings and requests fused location updates, then hands each fix to a background
 * worker whose JSON result fills the coordinate and address views. Setup in onViewCreated runs in
 * a fixed order, because the session manager, clients, request and callback built early are used
 * by later steps. The accuracy icon is shared by three sources (EventBus events, magnetic
 * magnitude and sensor accuracy callbacks), and the latest call wins.
 */
package suri.compass.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import suri.compass.MyApplication
import suri.compass.R
import suri.compass.accelerometer.AccelerometerView
import suri.compass.dialog.ViewUtils
import suri.compass.dialog.callLocationPermission
import suri.compass.dialog.showCalibrateDialog
import suri.compass.dialog.showRequireLocServiceMsgDialog
import suri.compass.dialog.showUnsupportedCompass
import suri.compass.model.IntHolder
import suri.compass.model.WeatherData
import suri.compass.sensor.OrientationSensor
import suri.compass.service.FetchAddressWorker
import suri.compass.util.AppConfig
import suri.compass.util.CoordinateFormatter
import suri.compass.util.DebugLog
import suri.compass.util.SessionManager
import java.util.Locale

class MainFragment : Fragment(), OrientationSensor.OrientationListener {
    /**
     * Readable from outside but assigned only in onViewCreated; the accuracy and settings icons
     * navigate through it, and it stays null before that.
     */
    var navController: NavController? = null
        private set
    /**
     * Created in initializeViews with this fragment as its listener; when no context was available
     * it stays null, and the calls in onResume and onPause then do nothing.
     */
    private var compassSensorManager: OrientationSensor? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var settingsClient: SettingsClient? = null
    /**
     * Assigned in createLocationRequest; createLocationSettingsRequest and every
     * requestLocationUpdates call read it, so it must be built first.
     */
    private lateinit var locationRequest: LocationRequest
    private var locationSettingsRequest: LocationSettingsRequest? = null
    /**
     * Built in createLocationCallback and used both to register and to remove updates, so removal
     * gets the same object that was registered.
     */
    private lateinit var mLocationCallback: LocationCallback
    /**
     * Counts cancelled location-settings prompts; with the check retryCount < 1, the explanatory
     * dialog is offered at most once per fragment instance.
     */
    private var retryCount = 0
    private lateinit var sessionManager: SessionManager
    /**
     * Last address result parsed from the worker; it is null until the first successful run, and
     * showLocationDetailsDialog does nothing while it is null.
     */
    private var lastLocation: WeatherData? = null
    private val tag: String = MainFragment::class.java.name
    var gson = Gson()
        private set
    /**
     * Stays -1 until the first magnitude reading, and updateAccuracyIcon ignores -1; the calibrate
     * dialog receives it too, so it gets -1 if no reading arrived within the one-second delay.
     */
    private var compassAccuracy = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Runs on the main thread because it touches views, and is only delivered between registration
     * in onStart and unregistration in onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccuracyUpdateEvent(event: IntHolder) {
        updateAccuracyIcon(event.value)
    }

    override fun onStart() {
        super.onStart()
        // Register for EventBus
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        compassSensorManager?.start()
    }

    override fun onPause() {
        super.onPause()
        compassSensorManager?.stop()
    }

    override fun onStop() {
        super.onStop()
        // Unregister from EventBus
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Updates go to this view's callback; a new view requests them again for its own.
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    override fun onMagnitudeChanged(fieldMagnitude: Float) {
        // Update magnetic field strength display
        val strength = fieldMagnitude.toInt()
        requireView().findViewById<AppCompatTextView>(R.id.tvStrengthActCompass).text =
            String.format(Locale.US, getString(R.string.mag_field_value), strength)
        // Maps the integer strength to SensorManager status values 0 to 3: 60 gives 3, 80 gives 2,
        // 130 gives 0, and 100 reaches else and gives 1, so the range 92 to 120 counts as poor.
        compassAccuracy = when {
            strength < 71 -> 3     // Excellent
            strength < 92 -> 2     // Moderate
            strength >= 121 -> 0   // Unreliable
            else -> 1              // Poor
        }
        // Overwrites any icon set by onSensorAccuracyChanged or an EventBus event until the next
        // of those calls.
        updateAccuracyIcon(compassAccuracy)
    }

    override fun onOrientationChanged(azimuth: Float, pitch: Float, roll: Float) {
        // Exceptions while filling the text views and the accelerometer view are swallowed, so the
        // dial rotation below still runs.
        try {
            if (!azimuth.toString().isEmpty()) {
                // Update compass value
                requireView().findViewById<AppCompatTextView>(R.id.tvValActCompass).text =
                    String.format(getString(R.string.compass_value), azimuth.toInt().toString())

                // Update direction text
                requireView().findViewById<AppCompatTextView>(R.id.tvDirectionActCompass).text =
                    CoordinateFormatter.companion.compassDirection(azimuth.toDouble())

                // Update accelerometer view
                requireView().findViewById<AccelerometerView>(R.id.acViewActCompass)
                    .sensorValue
                    .setAngles(azimuth, roll, pitch)
            }
        } catch (e: Exception) { }

        // Rotate compass dial
        requireView().findViewById<AppCompatImageView>(R.id.ivDialActCompass).rotation = 0f
        // Rotates the dial opposite to the heading: an azimuth of 90 gives a rotation of -89.25
        // degrees.
        requireView().findViewById<AppCompatImageView>(R.id.ivDialActCompass).rotation =
            -azimuth + 0.75f
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Two request codes return here: the location-settings resolution started in
        // startLocationCheck, and AppConfig.getRequestCode, which re-runs the permission request.
        if (requestCode == AppConfig.getLocationSettingsRequestCode()) {
            // The user enabled location, so updates start directly without re-checking settings;
            // this relies on initializeViews having created the client.
            if (resultCode == Activity.RESULT_OK) fusedLocationClient!!.requestLocationUpdates(
                locationRequest,
                mLocationCallback,
                Looper.myLooper()
            )
            else if (resultCode == Activity.RESULT_CANCELED) if (retryCount < 1) {
                // After a cancel the user gets one explanatory dialog whose action restarts the
                // settings check; a later cancel does nothing.
                ++retryCount
                activity?.let {
                    it.showRequireLocServiceMsgDialog { startLocationCheck() }
                }
            }
        } else if (requestCode == AppConfig.getRequestCode()) {
            requestLocationPermission()
        }
    }

    override fun onSensorAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only magnetometer and accelerometer accuracy changes drive the icon; all other sensor
        // types are ignored.
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD || sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            updateAccuracyIcon(accuracy)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        // The order matters: initializeViews creates sessionManager and the location clients,
        // createLocationRequest must precede createLocationSettingsRequest, and the callback must
        // exist before any updates are requested.
        initializeViews()
        setupClickListeners()
        createLocationRequest()
        createLocationSettingsRequest()
        createLocationCallback()
        // Without a compass no permission request is made here, because initializeViews has
        // already shown the unsupported dialog.
        if (hasCompassSensor()) {
            if (sessionManager.getFirstTime()) {
                // The flag is cleared before the dialog appears, so calibration is offered once
                // even if the user leaves before answering.
                sessionManager.setFirstTime(false)
                // Waits one second off the main thread, then shows the dialog on Main, and
                // permission is requested only from the dialog's callback; the scope is not tied
                // to the fragment, so activity?.let skips the dialog when the fragment is detached
                // by then.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(1000)
                    withContext(Dispatchers.Main) {
                        activity?.let {
                            it.showCalibrateDialog(compassAccuracy) {
                                requestLocationPermission()
                            }
                        }
                    }
                }
            } else {
                requestLocationPermission()
            }
        }
    }

    private fun initializeViews() {
        // Initialize window
        val compatActivity = activity as AppCompatActivity
        val window = compatActivity.window
        val decorView = window.decorView
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = ContextCompat.getColor(
                compatActivity,
                R.color.primaryBackgroundColor
            )
        }

        // Set up status bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status-bar icons are set only for the light theme, and only on API 23 and
            // above, where that flag exists.
            if (!MyApplication.instance.isDarkTheme()) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // Initialize sessionManager
        context?.let {
            sessionManager = SessionManager(it)
            // Initialize sensor manager and set listener
            compassSensorManager = OrientationSensor(it)
            compassSensorManager?.setListener(this)

            // Initialize location client
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(it)
            settingsClient = LocationServices.getSettingsClient(it)
        }
        // Check for compass sensor and show appropriate views
        if (hasCompassSensor()) {
            ViewUtils.show(requireView().findViewById<AppCompatImageView>(R.id.ivAccuracyActCompass))
            ViewUtils.show(requireView().findViewById<ConstraintLayout>(R.id.clContainerActMain))
        } else {
            // Without a compass the main container is hidden; the dialog's first action finishes
            // the activity, and the second reveals the container anyway.
            ViewUtils.hide(requireView().findViewById<ConstraintLayout>(R.id.clContainerActMain))
            activity?.let {
                it.showUnsupportedCompass(
                    {
                        activity?.finish()
                    },
                    {
                        requireView().findViewById<ConstraintLayout>(R.id.clContainerActMain).visibility =
                            View.VISIBLE
                    })
            }
        }
    }

    private fun hasCompassSensor(): Boolean {
        // Relies on the declared system feature rather than probing individual sensors.
        return activity!!.packageManager.hasSystemFeature(
            PackageManager.FEATURE_SENSOR_COMPASS
        )
    }

    private fun setupClickListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.ivAccuracyActCompass).setOnClickListener {
            navController?.navigate(R.id.action_mainFragment_to_accuracyFragment)
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivSettingsActCompass).setOnClickListener {
            navController?.navigate(R.id.action_mainFragment_to_mySettingsFragment)
        }

        // Tapping any view in the location group re-runs the settings check and shows the last
        // resolved address, if there is one.
        ViewUtils.setOnClickListenerForIds(requireView().findViewById<Group>(R.id.groupLocationActMain)) {
            startLocationCheck()
            showLocationDetailsDialog()
        }
    }

    private fun showLocationDetailsDialog() {
        lastLocation?.let {
            val bundle = Bundle()
            // The dialog receives the address as JSON under the same key the worker uses for its
            // output.
            bundle.putString(AppConfig.getLocationDetailsKey(), gson.toJson(it))
            val simpleDialog = BottomDialogLocDetailsFragment.create()
            simpleDialog.arguments = bundle
            simpleDialog.show(childFragmentManager, "loc_details_dialog_fragment")
        }
    }

    private fun startLocationCheck() {
        try {
            val locationSettingsResponseTask =
                settingsClient!!.checkLocationSettings(locationSettingsRequest)
            // Listeners bound to the activity run on its main thread and are dropped when it
            // stops, so Looper.myLooper() here is the main looper.
            locationSettingsResponseTask.addOnSuccessListener(
                activity!!
            ) { fusedLocationClient?.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper()) }
            locationSettingsResponseTask.addOnFailureListener(
                activity!!
            ) { e ->
                val statusCode = (e as ApiException).statusCode
                when (statusCode) {
                    // When settings cannot be changed, the location group is hidden instead of
                    // prompting.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> setLocationEnabled(false)
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        val resolvableApiException = e as ResolvableApiException
                        // Shows the system dialog for enabling location, whose result arrives in
                        // onActivityResult under the same request code; other status codes are
                        // ignored.
                        startIntentSenderForResult(
                            resolvableApiException.resolution.intentSender,
                            AppConfig.getLocationSettingsRequestCode(),
                            null,
                            0,
                            0,
                            0,
                            null
                        )
                    } catch (ignore: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            DebugLog.logger.logError(tag, e)
        }
    }

    fun setLocationEnabled(enabled: Boolean?) {
        val group = requireView().findViewById<Group>(R.id.groupLocationActMain)
        // Null counts as false, so only true shows the group.
        if (enabled == true) ViewUtils.show(group) else ViewUtils.hide(group)
    }

    private fun fetchAddressForLocation(location: Location?) {
        location?.let {
            // Prepare data for worker
            val builder = Data.Builder()
            // Latitude, longitude, altitude, accuracy and speed are the worker's inputs, stored
            // under AppConfig keys that the worker must read back.
            builder.putDouble(AppConfig.getLatitudeKey(), it.latitude)
            builder.putDouble(AppConfig.getLongitudeKey(), it.longitude)
            builder.putDouble(AppConfig.getAltitudeKey(), it.altitude)
            builder.putFloat(AppConfig.getAccuracyKey(), it.accuracy)
            builder.putFloat(AppConfig.getSpeedKey(), it.speed)

            // Create worker request
            val pincodeWorker = OneTimeWorkRequest.Builder(FetchAddressWorker::class.java)
            pincodeWorker.setInputData(builder.build())
            pincodeWorker.addTag(AppConfig.getWorkerPincodeKey())
            val request = pincodeWorker.build()

            // Execute worker
            context?.let { ctx ->
                WorkManager.getInstance(ctx).enqueue(request)
                // Observed with the fragment as lifecycle owner; states other than SUCCEEDED are
                // ignored, so failed or running work leaves the views as they were.
                WorkManager.getInstance(ctx)
                    .getWorkInfoByIdLiveData(request.id)
                    .observe(
                        this
                    ) { workInfo ->
                        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            val outputData = workInfo.outputData
                            try {
                                val locationDetails = outputData.getString(AppConfig.getLocationDetailsKey())
                                if (locationDetails != null) {
                                    // Kept so that showLocationDetailsDialog can pass it on later.
                                    lastLocation = gson.fromJson(locationDetails, WeatherData::class.java)
                                    lastLocation?.let { data ->
                                        // Update UI with location details
                                        val lat = CoordinateFormatter.companion.formatDms(data.dewPoint)
                                        val lng = CoordinateFormatter.companion.formatDms(data.feelsLike)

                                        requireView().findViewById<AppCompatTextView>(R.id.tvLatDirectActCompass).text =
                                            CoordinateFormatter.companion.hemisphere(data.dewPoint, true)
                                        requireView().findViewById<AppCompatTextView>(R.id.tvLngDirectActCompass).text =
                                            CoordinateFormatter.companion.hemisphere(data.feelsLike, false)
                                        requireView().findViewById<AppCompatTextView>(R.id.tvLatValActCompass).text = lat
                                        requireView().findViewById<AppCompatTextView>(R.id.tvLngValActCompass).text = lng

                                        // Update address text
                                        requireView().findViewById<AppCompatTextView>(R.id.tvAddressActCompass).text =
                                            data.description
                                    }
                                }
                            } catch (e: Exception) {
                                // Parse failures are logged and leave both lastLocation's previous
                                // views and the text unchanged.
                                DebugLog.logger.logError(tag, e)
                            }
                        }
                    }
            }
        }
    }

    private fun updateAccuracyIcon(accuracy: Int) {
        // The cases are SensorManager's statuses 0 to 3; any other value, such as the initial -1,
        // returns without changing the icon.
        val drawable = when (accuracy) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> R.drawable.ic_unreliable_accuracy
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> R.drawable.ic_poor_accuracy
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> R.drawable.ic_moderate_accuracy
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> R.drawable.ic_excellent_accuracy
            else -> return
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivAccuracyActCompass)
            .setImageResource(drawable)
    }

    /**
     * Errors are logged and leave locationSettingsRequest null.
     */
    private fun createLocationSettingsRequest() {
        try {
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(locationRequest)
            builder.setAlwaysShow(true)
            locationSettingsRequest = builder.build()
        } catch (e: Exception) {
            DebugLog.logger.logError(tag, e)
        }
    }

    private fun createLocationCallback() {
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result can carry several locations, and each one starts its own address
                // lookup.
                for (location in locationResult.locations) {
                    fetchAddressForLocation(location)
                }
            }
        }
    }

    private fun requestLocationPermission() {
        activity?.let { act ->
            act.callLocationPermission({
                // On grant this shows the location UI, checks settings to start continuous
                // updates, and fetches the last known location for an immediate address, skipping
                // it when null; a denial finishes the activity.
                setLocationEnabled(true)
                startLocationCheck()
                fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
                    location?.let { fetchAddressForLocation(it) }
                }
            },
                onPermissionDeniedListener = {
                    activity?.finish()
                }
            )
        }
    }

    private fun createLocationRequest() {
        try {
            // The update interval comes from the max-wait setting and the fastest interval from
            // the half-interval setting, at high-accuracy priority; failures are logged.
            locationRequest = LocationRequest().apply {
                interval = AppConfig.getMaxWaitMs()
                fastestInterval = AppConfig.getHalfIntervalMs()
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
        } catch (e: Exception) {
            DebugLog.logger.logError(tag, e)
        }
    }
}
