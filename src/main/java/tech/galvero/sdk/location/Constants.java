package tech.galvero.sdk.location;

import org.altbeacon.beacon.BeaconManager;

/**
 * Default scan periods, in milliseconds: AltBeacon's own defaults.
 */
public class Constants {
    public static final long FOREGROUND_SCAN_PERIOD = BeaconManager.DEFAULT_FOREGROUND_SCAN_PERIOD;
    public static final long FOREGROUND_BTW_SCAN_PERIOD = BeaconManager.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;
    public static final long BACKGROUND_SCAN_PERIOD = BeaconManager.DEFAULT_BACKGROUND_SCAN_PERIOD;
    public static final long BACKGROUND_BTW_SCAN_PERIOD = BeaconManager.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;
}
