/*
 * Shows a bottom sheet of location details and refreshes it when a background lookup finishes.
 * onCreateDialog inflates the layout and parses the JSON arguments into a WeatherData held in
 * locationData. It renders that data with showLocation, then passes the same values to
 * enqueueAddressFetch. That method runs FetchAddressWorker through WorkManager, observes its
 * result, replaces locationData with the worker's output and renders again. The copy icons and the
 * map button all read whatever locationData holds when they are tapped.
 */
package suri.compass.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import java.util.Locale
import suri.compass.R
import suri.compass.dialog.ToastUtil
import suri.compass.model.WeatherData
import suri.compass.service.FetchAddressWorker
import suri.compass.util.AppConfig
import suri.compass.util.CoordinateFormatter
import suri.compass.util.DebugLog
import android.content.Intent
import android.widget.Toast

class BottomDialogLocDetailsFragment : BottomSheetDialogFragment() {

    private var latitudeView: AppCompatTextView? = null
    private var longitudeView: AppCompatTextView? = null
    private var altitudeView: AppCompatTextView? = null
    private var accuracyView: AppCompatTextView? = null
    private var speedView: AppCompatTextView? = null
    private var addressView: AppCompatTextView? = null

    private var copyLocationView: AppCompatImageView? = null
    private var copyAddressView: AppCompatImageView? = null

    private var mapButton: MaterialButton? = null

    private var clipboardManager: ClipboardManager? = null
    private val className = BottomDialogLocDetailsFragment::class.java.name

    /**
     * Holds the latest details shown in the sheet: first the parsed arguments, then any worker
     * result that parses.
     */
    private var locationData: WeatherData? = null

    /**
     * Coordinates, altitude, accuracy and speed are passed to the worker as input Data under the
     * AppConfig keys, so the worker must read them back with the same keys and types.
     */
    private fun enqueueAddressFetch(
            latitude: Double,
            longitude: Double,
            altitude: Double,
            accuracy: Float,
            speed: Float
    ) {
        val inputData = Data.Builder()

        inputData.apply {
            putDouble(AppConfig.accessor.latitudeKey, latitude)
            putDouble(AppConfig.accessor.longitudeKey, longitude)
            putDouble(AppConfig.accessor.altitudeKey, altitude)
            putFloat(AppConfig.accessor.accuracyKey, accuracy)
            putFloat(AppConfig.accessor.speedKey, speed)
        }

        val addressRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(FetchAddressWorker::class.java).run {
            setInputData(inputData.build())
            addTag(AppConfig.accessor.workerPincodeKey)
            build()
        }

        context?.let { ctx ->
            WorkManager.getInstance(ctx).run {
                enqueue(addressRequest)

                // The fragment is the lifecycle owner, so results stop arriving once it is
                // destroyed. Only the SUCCEEDED state is handled; failed or cancelled work leaves
                // the first rendering in place.
                getWorkInfoByIdLiveData(addressRequest.id).observe(this@BottomDialogLocDetailsFragment, {
                    if (it.state == WorkInfo.State.SUCCEEDED) {
                        val outputData: Data = it.outputData

                        try {
                            // A missing output string skips the update. A parse error is logged
                            // and leaves locationData unchanged.
                            outputData.getString(AppConfig.accessor.locationDetailsKey)?.let { details ->
                                locationData =
                                        converter.fromJson(details, WeatherData::class.java)
                                showLocation(locationData)
                            }
                        } catch (e: Exception) {
                            DebugLog.logger.logError(className, e)
                        }
                    }
                })
            }
        }
    }

    /**
     * WeatherData fields are reused for location values: dewPoint is latitude, feelsLike is
     * longitude, visibility is altitude in metres, windSpeed is accuracy in metres and cloudCover
     * is speed. A null argument leaves every view as it was.
     */
    private fun showLocation(location: WeatherData?) {
        location?.let {

            addressView?.text = it.description

            latitudeView?.text = CoordinateFormatter.companion.formatDms(it.dewPoint);
            longitudeView?.text = CoordinateFormatter.companion.formatDms(it.feelsLike);

            // Metres are divided by 0.3048 to give feet, so an altitude of 100 m shows "100.00"
            // and "328.08" in the two formatted strings.
            altitudeView?.text = getString(R.string.altitude_mtr_value).format("%.2f".format(it.visibility.toFloat())) + " / "+
            getString(R.string.altitude_ft_value).format("%.2f".format(it.visibility.toFloat() / 0.3048));

            // Accuracy in metres is truncated to a whole number, so 12.9 shows as 12, while the
            // feet value keeps two decimals.
            accuracyView?.text = getString(R.string.loc_accuracy_mtr_value).format(it.windSpeed.toInt()) + " / "+
            getString(R.string.loc_accuracy_ft_value).format("%.2f".format(it.windSpeed / 0.3048));

            speedView?.text = getString(R.string.speed_value).format("%.1f".format(it.cloudCover));
        }
    }

    /**
     * Assigned at the end of onCreateDialog, once the content view has a parent, and used in
     * onStart to expand the sheet.
     */
    private var sheetBehavior: BottomSheetBehavior<*>? = null

