/*
 * Drives a home-screen weather widget. onUpdate passes the request to a JobIntentService, whose
 * worker fetches weather into the shared static weatherInfo and prefetches its icon through Glide.
 * setupWeather then fills RemoteViews with the text, hides the loading view, sets the click intent
 * and pushes the result. The icon loads asynchronously and is pushed in a second update once
 * ready. onEnabled and onDisabled only record analytics events for the widget being created or
 * removed.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Weather;

public class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Shared between the fetch and setupWeather. If a fetch throws, the previous value stays and
     * is redrawn; if the fetch returns null, nothing is redrawn.
     */
    public static Weather.WeatherInfo weatherInfo = null;

    private static void log(String msg) {
        Log.w("WeatherWidgetProvider", "WIDGET::" + msg);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("Weather Widget Created");

        FBAnalytics.logEvent(
                new FBAnalytics.EventBuilder("AndroidLauncherWeatherWidget")
                        .add(FBAnalytics.Param.CHOICE, "CREATED")
                        .build()
        );
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("Weather Widget Removed");
        FBAnalytics.logEvent(
                new FBAnalytics.EventBuilder("AndroidLauncherWeatherWidget")
                        .add(FBAnalytics.Param.CHOICE, "REMOVED")
                        .build()
        );
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate()");

        Intent intent = new Intent(context, WeatherService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The fetch runs in the service's background work rather than in this broadcast callback.
        // The ids travel as an extra that the worker does not read.
        WeatherService.enqueueWork(context, intent);
    }

    private static void setupWeather(final Context context) {
        log("setupWeather()");
        try {
            // The Glide target captures these same views, so the later icon update also carries
            // the text set below.
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            try {
                Glide.with(context)
                        .asBitmap()
                        .load(weatherInfo.mWeatherImage)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap > transition) {
                                views.setImageViewBitmap(R.id.weather_imageview, resource);

                                ComponentName myComponentName = new ComponentName(context, WeatherWidgetProvider.class);
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                // The icon arrives after the first update has gone out without it,
                                // so the full views are pushed again here.
                                appWidgetManager.updateAppWidget(myComponentName, views);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A temperature of 21, for example, displays as "21°".
            views.setTextViewText(R.id.temperature_textview, weatherInfo.mTemperature + "°");
            views.setTextViewText(R.id.location_textview, weatherInfo.mLocation);
            views.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);

            views.setViewVisibility(R.id.loading, View.GONE);


            // Updating by ComponentName applies the views to every instance of this widget, not
            // just the requested ids.
            ComponentName myComponentName = new ComponentName(context, WeatherWidgetProvider.class);
            // With a fixed request code of 0 and FLAG_UPDATE_CURRENT, each setup reuses one
            // pending intent and replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0 /* no requestCode */,
                    Weather.getIntentOnWidgetClick(context, weatherInfo),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.weather_widget, pendingIntent);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(myComponentName, views);
        } catch (Exception e) {
            e.printStackTrace();
            log("setupWeather() " + e.getMessage());
        }
    }

    public static class WeatherService extends JobIntentService {

        /**
         * JobIntentService expects one fixed job id per service class, so every enqueue for this
         * service uses this value.
         */
        static final int JOB_ID = 1000;

        static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, WeatherService.class, JOB_ID, work);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            try {
                getLatestWeather(getApplicationContext());
                // Skipped when the fetch yields no data, so the widget keeps its earlier content
                // or its loading view.
                if(weatherInfo != null) {
                    setupWeather(getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("onStartCommand::" + e.getMessage());

            }
        }
    }

    private static void getLatestWeather(Context context) {
        log("getLatestWeather()");
        try {
            weatherInfo = NetworkHelper.getWeather(context, true,"");
            if(weatherInfo != null) {
                // Warms Glide's cache with the icon so the load in setupWeather can be served from
                // it. The download is not awaited.
                Glide.with(MFApp.getContext()).download(weatherInfo.mWeatherImage).submit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
