/*
 * Binds one shared instance to the first section whose parser type is "stations" and keeps that
 * section's stations in StationsTable. refresh replaces the table's rows with the downloaded feed
 * and carries each station's favourite order over by handle id. The read methods work only on the
 * table. Favourites come back sorted by order. The other stations are filtered by location and
 * genre, and the sorted, distinct locations and genres feed those filters. updateUserFavorite
 * numbers a new favourite one past the current last one.
 */
package com.calvabex.stations;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.StationsTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * The stations of the radio section (the section whose parser type is "stations"; its URL is the
 * station feed), kept in StationsTable with the user's favourites. Null without a radio section.
 */
public class StationsModel {
    public static final String PARSER_TYPE = "stations";
    /**
     * Created once; it then stays bound to the section found first, even if
     * SectionHandler.initSections later rebuilds the section list.
     */
    private static StationsModel sInstance;
    private final SectionHandler.NewsSection mSection;

    private StationsModel(SectionHandler.NewsSection section) {
        mSection = section;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; when no section
     * matches, nothing is cached and a later call searches again.
     */
    public static synchronized StationsModel getInstance() {
        if (sInstance == null) {
            SectionHandler.NewsSection radio = findRadioSection(SectionHandler.getSectionList());
            if (radio == null) return null;
            sInstance = new StationsModel(radio);
        }
        return sInstance;
    }

    /**
     * Searches depth first, trying each section before its subsections, so the earliest match in
     * feed order wins. The parser type is compared ignoring case. A null list, such as the one
     * before initSections has run, gives null.
     */
    private static SectionHandler.NewsSection findRadioSection(java.util.List<SectionHandler.NewsSection> sections) {
        if (sections == null) return null;
        for (SectionHandler.NewsSection section : sections) {
            if (PARSER_TYPE.equalsIgnoreCase(section.mParserType)) return section;
            SectionHandler.NewsSection sub = findRadioSection(section.mSubSectionList);
            if (sub != null) return sub;
        }
        return null;
    }

    public SectionHandler.NewsSection getSection() {
        return mSection;
    }

    /**
     * Downloads the station feed and stores it, keeping the favourites; the own publication's
     * station is always a favourite. Offline, the stored stations stay. Not on the main thread.
     */
    public void refresh(Context context) {
        try {
            // The download and the parse happen before the table is touched, so an IOException or
            // JSONException here leaves the stored stations as they were.
            JSONArray feed = new JSONArray(NetworkHelper.download(context, mSection.mUrl));
            // The old rows are read before deleteAll so that their favourite orders can be copied
            // onto the new ones.
            ArrayList<Station> old = StationsTable.getInstance().getAll();
            StationsTable.getInstance().deleteAll();
            for (int i = 0; i < feed.length(); i++) {
                Station station = Station.fromJson(feed.getJSONObject(i));
                // Stations are matched by handle id; with duplicate ids the last stored match
                // wins, and a station missing from the new feed loses its favourite.
                for (Station stored : old) {
                    if (stored.getHandleId().equals(station.getHandleId()))
                        station.setFavoriteOrder(stored.getFavoriteOrder());
                }
                // Example: with current pub id 12, a station with pub_id 12 and order 0 gets order
                // 1, while an existing order such as 3 is kept.
                if (station.getWhizId() == Utils.getCurrentPubId() && station.getFavoriteOrder() < 1)
                    station.setFavoriteOrder(1);
                StationsTable.getInstance().add(station);
            }
        } catch (IOException | JSONException e) {
            // A JSONException while adding the rows leaves only the stations added so far in the
            // table; the caller gets no error signal.
            e.printStackTrace();
        }
    }

    public ArrayList<Station> getFavoriteStationsList() {
        ArrayList<Station> favorites = StationsTable.getInstance().getAllUserFavorites();
        // Sorted here by ascending order, so the result does not depend on the order in which the
        // table returns rows.
        favorites.sort(Comparator.comparingLong(Station::getFavoriteOrder));
        return favorites;
    }

    /** Favourite stations go last, in the order they were chosen. */
    public boolean updateUserFavorite(Station station, boolean isFavorite) {
        // Order 0 removes the station from the favourites.
        long order = 0;
        if (isFavorite) {
            ArrayList<Station> favorites = getFavoriteStationsList();
            // Example: favourites with orders 1, 2 and 5 give the new favourite order 6; a station
            // that is already a favourite moves to the end.
            order = favorites.isEmpty() ? 1 : favorites.get(favorites.size() - 1).getFavoriteOrder() + 1;
        }
        // The passed object is updated as well, so the caller's copy matches the row; the return
        // value is the table's result.
        station.setFavoriteOrder(order);
        return StationsTable.getInstance().updateUserFavorite(station.getHandleId(), order);
    }

    public ArrayList<String> getLocationsList() {
        // The TreeSet removes duplicates and sorts by case-sensitive String order; stations with
        // an empty location are skipped.
        TreeSet<String> locations = new TreeSet<>();
        for (Station station : StationsTable.getInstance().getAll()) {
            if (!TextUtils.isEmpty(station.getLocation())) locations.add(station.getLocation());
        }
        return new ArrayList<>(locations);
    }

    public ArrayList<String> getGenresList() {
        TreeSet<String> genres = new TreeSet<>();
        for (Station station : StationsTable.getInstance().getAll()) {
            // Splitting "" yields one empty string, which the isEmpty check drops.
            for (String genre : station.getGenresListAsString().split(",")) {
                if (!genre.isEmpty()) genres.add(genre);
            }
        }
        return new ArrayList<>(genres);
    }

    /** The stations not yet chosen, in a location and of a genre; null matches all. */
    public ArrayList<Station> getStationsList(String location, String genre) {
        ArrayList<Station> stations = new ArrayList<>();
        for (Station station : StationsTable.getInstance().getAll()) {
            // Favourites are left out whatever the filters are.
            if (station.getFavoriteOrder() >= 1) continue;
            if (location != null && !location.equals(station.getLocation())) continue;
            // Wrapping both sides in commas forces whole-name matches: "Rock" matches "Pop,Rock"
            // but not "Soft Rock". The location must match exactly, including case.
            if (genre != null && !("," + station.getGenresListAsString() + ",").contains("," + genre + ",")) continue;
            stations.add(station);
        }
        return stations;
    }
}
