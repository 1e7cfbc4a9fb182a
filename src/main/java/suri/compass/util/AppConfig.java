/*
 * Holds app-wide constants for location updates: request intervals in milliseconds, activity
 * request codes, and keys for location fields and a worker pincode. The values sit in private
 * static fields read through static getters. The nested AppConfigAccessor exposes the same getters
 * on one shared instance. Nothing in the class writes these fields after initialisation, so both
 * paths return the same values.
 */
package suri.compass.util;

public class AppConfig {
    /**
     * Shared accessor instance. The private constructor makes this field the only way to obtain
     * one.
     */
    public static final AppConfigAccessor accessor = new AppConfigAccessor();
    /**
     * Milliseconds: 2 s fastest, 10 s normal, 20 s maximum wait.
     */
    private static long fastestIntervalMs = 2000;
    private static long intervalMs = 10000;
    private static long maxWaitMs = 20000;
    /**
     * Derived once during static initialisation as 10000 / 2 = 5000 ms. It is stored separately
     * and is not recomputed if intervalMs is reassigned.
     */
    private static long halfIntervalMs = intervalMs / 2;
    /**
     * Request codes tell activity results apart, so these two values (10000 and 777) should stay
     * distinct from any other code used by the same activity.
     */
    private static int locationSettingsRequestCode = 10000;
    private static int requestCode = 777;
    private static String workerPincodeKey = "workerPincode";
    private static String locationDetailsKey = "location_details";
    /**
     * Renaming any of these key strings makes lookups under the new name miss values written under
     * the old one.
     */
    private static String latitudeKey = "address_lat";
    private static String longitudeKey = "address_lng";
    private static String altitudeKey = "address_alt";
    private static String accuracyKey = "address_acc";
    private static String speedKey = "address_speed";

    public static final String getAccuracyKey() {
        return accuracyKey;
    }

    public static final String getAltitudeKey() {
        return altitudeKey;
    }

    public static final String getLatitudeKey() {
        return latitudeKey;
    }

    public static final String getLongitudeKey() {
        return longitudeKey;
    }

    public static final String getSpeedKey() {
        return speedKey;
    }

    public static final long getHalfIntervalMs() {
        return halfIntervalMs;
    }

    public static final long getMaxWaitMs() {
        return maxWaitMs;
    }

    public static final String getLocationDetailsKey() {
        return locationDetailsKey;
    }

    public static final int getLocationSettingsRequestCode() {
        return locationSettingsRequestCode;
    }

    public static final int getRequestCode() {
        return requestCode;
    }

    public static final long getFastestIntervalMs() {
        return fastestIntervalMs;
    }

    public static final String getWorkerPincodeKey() {
        return workerPincodeKey;
    }

    /**
     * Each method delegates to the matching static getter, so the instance route and the static
     * route read the same fields.
     */
    public static final class AppConfigAccessor {
        private AppConfigAccessor() {
        }

        public final String getAccuracyKey() {
            return AppConfig.getAccuracyKey();
        }

        public final String getAltitudeKey() {
            return AppConfig.getAltitudeKey();
        }

        public final String getLatitudeKey() {
            return AppConfig.getLatitudeKey();
        }

        public final String getLongitudeKey() {
            return AppConfig.getLongitudeKey();
        }

        public final String getSpeedKey() {
            return AppConfig.getSpeedKey();
        }

        public final long getHalfIntervalMs() {
            return AppConfig.getHalfIntervalMs();
        }

        public final long getMaxWaitMs() {
            return AppConfig.getMaxWaitMs();
        }

        public final String getLocationDetailsKey() {
            return AppConfig.getLocationDetailsKey();
        }

        public final int getLocationSettingsRequestCode() {
            return AppConfig.getLocationSettingsRequestCode();
        }

        public final int getRequestCode() {
            return AppConfig.getRequestCode();
        }

        public final long getFastestIntervalMs() {
            return AppConfig.getFastestIntervalMs();
        }

        public final String getWorkerPincodeKey() {
            return AppConfig.getWorkerPincodeKey();
        }
    }
}
