/*
 * Runs a MediaBrowser connection to the given audio service between onStart and onStop. onStart
 * connects once; on connection the callback builds the MediaController from the session token,
 * passes it to onConnected, then subscribes to the browser root and forwards its children to
 * onChildrenLoaded. onStop disconnects and clears both browser and controller, so the next onStart
 * connects afresh.
 */
package com.calvabex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.util.List;

/**
 * Connects a MediaBrowser to the audio service, builds the MediaController from the session
 * token and subscribes to the root. Subclasses take the controller and the children.
 */
public class MediaBrowserHelper {
    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void onStart() {
        // The null check makes repeated onStart calls before an onStop do nothing.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass),
                    new ConnectionCallback(), null);
            mMediaBrowser.connect();
        }
    }

    public void onStop() {
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
        // Cleared even when no connection was made, so getMediaController returns null after
        // onStop until the next connection.
        mMediaController = null;
    }

    /** Null until connected. */
    public MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(@NonNull String parentId,
                                    @NonNull List<MediaBrowserCompat.MediaItem> children) {
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            // The session token exists only once connected, which is why the controller is built
            // here rather than in onStart.
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            MediaBrowserHelper.this.onConnected(mMediaController);
            // onConnected has already run with the controller before this subscription is made, so
            // a subclass gets the controller before any children.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
                }
            });
        }
    }
}
