/*
 * Translates between three naming schemes for detail screens: simple class names of controller
 * activities, section keys such as "news", and lowercase controller keys that Factory resolves to
 * classes. getActivity chains getSectionFromActivity and getActivityFromSection to turn a class
 * name into its controller key. convertFromLegacyName rewrites two older keys, and getController
 * builds an Intent from a controller row map. All string matching ignores case.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.Intent;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.Map;

public class ClassUtils
{
    /**
     * Resolves each known controller key through Factory, one lookup per check, and compares the
     * input with that class's simple name. The first match decides the section; no match, or a
     * null input, gives an empty string.
     */
    public static String getSectionFromActivity( String activity )
    {
        if( activity != null )
        {
            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "newsdetailviewcontroller" ).getSimpleName() ) )
                return "news";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "eventdetailviewcontroller" ).getSimpleName() ) )
                return "events";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "poidetailviewcontroller" ).getSimpleName() ) )
                return "pois";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "locationdetailadvancedviewcontroller" ).getSimpleName() ) )
                return "locations";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "servicedetailviewcontroller" ).getSimpleName() ) )
                return "services";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "staffdetailviewcontroller" ).getSimpleName() ) )
                return "staff";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "productdetailviewcontroller" ).getSimpleName() ) )
                return "product";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "coursedetailviewcontroller" ).getSimpleName() ) )
                return "courses";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "productdetailadvancedviewcontroller" ).getSimpleName() ) )
                return "ecommerce_product";

            if( activity.equalsIgnoreCase( Factory.of(Controller.class).getControllerClass( "videodetailviewcontroller" ).getSimpleName() ) )
                return "videogallery";
        }

        return "";
    }

    /**
     * Returns a controller key, not a class name; unknown sections and null give an empty string.
     */
    public static String getActivityFromSection( String section )
    {
        if( section != null )
        {
            // Plural aliases are folded first, so "products" ends as "productdetailviewcontroller"
            // and "ecommerce_products" as "productdetailadvancedviewcontroller".
            if( section.equalsIgnoreCase( "ecommerce_products" ) )
                section = "ecommerce_product";

            if( section.equalsIgnoreCase( "products" ) )
                section = "product";

            if( section.equalsIgnoreCase( "news" ) )
                return "newsdetailviewcontroller";

            if( section.equalsIgnoreCase( "events" ) )
                return "eventdetailviewcontroller";

            if( section.equalsIgnoreCase( "pois") )
                return "poidetailviewcontroller";

            if( section.equalsIgnoreCase( "locations" ) )
                return "locationdetailadvancedviewcontroller";

            if( section.equalsIgnoreCase( "services" ) )
                return "servicedetailviewcontroller";

            if( section.equalsIgnoreCase( "staff" ) )
                return "staffdetailviewcontroller";

            if( section.equalsIgnoreCase( "product" ) )
                return "productdetailviewcontroller";

            if( section.equalsIgnoreCase( "courses" ) )
                return "coursedetailviewcontroller";

            if( section.equalsIgnoreCase( "ecommerce_product" ) )
                return "productdetailadvancedviewcontroller";

            if( section.equalsIgnoreCase( "videogallery" ) )
                return "videodetailviewcontroller";
        }

        return "";
    }

    /**
     * Maps a class simple name to its controller key by way of its section. If the class Factory
     * returns for "newsdetailviewcontroller" has simple name S, then S in any case gives
     * "newsdetailviewcontroller". Names outside the ten detail screens, and null, come back
     * unchanged.
     */
    public static String getActivity( String activity )
    {
        if( activity != null )
        {
            String section = getSectionFromActivity( activity );
            if( !section.equalsIgnoreCase( "" ) )
            {
                String activityFromSection = getActivityFromSection( section );
                if( !activityFromSection.equalsIgnoreCase( "" ) )
                    return activityFromSection;
            }
        }

        return activity;
    }

    /**
     * Returns its argument unchanged; no translation is done.
     */
    public static String getSection( String activity )
    {
        return activity;
    }

    /**
     * Null and empty names are returned as given; only the two keys below are rewritten, and every
     * other name passes through.
     */
    public static String convertFromLegacyName( String name )
    {
        if( name == null || name.equalsIgnoreCase( "" ) )
            return name;

        if( name.equalsIgnoreCase( "loyaltycodeactivity" ) )
            return "miacodeviewcontroller";

        if( name.equalsIgnoreCase( "videodetailactivity" ) )
            return "videodetailviewcontroller";

        return name;
    }

    /**
     * The intent that opens a controller row: its android_controller's class, with every column of
     * the row as an extra. Throws when the row names no known controller.
     */
    public static Intent getController( Map<String, String> controller, Context context ) throws ClassNotFoundException
    {
        String name = controller != null ? controller.get( "android_controller" ) : null;
        Class<?> controllerClass = name != null ? Factory.of(Controller.class).getControllerClass( name ) : null;
        // A null map, a row without android_controller, or a key for which Factory returns null
        // all end here. The loop below can use controller because a null map always reaches this
        // throw.
        if( controllerClass == null )
            throw new ClassNotFoundException( "No controller for " + name );

        Intent intent = new Intent( context, controllerClass );
        // Every pair with a non-null key and value becomes a string extra, android_controller
        // included.
        for( Map.Entry<String, String> entry : controller.entrySet() )
            if( entry.getKey() != null && entry.getValue() != null )
                intent.putExtra( entry.getKey(), entry.getValue() );
        return intent;
    }
}
