package com.calvabex.androidautodataloader.businessmodel;

import android.content.Context;

import com.calvabex.androidautodataloader.networkmodel.AudioData;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Fetches the car's audio catalog (setting android_auto_url) and keeps it in the app's files, so
 * the car can browse it when the phone is offline.
 */
public class AndroidAutoDataLoader {
    private final Context mContext;
    private final File mFile;

    public AndroidAutoDataLoader(Context context) {
        mContext = context.getApplicationContext();
        mFile = new File(mContext.getFilesDir(), "android_auto.json");
    }

    /** Downloads and saves the catalog when it parses. Not on the main thread. */
    public void load() {
        try {
            String json = NetworkHelper.download(mContext, mContext.getString(R.string.android_auto_url));
            new AudioData(json);
            Files.write(mFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /** The saved catalog, null when nothing was saved. */
    public AudioData getSavedData() {
        try {
            return mFile.exists() ? new AudioData(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
