package com.zentetix.miacore.components.policies;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to create the default Location Binder
 */
public class MIADefaultLocationBinder extends MIABaseBindingLocation {

    // **************************
    // CONSTRUCTOR
    // **************************
    public MIADefaultLocationBinder(JSONArray data) {
        super(data);
    }

    /**
     * This method is used to get the Location
     *
     * @param currentIndex implicit parameter
     * @return location value
     */
    @Override
    public LatLng getLocation(int currentIndex) {
        // An index out of range, or an entry that is not an object, gives null.
        if(this.data.optJSONObject(currentIndex) == null){
            return null;
        }
        //Supports lat/lng given either as numbers or as strings:
        //        [{
        //                "title": "Location 1",
        //                "description": "Description Location 1",
        //                "lat": 20.6659221,
        //                "lng": -103.3491326
        //        }, ..}]
        //        [{
        //                "title": "Location 1",
        //                "address": "Description Location 1",
        //                "picture": "test",
        //                "lat": "20.6659221",
        //                "lng": "-103.3491326",
        //                "link": "location1"
        //        }, ....]
        JSONObject location = this.data.optJSONObject(currentIndex);
        Object lat = location.opt("lat");
        Object lng = location.opt("lng");
        // Both values must be Numbers or both Strings. A mixed pair, or any other type, gives
        // null.
        if(lat instanceof Number && lng instanceof Number){
            return new LatLng(((Number)lat).doubleValue(), ((Number)lng).doubleValue());
        }else if(lat instanceof String && lng instanceof String){
            // A string that fails to parse stays 0 while the other coordinate still parses, e.g.
            // lat "x", lng "-103.3" gives (0, -103.3).
            double parsedLatValue = 0;
            double parsedLngValue = 0;
            try {
                parsedLatValue = Double.parseDouble(lat.toString());
            }catch (Exception e){}
            try {
                parsedLngValue = Double.parseDouble(lng.toString());
            }catch (Exception e){}
            return new LatLng(parsedLatValue, parsedLngValue);
        }
        return null;
    }

    /**
     * This method is used to get the Title
     *
     * @param currentIndex implicit parameter
     * @return string value
     */
    @Override
    public String getTitle(int currentIndex) {
        // A missing entry leaves location null. The exception is caught, and null is returned.
        try {
            JSONObject location = this.data.optJSONObject(currentIndex);
            String title = "";
            // "name" takes precedence. "title" is used only when name is absent or empty, and an
            // entry with neither gives "".
            if(location.has("name") && location.opt("name") != null){title = location.optString("name");}
            if(title.length() == 0){
                if(location.has("title") && location.opt("title") != null){title = location.optString("title");}
            }
            Logger.onChannel(Channel.DEBUG, "# for title, returning : "+title);
            return title;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to get the Sub Title
     *
     * @param currentIndex implicit parameter
     * @return string value
     */
    @Override
    public String getSubtitle(int currentIndex) {
        try {
            JSONObject location = this.data.optJSONObject(currentIndex);
            String subtitle = "";
            // "address" takes precedence, with "subtitle" as the fallback when it is absent or
            // empty.
            if(location.has("address") && location.opt("address") != null){subtitle = location.optString("address");}
            if(subtitle.length() == 0){
                if(location.has("subtitle") && location.opt("subtitle") != null){subtitle = location.optString("subtitle");}
            }
            Logger.onChannel(Channel.DEBUG, "# for description, returning : "+subtitle);
            return subtitle;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to get the Image
     *
     * @param currentIndex implicit parameter
     * @return string object
     */
    @Override
    public String getImage(int currentIndex) {
        try {
            JSONObject location = this.data.optJSONObject(currentIndex);
            String image = "";
            // "image" takes precedence, with "picture" as the fallback when it is absent or empty.
            if(location.has("image") && location.opt("image") != null){image = location.optString("image");}
            if(image.length() == 0){
                if(location.has("picture") && location.opt("picture") != null){image = location.optString("picture");}
            }
            Logger.onChannel(Channel.DEBUG, "# for image, returning : "+image);
            return image;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
