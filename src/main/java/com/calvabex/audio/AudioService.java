/*
 * Runs a media browser service around one MediaSessionCompat, which is created in onCreate and
 * whose token is handed to connecting clients. onGetRoot admits only this app and the Android Auto
 * client packages, and onLoadChildren serves either the app's audio library or a car hierarchy
 * built from AndroidAutoDataManager. For the car hierarchy, the service makes an in-process
 * browser connection to itself, so loaded items can be queued through a controller.
 * MediaSessionCallback owns the shared queue, the current index and the prepared metadata.
 * MediaPlayerListener turns player events back into session state, foreground and notification
 * changes, and ad insertion at the head of that queue.
 */
package com.calvabex.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audio.notifications.MediaNotificationManager;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.mflib_common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides a MediaBrowser through a service. It exposes the media library to a browsing
 * client, through the onGetRoot and onLoadChildren methods. It also creates a MediaSession and
 * exposes it through its MediaSession.Token, which allows the client to create a MediaController
 * that connects to and send control commands to the MediaSession remotely. This is useful for
 * user interfaces that need to interact with your media session, like Android Auto. You can
 * (should) also use the same service from your app's UI, which gives a seamless playback
 * experience to the user.
 */
public class AudioService extends MediaBrowserServiceCompat {
    private static final String TAG = "AudioService";
    /**
     * Player adapter created in onCreate; every transport command from the session callback and
     * the listener ends up here.
     */
    private PlayerAdapter mPlayback;
    private MediaSessionCompat mSession;
    private MediaNotificationManager mMediaNotificationManager;
    private MediaSessionCallback mCallback;
    /**
     * Becomes true after the first startForegroundService call on PLAYING and is reset on STOPPED,
     * so the service is started at most once per playback run.
     */
    private boolean mServiceInStartedState;
    /**
     * Playable items of live categories, gathered each time the TOP_PARENT folder is loaded and
     * queued ahead of other items whenever a controller is available.
     */
    private final Set<MediaBrowserCompat.MediaItem> liveRadio = new HashSet<>();

    /**
     * Created lazily on the first load of TOP_PARENT; it connects back to this same service so the
     * service can obtain a controller for queueing.
     */
    private MediaBrowserHelper mMediaBrowserHelper = null;
    /**
     * Set only when that helper connects; while it is null, every queueing step in onLoadChildren
     * is skipped.
     */
    private MediaControllerCompat mMediaController = null;

