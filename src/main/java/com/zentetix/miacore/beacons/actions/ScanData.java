package com.zentetix.miacore.beacons.actions;

import com.zentetix.miacore.utils.BeaconUtils;

/**
 * One reading of a beacon: the received signal (rssi, dBm) and the beacon's calibrated power at
 * one metre (power, dBm), with the distance estimated from them (BeaconUtils.calculateAccuracy,
 * metres; -1 without a reading) and its proximity band, the type of action it can set off.
 */
public class ScanData {

    private final int rssi;
    private final int power;
    private final double accuracy;
    private final Action.Type actionType;

    public ScanData(int rssi, int power) {
        this.rssi = rssi;
        this.power = power;
        this.accuracy = BeaconUtils.calculateAccuracy(power, rssi);
        this.actionType = BeaconUtils.calculateProximity(accuracy);
    }

    public int getRssi() {
        return rssi;
    }

    public int getPower() {
        return power;
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * The estimated distance in metres (the accuracy estimate).
     */
    public double getDistance() {
        return accuracy;
    }

    public Action.Type getActionType() {
        return actionType;
    }
}
