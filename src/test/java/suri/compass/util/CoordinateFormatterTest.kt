/*
 * Checks `CoordinateFormatter`'s companion: bearings map to 45° sectors centred on each direction,
 * so N covers 337.5 up to 22.5. Negative and NaN bearings give empty text, and hemisphere letters
 * follow the sign.
 */
package suri.compass.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateFormatterTest {
    private val formatter = CoordinateFormatter.companion

    @Test
    fun compassDirectionSectorsAndTheirEdges() {
        val expected = mapOf(
            0.0 to "N", 22.49 to "N", 22.5 to "NE", 67.49 to "NE", 67.5 to "E", 112.5 to "SE",
            157.5 to "S", 202.5 to "SW", 247.5 to "W", 292.5 to "NW", 337.49 to "NW",
            337.5 to "N", 359.99 to "N", -0.01 to "", Double.NaN to ""
        )
        for ((bearing, direction) in expected) {
            assertEquals("$bearing", direction, formatter.compassDirection(bearing))
        }
    }

    @Test
    fun hemisphereAndDegreesMinutesSeconds() {
        assertEquals("N", formatter.hemisphere(0.0, true))
        assertEquals("S", formatter.hemisphere(-0.1, true))
        assertEquals("E", formatter.hemisphere(0.0, false))
        assertEquals("W", formatter.hemisphere(-0.1, false))
        // 0.3456° × 60 = 20.736′ and 0.736′ × 60 = 44.16″, which gives 12° 20′ 44″. A negative
        // value gives the same text, because the sign belongs to the hemisphere.
        assertEquals("12° 20' 44\"", formatter.formatDms(12.3456))
        assertEquals("12° 20' 44\"", formatter.formatDms(-12.3456))
    }
}
