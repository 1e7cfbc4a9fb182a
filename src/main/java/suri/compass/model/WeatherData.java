/*
 * Mutable record of one weather reading. Daylight is fixed at construction, and visibility,
 * description, cloud cover, wind speed, dew point and feels-like temperature are set afterwards
 * through setters. Primitive fields default to zero until set, while the boxed ones can be null.
 */
package suri.compass.model;

public class WeatherData {

    private int recordId;
    private float temp;
    private float humidity;
    private float pressure;
    private float tempMax;
    private float tempMin;
    /**
     * Boxed, so it holds whatever the constructor got, including null; unboxing a null getDaylight
     * result throws.
     */
    private Boolean daylight;
    private double visibility;
    private String description;
    private float cloudCover;
    private float windSpeed;
    /**
     * Dew point and feels-like start null until their setters run, so callers must check before
     * unboxing.
     */
    private Double dewPoint;
    private Double feelsLike;

    public WeatherData(Boolean aDaylight) {
        this.daylight = aDaylight;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public void setVisibility(double aVisibility) {
        this.visibility = aVisibility;
    }

    public void setWindSpeed(float aWindSpeed) {
        this.windSpeed = aWindSpeed;
    }

    public void setDewPoint(Double aDewPoint) {
        this.dewPoint = aDewPoint;
    }

    public void setDescription(String aDescription) {
        this.description = aDescription;
    }

    public String getDescription() {
        return this.description;
    }

    public void setCloudCover(float aCloudCover) {
        this.cloudCover = aCloudCover;
    }

    public void setFeelsLike(Double aFeelsLike) {
        this.feelsLike = aFeelsLike;
    }

    public double getVisibility() {
        return this.visibility;
    }

    public Boolean getDaylight() {
        return this.daylight;
    }

    public Double getDewPoint() {
        return this.dewPoint;
    }

    public Double getFeelsLike() {
        return this.feelsLike;
    }

    public float getCloudCover() {
        return this.cloudCover;
    }

    @Override
    public String toString() {
        // Lists only temperature, humidity, pressure, the extremes and the record id, shown as
        // "id"; visibility, description, wind, cloud cover and the boxed values are left out.
        return "WeatherData{" + "temp=" + temp + ", humidity=" + humidity + ", pressure=" + pressure
                + ", tempMax=" + tempMax + ", tempMin=" + tempMin + ", id=" + recordId + '}';
    }
}
