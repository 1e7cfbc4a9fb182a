/*
 * Builds and shows modal Material alert dialogs for the compass screen: a calibration prompt
 * showing sensor accuracy, a location-service notice, an unsupported-sensor notice and a rating
 * prompt. It also requests the fine-location permission through Dexter. Each show function follows
 * one sequence: build with MaterialAlertDialogBuilder, style the text with TypefaceSpan, make the
 * dialog non-cancelable, wire buttons to caller lambdas, create and show, then restyle the
 * buttons. Each of these four functions catches any exception, logs it with TAG and swallows it,
 * so the caller gets neither a dialog nor a callback.
 */
package suri.compass.dialog

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import suri.compass.MyApplication
import suri.compass.R
import suri.compass.util.DebugLog
import suri.compass.util.TypefaceSpan

/**
 * Shows the calibration dialog with an animated hint and an accuracy row. The accuracy row's icon,
 * text colour and label are picked from the accuracy value; OK dismisses the dialog and then calls
 * onPositiveClick.
 */
fun Activity.showCalibrateDialog(
    accuracy: Int,
    onPositiveClick: () -> Unit
) {
    try {
        val builder = MaterialAlertDialogBuilder(this)
        val inflater = layoutInflater
        // Inflating with a null root means the layout's root layout params are not applied; the
        // dialog supplies the parent when setView attaches it.
        val dialogView = inflater.inflate(R.layout.dialog_calibrate, null)
        builder.setView(dialogView)

        // These casts throw if an id is missing from the layout or has another view type; the
        // catch below turns that into a logged error and no dialog.
        val ivCalibrateDialogCalibrate =
            dialogView.findViewById(R.id.ivCalibrateDialogCalibrate) as AppCompatImageView
        val ivCompassAccDialogCalibrate =
            dialogView.findViewById(R.id.ivCompassAccDialogCalibrate) as AppCompatImageView
        val tvCompassAccDialogCalibrate =
            dialogView.findViewById(R.id.tvCompassAccDialogCalibrate) as AppCompatTextView

        // Animated calibration hint, matching the current day/night theme
        val gifCalibrate =
            if (MyApplication.instance.isDarkTheme()) R.raw.calibrate_night else R.raw.calibrate_day
        // Glide binds the load to this Activity's lifecycle and decodes the raw resource as an
        // animated GIF into the image view.
        Glide.with(this).asGif().load(gifCalibrate).into(ivCalibrateDialogCalibrate)

        // Declared without a value; each branch of the when assigns it exactly once, and the else
        // branch makes the when exhaustive.
        val accLabel: String?
        when (accuracy) {
            3 -> {
                ivCompassAccDialogCalibrate.setImageResource(R.drawable.ic_excellent_accuracy)
                tvCompassAccDialogCalibrate.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorExcellentAccuracy
                    )
                )
                accLabel = getString(R.string.high)
            }
            2 -> {
                ivCompassAccDialogCalibrate.setImageResource(R.drawable.ic_moderate_accuracy)
                tvCompassAccDialogCalibrate.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorModerateAccuracy
                    )
                )
                accLabel = getString(R.string.medium)
            }
            1 -> {
                ivCompassAccDialogCalibrate.setImageResource(R.drawable.ic_poor_accuracy)
                tvCompassAccDialogCalibrate.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPoorAccuracy
                    )
                )
                accLabel = getString(R.string.low)
            }
            // Zero gets its own icon and label but reuses the poor-accuracy colour from the branch
            // for 1.
            0 -> {
                ivCompassAccDialogCalibrate.setImageResource(R.drawable.ic_unreliable_accuracy)
                tvCompassAccDialogCalibrate.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPoorAccuracy
                    )
                )
                accLabel = getString(R.string.unreilable)
            }
            else -> {
                // Any value outside 0 to 3, such as -1 or 4, lands here and is shown exactly like
                // 1: poor icon, poor colour and the low label.
                ivCompassAccDialogCalibrate.setImageResource(R.drawable.ic_poor_accuracy)
                tvCompassAccDialogCalibrate.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPoorAccuracy
                    )
                )
                accLabel = getString(R.string.low)
            }
        }
        tvCompassAccDialogCalibrate.text = accLabel

        // Back presses and taps outside do not dismiss the dialog, so OK is the only way out and
        // onPositiveClick always runs when the dialog closes normally.
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            dialog.cancel()
            onPositiveClick()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
        // AlertDialog creates its buttons during show(), so getButton is only read after show;
        // before that it would return null and the typeface assignment would throw.
        val tvPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // getFont returns a nullable Typeface; the non-null cast throws if the font cannot be
        // loaded, and that ends in the catch with the dialog already visible.
        tvPositive.typeface =
            ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
    } catch (e: Exception) {
        // Failures are only logged, so a dialog that fails before show() leaves onPositiveClick
        // uncalled.
        DebugLog.logger.logError(TAG, e)
    }
}

/**
 * Tells the user that location services are needed. It uses a semi-bold title, a regular message
 * and a single OK button that dismisses the dialog and then calls onPositiveClick.
 */
