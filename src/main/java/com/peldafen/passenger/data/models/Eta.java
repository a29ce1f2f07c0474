/*
 * Groups the distance, duration and traffic duration of an estimate. When the object is built with
 * new, each field starts as an empty object, so the getters return non-null values until a setter
 * replaces them.
 */
package com.peldafen.passenger.data.models;

public class Eta extends Model {

    private Distance distance = new Distance();
    private Duration duration = new Duration();
    private DurationInTraffic duration_in_traffic = new DurationInTraffic();

    public Distance getDistance() {
        return distance;
    }

    public Duration getDuration() {
        return duration;
    }

    public DurationInTraffic getDuration_in_traffic() {
        return duration_in_traffic;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setDuration_in_traffic(DurationInTraffic duration_in_traffic) {
        this.duration_in_traffic = duration_in_traffic;
    }
}
