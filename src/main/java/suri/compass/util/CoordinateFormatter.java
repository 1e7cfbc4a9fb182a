/*
 * Turns raw numbers into display text. It gives a hemisphere letter from a coordinate's sign, one
 * of eight compass points from a bearing in degrees, and a degrees-minutes-seconds string from a
 * coordinate's absolute value. All three are stateless methods on the shared companion instance.
 */
package suri.compass.util;

public class CoordinateFormatter {

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        // Hemisphere (N/S/E/W)
        public final String hemisphere(double coordinate, boolean isLatitude) {
            // Zero counts as north or east.
            if (isLatitude) {
                return coordinate < 0 ? "S" : "N";
            } else {
                return coordinate < 0 ? "W" : "E";
            }
        }

        // Compass direction
        public final String compassDirection(double bearing) {
            // Each point covers a 45° sector centred on it, so boundaries fall at odd multiples of
            // 22.5. North wraps across 0, so 350 and 10 both give N, and values of 360 or more
            // also land here.
            if (bearing >= 0 && bearing < 45 / 2f || bearing >= 360 - 45 / 2f) {
                return "N";
            }
            if (bearing >= 45 / 2f && bearing < 3 * 45 / 2f) {
                return "NE";
            }
            if (bearing >= 3 * 45 / 2f && bearing < 5 * 45 / 2f) {
                return "E";
            }
            if (bearing >= 5 * 45 / 2f && bearing < 7 * 45 / 2f) {
                return "SE";
            }
            if (bearing >= 7 * 45 / 2f && bearing < 9 * 45 / 2f) {
                return "S";
            }
            if (bearing >= 9 * 45 / 2f && bearing < 11 * 45 / 2f) {
                return "SW";
            }
            if (bearing >= 11 * 45 / 2f && bearing < 13 * 45 / 2f) {
                return "W";
            }
            if (bearing >= 13 * 45 / 2f && bearing < 15 * 45 / 2f) {
                return "NW";
            }
            // Reached only for negative bearings or NaN.
            return "";
        }

        // DMS format
        public final String formatDms(double coordinate) {
            // The sign is dropped here, so pair this with hemisphere to show the direction.
            double absolute = Math.abs(coordinate);
            int degrees = (int) absolute;
            // Parts are truncated rather than rounded. For example, 12.3456 gives 12°, then 0.3456
            // × 60 = 20.736 gives 20', then 0.736 × 60 = 44.16 gives 44".
            double minutesExact = (absolute - degrees) * 60;
            int minutes = (int) minutesExact;
            int seconds = (int) ((minutesExact - minutes) * 60);
            return degrees + "\u00b0 " + minutes + "' " + seconds + "\"";
        }
    }
}