fun Activity.showRequireLocServiceMsgDialog(
    onPositiveClick: () -> Unit
) {
    try {
        val builder = MaterialAlertDialogBuilder(this)
        val muliSemiBold =
            ResourcesCompat.getFont(this, R.font.muli_semi_bold) as Typeface
        val spannableStringTitle =
                SpannableString(getString(R.string.need_loc_service_title))
        // The span runs from 0 to length, so it covers the whole title; exclusive-exclusive only
        // matters if text is later inserted at either edge, which this string never is.
        spannableStringTitle.setSpan(
            TypefaceSpan(muliSemiBold),
            0,
            spannableStringTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setTitle(spannableStringTitle)
        val muliRegular =
            ResourcesCompat.getFont(this, R.font.muli_regular) as Typeface
        val spannableStringMessage =
            SpannableString(getString(R.string.need_loc_service_msg))
        spannableStringMessage.setSpan(
            TypefaceSpan(muliRegular), 0, spannableStringMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setMessage(spannableStringMessage)

        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            dialog.cancel()
            onPositiveClick()
        }

        val dialog = builder.create()
        dialog.show()
        val tvPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        tvPositive.typeface =
                ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
    } catch (e: Exception) {
        DebugLog.logger.logError(TAG, e)
    }
}


/**
 * Reports that the compass sensor is unsupported. The positive slot carries the R.string.no label
 * and the negative slot carries R.string.yes, so onPositiveClick runs for the "no" choice and
 * onNegativeClick for "yes".
 */
fun Activity.showUnsupportedCompass(
    onPositiveClick: () -> Unit,
    onNegativeClick: () -> Unit
) {
    try {
        val builder = MaterialAlertDialogBuilder(this)
        val muliSemiBold =
            ResourcesCompat.getFont(this, R.font.muli_semi_bold) as Typeface
        val spannableStringTitle =
                SpannableString(getString(R.string.unsupported_sensor_title))
        spannableStringTitle.setSpan(
            TypefaceSpan(muliSemiBold),
            0,
            spannableStringTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setTitle(spannableStringTitle)

        val muliRegular =
            ResourcesCompat.getFont(this, R.font.muli_regular) as Typeface
        val spannableStringMessage =
            SpannableString(getString(R.string.unsupported_sensor_msg))
        spannableStringMessage.setSpan(
            TypefaceSpan(muliRegular),
            0,
            spannableStringMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setMessage(spannableStringMessage)

        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.no)) { dialog, _ ->
            dialog.cancel()
            onPositiveClick()
        }
        // Here the callback runs before cancel(), the reverse of the positive button's order.
        builder.setNegativeButton(getString(R.string.yes)) { dialog, _ ->
            onNegativeClick()
            dialog.cancel()
        }

        val dialog = builder.create()
        dialog.show()
        val tvPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val tvNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                // Both buttons exist only after show() above, so their typefaces are set here
                // rather than on the builder.
                tvPositive.typeface =
            ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
                tvNegative.typeface =
            ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
    } catch (e: Exception) {
        DebugLog.logger.logError(TAG, e)
    }
}

/**
 * Asks the user to rate the app with three buttons. Neutral is labelled "never" and calls
 * onNeutralClick, positive is labelled "rate" and calls onPositiveClick, and negative is labelled
 * "later" and calls onNegativeClick. None of them can be skipped, because the dialog is
 * non-cancelable.
 */
fun Activity.showRateDialog(
    onPositiveClick: () -> Unit,
    onNegativeClick: () -> Unit,
    onNeutralClick: () -> Unit
) {
    try {
        val builder = MaterialAlertDialogBuilder(this)

        val muliSemiBold =
            ResourcesCompat.getFont(this, R.font.muli_semi_bold) as Typeface
        val spannableStringTitle =
                SpannableString(getString(R.string.rate_app))
        spannableStringTitle.setSpan(
            TypefaceSpan(muliSemiBold),
            0,
            spannableStringTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setTitle(spannableStringTitle)

        val muliRegular =
            ResourcesCompat.getFont(this, R.font.muli_regular) as Typeface
        val spannableStringMessage =
            SpannableString(getString(R.string.rate_app_msg))
        spannableStringMessage.setSpan(
            TypefaceSpan(muliRegular),
            0,
            spannableStringMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setMessage(spannableStringMessage)

        builder.setCancelable(false)
        builder.setNeutralButton(getString(R.string.never)) { dialog, which ->
            dialog.cancel()
            onNeutralClick()
        }
        builder.setPositiveButton(getString(R.string.rate)) { dialog, _ ->
            dialog.cancel()
            onPositiveClick()
        }
        builder.setNegativeButton(getString(R.string.later)) { dialog, which ->
            onNegativeClick()
            dialog.cancel()
        }

        val dialog = builder.create()
        dialog.show()
        val tvPositive: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val tvNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val tvNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        // Colours are applied after show() and override whatever button text colour the theme
        // gives; all three buttons get the same accent colour.
        tvPositive.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        tvNeutral.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        tvNegative.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        tvPositive.typeface =
            ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
        tvNegative.typeface =
            ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
        tvNeutral.typeface =
            ResourcesCompat.getFont(this, R.font.muli_medium) as Typeface
    } catch (e: Exception) {
        DebugLog.logger.logError(TAG, e)
    }
}

/**
 * Requests ACCESS_FINE_LOCATION through Dexter and forwards the outcome to one of the two lambdas.
 * Unlike the dialog functions it has no try/catch, so exceptions propagate to the caller.
 */
fun Activity.callLocationPermission(onPermissionGrantedListener: (PermissionGrantedResponse) -> Unit, onPermissionDeniedListener: (PermissionDeniedResponse) -> Unit
            ) {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                // Suppresses the lint missing-permission check for this override, where the
                // permission has just been granted.
                @SuppressLint("MissingPermission")
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    onPermissionGrantedListener(response)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    onPermissionDeniedListener(response)
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    // Continues straight to the system prompt without showing a rationale, so the
                    // result still arrives at onPermissionGranted or onPermissionDenied.
                    token.continuePermissionRequest()
                }

            })
            .check()
    }

/**
 * Log tag shared by every catch block in this file.
 */
private const val TAG = "DialogExtension"
