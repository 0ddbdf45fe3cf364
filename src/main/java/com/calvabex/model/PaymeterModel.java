/*
 * Parses the JSON paymeter configuration once, in the constructor of the shared instance, into
 * message sets keyed by each entry's "count", and takes the last entry's count as the free-story
 * limit. A missing, empty or unparsable configuration leaves canUsePaymeter false. The stored view
 * count is reset for a new calendar month only inside canUseFreeContent, so that check has to run
 * before incrementFreeContentUsedCount for a new month to start from zero.
 */
package com.calvabex.model;

import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymeterModel {

    private static PaymeterModel paymeterModel = new PaymeterModel();

    public static PaymeterModel getInstance() {
        if (paymeterModel == null) {
            paymeterModel = new PaymeterModel();
        }
        return paymeterModel;
    }

    /**
     * A later entry with the same count replaces an earlier one; stays null when the config is
     * absent, has no entries or fails to parse.
     */
    private HashMap<Integer, PaymeterConfig> paymeterConfigMap = null;
    /**
     * The last entry's count, not the largest; -1 after a parse failure.
     */
    private int totalFreeCount;

    private PaymeterModel() {
        String paymeterConfigStr = AppConfig.getPaymeterConfig();

        if (paymeterConfigStr != null && paymeterConfigStr.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(paymeterConfigStr);
                JSONArray configArray = jsonObject.getJSONArray("paymeter_config");
                int count = configArray.length();

                if (count > 0) {

                    paymeterConfigMap = new HashMap<>(count);

                    // A null or malformed last entry throws here, and the catch drops the whole
                    // configuration.
                    JSONObject jsonObj = configArray.getJSONObject(count - 1);
                    totalFreeCount = jsonObj.getInt("count");

                    for (int i = 0; i < count; i++) {
                        if (!configArray.isNull(i)) {
                            PaymeterConfig config = new PaymeterConfig();

                            JSONObject object = configArray.getJSONObject(i);
                            config.index = object.getInt("count");
                            // Every config gets five messages, message to message4 in order, with
                            // an empty string for each absent one, so list positions 0 to 4 always
                            // exist.
                            config.loginButtonText = object.optString("login_button_text");
                            String msg = object.optString("message");
                            if (!TextUtils.isEmpty(msg)) {
                                config.messageList.add(msg);
                            } else config.messageList.add("");

                            msg = object.optString("message1");
                            if (!TextUtils.isEmpty(msg)) {
                                config.messageList.add(msg);
                            } else config.messageList.add("");

                            msg = object.optString("message2");
                            if (!TextUtils.isEmpty(msg)) {
                                config.messageList.add(msg);
                            } else config.messageList.add("");

                            msg = object.optString("message3");
                            if (!TextUtils.isEmpty(msg)) {
                                config.messageList.add(msg);
                            } else config.messageList.add("");

                            msg = object.optString("message4");
                            if (!TextUtils.isEmpty(msg)) {
                                config.messageList.add(msg);
                            } else config.messageList.add("");

                            paymeterConfigMap.put(config.index, config);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                paymeterConfigMap = null;
                totalFreeCount = -1;
            }
        }
    }

    public boolean canUsePaymeter() {
        return paymeterConfigMap != null && totalFreeCount >= 0;
    }

    /**
     * Example: entries with counts 3 and 5 give a limit of 5; after 2 views key 3 exists, so it
     * shows; after 3 views key 4 is absent and 3 < 5, so it does not; from 5 views on it always
     * shows.
     */
    public boolean shallShowPaymeter() {
        boolean shouldShow = false;
        if (canUsePaymeter()) {

            if (!MFApp.getContext().getResources().getBoolean(R.bool.showPaymeterPopup)) {
                return false;
            }

            int viewedCount = UserPrefs.getFreeStoryViewedCount();
            shouldShow = paymeterConfigMap.containsKey(viewedCount + 1) || viewedCount >= totalFreeCount;
        }
        return shouldShow;
    }

    public int getTotalFreeCount() {
        return totalFreeCount;
    }

    /**
     * Same rules as shallShowPaymeter: the entry for the next view, else the last entry once the
     * limit is reached, else null. The map is read without a null check, so canUsePaymeter must be
     * true first.
     */
    public PaymeterConfig getPaymeterConfig(int viewedCount) {
        PaymeterConfig config = null;
        if (paymeterConfigMap.containsKey(viewedCount + 1)) {
            config = paymeterConfigMap.get(viewedCount + 1);
        } else if (viewedCount >= totalFreeCount) {
            config = paymeterConfigMap.get(totalFreeCount);
        }
        return config;
    }

    /**
     * Only Calendar.MONTH is compared; when it differs from the stored month, a count of 0 and the
     * current month are saved before the count < limit test. An unusable config or any exception
     * gives false.
     */
    public boolean canUseFreeContent() {
        try {
            if (canUsePaymeter()) {
                int viewedCount = UserPrefs.getFreeStoryViewedCount();
                int viewedMonth = UserPrefs.getLastFreeStoryViewedInMonth();
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
                if (viewedMonth != currentMonth) {
                    viewedCount = 0;
                    UserPrefs.setFreeStoryViewedCount(viewedCount);
                    UserPrefs.setLastFreeStoryViewedInMonth(currentMonth);
                }

                if (viewedCount < totalFreeCount) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void incrementFreeContentUsedCount() {
        int viewedCount = UserPrefs.getFreeStoryViewedCount() + 1;
        UserPrefs.setFreeStoryViewedCount(viewedCount);
    }

    /**
     * One entry; index is its "count" and map key, looked up when the stored view count is one
     * less.
     */
    public static class PaymeterConfig {
        private int index;

        private String loginButtonText = null;
        private final ArrayList<String> messageList = new ArrayList<>();

        public int getIndex() {
            return index;
        }

        public String getLoginButtonText() {
            return loginButtonText;
        }

        public final ArrayList<String> getMessageList() {
            return messageList;
        }
    }
}
