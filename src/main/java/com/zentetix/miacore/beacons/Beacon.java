package com.zentetix.miacore.beacons;

/**
 * A beacon: its identity (proximity UUID, major, minor) and the name the settings give it.
 */
public class Beacon {

    private final String proximityUUID;
    private final int major;
    private final int minor;
    private final String fancyName;

    public Beacon(String proximityUUID, int major, int minor, String fancyName) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.fancyName = fancyName;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getFancyName() {
        return fancyName;
    }

    /**
     * Same UUID (in any case), major and minor.
     */
    public boolean isSameBeacon(Beacon other) {
        return other != null && proximityUUID != null && proximityUUID.equalsIgnoreCase(other.proximityUUID)
                && major == other.major && minor == other.minor;
    }
}
