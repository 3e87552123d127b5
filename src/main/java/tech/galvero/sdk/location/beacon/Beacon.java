/*
 * Mutable holder for one scanned device's identity (uuid, major, minor, MAC address, name) and its
 * signal readings (raw and averaged RSSI, transmit power, distance), with a JSON view of a subset
 * of them.
 */
package tech.galvero.sdk.location.beacon;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon {

    private String uuid;
    private Integer major;
    private Integer minor;
    private String macAddress;
    private String name;

    private Integer rssi;
    private Integer txPower;
    private Double avgRssi;
    private Double distance;

    public Beacon() {
    }

    public Double getAvgRssi() {
        // Falls back to the raw reading when no average was set, so avgRssi null and rssi -70
        // gives -70.0; null only when both are null.
        return avgRssi != null ? avgRssi : rssi != null ? rssi.doubleValue() : null;
    }

    /**
     * Writes the averaged RSSI under "rssi", distance under "accuracy" and txPower under "tx"; MAC
     * address and name are left out, and a null value leaves its key absent, since JSONObject.put
     * removes the key for null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", getUuid());
            json.put("major", getMajor());
            json.put("minor", getMinor());
            json.put("rssi", getAvgRssi());
            json.put("accuracy", getDistance());
            json.put("tx", getTxPower());
        } catch (JSONException e) {
            Log.e("tech.galvero.sdk.Beacon", "Error when tried to generate beacon JSON", e);
        }
        return json;
    }

    public Double getDistance() {
        return distance;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    public Integer getRssi() {
        return rssi;
    }

    public Integer getTxPower() {
        return txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAvgRssi(Double avgRssi) {
        this.avgRssi = avgRssi;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
