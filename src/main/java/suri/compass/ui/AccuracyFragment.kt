/*
 * Shows how reliable the magnetometer reading is while a calibration animation plays. From
 * onViewCreated it sets up the toolbar, the status bar, the GIF and an OrientationSensor that
 * reports back to this fragment. onResume starts that sensor and onPause stops it. Each
 * field-strength reading is displayed as a whole number and mapped to a SensorManager accuracy
 * level, and accuracy changes from the magnetic sensor follow the same path. Both paths end in
 * updateAccuracyLabel, which posts the level on the default EventBus and sets the label text and
 * colour.
 */
package suri.compass.ui

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus
import suri.compass.MyApplication
import suri.compass.R
import suri.compass.model.IntHolder
import suri.compass.sensor.OrientationSensor
import java.util.Locale

class AccuracyFragment : Fragment(), OrientationSensor.OrientationListener {

    private var calibrator: OrientationSensor? = null

    private fun setupToolbar() {

        // The cast throws if the host is not an AppCompatActivity, which setSupportActionBar
        // requires.
        val activity = this.activity as AppCompatActivity

        activity.let {
            val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
            val mTitle = requireView().findViewById<TextView>(R.id.toolbar_title)
            activity.setSupportActionBar(toolbar)

            val actionBar: ActionBar? = activity.supportActionBar
            // Shows only the up arrow. The title goes in the layout's own toolbar_title view
            // instead of the action bar's built-in title.
            actionBar?.let { ab ->
                ab.setDisplayHomeAsUpEnabled(true)
                ab.setDisplayShowHomeEnabled(false)
                ab.setDisplayShowTitleEnabled(false)
            }

            mTitle.setText(activity.getString(R.string.accuracy))

            val window = activity.window

            val decorView = window.decorView

            // The status bar colour set below takes effect only when system bar backgrounds are
            // drawn and translucent status is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            window.statusBarColor = ContextCompat.getColor(
                activity, R.color.primaryBackgroundColor
            )


            // On API 23 and later, a light theme asks for dark status bar icons. This assignment
            // replaces any other system UI flags on the decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!MyApplication.instance.isDarkTheme()) {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }

        }

        // Picks the night or day calibration GIF to match the app theme.
        val calibrationMedia = when (MyApplication.instance.isDarkTheme()) {
            true -> R.raw.calibrate_night
            else -> R.raw.calibrate_day
        }

        Glide.with(this)

            .asGif()

            .load(calibrationMedia)

            .into(requireView().findViewById<AppCompatImageView>(R.id.ivCalibrateActAccuracy))

        // If the fragment has no context, calibrator stays null and the start and stop calls in
        // onResume and onPause do nothing. This runs from onViewCreated, so the sensor already
        // exists when the first onResume starts it.
        context?.let { calibrator = OrientationSensor(it) }

        calibrator?.setListener(this)

    }

    private fun setupNavigation() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // Hands the toolbar's navigation button, the up arrow enabled in setupToolbar, to
        // NavigateUpListener.
        toolbar.setNavigationOnClickListener(NavigateUpListener)
    }

    /**
     * Posts an IntHolder on every call, even when context is null or the value matches no case.
     * The else branch leaves the label's text and colour unchanged. The low and unreliable levels
     * share the poor-accuracy colour.
     */
    private fun updateAccuracyLabel(accuracy: Int) {
        EventBus.getDefault().post(IntHolder(accuracy))
        context?.let { context ->
            when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> {
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorExcellentAccuracy))
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setText(getString(R.string.high))
                }
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> {
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorModerateAccuracy))
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setText(getString(R.string.medium))
                }
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> {
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorPoorAccuracy))
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setText(getString(R.string.low))
                }
                SensorManager.SENSOR_STATUS_UNRELIABLE -> {
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorPoorAccuracy))
                    this.requireView().findViewById<AppCompatTextView>(R.id.tvAccValActAcc)
                        .setText(getString(R.string.unreilable))
                }
                else -> {

                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        calibrator?.stop()
    }

    override fun onResume() {
        super.onResume()
        calibrator?.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_accuracy, container, false)
    }

    /**
     * toInt truncates toward zero before both the display and the mapping. So 70.9 becomes 70 and
     * counts as high, 91.9 is medium, 120.5 is low, and 121 or more is unreliable. Any value below
     * 71, including a negative one, counts as high.
     */
    override fun onMagnitudeChanged(magnitude: Float) {
        // Locale.US keeps the number format the same whatever the device locale is.
        this.requireView().findViewById<AppCompatTextView>(R.id.tvStrengthValActAcc).setText(
            String.format(
                Locale.US,
                getString(R.string.mag_field_value),
                magnitude.toInt()
            )
        )

        // Maps the field strength to an accuracy level.
        updateAccuracyLabel(
            when (magnitude.toInt()) {
                in Int.MIN_VALUE..70 -> SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                in 71..91 -> SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                in 92..120 -> SensorManager.SENSOR_STATUS_ACCURACY_LOW
                else -> SensorManager.SENSOR_STATUS_UNRELIABLE
            }
        )
    }

    override fun onOrientationChanged(azimuth: Float, pitch: Float, roll: Float) {}

    override fun onSensorAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only accuracy changes from the magnetic field sensor update the label. A null sensor or
        // any other sensor type is ignored.
        sensor?.takeIf { sensor.type == Sensor.TYPE_MAGNETIC_FIELD }
            ?.let { updateAccuracyLabel(accuracy) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupToolbar and setupNavigation both call requireView, so they cannot run before the
        // view exists, which is why they are called here.
        setupToolbar()
        setupNavigation()
    }

}
