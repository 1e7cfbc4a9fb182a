/*
 * Holds the roll and pitch that the renderer reads to place its bubble.
 */
package suri.compass.model;

public class TiltAngles {
    private float roll;
    private float pitch;

    public float getPitch() {
        return this.pitch;
    }

    /**
     * Argument order is azimuth, roll, pitch; the azimuth is dropped.
     */
    public void setAngles(float aAzimuth, float aRoll, float aPitch) {
        this.roll = aRoll;
        this.pitch = aPitch;
    }

    public float getRoll() {
        return this.roll;
    }
}
