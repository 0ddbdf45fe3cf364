/*
 * Connects to AudioService through a MediaBrowserHelper on each onStart and drops the controller
 * on onStop. Every command goes through withController, which runs it at once when the session is
 * ready and otherwise queues it in mPending. The queue is drained on connection if the session is
 * already ready, or else on onSessionReady. Controller callbacks feed showState and showMetadata,
 * which keep mIsPlaying, the play/pause label, the title and the seek bar in step with the
 * session.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The audio player bar of the section front: title and play/pause; a tap on the title expands the
 * controls (seek, previous/next, 10 seconds back/ahead, speed, stop). It drives AudioService
 * through a MediaController; calls made before the connection run once it is made.
 */
public class MiniAudioPlayerFragment extends Fragment {
    /**
     * The speed button steps through these in order, wrapping from 0.75 back to 1.
     */
    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.75f};
    private MediaBrowserHelper mMediaBrowserHelper;
    private MediaControllerCompat mController;
    /**
     * Commands waiting for a ready session, in the order they were issued; onStop doesn't clear
     * them, so they carry over to the next connection.
     */
    private final List<Consumer<MediaControllerCompat>> mPending = new ArrayList<>();
    private TextView mTitle;
    private Button mPlayPause;
    private Button mSpeed;
    private SeekBar mSeekBar;
    private View mControls;
    /**
     * Mirrors the last playback state; togglePlayPause reads it to choose between pause and play.
     */
    private boolean mIsPlaying;

    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            showMetadata(metadata);
        }

        @Override
        public void onSessionReady() {
            runPending();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mini_audio_player, container, false);
        mTitle = view.findViewById(R.id.tvTitle);
        mPlayPause = view.findViewById(R.id.btnPlayPause);
        mSpeed = view.findViewById(R.id.btnSpeed);
        mSeekBar = view.findViewById(R.id.seekBar);
        mControls = view.findViewById(R.id.controls);
        mTitle.setOnClickListener(v -> mControls.setVisibility(isExpanded() ? View.GONE : View.VISIBLE));
        mPlayPause.setOnClickListener(v -> togglePlayPause());
        view.findViewById(R.id.btnPrevious).setOnClickListener(v -> withController(c -> c.getTransportControls().skipToPrevious()));
        view.findViewById(R.id.btnNext).setOnClickListener(v -> withController(c -> c.getTransportControls().skipToNext()));
        view.findViewById(R.id.btnRewind).setOnClickListener(v -> withController(c -> c.getTransportControls().rewind()));
        view.findViewById(R.id.btnForward).setOnClickListener(v -> withController(c -> c.getTransportControls().fastForward()));
        view.findViewById(R.id.btnStop).setOnClickListener(v -> withController(c -> c.getTransportControls().stop()));
        mSpeed.setOnClickListener(v -> nextSpeed());
        mSpeed.setText(UserPrefs.getAudioPlaybackSpeed(1f) + "x");
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the finger lifts, to the bar's progress in milliseconds as
                // showState sets it.
                withController(c -> c.getTransportControls().seekTo(seekBar.getProgress()));
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh helper is built on every start, because onStop stops the previous one.
        mMediaBrowserHelper = new MediaBrowserHelper(requireContext(), AudioService.class) {
            @Override
            protected void onConnected(@NonNull MediaControllerCompat mediaController) {
                mController = mediaController;
                mController.registerCallback(mControllerCallback);
                // Shows the session's current title and state right away, without waiting for a
                // change callback.
                showMetadata(mController.getMetadata());
                showState(mController.getPlaybackState());
                // If the session isn't ready yet, onSessionReady drains the queue later.
                if (mController.isSessionReady()) runPending();
            }
        };
        mMediaBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // With the callback unregistered and the controller dropped, no updates reach the views
        // while stopped, and later commands queue until the next connection.
        if (mController != null) mController.unregisterCallback(mControllerCallback);
        mController = null;
        mMediaBrowserHelper.onStop();
    }

    /** Queue commands need the session's full connection, so the calls wait for it. */
    private void withController(Consumer<MediaControllerCompat> action) {
        if (mController != null && mController.isSessionReady()) action.accept(mController);
        else mPending.add(action);
    }

    private void runPending() {
        // Walks a copy of the queue and then clears it, so each queued action runs once against
        // the connected controller.
        for (Consumer<MediaControllerCompat> action : new ArrayList<>(mPending)) action.accept(mController);
        mPending.clear();
    }

    /** Replaces the service's play queue with these items. */
    public void setQueue(List<MediaBrowserCompat.MediaItem> items) {
        withController(c -> {
            // A removal built from a bare description is sent first, then each item's description
            // is added in list order; both happen in one action, so no add can run before the
            // removal.
            c.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId("").build());
            for (MediaBrowserCompat.MediaItem item : items) c.addQueueItem(item.getDescription());
        });
    }

    /** Plays the queue item of this URL; a station stream has nothing to seek. */
    public void playAudio(String url, boolean isStationStream) {
        // The seek bar changes at once, even while the play command itself waits in the queue.
        mSeekBar.setVisibility(isStationStream ? View.GONE : View.VISIBLE);
        withController(c -> c.getTransportControls().playFromMediaId(url, null));
    }

    public void togglePlayPause() {
        withController(c -> {
            if (mIsPlaying) c.getTransportControls().pause();
            else c.getTransportControls().play();
        });
    }

    public boolean isExpanded() {
        return mControls.getVisibility() == View.VISIBLE;
    }

    public void collapse() {
        mControls.setVisibility(View.GONE);
    }

    private void nextSpeed() {
        float speed = UserPrefs.getAudioPlaybackSpeed(1f);
        int next = 0;
        for (int i = 0; i < SPEEDS.length; i++) {
            // The saved speed is matched by exact float comparison: saved 1.5 is index 2, so next
            // is 3, which is 2x; saved 0.75 wraps to 1x; a speed not in the list leaves next at 0,
            // which is 1x.
            if (SPEEDS[i] == speed) next = (i + 1) % SPEEDS.length;
        }
        float chosen = SPEEDS[next];
        // The speed is saved and labelled before the command is sent, so both change even while
        // the command is still queued.
        UserPrefs.setAudioPlaybackSpeed(chosen);
        mSpeed.setText(chosen + "x");
        withController(c -> c.getTransportControls().setPlaybackSpeed(chosen));
    }

    private void showMetadata(MediaMetadataCompat metadata) {
        // The null view check covers callbacks that arrive before onCreateView.
        if (metadata == null || mTitle == null) return;
        mTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        mSeekBar.setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
    }

    private void showState(PlaybackStateCompat state) {
        if (state == null || mPlayPause == null) return;
        mIsPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        mPlayPause.setText(mIsPlaying ? R.string.pause : R.string.play);
        if (state.getState() == PlaybackStateCompat.STATE_ERROR) mTitle.setText(R.string.audio_error);
        // A positive duration in the state's extras replaces the one taken from the metadata.
        if (state.getExtras() != null && state.getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0)
            mSeekBar.setMax((int) state.getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        mSeekBar.setProgress((int) state.getPosition());
    }
}