    /**
     * Nothing happens when no details are loaded. Any exception from building or starting the
     * intent is logged rather than thrown.
     */
    private fun openLocationInMaps(locationDetails: WeatherData?){
        try{

            if (locationDetails != null) {

                dismiss();

                // Locale.ENGLISH keeps a dot as the decimal separator, so 12.5 is written as
                // "12.500000" rather than "12,500000" on devices with comma locales. The address
                // is placed in parentheses after the coordinates.
                val uri = String.format(
                        Locale.ENGLISH,
                        "http://maps.google.com/maps?daddr=%f,%f(%s)",
                        locationDetails.dewPoint,
                        locationDetails.feelsLike,
                        locationDetails.description
                )

                val intent =
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(uri)
                        )

                // Restricting the intent to one package means startActivity throws if that app is
                // not installed, and the catch below logs it.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent)

            }
        }catch (e: Exception){
            DebugLog.logger.logError(className, e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    /**
     * onCreateDialog has already run by this point, so sheetBehavior is set and the sheet opens
     * fully expanded rather than peeking.
     */
    override fun onStart() {
        super.onStart()
        sheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * Commits the add transaction directly. If the state is already saved, commit throws
     * IllegalStateException, which is logged here instead of crashing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.d("eBtmDialogFrag", "Exception", e)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        val view: View = View.inflate(context, R.layout.bottom_dialog_location_details, null)

        clipboardManager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The root layout is sized to 55% of the screen height, for example 1100 px on a 2000 px
        // screen.
        val screenHeight: Int = activity!!.resources.displayMetrics.heightPixels

        view.findViewById<LinearLayout>(R.id.llRootBtmDlgLocDtls).apply {
            this.layoutParams = this.layoutParams.apply {
                height = (screenHeight.toDouble() * .55).toInt()
            }
        }

        addressView = view.findViewById(R.id.tvAddBtmDlgLocDtls)
        latitudeView = view.findViewById(R.id.tvLatValBtmDlgLocDtls)
        longitudeView = view.findViewById(R.id.tvLogValBtmDlgLocDtls)
        altitudeView = view.findViewById(R.id.tvAltitudeValBtmDlgLocDtls)
        accuracyView = view.findViewById(R.id.tvAccuracyValBtmDlgLocDtls)
        speedView = view.findViewById(R.id.tvSpeedValBtmDlgLocDtls)

        copyAddressView = view.findViewById(R.id.ivCopyAddressBtmDlgLocDtls)
        copyLocationView = view.findViewById(R.id.ivCopyLocationBtmDlgLocDtls)

        mapButton = view.findViewById(R.id.mbtnMapBtmDlgLocDtls)

        // Without arguments nothing is rendered and no lookup is enqueued, so the buttons find a
        // null locationData and do nothing.
        val bundle = arguments

        if (bundle != null) {
            // The arguments must carry a JSON WeatherData under locationDetailsKey. Rendering
            // happens first so the sheet is filled before the worker returns.
            locationData = converter.fromJson(bundle.getString(AppConfig.accessor.locationDetailsKey), WeatherData::class.java)
            showLocation(locationData)
            locationData?.let {
                enqueueAddressFetch(
                        it.dewPoint,
                        it.feelsLike,
                        it.visibility,
                        it.windSpeed,
                        it.cloudCover
                )
            }
        }

        mapButton?.setOnClickListener{
            openLocationInMaps(locationData)
        }

        // Copies the current description and shows a toast only if both the address and the
        // clipboard are available.
        copyAddressView?.setOnClickListener {
            locationData?.let {
                it.description?.let { address ->
                    ClipData.newPlainText(getString(R.string.address), address)?.let { clip ->
                        clipboardManager?.let { manager ->
                            manager.setPrimaryClip(clip)
                            context?.let { ctx -> ToastUtil.showToast(ctx, getString(R.string.address_copied), Toast.LENGTH_SHORT) }
                        }
                    }
                }
            }
        }

        copyLocationView?.setOnClickListener {
            locationData?.let {
                if (it.dewPoint != null && it.feelsLike != null) {
                    // The clip text is latitude and longitude joined by a comma and space, for
                    // example "12.5, 77.6".
                    ClipData.newPlainText( getString(R.string.location),
                            (StringBuilder()).run {
                                append(locationData?.dewPoint).append(", ")
                                append(locationData?.feelsLike)
                            }.toString()
                    )?.let { clip ->
                        clipboardManager?.let { manager ->
                            manager.setPrimaryClip(clip)
                            context?.let { ctx -> ToastUtil.showToast(ctx, getString(R.string.location_copied), Toast.LENGTH_SHORT) }
                        }
                    }
                }
            }
        }

        dialog.setContentView(view)
        // The behaviour comes from the sheet container that setContentView wraps the view in, so
        // this call must come after setContentView.
        sheetBehavior = BottomSheetBehavior.from(view.parent as View)
        return dialog
    }

    companion object Factory {
        fun create(): BottomDialogLocDetailsFragment = BottomDialogLocDetailsFragment()
    }

    /**
     * Shared by onCreateDialog and the worker observer to turn JSON into WeatherData. It is
     * initialised when the fragment is constructed, before any dialog is created.
     */
    val converter = Gson()
}
