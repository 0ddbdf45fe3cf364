/*
 * Shows the user's favorite stations in a list, with a button that asks the callback to switch to
 * another view. The list adapter reports taps back here through two paths. Starting a station
 * waits for an asynchronous subscription check, then resets the shared AudioLibrary to that one
 * stream, asks the activity for a player UI, and plays or toggles the stream. Removing a favorite
 * updates StationsModel and logs an analytics event. The adapter outlives view recreation and is
 * released only in onDestroy.
 */
package com.calvabex.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MyStationsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.DiscoverStationsFragmentCallback;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Observable;

public class DiscoverMyStationsFragment extends Fragment implements MyStationsAdapter.MyStationsAdapterCallback {
    private View rootView;
    private DiscoverStationsFragmentCallback discoverStationsFragmentCallback;
    private RecyclerView recyclerView;
    private MyStationsAdapter myStationsAdapter;

    /**
     * The callback is stored straight on the instance rather than in the fragment's arguments, so
     * only instances built here carry it.
     */
    public static DiscoverMyStationsFragment newInstance(DiscoverStationsFragmentCallback discoverStationsFragmentCallback) {
        DiscoverMyStationsFragment fragment = new DiscoverMyStationsFragment();
        fragment.discoverStationsFragmentCallback = discoverStationsFragmentCallback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.discover_my_stations_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.rvMyStations);

        AppCompatButton btnDiscoverStations = rootView.findViewById(R.id.btnDiscoverStations);
        btnDiscoverStations.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        // Passing this fragment tells the callback which view is asking to be switched away from.
        btnDiscoverStations.setOnClickListener(v -> discoverStationsFragmentCallback.switchView(DiscoverMyStationsFragment.this));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null here when no favorites were ever shown; otherwise it is removed from
        // the shared player view model's observers before the references are dropped.
        AudioPlayerViewModel.getInstance().deleteObserver(myStationsAdapter);
        myStationsAdapter = null;
        recyclerView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no StationsModel yet, the list is left without an adapter and stays empty.
        if (StationsModel.getInstance() == null) {
            return;
        }

        ArrayList<Station> favoriteStations = StationsModel.getInstance().getFavoriteStationsList();
        // A null or empty favorites list also leaves the RecyclerView without an adapter.
        if (favoriteStations != null && favoriteStations.size() > 0) {
            // post defers the binding to the view's message queue, after the current layout pass.
            recyclerView.post(() -> {
                if (myStationsAdapter == null) {
                    myStationsAdapter = new MyStationsAdapter(favoriteStations, DiscoverMyStationsFragment.this);
                    recyclerView.setAdapter(myStationsAdapter);
                } else {
                    // Only onDestroy clears myStationsAdapter, so a view rebuilt from the back
                    // stack reuses it with fresh favorites.
                    myStationsAdapter.setData(favoriteStations);
                    myStationsAdapter.notifyDataSetChanged();
                    // A recreated view has a new list.
                    recyclerView.setAdapter(myStationsAdapter);
                }
            });
        }
    }

    @Override
    public void onStartStation(Station station) {
        // Make sure we have an active subscription before proceeding
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        // The subscription answer arrives later as a Boolean argument passed to this Observable's
        // observers, not as a return value.
        Observable validationStatus =
                subscriptionManager.validateSubscription(getActivity(), StationsModel.getInstance().getSection());
        validationStatus.addObserver((o, arg) -> {
            boolean hasValidSubscription = (Boolean) arg;
            // The screen may have been left before the answer came.
            if (hasValidSubscription && isAdded()) {
                updateAudioLibrary(station);
                // The activity's return value says whether it just created the player UI. That
                // decides whether playback must wait.
                boolean audioUiCreated = ((SectionFrontActivity)getActivity()).createAudioPlayerUI();
                if (audioUiCreated) {
                    // Delay playback until the newly created audio player UI is in place
                    rootView.postDelayed(() -> {
                        // This checks isAdded again because the fragment may have been detached
                        // during the 500 ms wait.
                        if (isAdded()) sendPlaybackRequest(station);
                    }, 500);
                } else {
                    sendPlaybackRequest(station);
                }
            }
        });
    }

    /**
     * Looks up the mini player in the activity's player container. If the station's stream is
     * already the one playing, it only toggles play and pause, so tapping the playing station
     * pauses it and a second tap resumes it. Any other stream starts fresh playback and logs an
     * AudioPlayed event.
     */
    private void sendPlaybackRequest(Station station) {
        MiniAudioPlayerFragment audioPlayer = (MiniAudioPlayerFragment)getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);

        String nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        String stationStreamUrl = station.getStreamUrlAndroid();

        // A null now-playing URL makes equals return false, so the station starts playing.
        if (stationStreamUrl.equals(nowPlayingAudioUrl)) {
            audioPlayer.togglePlayPause();
        } else {
            audioPlayer.playAudio(station.getStreamUrlAndroid(), true);
            FBAnalytics.EventBuilder eb = new FBAnalytics.EventBuilder();
            eb.setEventName("AudioPlayed");
            eb.add(FBAnalytics.Param.CONTENT_URL, stationStreamUrl)
                    .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                    .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                    .add("method", "SectionFront");
            FBAnalytics.logEvent(eb.build());
        }
    }

    private void updateAudioLibrary(Station station) {

        // To add audio items to the play queue we need to populate the AudioLibrary catalog object
        // first. Note that AudioLibrary is a singleton app level object. Therefore we need to
        // "reset" it first and then add only the items that we want to support.
        AudioLibrary.getInstance().clear();

        SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
        AudioLibrary.getInstance().addAudioItem(station.getStreamUrlAndroid(), section.mSectionId,
                station.getDisplayName(), station.getDescription(), "", 0,
                station.getStreamUrlAndroid(), station.getIconUrl(),
                false, true);

        // Populate the play queue with the audio library items.
        try {
            // If the fragment is detached, requireActivity throws; if the host is not a
            // SectionFrontActivity, the cast throws. Both are caught, so the queue is left
            // unchanged without stopping the caller.
            SectionFrontActivity sfa = ((SectionFrontActivity) this.requireActivity());
            sfa.addAudioLibraryItemsToPlayQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFavoriteRemoved(Station station) {
        // Marks the station as no longer a favorite in the shared model, then records the removal
        // with method "Unselect".
        StationsModel.getInstance().updateUserFavorite(station, false);

        FBAnalytics.EventBuilder eb = new FBAnalytics.EventBuilder();
        eb.setEventName("StationAction");
        eb.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
                .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                .add("method", "Unselect");
        FBAnalytics.logEvent(eb.build());
    }
}
