/*
 * Package-private contract for two parking flows: paying a ticket and showing the extract.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking;

interface ParkingInterface {
    public void payTicket();
    public void showExtract();
}
