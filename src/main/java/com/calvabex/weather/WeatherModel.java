package com.calvabex.weather;

import com.calvabex.utils.Weather;

/**
 * The last weather read from the weather feed.
 */
public class WeatherModel {
    private static WeatherModel mInstance;
    private Weather.WeatherInfo mWeather;

    public static WeatherModel getInstance() {
        if (mInstance == null) {
            mInstance = new WeatherModel();
        }
        return mInstance;
    }

    /** The cached weather, null before the first read; the argument is not used. */
    public Weather.WeatherInfo getWeatherImmediate(Object unused) {
        return mWeather;
    }

    public void setWeather(Weather.WeatherInfo weather) {
        mWeather = weather;
    }
}
