/*
 * Holds one lazily built instance each of a data source factory, a download manager and a download
 * notification helper, shared across the process. Each getter is synchronized on the class. The
 * first call builds the object from the application context, and later calls return that same
 * object, so the context they pass is ignored.
 */
package com.calvabex.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The players' shared ExoPlayer parts.
 */
public class ExoPlayerUtils {
    private static DataSource.Factory sDataSourceFactory;
    private static DownloadManager sDownloadManager;
    private static DownloadNotificationHelper sDownloadNotificationHelper;

    /** Reads local files, assets and http(s) streams. */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (sDataSourceFactory == null) {
            // The HTTP factory follows redirects between http and https; the default factory sends
            // other URIs, such as files and assets, to local readers.
            sDataSourceFactory = new DefaultDataSource.Factory(context.getApplicationContext(),
                    new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true));
        }
        return sDataSourceFactory;
    }

    /** Downloads media into the app's files/downloads cache, kept until removed. */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (sDownloadManager == null) {
            Context app = context.getApplicationContext();
            // One database provider backs both the cache's index and the download manager's index.
            StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(app);
            // NoOpCacheEvictor never evicts, so downloads stay under files/downloads until
            // removed; building this once keeps a single cache on that folder.
            SimpleCache cache = new SimpleCache(new File(app.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
            // Runnable::run as the executor runs each task on the thread that hands it over, with
            // no pool of its own.
            sDownloadManager = new DownloadManager(app, database, cache,
                    new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true), Runnable::run);
        }
        return sDownloadManager;
    }

    /** Builds the download notifications on ExoDownloadService's channel. */
    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        if (sDownloadNotificationHelper == null) {
            sDownloadNotificationHelper = new DownloadNotificationHelper(context.getApplicationContext(), "download_channel");
        }
        return sDownloadNotificationHelper;
    }
}
