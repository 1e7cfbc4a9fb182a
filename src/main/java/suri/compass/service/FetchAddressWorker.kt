/*
 * Runs as a WorkManager job that reverse-geocodes a position passed in its input data and returns
 * the result as JSON. doWork reads the coordinates and motion values, posts a notification, and
 * calls lookupAddress. It then cancels the notification and reports either success with output
 * data or failure. lookupAddress packs the first geocoder match and the raw inputs into a
 * WeatherData, which createOutputData serializes with Gson under the location-details key.
 */
package suri.compass.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import suri.compass.R
import suri.compass.model.WeatherData
import suri.compass.util.AppConfig
import java.util.Locale

class FetchAddressWorker(
  private val context: Context,
  workerParams: WorkerParameters
) : Worker(context, workerParams) {
    private val gson: Gson = Gson()

    /**
     * Puts the whole WeatherData into one JSON string, so whoever reads the output must parse it
     * back into the same model class.
     */
    private fun createOutputData(data: WeatherData): Data {
        val outputDataBuilder = Data.Builder()
        outputDataBuilder.putString(AppConfig.accessor.locationDetailsKey, gson.toJson(data))
        return outputDataBuilder.build()
    }


    /**
     * Asks the geocoder for at most one result. A thrown exception, a null list and an empty list
     * all lead to WeatherData(false) with nothing else set here.
     */
    private fun lookupAddress(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        accuracy: Float,
        speed: Float
    ): WeatherData {

        val geocoder = Geocoder(context, Locale.getDefault())

        var addresses: List<Address>? = null

        try {
            addresses = geocoder.getFromLocation(
                latitude, longitude, 1
            )
        } catch (ignored: Exception) {
        }

        if (addresses == null || addresses.size == 0) {
            return WeatherData(false)
        } else {
            val address = addresses[0]
            val addressFragments: StringBuffer = StringBuffer()
            var weatherData = WeatherData(true)
            // Non-empty parts are appended in a fixed order, from street to postal code, and each
            // one except the postal code is followed by ", ". For example, thoroughfare "Main St"
            // and locality "Springfield" alone give "Main St, Springfield, ".
            if (address.thoroughfare != null && address.thoroughfare.isNotEmpty()) {
                addressFragments.append(address.thoroughfare + ", ")
            }
            if (address.subThoroughfare != null && address.subThoroughfare.isNotEmpty()) {
                addressFragments.append(address.subThoroughfare + ", ")
            }
            if (address.featureName != null && address.featureName.isNotEmpty()) {
                addressFragments.append(address.featureName + ", ")
            }
            if (address.subLocality != null && address.subLocality.isNotEmpty()) {
                addressFragments.append(address.subLocality + ", ")
            }
            if (address.locality != null && address.locality.isNotEmpty()) {
                addressFragments.append(address.locality + ", ")
            }
            if (address.adminArea != null && address.adminArea.isNotEmpty()) {
                addressFragments.append(address.adminArea + ", ")
            }
            if (address.countryName != null && address.countryName.isNotEmpty()) {
                addressFragments.append(address.countryName + ", ")
            }
            if (address.postalCode != null && address.postalCode.isNotEmpty()) {
                addressFragments.append(address.postalCode)
            }

            weatherData.description = addressFragments.toString()
            // The geocoded coordinates go into dewPoint and feelsLike, and the input altitude,
            // accuracy and speed go into visibility, windSpeed and cloudCover. Any reader of the
            // JSON must use this same mapping.
            if (address.hasLatitude()) {
                weatherData.dewPoint = address.latitude
            }
            if (address.hasLongitude()) {
                weatherData.feelsLike = address.longitude
            }

            weatherData.visibility = altitude

            weatherData.windSpeed = accuracy

            weatherData.cloudCover = speed

            return weatherData
        }

    }


    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Creates the "default" channel on Android O and later, where a notification without a channel
     * is not shown. It then posts under the fixed id 275, so repeated calls replace the same
     * notification.
     */
    private fun showNotification(context: Context, text: String) {

        notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "default",
                "Default", NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager!!.createNotificationChannel(
                notificationChannel
            )
        }

        notificationBuilder = NotificationCompat.Builder(applicationContext, "default").apply {
            setContentTitle(context.getString(R.string.app_name))
            setContentText(text)
            setSmallIcon(R.mipmap.ic_launcher)
            setAutoCancel(true)
            setOngoing(false)
        }

        notificationManager!!.notify(
            275,
            notificationBuilder!!.build()
        )
    }

    private fun cancelNotifications() {
        // Does nothing unless showNotification has already set the manager.
        notificationManager?.cancelAll()
    }

    override fun doWork(): Result {

        // Missing keys fall back to 0.0, so absent coordinates are looked up as latitude 0,
        // longitude 0.
        val latitude = inputData.getDouble(AppConfig.accessor.latitudeKey, 0.0)
        val longitude = inputData.getDouble(AppConfig.accessor.longitudeKey, 0.0)
        val altitude = inputData.getDouble(AppConfig.accessor.altitudeKey, 0.0)
        val accuracy = inputData.getFloat(AppConfig.accessor.accuracyKey, 0.0f)
        val speed = inputData.getFloat(AppConfig.accessor.speedKey, 0.0f)
        val message = context.getString(R.string.fetching_address)
        showNotification(context, message)

        // The Result picked inside the block becomes the return value of doWork, and the
        // notification is cancelled on both branches.
        return runBlocking {
            val result =
                lookupAddress(latitude, longitude, altitude, accuracy, speed)
            // true leads to success with the JSON output; false leads to failure with no output
            // data.
            if (result.daylight) {

                cancelNotifications()

                Result.success(
                    createOutputData(result)
                )
            } else {
                cancelNotifications()
                Result.failure()
            }

        }

    }

}
