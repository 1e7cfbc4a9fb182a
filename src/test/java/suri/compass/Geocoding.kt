/*
 * Robolectric runs this getFromLocation in place of Geocoder's for any test that lists the class
 * among its shadows. Every call gets the same result, whatever coordinates and limit it asks for.
 */
package suri.compass

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException

/** The geocoding service: a shadow of Geocoder that gives every Geocoder the same answer. */
@Implements(Geocoder::class)
class Geocoding {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address>? {
        // A set failure wins over answer. Both fields are static, so they carry into later tests
        // until something resets them.
        failure?.let { throw it }
        return answer
    }

    companion object {
        var answer: List<Address>? = null
        var failure: IOException? = null
    }
}
