/*
 * Fuses accelerometer and magnetometer readings into azimuth, pitch and roll in degrees and pushes
 * them to one OrientationListener. start registers both sensors at the fastest rate and stop
 * unregisters them. Each event smooths the matching three-axis buffer and reports the field
 * magnitude for magnetometer events. It then recomputes the rotation matrix from both buffers and
 * reports orientation when SensorManager accepts them. Events are dropped while no listener is
 * set.
 */
package suri.compass.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {

    public interface OrientationListener {

        void onOrientationChanged(float azimuth, float pitch, float roll);

        void onMagnitudeChanged(float magnitude);

        void onSensorAccuracyChanged(Sensor sensor, int accuracy);
    }

    /**
     * Output and buffer arrays are reused across events; the synchronized block in onSensorChanged
     * guards their updates.
     */
    private final float[] orientation = new float[3];
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    private OrientationListener listener;
    /**
     * Buffers start at zero, so a steady reading v builds up as v·(1 − 0.97^n): about 23 events
     * reach half, and about 100 reach 95%.
     */
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];

    public OrientationSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        listener.onSensorAccuracyChanged(sensor, accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) {
            return;
        }

        synchronized (this) {
            // Low-pass filter on the raw sensor readings.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The new-sample weight is 1 − 0.97 as computed in float, so the weights sum to 1
                // and a steady input settles at its own value.
                accelValues[0] = accelValues[0] * 0.97f + event.values[0] * 0.029999971f;
                accelValues[1] = accelValues[1] * 0.97f + event.values[1] * 0.029999971f;
                accelValues[2] = accelValues[2] * 0.97f + event.values[2] * 0.029999971f;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetValues[0] = magnetValues[0] * 0.97f + event.values[0] * 0.029999971f;
                magnetValues[1] = magnetValues[1] * 0.97f + event.values[1] * 0.029999971f;
                magnetValues[2] = magnetValues[2] * 0.97f + event.values[2] * 0.029999971f;

                // Length of the smoothed field vector in the sensor's microtesla units; (30, 0,
                // 40) gives 50.
                float mu = (float) Math.sqrt(
                        magnetValues[0] * magnetValues[0] + magnetValues[1] * magnetValues[1] + magnetValues[2] * magnetValues[2]);

                listener.onMagnitudeChanged(mu);
            }


            // Runs for events of either type, so accelerometer events also yield orientation,
            // using the latest smoothed magnetometer values.
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues);

            if (success) {
                SensorManager.getOrientation(rotationMatrix, orientation);
                int fullCircle = 360;
                // Java's % keeps the sign, so adding 360 first maps −180…180 onto 0…360; −90
                // becomes 270.
                float azimuth = ((float) Math.toDegrees(orientation[0]) + fullCircle) % fullCircle;
                float pitch = (float) Math.toDegrees(orientation[1]);
                float roll = (float) Math.toDegrees(orientation[2]);

                // Passed in the order azimuth, pitch, roll; getOrientation gives pitch within ±90°
                // and roll within ±180°.
                listener.onOrientationChanged(azimuth, pitch, roll);

            }
        }
    }

}
