package com.zentetix.miacore.beacons;

/**
 * A monitored area: the beacons of one proximity UUID, of one major when major is not null.
 */
public class Region {

    private final String regionIdentifier;
    private final String proximityUUID;
    private final Integer major;

    public Region(String regionIdentifier, String proximityUUID, Integer major) {
        this.regionIdentifier = regionIdentifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
    }

    public String getRegionIdentifier() {
        return regionIdentifier;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    /**
     * The same region: same identifier, or else same UUID (in any case) and same major.
     */
    public boolean isSameRegion(Region other) {
        if (other == null) {
            return false;
        }
        if (regionIdentifier != null && regionIdentifier.equals(other.regionIdentifier)) {
            return true;
        }
        boolean sameUUID = proximityUUID != null && proximityUUID.equalsIgnoreCase(other.proximityUUID);
        boolean sameMajor = major == null ? other.major == null : major.equals(other.major);
        return sameUUID && sameMajor;
    }
}
