package com.zentetix.miacore.beacons;

import android.content.Context;

import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.logger.channels.BeaconChannel;
import com.zentetix.miacore.utils.BeaconUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the beacon actions of the settings ("ibeacons_settings"). A stand-in for the device side:
 * it has no radio, so nothing scans here; whoever detects a beacon or a region change hands it to
 * didEnterRegion, didExitRegion or didRangeBeacon, and the matching actions run.
 *
 * Each settings entry is one action: {"uuid", "major", "minor" (for a beacon's proximity actions),
 * "fancy_name", "region_identifier", "trigger": enter | exit | immediate | near | far,
 * "action": {"class", "args"}}. enter and exit belong to the region of uuid (and major, when
 * given); immediate, near and far to the beacon uuid/major/minor.
 */
public class MIABeaconService {

    private static MIABeaconService instance;

    private final ArrayList<Region> regions = new ArrayList<>();
    private final ArrayList<Region> activeRegions;
    private final ArrayList<RegionAction> regionActions = new ArrayList<>();
    private final ArrayList<BeaconAction> beaconActions = new ArrayList<>();

    private static class RegionAction {
        final Region region;
        final Action action;

        RegionAction(Region region, Action action) {
            this.region = region;
            this.action = action;
        }
    }

    private static class BeaconAction {
        final Beacon beacon;
        final Action action;

        BeaconAction(Beacon beacon, Action action) {
            this.beacon = beacon;
            this.action = action;
        }
    }

    private MIABeaconService(ArrayList<Region> activeRegions) {
        this.activeRegions = activeRegions != null ? new ArrayList<>(activeRegions) : new ArrayList<Region>();
    }

    public static synchronized MIABeaconService getInstance() {
        return instance;
    }

    /**
     * Makes the service of these settings the current one. activeRegions are the regions the
     * device is already in (from the service this one replaces); entries that lack a uuid or a
     * known trigger are skipped.
     */
    public static synchronized MIABeaconService createFromMap(Context context, HashMap<String, Object>[] settings, ArrayList<Region> activeRegions) {
        MIABeaconService service = new MIABeaconService(activeRegions);
        if (settings != null) {
            for (HashMap<String, Object> entry : settings) {
                service.add(entry);
            }
        }
        instance = service;
        return service;
    }

    public synchronized ArrayList<Region> getActiveRegions() {
        return new ArrayList<>(activeRegions);
    }

    /**
     * Stops this service; a later event handed to it does nothing.
     */
    public synchronized void destroy() {
        regionActions.clear();
        beaconActions.clear();
        regions.clear();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Runs the enter actions of the region, unless the device is already in it.
     */
    public void didEnterRegion(Region region) {
        Region known = findRegion(region);
        if (known == null) {
            return;
        }
        synchronized (this) {
            if (indexOfActive(known) >= 0) {
                return;
            }
            activeRegions.add(known);
        }
        runRegionActions(known, Action.Type.ENTER);
    }

    /**
     * Runs the exit actions of the region, if the device was in it.
     */
    public void didExitRegion(Region region) {
        Region known = findRegion(region);
        if (known == null) {
            return;
        }
        synchronized (this) {
            int index = indexOfActive(known);
            if (index < 0) {
                return;
            }
            activeRegions.remove(index);
        }
        runRegionActions(known, Action.Type.EXIT);
    }

    /**
     * A reading of a beacon: runs its actions of the proximity band the reading falls in.
     */
    public void didRangeBeacon(Beacon beacon, int rssi, int txPower) {
        ScanData scanData = new ScanData(rssi, txPower);
        ArrayList<BeaconAction> matching = new ArrayList<>();
        synchronized (this) {
            for (BeaconAction beaconAction : beaconActions) {
                if (beaconAction.beacon.isSameBeacon(beacon) && beaconAction.action.getActionType() == scanData.getActionType()) {
                    matching.add(beaconAction);
                }
            }
        }
        for (BeaconAction beaconAction : matching) {
            run(new Event(beaconAction.action, beaconAction.beacon, scanData));
        }
    }

    private void runRegionActions(Region region, Action.Type type) {
        ArrayList<Action> matching = new ArrayList<>();
        synchronized (this) {
            for (RegionAction regionAction : regionActions) {
                if (regionAction.region == region && regionAction.action.getActionType() == type) {
                    matching.add(regionAction.action);
                }
            }
        }
        for (Action action : matching) {
            run(new Event(action, region));
        }
    }

    private void run(Event event) {
        BeaconUtils.printActionExecution(event);
        boolean done = event.getAction().execute();
        String source = event.getRegion() != null ? "region " + event.getRegion().getRegionIdentifier()
                : "beacon " + event.getBeacon().getFancyName();
        Logger.onChannel(BeaconChannel.getInstance(), event.getAction().getActionType() + " " + source + (done ? " : action run" : " : action not run"));
    }

    private synchronized Region findRegion(Region region) {
        for (Region known : regions) {
            if (known.isSameRegion(region)) {
                return known;
            }
        }
        return null;
    }

    private int indexOfActive(Region region) {
        for (int i = 0; i < activeRegions.size(); i++) {
            if (activeRegions.get(i).isSameRegion(region)) {
                return i;
            }
        }
        return -1;
    }

    private void add(Map<String, Object> entry) {
        if (entry == null || entry.get("uuid") == null) {
            return;
        }
        String uuid = entry.get("uuid").toString();
        Integer major = intOf(entry.get("major"));
        Action.Type type = Action.typeOf(entry.get("trigger"));
        HashMap<String, Object> actionMap = entry.get("action") instanceof Map ? new HashMap<String, Object>((Map<String, Object>) entry.get("action")) : null;
        Action action = new Action(type, actionMap);

        if (type == Action.Type.ENTER || type == Action.Type.EXIT) {
            Object identifier = entry.get("region_identifier");
            Region region = findRegion(new Region(identifier != null ? identifier.toString() : null, uuid, major));
            if (region == null) {
                region = new Region(identifier != null ? identifier.toString() : uuid + (major != null ? ":" + major : ""), uuid, major);
                regions.add(region);
            }
            regionActions.add(new RegionAction(region, action));
        } else if (type == Action.Type.IMMEDIATE || type == Action.Type.NEAR || type == Action.Type.FAR) {
            Integer minor = intOf(entry.get("minor"));
            if (major == null || minor == null) {
                return;
            }
            Object name = entry.get("fancy_name");
            beaconActions.add(new BeaconAction(new Beacon(uuid, major, minor, name != null ? name.toString() : ""), action));
        }
    }

    /**
     * Gson gives numbers as Double, text settings give strings.
     */
    private static Integer intOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