    /**
     * The session and its token must exist before any client binds, and the player listener refers
     * to mSession and mCallback, so the session is built first and the adapter last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create a new MediaSession.
        mSession = new MediaSessionCompat(this, "AudioService");
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        // The queue-commands flag lets controllers reach onAddQueueItem and onRemoveQueueItem on
        // the callback below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // Browser clients that connect receive this token and build their MediaController from it.
        setSessionToken(mSession.getSessionToken());
        mMediaNotificationManager = new MediaNotificationManager(this);

        mPlayback = new MediaPlayerAdapter(this, new MediaPlayerListener());

        Log.d(TAG, "onCreate: AudioService creating MediaSession, and MediaNotificationManager");
    }

    /**
     * Controls the level of access for the specified package name.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        // The app's own UI gets the library root without extras, so onLoadChildren answers it from
        // AudioLibrary.
        if(clientPackageName.equals(getPackageName())) {
            // Client from the app is requesting data
            return new BrowserRoot(AudioLibrary.getInstance().getRoot(), null);
        }

        // Android Auto clients get a separate root whose extras announce search support (served by
        // onSearch) and content-style hints.
        if(clientPackageName.equals(AndroidAutoDataManager.CLIENT_GEARHEAD) ||
                clientPackageName.equals(AndroidAutoDataManager.CLIENT_GEARHEAD_SIMULATOR)) {
            Bundle extras = new Bundle();
            // searches from the client are handled by onSearch()
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
            return new BrowserRoot(AndroidAutoDataManager.ROOT, extras);
        }
        // A null root refuses the connection, so any other package cannot browse.
        return null;
    }

    /**
     * The parent id picks one of four branches: the library root, the car root, TOP_PARENT, or
     * anything else, which is treated as a category title. Each branch sends its result
     * synchronously before returning.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
                               @NonNull final Result<List<MediaItem>> result) {
        if(parentMediaId.equals(AudioLibrary.getInstance().getRoot())) {
            result.sendResult(AudioLibrary.getInstance().getMediaItems());
        } else if(parentMediaId.equals(AndroidAutoDataManager.ROOT)) {
            List<MediaItem> mediaItems = new ArrayList<>();
            HashMap<MediaItem, ArrayList<MediaMetadataCompat>> meta =
                    AndroidAutoDataManager.getInstance(this).getLiveAudioData();

            // With no car data yet, the car root shows a single browsable message item. Opening it
            // falls to the final branch, which finds no category while the data is null or empty
            // and sends an empty list.
            if(meta == null || meta.isEmpty()) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,  "message")
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Start the app on phone and re-connect to Android Auto.")
                        .build();
                MediaItem temp = new MediaItem(metadata.getDescription(), MediaItem.FLAG_BROWSABLE);
                mediaItems.add(temp);
            } else {
                // With data, the car root holds exactly one browsable folder, TOP_PARENT, titled
                // with the app label.
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, AndroidAutoDataManager.TOP_PARENT)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.launcher_app_label))
                        .build();
                MediaItem temp = new MediaItem(metadata.getDescription(), MediaItem.FLAG_BROWSABLE);
                mediaItems.add(temp);
            }
            result.sendResult(mediaItems);
        } else if(parentMediaId.equals(AndroidAutoDataManager.TOP_PARENT)) {
            List<MediaItem> mediaItems = new ArrayList<>();
            HashMap<MediaItem, ArrayList<MediaMetadataCompat>> meta =
                    AndroidAutoDataManager.getInstance(this).getLiveAudioData();

            // A category counts as live when the GENRE of its first entry parses as true, e.g.
            // "true" or "TRUE" gives live, while null or "false" does not. Live entries are listed
            // directly as playable items; any other category is listed as its browsable key item.
            if(meta != null && !meta.isEmpty()) {
                for(MediaItem item : meta.keySet()) {
                    ArrayList<MediaMetadataCompat> mediaMetadataCompats = meta.get(item);
                    // Categories whose metadata list is missing or empty are left out entirely.
                    if(mediaMetadataCompats == null || mediaMetadataCompats.size() <= 0) continue;

                    String isLiveStr = mediaMetadataCompats.get(0).getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                    boolean isLive = Boolean.parseBoolean(isLiveStr);
                    if(isLive) {
                        for(MediaMetadataCompat mediaMetadata : mediaMetadataCompats) {
                            MediaItem temp = new MediaItem(mediaMetadata.getDescription(), MediaItem.FLAG_PLAYABLE);
                            liveRadio.add(temp);
                            mediaItems.add(temp);
                        }
                    } else {
                        mediaItems.add(item);
                    }
                }
            }

            result.sendResult(mediaItems);

            // The helper is created and started only once, so later loads of TOP_PARENT reuse the
            // same connection and controller.
            if(mMediaBrowserHelper == null) {
                mMediaBrowserHelper = new MediaBrowserHelper(this, AudioService.class) {
                    /**
                     * Keeps the connected controller for queueing items.
                     *
                     * @param mediaController The {@link MediaControllerCompat} which has a valid
                     *                        connection
                     */
                    @Override
                    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
                        mMediaController = mediaController;
                    }

                    /**
                     * Adds the live radio items to the queue once children are loaded.
                     *
                     * @param parentId The ID of the parent for the children being added
                     */
                    @Override
                    protected void onChildrenLoaded(@NonNull String parentId,
                                                    @NonNull List<MediaBrowserCompat.MediaItem> children) {
                        super.onChildrenLoaded(parentId, children);

                        // Queueing through the controller arrives at onAddQueueItem, which ignores
                        // media ids that are already queued, so repeated loads do not duplicate
                        // stations.
                        if(mMediaController != null) {
                            // preload radio
                            for(MediaBrowserCompat.MediaItem radio : liveRadio) {
                                mMediaController.addQueueItem(radio.getDescription());
                            }
                        }
                    }
                };
                mMediaBrowserHelper.onStart();
            }
        } else {
            // The parent id is compared with the title of each category key item. There is no
            // break, so if two titles match, the later one in map iteration order wins.
            List<MediaMetadataCompat> mediaMetaData = new ArrayList<>();
            HashMap<MediaItem, ArrayList<MediaMetadataCompat>> data =
                    AndroidAutoDataManager.getInstance(this).getLiveAudioData();

            // No car data yet: the placeholder folder has no children.
            if (data != null) for(MediaItem item : data.keySet()) {
                if(item.getDescription().getTitle().equals(parentMediaId)) {
                    mediaMetaData = data.get(item);
                }
            }

            List<MediaItem> mediaItems = new ArrayList<>();
            for(MediaMetadataCompat tempMeta : mediaMetaData) {
                mediaItems.add(new MediaItem(tempMeta.getDescription(), MediaItem.FLAG_PLAYABLE));
            }

            // Live stations are queued before the category's items. For example, with the queue
            // holding station S, loading a category with A and B appends only A and B, because S
            // is skipped as a duplicate id.
            if(mMediaController != null) {
                for(MediaBrowserCompat.MediaItem radio : liveRadio) {
                    mMediaController.addQueueItem(radio.getDescription());
                }

                for(MediaBrowserCompat.MediaItem item : mediaItems) {
                    mMediaController.addQueueItem(item.getDescription());
                }
            }
            result.sendResult(mediaItems);
        }
    }

    /**
     * Sends the playable items matching the search query.
     * @param query    - the term used for searching
     * @param extras   - search extras from the client
     * @param result   - the media items that match the search
     */
    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaItem>> result)
    {
        // Every search match becomes a playable item; queueing or playing it is left to the
        // client's next command.
        List<MediaItem> mediaItems = new ArrayList<>();

        AndroidAutoDataManager dataManager = AndroidAutoDataManager.getInstance(this);
        List<MediaMetadataCompat> matchedMetaDataResults = dataManager.getMediaMetadataCompatForSearchQuery(query);
        for(MediaMetadataCompat mdata : matchedMetaDataResults) {
            MediaItem temp = new MediaItem(mdata.getDescription(), MediaItem.FLAG_PLAYABLE);
            mediaItems.add(temp);
        }
        result.sendResult(mediaItems);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Playback is paused only in car UI mode, but the service asks to stop in every case.
        if(mPlayback != null && isCarUiMode()) {
            mPlayback.pause();
        }
        stopSelf();
    }

    /**
     * Used both when the task is removed and in onPlayFromMediaId, where car mode changes where
     * the metadata comes from.
     */
    public boolean isCarUiMode() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    // Destroy mediaPlayers before service ends
    @Override
    public void onDestroy() {
        // The notification manager is torn down before the player stops and the session is
        // released, and the shared view model is destroyed last.
        super.onDestroy();
        mMediaNotificationManager.onDestroy();
        mPlayback.stop();
        mSession.release();
        AudioPlayerViewModel.getInstance().destroy();
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    /**
     * Receives the events of the MediaPlayerAdapter built in onCreate and runs on whichever thread
     * the adapter calls from.
     */
    public class MediaPlayerListener extends PlaybackInfoListener {

        MediaPlayerListener() { }

        /**
         * Handles the foreground state and the playback notification of the {@link AudioService}.
         */
        class ServiceManager {

            /**
             * The notification is built before any start call, because startForeground needs it.
             * Reusing NOTIFICATION_ID replaces the existing notification instead of adding a
             * second one.
             */
            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());

                // The start request is sent only once per run, but startForeground runs on every
                // PLAYING state so the notification reflects the latest metadata and state.
                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                            AudioService.this,
                            new Intent(AudioService.this, AudioService.class));
                    mServiceInStartedState = true;
                }

                // From Q onward, the media-playback service type is passed. If startForeground
                // throws, playback is paused instead of letting the exception escape the worker
                // thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        startForeground(
                                MediaNotificationManager.NOTIFICATION_ID,
                                notification,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } catch (Exception e) {
                        mPlayback.pause();
                        Log.d(TAG, "moveServiceToStartedState: CRASH");
                    }
                } else {
                    startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
                }
            }

            /**
             * stopForeground(false) keeps the notification. It is then re-posted under the same id
             * NOTIFICATION_ID so it shows the paused state.
             */
            private void updateNotificationForPause(PlaybackStateCompat state) {
                stopForeground(false);
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            }

            /**
             * Removing the notification together with stopSelf and clearing the flag means the
             * next PLAYING state starts the service again.
             */
            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }

        /**
         * Queue index saved while an ad plays; -1 means no ad insertion is pending.
         */
        private final ServiceManager mServiceManager = new ServiceManager();
        private int mQueueIndex = -1;

        /**
         * The ad is inserted at the head of the playlist and the index is set to 0. For example,
         * playlist [A,B] at index 1 becomes [ad,A,B] at index 0 with 1 saved. The published
         * session queue is not updated, so controllers still see [A,B].
         */
        @Override
        public void onAdPlaybackStarted(MediaMetadataCompat ad) {
            Log.d("TEST", "AdsPlayerListener::onAdPlaybackStarted()");

            // remember current position in playlist
            mQueueIndex = mCallback.mQueueIndex;

            mCallback.mQueueIndex = 0;
            mCallback.mPlaylist.add(0, new MediaSessionCompat.QueueItem(ad.getDescription(), ad.getDescription().hashCode()));
            mCallback.mPreparedMedia = ad;

            mSession.setMetadata(ad);
            if(!mSession.isActive()) {
                mSession.setActive(true);
            }
            mCallback.updatePendingIntent();
        }

        /**
         * The head is removed and the index restored only when a start was recorded. With pause
         * true, the ad stays prepared; otherwise the prepared media is cleared so the next onPlay
         * prepares from the restored index. Continuing the example, [ad,A,B] goes back to [A,B] at
         * index 1.
         */
        @Override
        public void onAdPlaybackCompleted(MediaMetadataCompat ad, boolean pause) {
            Log.d("TEST", "AdsPlayerListener::onPlaybackCompleted()");

            if(mQueueIndex >= 0) mCallback.mPlaylist.remove(0);

            if(mQueueIndex >= 0) {
                mCallback.mQueueIndex = mQueueIndex;
                mQueueIndex = -1;
            }

            mCallback.mPreparedMedia = pause ? ad : null;
            mSession.setMetadata(ad);
            if(!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        /**
         * Called when the end of a media source has been reached.
         */
        @Override
        public void onPlaybackCompleted() {
            // Advances only when an item follows the current index. For example, with 3 items at
            // index 2, canSkipToNext is false, so playback pauses instead of wrapping to the first
            // item.
            super.onPlaybackCompleted();
            if(mCallback.canSkipToNext()) {
                mCallback.onSkipToNext();
            } else {
                mCallback.onPause();
            }
        }

        /**
         * The state goes to the session first so controllers see it before any foreground or
         * notification work. States other than the four handled below only update the session.
         */
        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // Report the state to the MediaSession.
            mSession.setPlaybackState(state);

            if(state.getState() == PlaybackStateCompat.STATE_ERROR) Log.d(TAG, "onPlaybackStateChange: ERROR!!");

            // Manage the started state of this service.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PLAYING)");
                    // Moving to the foreground builds a notification, so it runs on a worker
                    // thread, off the caller's thread.
                    new Thread() {
                        @Override
                        public void run() {
                            mServiceManager.moveServiceToStartedState(state);
                        }
                    }.start();

                    Bundle extras = state.getExtras();
                    if (extras != null) {
                        // The player reports the duration in the state extras under the metadata
                        // duration key; a missing key reads as 0.
                        long d = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                        // updateMetadataDuration blocks on an artwork download, so it must run off
                        // the main thread.
                        new Thread() {
                            @Override public void run() {
                                mCallback.updateMetadataDuration(d);
                            }
                        }.start();
                    }
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_ERROR)");
                    // an error is handled like a pause
                case PlaybackStateCompat.STATE_PAUSED:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PAUSED)");
                    new Thread() {
                        @Override public void run() {
                            mServiceManager.updateNotificationForPause(state);
                        }
                    }.start();
                    break;
                // Stopping runs on the calling thread, unlike the playing and paused cases.
                case PlaybackStateCompat.STATE_STOPPED:
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_STOPPED)");
                    mServiceManager.moveServiceOutOfStartedState(state);
                    break;
            }
        }
    }

    // Implementation of the MediaSession.Callback
    public class MediaSessionCallback
            extends MediaSessionCompat.Callback {
        /**
         * Playlist is the queue published to the session; mQueueIndex points into it, with -1
         * meaning none is selected. mPreparedMedia is what onPlay will hand to the player, and
         * null means onPlay must first prepare from mPlaylist[mQueueIndex].
         */
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        private int mQueueIndex = 0;
        private MediaMetadataCompat mPreparedMedia;

        public void updateMetadataDuration(long duration) {
            // Runs off the main thread, which may prepare another item meanwhile.
            final MediaMetadataCompat prepared = mPreparedMedia;
            // A snapshot is taken so the prepared item can be compared after the slow download
            // below.
            if (prepared == null) return;

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            // Only these string keys, the disc number and the new duration are copied; any other
            // key of the prepared metadata is absent from the rebuilt copy.
            String[] keys = {
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    MediaMetadataCompat.METADATA_KEY_GENRE,
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
            };
            for(String key : keys) {
                builder.putString(key, prepared.getString(key));
            }
            String albumArtUri = prepared.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            if(!TextUtils.isEmpty(albumArtUri)) {
                Uri uri = Uri.parse(albumArtUri);
                try {
                    // Glide's submit().get() downloads synchronously and returns the cached file.
                    // If it fails, the remote URI is kept for both artwork keys.
                    File f = Glide.with(getApplicationContext())
                            .asFile()
                            .load(uri)
                            .submit()
                            .get();

                    // point the artwork to the locally cached file
                    uri = Uri.fromFile(f);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, uri.toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uri.toString());
            }
            // The disc number carries the album id that updatePendingIntent sends as SectionId, so
            // it must survive the rebuild.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, prepared.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER));
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            final MediaMetadataCompat updated = builder.build();
            // Only the item still prepared takes the duration, on the main thread that prepares.
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the user skipped or prepared another item while the download ran, the stale
                // copy is dropped. Live items update mPreparedMedia but leave the session metadata
                // as it was.
                if (mPreparedMedia != prepared) return;
                mPreparedMedia = updated;
                // Live radio items keep the session metadata unchanged
                String isLiveStr = mPreparedMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                boolean isLive = Boolean.parseBoolean(isLiveStr);
                if(!isLive) {
                    mSession.setMetadata(mPreparedMedia);
                }
            });

        }

        /**
         * Handles requests to add an item to the end of the queue.
         *
         * @param description metadata describing the item to add queue.
         */
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Duplicate media ids are ignored. Queue ids come from the description's hashCode, and
            // onSkipToQueueItem matches on them.
            String incomingId = description.getMediaId();
            for(MediaSessionCompat.QueueItem item : mPlaylist) {
                if(item.getDescription().getMediaId().equals(incomingId)) return;
            }

            mPlaylist.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // The whole queue is cleared whatever description is passed, and the index becomes -1,
            // so the next onPrepare starts from 0.
            mPlaylist.clear();
            mQueueIndex = -1;
            mSession.setQueue(mPlaylist);
        }

        // Plays the first match of the search query
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // The session shows CONNECTING while the search runs, then either plays the first
            // match or publishes an error state whose message names the query and app.
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 0);
            mSession.setPlaybackState(stateBuilder.build());

            AndroidAutoDataManager dataManager = AndroidAutoDataManager.getInstance(AudioService.this);
            List<MediaMetadataCompat> mediaMetadataCompats = dataManager.getMediaMetadataCompatForSearchQuery(query);

            if(mediaMetadataCompats != null && mediaMetadataCompats.size() > 0) {
                mPreparedMedia = mediaMetadataCompats.get(0);
                mSession.setMetadata(mPreparedMedia);
                if(!mSession.isActive()) {
                    mSession.setActive(true);
                }
                updatePendingIntent();
                // onPlay would refuse an empty queue, and the match is not queued.
                mPlayback.playFromMedia(mPreparedMedia);
            } else if(mSession != null) {
                PlaybackStateCompat.Builder error = new PlaybackStateCompat.Builder();
                error.setErrorMessage(2, "Could not find "+query+" in "+getResources().getString(R.string.appName));
                error.setState(PlaybackStateCompat.STATE_ERROR, 0, 0);
                mSession.setPlaybackState(error.build());
            }
        }

        @Override
        public void onPrepare() {
            // An empty queue leaves the prepared media and the session untouched.
            if (mPlaylist.isEmpty()) return;

            // Start from the first item when no index is set.
            if(mQueueIndex < 0) mQueueIndex = 0;

            MediaDescriptionCompat description = mPlaylist.get(mQueueIndex).getDescription();
            String mediaId = description.getMediaId();
            // The library is asked first, and the car data only when the library returns null; if
            // both miss, the session metadata is set to null.
            mPreparedMedia = AudioLibrary.getInstance().getMetadata(mediaId);
            if (mPreparedMedia == null) {
                mPreparedMedia = AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompat(mediaId);
            }
            mSession.setMetadata(mPreparedMedia);
            if(!mSession.isActive()) {
                mSession.setActive(true);
            }
            updatePendingIntent();
        }

        /**
         * Rebuilds the session activity so tapping the session opens SectionFrontActivity for the
         * prepared item's album id; nothing happens while no media is prepared.
         */
        private void updatePendingIntent() {
            // Update PendingIntent
            if(mPreparedMedia != null) {
                long albumId = mPreparedMedia.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);

                Intent randomIntent = new Intent(getApplicationContext(), SectionFrontActivity.class);
                randomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                randomIntent.putExtra("SectionId", albumId);
                randomIntent.putExtra("AudioPlayer", true);

                // The fixed request code with FLAG_UPDATE_CURRENT keeps a single pending intent
                // whose extras are replaced on each call. FLAG_IMMUTABLE satisfies the platform's
                // requirement to declare mutability.
                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                        99 /*request code*/, randomIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mSession.setSessionActivity(pi);
            }
        }

        @Override
        public void onRewind() {
            // Steps back by 10000 in the player's progress units; near the start the target can be
            // negative, and any exception from seekTo is only printed.
            long currentPosition = mPlayback.getProgress();
            try {
                mPlayback.seekTo(currentPosition-10000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFastForward() {
            // Steps forward by 10000; a target past the end is left to the player, with exceptions
            // printed.
            long currentPosition = mPlayback.getProgress();
            try {
                mPlayback.seekTo(currentPosition+10000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onPlay() {
            Log.d("TEST", "onPlay() - "+mQueueIndex);
            if (!isReadyToPlay()) {
                // Nothing to play.
                return;
            }

            // Media prepared elsewhere, such as a paused ad or a car item from onPlayFromMediaId,
            // is played as it is; only a null value triggers preparation from the queue index.
            if (mPreparedMedia == null) {
                onPrepare();
            }

            mPlayback.playFromMedia(mPreparedMedia);
            Log.d(TAG, "onPlayFromMediaId: MediaSession active");
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // The matching entry is replayed by media id, which also moves mQueueIndex to its
            // position in the playlist.
            if (mPlaylist != null && mPlaylist.size() > 0) {
                for(MediaSessionCompat.QueueItem qItem : mPlaylist) {
                    if(qItem.getQueueId() == queueId) {
                        onPlayFromMediaId(qItem.getDescription().getMediaId(), null);
                    }
                }
            }
        }

        @Override
        public void onPause() {
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            mPlayback.stop();
            mSession.setActive(false);
        }

        public boolean canSkipToNext() {
            // For example, 3 items at index 1 gives true, and at index 2 gives false; with index
            // -1, any non-empty queue gives true.
            return mPlaylist.size() > mQueueIndex + 1;
        }

        @Override
        public void onSkipToNext() {
            if (mPlaylist.isEmpty()) return;
            // Wraps around, so 3 items at index 2 go to 0, and index -1 goes to 0. The prepared
            // media is cleared so onPlay prepares the new index.
            mQueueIndex = (++mQueueIndex % mPlaylist.size());
            mPreparedMedia = null;
            onPlay();
        }

        public boolean canSkipToPrevious() {
            // Unlike onSkipToPrevious, which wraps, this reports false at index 0.
            return mPlaylist.size() > 0 && mQueueIndex > 0;
        }

        @Override
        public void onSetPlaybackSpeed(float playbackSpeed) {
            mPlayback.setPlaybackSpeed(playbackSpeed);
        }

        @Override
        public void onSkipToPrevious() {
            // Index 0 wraps to the last item. On an empty queue the index becomes -1 and onPlay
            // returns without playing.
            mQueueIndex = mQueueIndex > 0 ? mQueueIndex - 1 : mPlaylist.size() - 1;
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onSeekTo(long position) {
            mPlayback.seekTo(position);
        }

        private boolean isReadyToPlay() {
            // Only queue emptiness is checked, so onPlay will still prepare and play even after
            // onPrepare found no metadata.
            return (!mPlaylist.isEmpty());
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Closing an ad stops it and clears the prepared media so the next onPlay prepares
            // from the queue. The other two labels map to the 10000 steps of onRewind and
            // onFastForward.
            if (!TextUtils.isEmpty(action) && action.equals("close-ad")) {
                mPlayback.stopAd();
                mPreparedMedia = null;
            } else if (!TextUtils.isEmpty(action) && action.equals("Go back 10 seconds")) {
                onRewind();
            } else if (!TextUtils.isEmpty(action) && action.equals("Skip ahead 10 seconds")) {
                onFastForward();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("TEST", "onPlayFromMediaId() - "+mQueueIndex);

            // The first queue entry with this media id sets the index; when none matches, the
            // index stays where it was.
            boolean found = false;
            for(int i=0; i<mPlaylist.size(); i++) {
                if(mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                    mQueueIndex = i;
                    found = true;
                    break;
                }
            }

            // Outside car mode, an id not in the queue is ignored. In car mode, the metadata comes
            // from the car data even when the id is not queued, but onPlay still refuses if the
            // queue is empty.
            if(found || isCarUiMode()) {

                if(isCarUiMode()) {
                    mPreparedMedia = AndroidAutoDataManager.getInstance(AudioService.this)
                            .getMediaMetadataCompat(mediaId);
                    mSession.setMetadata(mPreparedMedia);
                    if(!mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    updatePendingIntent();
                } else {
                    mPreparedMedia = null;
                }
                onPlay();
            }
        }

        /**
         * Replies to commands from MediaControllers with the current playback position.
         *
         * @param command the command name
         * @param extras  the command extras
         * @param cb      receives the current position as result code
         */
        @Override
        public void onCommand(final String command, final Bundle extras, final ResultReceiver cb) {
            // Every command is answered with the current progress as the result code; the int cast
            // wraps values above Integer.MAX_VALUE.
            super.onCommand(command, extras, cb);
            if (cb != null) {
                cb.send((int) mPlayback.getProgress(), null);
            }
        }

        @Override
        public void onSetRating(@NonNull RatingCompat rating) {
            // The rating type is reset to none before the default handling runs, and the rating
            // itself is not stored.
            if (mSession != null) {
                mSession.setRatingType(RatingCompat.RATING_NONE);
            }
            super.onSetRating(rating);
        }

        @Override
        public void onSetCaptioningEnabled(boolean enabled) {
            // The captioning flag is forwarded to the session so controllers see the new value.
            if (mSession != null) {
                mSession.setCaptioningEnabled(enabled);
            }
            super.onSetCaptioningEnabled(enabled);
        }
    }
}
