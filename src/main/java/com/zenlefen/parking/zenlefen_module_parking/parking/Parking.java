/*
 * Abstract base for parking integrations; subclasses supply payTicket and showExtract.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking;

public abstract class Parking implements ParkingInterface {
    public Parking() {
    }

}
