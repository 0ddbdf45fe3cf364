package com.calvabex.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * The players' shared ExoPlayer parts.
 */
public class ExoPlayerUtils {
    private static DataSource.Factory sDataSourceFactory;

    /** Reads local files, assets and http(s) streams. */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (sDataSourceFactory == null) {
            sDataSourceFactory = new DefaultDataSource.Factory(context.getApplicationContext(),
                    new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true));
        }
        return sDataSourceFactory;
    }
}
