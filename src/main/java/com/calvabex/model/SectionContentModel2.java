package com.calvabex.model;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton model. Observers are notified with the loaded list after each content load for a section.
 */
public class SectionContentModel2 extends Observable {

    private static SectionContentModel2 sectionContentModel;
    private SectionHandler.NewsSection section;
    private ArrayList<ContentTable.ContentItem> mContentList = null;
    private long lastUpdated;

    public static SectionContentModel2 getInstance() {
        if (sectionContentModel == null) {
            sectionContentModel = new SectionContentModel2();
        }

        return sectionContentModel;
    }

    private SectionContentModel2() {
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    private volatile boolean isDownloading = false;

    /**
     * The local path notifies synchronously before returning, and the remote path notifies later
     * on another thread. Observers must be added before calling.
     */
    public SectionContentModel2 getContent(Context context, SectionHandler.NewsSection section) {
        lastUpdated = new SectionTable().getLastUpdated(section.mSectionId);
        boolean needToUpdate = Utils.isUpdateNeeded(lastUpdated);

        if (needToUpdate && NetworkHelper.isNetworkConnected(context, false)) {
            // At most one scheduled task per section id. The entry is removed when the task ends.
            if (!runningTasks.containsKey(section.mSectionId) || runningTasks.get(section.mSectionId) == null
                    || runningTasks.get(section.mSectionId).isDone()) {
                // The Thread is only used as a Runnable by the executor. getRemoteContent starts
                // its own thread, so this task ends almost at once, before the download finishes,
                // and may end before its future is put: a done future counts as no task.
                Future<?> future = executorService.submit(new Thread() {
                    @Override
                    public void run() {
                        getRemoteContent(context, section);
                        runningTasks.remove(section.mSectionId);
                    }
                });

                runningTasks.put(section.mSectionId, future);
            }
        } else getLocalContent(section);

        return this;
    }

    private synchronized void getRemoteContent(final Context context, final SectionHandler.NewsSection section) {
        // One flag for all sections: while any download runs, requests for other sections are
        // dropped without notification. It is set before the download thread starts, so a
        // request from another pool thread sees it.
        if (!isDownloading) {
            clearChanged();
            isDownloading = true;

            new Thread(getClass().getName()) {

                @Override
                public void run() {
                    isDownloading = true;
                    try {
                        ArrayList<ContentTable.ContentItem> contentList =
                                NetworkHelper.getSectionContents(context, section, false);
                        // Null or empty network results fall back to the database copy.
                        if (contentList != null && contentList.size() > 0) {
                            mContentList = contentList;
                            // Only the in-memory timestamp changes; SectionTable is not updated
                            // here.
                            lastUpdated = new Date().getTime();
                            setChanged();
                            notifyObservers(mContentList);
                        } else {
                            getLocalContent(section);
                        }
                    } catch (Exception e) {
                        // On failure the database copy is shown, as for an empty result.
                        e.printStackTrace();
                        getLocalContent(section);
                    } finally {
                        isDownloading = false;
                    }
                }
            }.start();
        }
    }

    private void getLocalContent(final SectionHandler.NewsSection section) {
        mContentList = new ContentTable().getAllContentList(section.mSectionId, false);
        setChanged();
        notifyObservers(mContentList);
    }

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    // Written by the pool's threads as well as the caller's.
    private final Map<Integer, Future<?>> runningTasks = new ConcurrentHashMap<>();

    /**
     * Only the executor futures are cancelled. Download threads started in getRemoteContent are
     * not tracked and keep running.
     */
    public void cancelAllDownloads() {
        for (Future future : runningTasks.values()) {
            if (future != null) {
                future.cancel(true);
            }
        }

        runningTasks.clear();
    }
}
