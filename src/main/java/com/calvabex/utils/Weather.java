package com.calvabex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.FBAnalytics;

import org.json.JSONObject;

/**
 * The weather of the weather feed, and what a tap on the weather widget does.
 */
public class Weather {

    public static class WeatherInfo {
        public String mWeatherImage;
        public String mTemperature;
        public String mLocation;
        public String mConditionText;

        /** From the weather feed: {"image", "temperature", "location", "condition"}. */
        public static WeatherInfo fromJson(JSONObject json) {
            WeatherInfo info = new WeatherInfo();
            info.mWeatherImage = json.optString("image");
            info.mTemperature = json.optString("temperature");
            info.mLocation = json.optString("location");
            info.mConditionText = json.optString("condition");
            return info;
        }

        /** One line: temperature, place and conditions. */
        public String getSummary() {
            return mTemperature + "° " + mLocation + " · " + mConditionText;
        }
    }

    /** The broadcast of a tap on the widget: it opens the app. */
    public static Intent getIntentOnWidgetClick(Context context, WeatherInfo info) {
        return new Intent(context, WidgetClickReceiver.class).putExtra("location", info.mLocation);
    }

    /** Opens the section front on a tap on the weather widget. */
    public static class WidgetClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FBAnalytics.logEvent(FBAnalytics.Event.WEATHER_WIDGET_TAPPED);
            context.startActivity(new Intent(context, SectionFrontActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
