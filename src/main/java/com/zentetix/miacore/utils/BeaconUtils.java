/*
 * Estimates beacon distance from signal readings, maps the estimate to a proximity band, and logs
 * beacon and region action executions. printActionExecution picks the beacon or the region
 * formatter based on which parts of the event are present. Both formatters build a JSON object
 * from the available fields and log it on the DEBUG channel.
 */
package com.zentetix.miacore.utils;

import com.zentetix.miacore.beacons.Beacon;
import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

public class BeaconUtils
{
    // Estimates the distance from the ratio of rssi to tx power
    public static double calculateAccuracy(int txPower, double rssi)
    {
        // An rssi of 0 returns -1 as a no-reading value; calculateProximity puts -1 in the
        // IMMEDIATE band, since it is at most 0.5.
        if( rssi == 0 )
            return -1.0;

        // Both inputs are usually negative, so the ratio is positive. txPower -59 and rssi -50
        // give about 0.85, and 0.85^10 is about 0.19. An rssi of -70 gives about 1.19, and the
        // second formula yields about 3.5.
        double ratio = rssi* 1.0 /txPower;

        if( ratio < 1.0 )
        {
            return Math.pow( ratio, 10 );
        }
        else
        {
            return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
        }
    }

    /**
     * Bands are: up to 0.5 IMMEDIATE, above 0.5 to under 20 NEAR, and 20 to 70 inclusive FAR.
     * Values above 70, and NaN all give NONE.
     */
    public static Action.Type calculateProximity( double accuracy )
    {
        if( accuracy <= 0.5 )
        {
            return Action.Type.IMMEDIATE;
        }
        else if( accuracy > 0.5 && accuracy < 20.0 )
        {
            return Action.Type.NEAR;
        }
        else if( accuracy >= 20.0 && accuracy <= 70.0 )
        {
            return Action.Type.FAR;
        }

        return Action.Type.NONE;
    }

    public static void printActionExecution( Event event )
    {
        if( event == null )
            return;

        // The beacon form needs action, beacon and scan data together. Failing that, an action
        // with a region is logged as a region event, and anything else logs nothing.
        if( event.getAction() != null && event.getBeacon() != null && event.getScanData() != null )
        {
            printBeaconActionExecution( event.getAction(), event.getBeacon(), event.getScanData() );
        }
        else if( event.getAction() != null && event.getRegion() != null )
        {
            printRegionActionExecution( event.getAction(), event.getRegion() );
        }
    }

    /**
     * action must be non-null because its type is read for the message; a null beacon or scanData
     * only leaves its fields out of the JSON.
     */
    public static void printBeaconActionExecution( Action action, Beacon beacon, ScanData scanData )
    {
        JSONObject data = new JSONObject();
        // A failing put is caught, so the line is still logged with the fields added before it.
        try
        {
            if( beacon != null )
            {
                data.put("uuid", beacon.getProximityUUID());
                data.put("major", beacon.getMajor());
                data.put("minor", beacon.getMinor());
                data.put("fancy_name", beacon.getFancyName());
            }

            if( scanData != null )
            {
                data.put("accuracy", scanData.getAccuracy());
                data.put("action_type", scanData.getActionType());
                data.put("distance", scanData.getDistance());
                data.put("power", scanData.getPower());
                data.put("rssi", scanData.getRssi());
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        String actionType = action.getActionType().toString();

        String msg = "BCN didRangeBeacon() [" + actionType + "] : " + data.toString();
        Logger.onChannel( Channel.DEBUG, msg );
    }

    public static void printRegionActionExecution( Action action, Region region )
    {
        JSONObject data = new JSONObject();
        try
        {
            if( region != null )
            {
                data.put("uuid", region.getProximityUUID());
                data.put("major", region.getMajor());
                data.put("region_identifier", region.getRegionIdentifier());
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // As in the beacon formatter, action must be non-null; a null region just logs an empty
        // object.
        String actionType = action.getActionType().toString();

        String msg = "BCN didMonitorRegion() [" + actionType + "] : " + data.toString();
        Logger.onChannel( Channel.DEBUG, msg );
    }
}
