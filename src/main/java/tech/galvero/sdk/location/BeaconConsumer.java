package tech.galvero.sdk.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

/**
 * Ranges every iBeacon with AltBeacon from construction until stopMonitoring, and hands each
 * scan to the SDK's beacon listeners on the main thread.
 */
public class BeaconConsumer implements RangeNotifier {
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static boolean running = false;

    private final Context context;
    private final BeaconManager beaconManager;
    private final Region region = new Region("tech.galvero.sdk.location.all", null, null, null);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BeaconConsumer(Context context) {
        this.context = context;
        ZaptSDKOptions options = ZaptSDKContext.getInstance(context).getOptions();

        beaconManager = BeaconManager.getInstanceForApplication(context.getApplicationContext());
        BeaconParser parser = new BeaconParser().setBeaconLayout(IBEACON_LAYOUT);
        if (!beaconManager.getBeaconParsers().contains(parser)) {
            beaconManager.getBeaconParsers().add(parser);
        }
        beaconManager.setForegroundScanPeriod(options.getForegroundScanPeriod());
        beaconManager.setForegroundBetweenScanPeriod(options.getForegroundBetweenScanPeriod());
        beaconManager.setBackgroundScanPeriod(options.getBackgroundScanPeriod());
        beaconManager.setBackgroundBetweenScanPeriod(options.getBackgroundBetweenScanPeriod());
        if (options.isForegroundServiceEnabled()) {
            beaconManager.enableForegroundServiceScanning(options.getForegroundNotification(), options.getForegroundNotificationId());
            beaconManager.setEnableScheduledScanJobs(false);
        }

        beaconManager.addRangeNotifier(this);
        beaconManager.startRangingBeacons(region);
        running = true;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> found, Region region) {
        final List<Beacon> beacons = new ArrayList<>();
        for (org.altbeacon.beacon.Beacon rangedBeacon : found) {
            Beacon beacon = new Beacon();
            beacon.setUuid(rangedBeacon.getId1().toString());
            beacon.setMajor(rangedBeacon.getId2().toInt());
            beacon.setMinor(rangedBeacon.getId3().toInt());
            beacon.setRssi(rangedBeacon.getRssi());
            beacon.setAvgRssi(rangedBeacon.getRunningAverageRssi());
            beacon.setDistance(rangedBeacon.getDistance());
            beacon.setTxPower(rangedBeacon.getTxPower());
            beacon.setMacAddress(rangedBeacon.getBluetoothAddress());
            beacon.setName(rangedBeacon.getBluetoothName());
            beacons.add(beacon);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BeaconListener listener : new ArrayList<>(ZaptSDK.getInstance(context).getBeaconListeners())) {
                    listener.onScan(beacons);
                }
            }
        });
    }

    public void stopMonitoring() {
        beaconManager.stopRangingBeacons(region);
        beaconManager.removeRangeNotifier(this);
    }
}
