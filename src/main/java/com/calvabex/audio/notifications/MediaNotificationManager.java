/*
 * Builds the media-style notification the audio service shows for the current item from its
 * metadata, playback state and session token. The constructor prepares the play, pause, rewind and
 * fast-forward actions as media-button pending intents and cancels leftover notifications, then
 * getNotification builds a fresh notification on each call, creating the channel first on Android
 * O and later. Album art is loaded through Glide with the app icon as fallback. A genre of "true"
 * or no genre marks live audio, which shows only play or pause. Tapping opens SectionFrontActivity
 * for the section ID kept in the disc-number key, and cancelling or dismissing sends ACTION_STOP.
 */
package com.calvabex.audio.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioService;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * Builds the media playback notification for the audio service.
 */
public class MediaNotificationManager {
    private static final String TAG = "MediaNotificationManager";
    private static final String CHANNEL_ID = "audio_player_channel";
    /**
     * Public so the service can post and update the notification under the same ID; it also serves
     * as the request code of the content intent.
     */
    public static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE = 501;

    private final AudioService mService;

    private final NotificationManager mNotificationManager;

    /**
     * Built once and reused; each fires a media-button intent through MediaButtonReceiver carrying
     * its PlaybackStateCompat action.
     */
    private final NotificationCompat.Action mPlayAction;
    private final NotificationCompat.Action mPauseAction;

    private final NotificationCompat.Action mRewindAction;
    private final NotificationCompat.Action mFastForwardAction;

    public MediaNotificationManager(AudioService service) {
        mService = service;
        mNotificationManager = (NotificationManager) mService
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mPlayAction = new NotificationCompat.Action(
                R.drawable.ic_play_arrow_white_24dp,
                "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        mService, PlaybackStateCompat.ACTION_PLAY));
        mPauseAction = new NotificationCompat.Action(
                R.drawable.ic_pause_white_24dp,
                "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        mService, PlaybackStateCompat.ACTION_PAUSE));

        mRewindAction = new NotificationCompat.Action(
                R.drawable.ic_action_rewind,
                "Rewind",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        mService, PlaybackStateCompat.ACTION_REWIND));
        mFastForwardAction = new NotificationCompat.Action(
                R.drawable.ic_action_forward,
                "Forward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        mService, PlaybackStateCompat.ACTION_FAST_FORWARD));

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Called when the Service is destroyed
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Builds the notification for the given metadata and playback state.
     */
    public Notification getNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
                                         MediaSessionCompat.Token token) {
        // Only STATE_PLAYING shows the pause button; paused, buffering, stopped and every other
        // state show play.
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        NotificationCompat.Builder notificationBuilder = buildNotification(state, token, isPlaying, metadata);

        return notificationBuilder.build();
    }

    /**
     * Creates Notification Builder object.
     *
     */
    private NotificationCompat.Builder buildNotification(PlaybackStateCompat state, MediaSessionCompat.Token token,
                                                         boolean isPlaying, MediaMetadataCompat metadata) {
        // The builder below posts to CHANNEL_ID, so on O and later the channel must exist before
        // the notification is built.
        if(isAndroidOOrHigher()){
            createChannel();
        }

        // Get information for the notification UI from the MediaMetadata
        Bitmap largeIconBmp = null;
        try {
            // A missing art URI makes Uri.parse throw, which the catch turns into the app-icon
            // fallback below.
            Uri largeIconUri = Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
            // Blocks the calling thread until Glide decodes a 144 by 144 bitmap or fails; any
            // failure leaves the bitmap null.
            largeIconBmp = Glide.with(mService).asBitmap().load(largeIconUri).submit(144, 144).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (largeIconBmp == null)
            largeIconBmp =
                    BitmapFactory.decodeResource(mService.getResources(), R.drawable.app_icon);


        // Check if it is live audio
        String isGlobalRadioStr = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
        boolean isLive = true;
        // Live sections and stations store "true" and content items "false", so only an explicit
        // value other than "true" counts as non-live.
        if(TextUtils.isEmpty(isGlobalRadioStr) || isGlobalRadioStr.equals("true")) {
            isLive = true;
        } else {
            isLive = false;
        }


        // Only show play button for live audio. And show rewind, play, forward buttons for other audios,
        // as many as the actions added below: rewind and forward only when the state offers them.
        int buttonCount = isLive ? 1 : 1 + Long.bitCount(state.getActions()
                & (PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD));
        // The compact-view indexes must match the actions actually added. Example: non-live audio
        // whose state offers rewind but not fast-forward gives bitCount 1, buttonCount 2 and
        // indexes {0, 1}, pointing at rewind and play or pause; live audio gives {0}.
        int[] buttonIndexes = java.util.Arrays.copyOf(new int[]{0, 1, 2}, buttonCount);

        // AudioLibrary stores the section ID under the disc-number key; a missing value reads as
        // 0, which yields no content intent.
        long sectionId = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mService, CHANNEL_ID);

        // The cancel button and the delete intent both send ACTION_STOP, so dismissing the
        // notification stops playback; the title fills both content title and subtext, and the
        // album, the section label for content items, fills the content text.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(buttonIndexes)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                        PlaybackStateCompat.ACTION_STOP)))
                .setColorized(true)
                .setColor(AppConfig.getAppColorScheme())
                .setSmallIcon(R.drawable.ic_audiotrack_light)
                .setContentIntent(createContentIntent((int) sectionId))
                .setOnlyAlertOnce(true)
                .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setSubText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .setLargeIcon(largeIconBmp)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Actions are added in the order rewind, play/pause, forward, one compact-view index each.
        // Live audio has only play/pause, at index 0.
        if (!isLive && (state.getActions() & PlaybackStateCompat.ACTION_REWIND) != 0) {
            builder.addAction(mRewindAction);
        }

        // Pause while playing, otherwise play, so one button toggles playback.
        builder.addAction(isPlaying ? mPauseAction : mPlayAction);
        if (!isLive && (state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0) {
            builder.addAction(mFastForwardAction);
        }

        return builder;
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel(){
            // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
            if(mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            CharSequence name = "Audio Player";
            String description = "Audio Player";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            mNotificationManager.createNotificationChannel(channel);
            Log.d(TAG, "createChannel: New channel created");
        } else {
                Log.d(TAG, "createChannel: Existing channel reused");
            }
    }

    private boolean isAndroidOOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private PendingIntent createContentIntent(int sectionId) {
        Log.d("TEST", "MediaNotificationManager::createContentIntent() " + "sectionId: " + sectionId);
        // Section ID 0 means no section is known, so the notification gets no tap action.
        if(sectionId == 0)
            return null;

        Intent openUI = new Intent(mService.getApplicationContext(),
                SectionFrontActivity.class);
        // CLEAR_TOP together with REORDER_TO_FRONT brings an existing SectionFrontActivity forward
        // instead of stacking another copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        openUI.putExtra("SectionId", sectionId);
        openUI.putExtra("AudioPlayer", true);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent, replacing its
        // extras with the latest section ID on each build.
        return PendingIntent.getActivity(mService.getApplicationContext(), NOTIFICATION_ID,
                openUI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
