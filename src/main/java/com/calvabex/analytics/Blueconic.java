/*
 * Static facade over the BlueconicManager singleton: each method checks getInstance() and forwards
 * its arguments when an instance exists. When there is none, void methods do nothing and the two
 * getters return an empty string.
 */
package com.calvabex.analytics;

import android.app.Activity;

import java.util.ArrayList;

public class Blueconic {
    public static void init(Activity aContext)
    {
        // getInstance() is called once for the check and again for the call.
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().init(aContext);
    }



    public static void LogPageView(Activity aContext, String pageTitle)
    {
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().LogPageView(aContext, pageTitle);
    }


    public static void LogCustomEvent(String pEventName, String pEventValue)
    {
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().LogCustomEvent(pEventName, pEventValue);
    }

    public static void setProperty(Activity aContext, String propName, String propValue)
    {
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().setProperty(aContext, propName, propValue);
    }

    public static void setProperties(Activity aContext, String propName, ArrayList<String> propValues)
    {
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().setProperties(aContext, propName, propValues);
    }


    /**
     * An empty result may mean either that no manager exists or that the manager itself returned
     * an empty value.
     */
    public static String getProperty(Activity aContext, String propName)
    {
        if(BlueconicManager.getInstance() != null)
            return BlueconicManager.getInstance().getProperty(aContext, propName);
        else
            return "";
    }



    public static void addProperty(Activity aContext, String propName, String propValue)
    {
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().addProperty(aContext, propName, propValue);
    }



    /**
     * reload is passed through unchanged; without a manager it is ignored and "" is returned.
     */
    public static String getProfileID(Activity aContext, boolean reload)
    {
        if(BlueconicManager.getInstance() != null)
            return BlueconicManager.getInstance().getProfileID(aContext, reload);
        else
            return "";
    }



    public static void onLoginSuccess(Activity aContext)
    {
        if(BlueconicManager.getInstance() != null)
            BlueconicManager.getInstance().onLoginSuccess(aContext);
    }
}
