package com.calvabex.audiodownloads;

import android.content.Context;

import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.MediaItem;
import com.calvabex.network.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Downloaded audio: each file is stored under the app's files dir ("audio/"), its row in
 * AudioDownloadsTable has timestamp 0 while it downloads and the finish time after. Observers are
 * told after every change.
 */
public class AudioDownloadsModel extends Observable {
    private static AudioDownloadsModel sInstance;

    public static synchronized AudioDownloadsModel getInstance() {
        if (sInstance == null) {
            sInstance = new AudioDownloadsModel();
        }
        return sInstance;
    }

    /** Null when the URL was never downloaded. */
    public AudioDownloadsTable.AudioDownloadItem getDownloadInfo(String url) {
        return AudioDownloadsTable.getInstance().get(url);
    }

    public boolean isDownloaded(String mediaId) {
        AudioDownloadsTable.AudioDownloadItem item = getDownloadInfo(mediaId);
        return item != null && item.getDownloadTimestamp() > 0;
    }

    public ArrayList<AudioDownloadsTable.AudioDownloadItem> getDownloadsList() {
        return AudioDownloadsTable.getInstance().getAll();
    }

    /** Starts downloading one media entry of the item (its own URI when it has no media list). */
    public void download(Context context, ContentTable.ContentItem item, int mediaIndex) {
        MediaItem media = MediaItem.fromJsonArray(item.getMediaList(), mediaIndex);
        String url = media != null ? media.getMediaUrl() : item.getUri();
        String thumbnail = media != null && !media.getThumbnail().isEmpty() ? media.getThumbnail() : item.getIconPath();
        String description = media != null ? media.getCaption() : item.getDescription();
        String localPath = "audio/" + Integer.toHexString(url.hashCode()) + ".mp3";
        AudioDownloadsTable.AudioDownloadItem download = new AudioDownloadsTable.AudioDownloadItem(url,
                item.getSectionID(), item.getTitle(), description, thumbnail, localPath, item.getPubDate(),
                item.getModifiedPubDate());
        AudioDownloadsTable.getInstance().save(download);
        changed();
        File file = new File(context.getFilesDir(), localPath);
        new Thread(() -> {
            try {
                file.getParentFile().mkdirs();
                NetworkHelper.download(context, url, file);
                // A download cancelled meanwhile has no row any more and keeps no file.
                if (getDownloadInfo(url) == null) {
                    file.delete();
                    return;
                }
                download.setDownloadTimestamp(System.currentTimeMillis());
                AudioDownloadsTable.getInstance().save(download);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                AudioDownloadsTable.getInstance().delete(url);
            }
            changed();
        }, "AudioDownload").start();
    }

    /** Removes the download (finished or not) and its file. */
    public void deleteDownloadItem(String audioUrl) {
        AudioDownloadsTable.AudioDownloadItem item = getDownloadInfo(audioUrl);
        if (item == null) return;
        AudioDownloadsTable.getInstance().delete(audioUrl);
        new File(com.calvabex.utils.MFApp.getContext().getFilesDir(), item.getLocalFilePath()).delete();
        changed();
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }
}
