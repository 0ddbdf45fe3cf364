package com.calvabex.model;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The alerts of the alerts feed (setting alerts_url), fetched once and again after forceRefresh.
 */
public class AlertTableModel {
    private static AlertTableModel mInstance;
    private ArrayList<AlertTableItem> mAlerts;
    private boolean mStale = true;

    public static synchronized AlertTableModel getInstance() {
        if (mInstance == null) {
            mInstance = new AlertTableModel();
        }
        return mInstance;
    }

    public AlertTableModel forceRefresh() {
        mStale = true;
        return this;
    }

    /**
     * The alerts, fetched first when forced or stale; null when none could be read. Not on the
     * main thread when a fetch is due.
     */
    public synchronized ArrayList<AlertTableItem> getAlerts(boolean forceDownload) {
        if (forceDownload || mStale) {
            try {
                JSONArray feed = new JSONArray(NetworkHelper.download(MFApp.getContext(),
                        MFApp.getContext().getString(R.string.alerts_url)));
                ArrayList<AlertTableItem> alerts = new ArrayList<>();
                for (int i = 0; i < feed.length(); i++) {
                    alerts.add(new AlertTableItem(feed.getJSONObject(i)));
                }
                mAlerts = alerts;
                mStale = false;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return mAlerts;
    }
}
