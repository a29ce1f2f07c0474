/*
 * Groups a ride with its driver and vehicle, dropping any of the three that is null or whose id
 * Utils.isNull rejects.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;

public class RideDataEvent {
    public Ride mRide;
    public Driver mDriver;
    public Vehicle mVehicle;


    public RideDataEvent(Ride ride, Driver driver, Vehicle vehicle) {
        // Each check is independent, so a valid driver is kept even when the ride is rejected.
        if(ride != null && !Utils.isNull(ride.getId())){
            mRide = ride;
        }
        if(driver != null && !Utils.isNull(driver.getId())){
            mDriver = driver;
        }
        if(vehicle != null && !Utils.isNull(vehicle.getId())){
            mVehicle = vehicle;
        }
    }
}
