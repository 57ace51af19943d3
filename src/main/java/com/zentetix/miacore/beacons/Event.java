package com.zentetix.miacore.beacons;

import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;

/**
 * An action about to run, with what set it off: a region entered or left, or a beacon ranged
 * (with its scan).
 */
public class Event {

    private final Action action;
    private final Region region;
    private final Beacon beacon;
    private final ScanData scanData;

    public Event(Action action, Region region) {
        this(action, region, null, null);
    }

    public Event(Action action, Beacon beacon, ScanData scanData) {
        this(action, null, beacon, scanData);
    }

    private Event(Action action, Region region, Beacon beacon, ScanData scanData) {
        this.action = action;
        this.region = region;
        this.beacon = beacon;
        this.scanData = scanData;
    }

    public Action getAction() {
        return action;
    }

    public Region getRegion() {
        return region;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public ScanData getScanData() {
        return scanData;
    }
}
