package tech.galvero.sdk.location.beacon;

import java.util.Collection;

/**
 * Receives each ranging scan, on the main thread.
 */
public interface BeaconListener {
    void onScan(Collection<Beacon> beacons);
}
