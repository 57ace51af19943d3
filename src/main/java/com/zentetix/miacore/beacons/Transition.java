package com.zentetix.miacore.beacons;

import java.util.ArrayList;

/**
 * What passes from one beacon service to the one that replaces it: the regions the device is in,
 * so that the new service does not run their enter actions again.
 */
public class Transition {

    private ArrayList<Region> activeRegions;

    /**
     * null means no region is active.
     */
    public Transition(ArrayList<Region> activeRegions) {
        setActiveRegions(activeRegions);
    }

    public ArrayList<Region> getActiveRegions() {
        return activeRegions;
    }

    public void setActiveRegions(ArrayList<Region> activeRegions) {
        this.activeRegions = activeRegions != null ? activeRegions : new ArrayList<Region>();
    }
}
