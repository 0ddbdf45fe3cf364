/*
 * Robolectric shadows that stand in for the system's session service. Session calls record flags,
 * callback and metadata in static maps keyed by session token, and Controller and Controls calls
 * read those maps or forward to the recorded callback. A metadata change reaches each registered
 * controller whose token equals the session's, as an onMetadataChanged posted to the main looper.
 * The maps are static, so every session and controller in the process shares them, and transport
 * controls reach a session only after its setCallback has run.
 */
package com.calvabex.audio;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric lacks: the system's session service, which keeps a media
 * session's flags and metadata for its controllers and hands their commands and transport
 * controls to the session's callback.
 */
public class SessionFlagsShadows {
    /**
     * Maps are keyed by MediaSession.Token, so a session and its controllers meet through equal
     * tokens, and a later set call for the same token replaces the earlier value.
     */
    private static final Map<MediaSession.Token, Integer> FLAGS = new HashMap<>();
    private static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new HashMap<>();
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
    /**
     * Holds one entry per registerCallback call, so a controller that registers twice appears
     * twice.
     */
    private static final List<Controller> CONTROLLERS = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession mRealSession;

        @Implementation
        protected void setFlags(int flags) {
            FLAGS.put(mRealSession.getSessionToken(), flags);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The handler is not used, so commands and transport controls call the callback
            // directly on the caller's thread.
            CALLBACKS.put(mRealSession.getSessionToken(), callback);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // The map is updated before any notice is posted, so getMetadata already returns the
            // new value when listeners run.
            METADATA.put(mRealSession.getSessionToken(), metadata);
            for (Controller controller : new ArrayList<>(CONTROLLERS)) {
                if (controller.mRealController.getSessionToken().equals(mRealSession.getSessionToken())) {
                    for (MediaController.Callback callback : controller.getCallbacks()) {
                        // Posting defers onMetadataChanged until the main looper runs, so a test
                        // has to idle that looper to see the callback.
                        new Handler(Looper.getMainLooper()).post(() -> callback.onMetadataChanged(metadata));
                    }
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController mRealController;

        @Implementation
        protected MediaMetadata getMetadata() {
            return METADATA.get(mRealController.getSessionToken());
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // The superclass keeps the callback in its own list, and that list is what
            // getCallbacks returns to setMetadata.
            super.registerCallback(callback, handler);
            CONTROLLERS.add(this);
        }

        @Implementation
        protected long getFlags() {
            // A token with no setFlags call yields 0, and the stored int is widened to long.
            return FLAGS.getOrDefault(mRealController.getSessionToken(), 0);
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            MediaSession.Callback callback = CALLBACKS.get(mRealController.getSessionToken());
            // With no recorded callback the command is dropped, and cb never receives a result.
            if (callback != null) callback.onCommand(command, args, cb);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls mRealControls;

        private MediaSession.Callback session() {
            // "this$0" is the field in which the inner TransportControls instance refers to its
            // enclosing MediaController; it is read by reflection to get that controller's token.
            MediaController controller = ReflectionHelpers.getField(mRealControls, "this$0");
            return CALLBACKS.get(controller.getSessionToken());
        }

        @Implementation
        protected void play() { session().onPlay(); }

        @Implementation
        protected void pause() { session().onPause(); }

        @Implementation
        protected void stop() { session().onStop(); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) { session().onPlayFromMediaId(mediaId, extras); }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) { session().onPlayFromSearch(query, extras); }

        @Implementation
        protected void skipToNext() { session().onSkipToNext(); }

        @Implementation
        protected void skipToPrevious() { session().onSkipToPrevious(); }

        @Implementation
        protected void seekTo(long position) { session().onSeekTo(position); }

        @Implementation
        protected void rewind() { session().onRewind(); }

        @Implementation
        protected void fastForward() { session().onFastForward(); }

        @Implementation
        protected void setPlaybackSpeed(float speed) { session().onSetPlaybackSpeed(speed); }

        /**
         * The action and args pass through unchanged to onCustomAction.
         */
        @Implementation
        protected void sendCustomAction(String action, Bundle args) { session().onCustomAction(action, args); }
    }
}
