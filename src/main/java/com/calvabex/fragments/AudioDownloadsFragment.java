/*
 * Shows downloaded audio items in a full-height bottom sheet, where the user can sort them, play
 * them or jump to their section. sortList reads the download list from AudioDownloadsModel and
 * keeps only items with a positive download timestamp. It sorts them by a choice saved in default
 * SharedPreferences and loaded in onAttach, which runs before onCreateView first calls sortList.
 * When sorting by section, it puts section label strings between groups, and loadDownloadsList
 * then builds a new adapter or shows the empty view. Playing an item rebuilds the shared
 * AudioLibrary from the shown list and queues it through the activity, then asks the mini player
 * to play or toggle. While started, the fragment observes AudioPlayerViewModel so rows can refresh
 * when playback changes. The host must implement DownloadFragmentClosedListener, which is called
 * from onDestroy.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.AudioDownloadsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.popupmenu.PopupMenu;
import com.calvabex.popupmenu.PopupMenuItem;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AudioDownloadsFragment extends BottomSheetDialogFragment implements View.OnClickListener, AudioDownloadsAdapter.AdapterCallback, Observer
{
    /**
     * The keys are built from the runtime class name, so the two sort settings are stored under
     * names that belong to this class.
     */
    private final String PREF_KEY_SORT_ORDER = this.getClass().getName() + "_SortOrder";
    private final String PREF_KEY_SORT_ASC = this.getClass().getName() + "_SortAscending";

    /**
     * These ids serve as popup menu ids, and the four sort ids are also the values saved under
     * PREF_KEY_SORT_ORDER. MENU_ID_REVERSE_SORT is an action only and is never stored as an order.
     */
    private final int MENU_ID_SORT_BY_DOWNLOAD_DATE = 1;
    private final int MENU_ID_SORT_BY_PUBLISHED_DATE = 2;
    private final int MENU_ID_SORT_BY_NAME = 3;
    private final int MENU_ID_SORT_BY_SECTION = 4;
    private final int MENU_ID_REVERSE_SORT = 5;

    /**
     * These defaults apply until onAttach reads the saved values; with no saved values, the newest
     * download comes first.
     */
    private int sortOrder = MENU_ID_SORT_BY_DOWNLOAD_DATE;
    private boolean sortAscending = false;
    private View rootView;

    private DownloadFragmentClosedListener downloadEventListener;
    /**
     * Holds AudioDownloadItem rows and, only when sorting by section, String section labels
     * between them. Null means there is nothing to show.
     */
    private ArrayList<Object> downloadItems = null;
    private RecyclerView recyclerView;

    @Override
    public void onStart()
    {
        super.onStart();

        // Now Playing track changed
        final AudioPlayerViewModel audioViewModel = AudioPlayerViewModel.getInstance();
        // Observing only between onStart and onStop keeps update() from touching the list while
        // the sheet is not visible.
        audioViewModel.addObserver(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        final AudioPlayerViewModel audioViewModel = AudioPlayerViewModel.getInstance();
        audioViewModel.deleteObserver(this);
    }

    /**
     * Runs from the show listener set in onCreateDialog. It stretches the sheet's container to the
     * parent's height and opens it fully expanded. Skipping the collapsed state means a drag down
     * hides the sheet instead of stopping at a peek height.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog)
    {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        if (layoutParams != null)
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // The layout params are set back even when they are null.
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        behavior.setFitToContents(true);
        behavior.setSkipCollapsed(true);
        behavior.setPeekHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Makes the dialog window fill the screen, anchored to the bottom. onResume and
     * onConfigurationChanged both call it, so the layout is applied again after a rotation.
     */
    private void setPageSize()
    {
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setPageSize();
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState)
    {
        Dialog dialog = super.onCreateDialog(saveInstanceState);
        dialog.setOnShowListener(dlg -> setupFullHeight((BottomSheetDialog) dlg));
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setPageSize();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.audio_downloads_fragment, container, false);
        rootView.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());

        // Show sort menu
        AppCompatImageView ivSortMenu = rootView.findViewById(R.id.ivSort);
        ivSortMenu.setColorFilter(AppConfig.getAppColorScheme());
        ivSortMenu.setOnClickListener(this);

        recyclerView = rootView.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        // Builds the first list using the sortOrder and sortAscending values that onAttach already
        // loaded.
        sortList();
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        // Fails fast when the host cannot be told about closing. The listener is stored before
        // super.onAttach, and the saved sort settings are read after it.
        if (!(context instanceof DownloadFragmentClosedListener))
            throw new RuntimeException(context + " must implement DownloadFragmentClosedListener");

        downloadEventListener = (DownloadFragmentClosedListener) context;
        super.onAttach(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sortOrder = prefs.getInt(PREF_KEY_SORT_ORDER, MENU_ID_SORT_BY_DOWNLOAD_DATE);
        sortAscending = prefs.getBoolean(PREF_KEY_SORT_ASC, false);
    }

    private void loadDownloadsList()
    {
        // Posted to rootView, so the update runs on the UI thread after the current work. A null
        // or empty list hides the RecyclerView and shows emptyView. Otherwise the sort icon
        // appears only for two or more rows, and a new adapter replaces the old one.
        rootView.post(() ->
        {
            if (downloadItems == null || downloadItems.size() <= 0)
            {
                recyclerView.setVisibility(View.GONE);
                rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            }
            else
            {
                rootView.findViewById(R.id.ivSort).setVisibility(downloadItems.size() > 1 ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);

                AudioDownloadsAdapter adapter = new AudioDownloadsAdapter(this, downloadItems);
                recyclerView.setAdapter(adapter);
            }
        });
    }

    private void updateAudioLibrary()
    {
        final AudioLibrary audioLibrary = AudioLibrary.getInstance();
        // Clears the shared library and re-adds only the AudioDownloadItem rows, skipping String
        // headers, in the order shown. The library order therefore follows the current sort.
        audioLibrary.clear();
        for(Object o : downloadItems)
        {
            if (o instanceof AudioDownloadsTable.AudioDownloadItem)
            {
                AudioDownloadsTable.AudioDownloadItem item = (AudioDownloadsTable.AudioDownloadItem)o;
                SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionId());

                audioLibrary.addAudioItem(
                        item.getAudioUrl(),
                        item.getSectionId(),
                        item.getTitle(),
                        item.getDescription(),
                        section.mLabel,
                        0,
                        item.getAudioUrl(),
                        item.getThumbnailUrl(),
                        false,
                        false);
            }
        }

        // Now add these items to audio player queue
        SectionFrontActivity activity = (SectionFrontActivity) requireActivity();
        activity.addAudioLibraryItemsToPlayQueue();
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.ivSort)
        {
            // Menu positions 0 to 6 are: a header, the four sort options with the current one
            // marked, a divider, and Reverse.
            PopupMenuItem[] popupMenuItems = new PopupMenuItem[]
            {
                    new PopupMenuItem("Sort By"),
                    new PopupMenuItem(MENU_ID_SORT_BY_DOWNLOAD_DATE, "Download Date", sortOrder == MENU_ID_SORT_BY_DOWNLOAD_DATE),
                    new PopupMenuItem(MENU_ID_SORT_BY_PUBLISHED_DATE, "Published Date", sortOrder == MENU_ID_SORT_BY_PUBLISHED_DATE),
                    new PopupMenuItem(MENU_ID_SORT_BY_NAME, "Name", sortOrder == MENU_ID_SORT_BY_NAME),
                    new PopupMenuItem(MENU_ID_SORT_BY_SECTION, "Section", sortOrder == MENU_ID_SORT_BY_SECTION),
                    new PopupMenuItem(),
                    new PopupMenuItem(MENU_ID_REVERSE_SORT, "Reverse", R.drawable.ic_sort),
            };

            PopupMenu popupMenu = new PopupMenu(v, getResources().getDimensionPixelSize(R.dimen.sortMenuWidth));
            popupMenu.addMenuItems(popupMenuItems);
            popupMenu.setOnItemClickListener((parent, view, position, id) ->
            {
                // Taps on the header, the divider or the current sort option do nothing and leave
                // the menu open.
                if (popupMenuItems[position].isHeader() || popupMenuItems[position].isDivider() || popupMenuItems[position].getMenuId() == sortOrder)
                    return;

                popupMenu.dismiss();

                Context ctx = v.getContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                if (popupMenuItems[position].getMenuId() == MENU_ID_REVERSE_SORT)
                {
                    // Reverse flips the direction and saves it at once, keeping the current sort
                    // field.
                    sortAscending = !sortAscending;
                    prefs.edit().putBoolean(PREF_KEY_SORT_ASC, sortAscending).apply();
                }
                else
                {
                    // The new order is taken from the listener's id argument and saved, so the
                    // next onAttach restores it.
                    sortOrder = (int) id;
                    prefs.edit().putInt(PREF_KEY_SORT_ORDER, sortOrder).apply();
                }

                // Rebuilds the list, and so the adapter, right after any change.
                sortList();
            });

            // Show the menu
            popupMenu.show();
        }
    }

    private void sortList()
    {
        // The list is read fresh from the model each time, so sorting also picks up items
        // downloaded since the last call.
        ArrayList<AudioDownloadsTable.AudioDownloadItem> tempList = AudioDownloadsModel.getInstance().getDownloadsList();
        if (tempList == null || tempList.size() == 0)
        {
            downloadItems = null;
            loadDownloadsList();
            return;
        }

        // First pass, save only those items that have non-zero valid download time
        ArrayList<AudioDownloadsTable.AudioDownloadItem> downloadedItemsList = new ArrayList<>(tempList.size());
        for (AudioDownloadsTable.AudioDownloadItem dlItem : tempList)
        {
            // Items whose download timestamp is 0 or negative are left out of the shown list.
            if (dlItem.getDownloadTimestamp() > 0)
                downloadedItemsList.add(dlItem);
        }

        downloadedItemsList.trimToSize();

        if (downloadedItemsList.size() == 0)
        {
            downloadItems = null;
            loadDownloadsList();
            return;
        }

        // Each comparator swaps its operands when descending. For example, download timestamps 100
        // and 200 list 200 first by default and 100 first after Reverse. Name order ignores case.
        // ArrayList.sort is stable, so items with equal keys, such as the same section, keep the
        // model's order.
        switch (sortOrder)
        {
            case MENU_ID_SORT_BY_DOWNLOAD_DATE ->
                 downloadedItemsList.sort((c1, c2) -> sortAscending ? Long.compare(c1.getDownloadTimestamp(), c2.getDownloadTimestamp()) : Long.compare(c2.getDownloadTimestamp(), c1.getDownloadTimestamp()));

            case MENU_ID_SORT_BY_PUBLISHED_DATE ->
                 downloadedItemsList.sort((c1, c2) -> sortAscending ? c1.getPubDate().compareTo(c2.getPubDate()) : c2.getPubDate().compareTo(c1.getPubDate()));

            case MENU_ID_SORT_BY_NAME ->
                 downloadedItemsList.sort((c1, c2) -> sortAscending ? c1.getTitle().compareToIgnoreCase(c2.getTitle()) : c2.getTitle().compareToIgnoreCase(c1.getTitle()));

            case MENU_ID_SORT_BY_SECTION ->
                // Sort by section id
                downloadedItemsList.sort((c1, c2) -> sortAscending ? Long.compare(c1.getSectionId(), c2.getSectionId()) : Long.compare(c2.getSectionId(), c1.getSectionId()));

            default ->
            {
            }
        }

        if (sortOrder == MENU_ID_SORT_BY_SECTION)
            downloadItems = addSectionHeaders(downloadedItemsList);
        else
            downloadItems = new ArrayList<>(downloadedItemsList);

        loadDownloadsList();
    }

    /**
     * Inserts a section's label before the first item of each run of equal section ids. For
     * example, ids 3, 3, 7 give: label 3, item, item, label 7, item.
     */
    private ArrayList<Object> addSectionHeaders(ArrayList<AudioDownloadsTable.AudioDownloadItem> itemsList)
    {
        ArrayList<Object> listItems = new ArrayList<>();

        // Add section headers
        long lastSectionId = 0;
        for(int i = 0; i < itemsList.size(); ++i)
        {
            if (lastSectionId != itemsList.get(i).getSectionId())
            {
                lastSectionId = itemsList.get(i).getSectionId();
                SectionHandler.NewsSection section = SectionHandler.getSection(lastSectionId);
                listItems.add(section.mLabel);
            }

            listItems.add(itemsList.get(i));
        }

        return listItems;
    }

    @Override
    public void onDestroy()
    {
        Log.d("MF", "AudioDownloadsFragment.onDestroy()");
        if (downloadEventListener != null)
            downloadEventListener.onDownloadFragmentClosed();
        // Lets the list's adapter stop following the player.
        if (recyclerView != null)
            recyclerView.setAdapter(null);

        super.onDestroy();
    }

    @Override
    public void gotoSection(long sectionId)
    {
        // Switches the current section before dismissing. An expanded mini player is then
        // collapsed.
        SectionHandler.setCurrentSection(sectionId);
        dismiss();

        FragmentActivity activity = getActivity();
        FragmentManager manager = activity.getSupportFragmentManager();

        MiniAudioPlayerFragment audioPlayer = (MiniAudioPlayerFragment)manager.findFragmentById(R.id.common_audio_player_fragment_container);
        if (audioPlayer != null)
        {
            if (audioPlayer.isExpanded())
                audioPlayer.collapse();
        }
    }

    @Override
    public boolean isSortBySection()
    {
        // Lets the adapter know that the list holds section header strings as well as items.
        return sortOrder == MENU_ID_SORT_BY_SECTION;
    }

    @Override
    public void downloadItemDeleted(int remainingItems)
    {
        // If more than one item, show sort button
        rootView.findViewById(R.id.ivSort).setVisibility(remainingItems > 1 ? View.VISIBLE : View.GONE);
        // The adapter reports how many items remain. For example, going from 2 to 1 hides the sort
        // icon, and reaching 0 clears the list and shows the empty view.
        if (remainingItems == 0)
        {
            downloadItems = null;
            loadDownloadsList();
        }
    }

    @Override
    public void togglePlayPause(AudioDownloadsTable.AudioDownloadItem item)
    {
        SectionFrontActivity sectionActivity = (SectionFrontActivity) getActivity();
        // When createAudioPlayerUI returns true, the request is sent 500 ms later instead of at
        // once. It is dropped if the fragment is no longer added by then.
        if (sectionActivity.createAudioPlayerUI())
        {
            rootView.postDelayed(() ->
            {
                // The sheet may have been closed meanwhile.
                if (isAdded()) AudioDownloadsFragment.this.sendPlaybackRequest(item);
            }, 500);
        }
        else
            sendPlaybackRequest(item);
    }

    private void sendPlaybackRequest(AudioDownloadsTable.AudioDownloadItem item)
    {
        // First add all downloads to audio library
        updateAudioLibrary();

        MiniAudioPlayerFragment audioPlayer = (MiniAudioPlayerFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        String nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        String selectedAudioUrl = item.getAudioUrl();

        // If the tapped item is already the now-playing URL, it toggles play and pause. Any other
        // item starts playing, and an AudioPlayed event is logged with its URL, section label and
        // title.
        if (selectedAudioUrl.equals(nowPlayingAudioUrl))
            audioPlayer.togglePlayPause();
        else
        {
            audioPlayer.playAudio(selectedAudioUrl, false);
            SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionId());

            FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
            eventBuilder.setEventName("AudioPlayed");
            eventBuilder.add(FBAnalytics.Param.CONTENT_URL, selectedAudioUrl)
                        .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                        .add(FBAnalytics.Param.VIDEO_TITLE, item.getTitle())
                        .add("method", "DownloadedMedia");

            FBAnalytics.logEvent(eventBuilder.build());
        }
    }

    // Now Playing track changed
    @Override
    public void update(Observable o, Object arg)
    {
        // Only Boolean notifications from the player view model refresh the rows. When no adapter
        // is set, as with an empty list, the resulting exception is caught and logged.
        if (o instanceof AudioPlayerViewModel && arg instanceof Boolean)
        {
            try
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The host activity implements this, and onDestroy calls it each time the sheet is destroyed.
     */
    public interface DownloadFragmentClosedListener
    {
        void onDownloadFragmentClosed();
    }

}
