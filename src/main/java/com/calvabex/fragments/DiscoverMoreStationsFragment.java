/*
 * Lists stations from StationsModel, filtered by a chosen location and genre, through
 * MoreStationsAdapter in a RecyclerView. Two text views act as drop-downs: a tap builds a
 * PopupMenu from a list whose first entry means no filter and whose second is a blank spacer, and
 * picking an entry stores its index and reloads the list. loadStationsList turns index 0 or 1 into
 * a null filter and any higher index into that entry's text. The hide button hands control to the
 * callback passed to newInstance, and adding a favorite updates StationsModel and logs an
 * analytics event.
 */
package com.calvabex.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MoreStationsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.popupmenu.PopupMenu;
import com.calvabex.presenter.DiscoverStationsFragmentCallback;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;

import java.util.ArrayList;

public class DiscoverMoreStationsFragment extends Fragment implements MoreStationsAdapter.MoreStationsAdapterCallback
{
    private RecyclerView recyclerView;
    private AppCompatTextView tvLocations;
    private AppCompatTextView tvGenres;
    private ArrayList<String> locationsList;
    private ArrayList<String> genresList;

    /**
     * Set only through newInstance; the hide button calls it.
     */
    private DiscoverStationsFragmentCallback discoverStationsFragmentCallback;
    /**
     * Indices into locationsList and genresList; 0 (the "All" entry) and 1 (the blank spacer) both
     * mean no filter.
     */
    private int selectedLocation = 0;
    private int selectedGenre = 0;

    public static DiscoverMoreStationsFragment newInstance(DiscoverStationsFragmentCallback callback)
    {
        DiscoverMoreStationsFragment fragment = new DiscoverMoreStationsFragment();
        fragment.discoverStationsFragmentCallback = callback;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.discover_more_stations_fragment, container, false);

        recyclerView = view.findViewById(R.id.rvMoreStations);

        //region LOCATIONS SPINNER
        this.tvLocations = view.findViewById(R.id.tvLocations);
        TextViewCompat.setCompoundDrawableTintList(this.tvLocations, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        this.tvLocations.setOnClickListener((v) ->
        {
            // Built on the first tap and then kept, so later changes to the model's locations are
            // not shown. The capacity of size + 2 covers the two fixed entries placed first.
            if (this.locationsList == null)
            {
                final StationsModel model = StationsModel.getInstance();
                ArrayList<String> tempLocationsList = model.getLocationsList();
                this.locationsList = new ArrayList<>(tempLocationsList.size() + 2);
                this.locationsList.add("All Locations");
                this.locationsList.add("");
                this.locationsList.addAll(tempLocationsList);
            }
            // The genre view's width is read here; tvGenres is assigned further down in
            // onCreateView, but before any click can run.
            final PopupMenu popupMenu = new PopupMenu(this.tvLocations, this.tvGenres.getWidth());
            popupMenu.addMenuItems(this.locationsList);
            popupMenu.setSelection(this.selectedLocation);
            popupMenu.calculateWidth(this.tvLocations);
            popupMenu.setOnItemClickListener((adapterView, v1, position, id) ->
            {
                popupMenu.dismiss();

                // Picking the blank spacer at index 1 shows an empty label and clears the filter,
                // just as index 0 does.
                this.selectedLocation = position;
                String selectedItem = this.locationsList.get(position);
                this.tvLocations.setText(selectedItem);

                loadStationsList();
            });
            popupMenu.show();
        });
        //endregion

        //region GENRES SPINNER
        this.tvGenres = view.findViewById(R.id.tvGenres);
        TextViewCompat.setCompoundDrawableTintList(this.tvGenres, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        this.tvGenres.setOnClickListener((v) ->
        {
            // Built on first use like the locations list, with "All Genres" and a blank spacer
            // before the model's genres.
            if (this.genresList == null)
            {
                final StationsModel model = StationsModel.getInstance();
                ArrayList<String> tempGenresList = model.getGenresList();
                this.genresList = new ArrayList<>(tempGenresList.size() + 2);
                this.genresList.add("All Genres");
                this.genresList.add("");
                this.genresList.addAll(tempGenresList);
            }
            final PopupMenu popupMenu = new PopupMenu(this.tvGenres, this.tvLocations.getWidth());
            popupMenu.addMenuItems(this.genresList);
            popupMenu.setSelection(this.selectedGenre);
            popupMenu.calculateWidth(this.tvGenres);
            popupMenu.setOnItemClickListener((adapterView, v1, position, id) ->
            {
                popupMenu.dismiss();

                // As with locations, indices 0 and 1 both clear the genre filter when the list is
                // reloaded.
                this.selectedGenre = position;
                String selectedItem = this.genresList.get(position);
                this.tvGenres.setText(selectedItem);

                loadStationsList();
            });
            popupMenu.show();
        });
        //endregion

        AppCompatButton btnHideMoreStations = view.findViewById(R.id.btnHideMoreStations);
        btnHideMoreStations.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        btnHideMoreStations.setOnClickListener(v ->
        {
            this.discoverStationsFragmentCallback.switchView(DiscoverMoreStationsFragment.this);
        });

        // Both indices start at 0, so the first load passes null for both filters and asks the
        // model for every station.
        loadStationsList();

        return view;
    }

    private void loadStationsList()
    {
        String selectedLocation = null;
        // For example, with locations ["All Locations", "", A, B] and selectedLocation 3, "B" is
        // passed; 0 or 1 passes null, so the lists are only read after a pick above 1.
        if (this.selectedLocation > 1)
        {
            selectedLocation = this.locationsList.get(this.selectedLocation);
        }

        String selectedGenre = null;
        if (this.selectedGenre > 1)
        {
            selectedGenre = this.genresList.get(this.selectedGenre);
        }

        StationsModel stationsModel = StationsModel.getInstance();
        ArrayList<Station> stationsList = stationsModel.getStationsList(selectedLocation, selectedGenre);

        // A null result keeps whatever list is already shown; otherwise a new adapter replaces the
        // old one on the UI thread.
        if (stationsList != null)
        {
            recyclerView.post(() ->
            {
                MoreStationsAdapter adapter = new MoreStationsAdapter(stationsList, DiscoverMoreStationsFragment.this);
                recyclerView.setAdapter(adapter);
            });
        }
    }

    @Override
    public void onFavoriteAdded(Station station)
    {
        final StationsModel stationsModel = StationsModel.getInstance();
        // true marks the station as a user favorite in the model.
        stationsModel.updateUserFavorite(station, true);

        FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();

        // The event records the stream URL, handle id and display name under the section, content
        // and title params, with method "Select".
        eventBuilder.setEventName("StationAction");
        eventBuilder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid());
        eventBuilder.add(FBAnalytics.Param.SECTION_NAME, station.getHandleId());
        eventBuilder.add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName());
        eventBuilder.add("method", "Select");
        FBAnalytics.logEvent(eventBuilder.build());
    }

    @Override
    public void onStartStation(Station station)
    {

    }
}
