/*
 * Drives the weather widget through its provider and its update job under Robolectric, then checks
 * the views it renders. A shadow of AppWidgetManager forwards each update addressed to the
 * provider to the ids kept in sWidgetIds. addWidgetAndRunItsJob must therefore store the new
 * widget's id before it runs the job, or the views the job pushes reach no widget. Each test then
 * reads the views Robolectric inflates for that id.
 */
package com.calvabex.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.weather.WeatherModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The weather widget, driven as the launcher and the job scheduler would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetTest.LauncherWidgetHost.class)
public class WeatherWidgetTest extends AppTestBase {
    /**
     * Ids that a provider-wide update is sent to. It is empty until a widget is created, so an
     * earlier update reaches nothing. It is static because the static shadow class can reach no
     * instance state of the test.
     */
    private static int[] sWidgetIds = new int[0];

    /** The launcher's part: an update of the provider goes to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Hands the RemoteViews to the id-based overload, whose Robolectric implementation
            // applies them to each listed widget.
            updateAppWidget(sWidgetIds, views);
        }
    }

    /** Adds the widget, then runs the update job it asked for. */
    private View addWidgetAndRunItsJob() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        sWidgetIds = new int[]{id};
        // Robolectric creates the service, and its onHandleWork is called directly with the widget
        // ids rather than being enqueued.
        WeatherWidgetProvider.WeatherService job = Robolectric.buildService(WeatherWidgetProvider.WeatherService.class).create().get();
        job.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return shadowOf(manager).getViewFor(id);
    }

    @Test
    public void widgetShowsTheWeatherFeedAndATapOpensTheApp() throws Exception {
        View widget = addWidgetAndRunItsJob();
        assertTrue(visibleTexts(widget).containsAll(java.util.List.of("12°", "Calvabex", "Cloudy")));
        assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
        // The job also leaves the feed's location in the shared WeatherModel.
        assertEquals("Calvabex", WeatherModel.getInstance().getWeatherImmediate(null).mLocation);

        widget.findViewById(R.id.weather_widget).performClick();
        waitFor(() -> true);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SectionFrontActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void widgetStaysLoadingWithoutWeatherData() throws Exception {
        // Stopped before the widget exists, so the job finds no weather data: the loading view
        // stays visible and no text is shown.
        mServer.stop();
        View widget = addWidgetAndRunItsJob();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.loading).getVisibility());
        assertTrue(visibleTexts(widget).isEmpty());
    }
}
