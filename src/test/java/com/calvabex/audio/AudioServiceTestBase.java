/*
 * Sets up, before each audio test, the parts the device would provide, and tears them down after.
 * ShadowMediaPlayer is told a duration of 2000 ms and a preparation delay of 10 ms for each sample
 * file and for the ad file, so players in the app can prepare and finish them. One AudioService is
 * created per test, and bindService for its component returns that service's binder. App code and
 * the tests' media browsers therefore reach the same instance, which stopAudioService destroys.
 */
package com.calvabex.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media.MediaBrowserServiceCompat;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.utils.SectionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio service as the device hosts it, for the audio, radio and car tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionFlagsShadows.Session.class, SessionFlagsShadows.Controller.class,
        SessionFlagsShadows.Controls.class})
public abstract class AudioServiceTestBase extends AppTestBase {
    protected static final String AUDIO = "http://127.0.0.1:8089/audio/";
    protected ActivityController<SectionFrontActivity> mController;
    protected ServiceController<AudioService> mService;

    /**
     * The host's part: the device's media decoder knows the sample files, and binding to the
     * audio service reaches the service, as Android does.
     */
    @Before
    public void hostAudioService() {
        for (String file : new String[]{"701a", "701b", "702", "live-fm", "live-jazz", "live-talk"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + file + ".wav"), new ShadowMediaPlayer.MediaInfo(2000, 10));
        }
        // The ad lives outside the AUDIO path, so it is registered on its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/ads/ad.wav"), new ShadowMediaPlayer.MediaInfo(2000, 10));
        Application app = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(AudioService.class).create();
        // The binder comes from onBind with the media browser interface action, the action a
        // MediaBrowserCompat binds with.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                mService.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void stopAudioService() {
        mService.destroy();
    }

    /** Starts the app and opens a section from the section row. */
    protected void openSection(String label) throws Exception {
        mController = launchAndWaitForSections();
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            // Every section whose label matches is loaded; if none matches, nothing is loaded.
            if (section.mLabel.equals(label)) SectionSelectorFragment.loadSection(section, mController.get());
        }
        // Loading a section starts an activity. Its intent is delivered back into the running
        // activity with newIntent, so the section opens in mController's instance rather than in a
        // second one.
        mController.newIntent(shadowOf(mController.get()).getNextStartedActivity());
    }

    /** Picks an entry of the popup menu on screen, as a tap would. */
    protected static void pickPopupItem(String title) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The popup's content is either the ListView itself or a container that holds it as its
        // first child.
        android.widget.ListView items = content instanceof android.widget.ListView ? (android.widget.ListView) content
                : (android.widget.ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each row is built from the adapter so its texts can be read. The first row that
            // contains the title is clicked with its position and id.
            if (visibleTexts(items.getAdapter().getView(i, null, items)).contains(title)) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No " + title);
    }
}
