/*
 * Keeps push topic subscriptions in line with a JSON "tags" config and the user's saved choices,
 * and registers Android notification channels. Config and saved preferences are both JSON arrays
 * of topic objects that become Topic values. Each selected topic is either subscribed through
 * Firebase Messaging or, when the pushSystem resource is not "fcm", announced to the app's own
 * package by broadcast. processNewTopics compares a new config with the saved preferences or the
 * config held in AppConfig, so it only acts while AppConfig still holds the previous config; an
 * identical string there makes it do nothing.
 */
package com.calvabex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMTopicManager {

    private static final String TAG = "FCMTopicManager";

    /**
     * One topic entry, read from either of two JSON shapes: the config shape with "default" as a
     * "0"/"1" string, or the saved shape with boolean "defaultSelected" and "userSelected". toJson
     * always writes the saved shape, so saved preferences re-parse through the second branch of
     * the JSON constructor.
     */
    public static class Topic {

        /**
         * Copies the four fields one by one, so flags changed on the copy leave the source Topic
         * as it was.
         */
        public Topic(Topic t) {
            displayName = t.displayName;
            topicName = t.topicName;
            defaultSelected = t.defaultSelected;
            userSelected = t.userSelected;
        }

        /**
         * "default" wins when both keys are present, and userSelected then starts equal to it.
         * With neither key both flags stay false. A null json leaves both names null. Example:
         * {"name":"News","tag":"news","default":"1"} gives defaultSelected and userSelected true.
         */
        Topic(JSONObject json) {
            if (json != null) {
                displayName = json.optString("name", "");
                topicName = json.optString("tag", "");
                if (json.has("default")) {
                    // Only the exact string "1" counts as selected; "0" or a JSON boolean true
                    // (read back as "true") both give false.
                    defaultSelected = json.optString("default", "0").equals("1");
                    userSelected = defaultSelected;
                } else if (json.has("userSelected")) {
                    defaultSelected = json.optBoolean("defaultSelected");
                    userSelected = json.optBoolean("userSelected");
                }
            }
        }

        public boolean userSelected;
        public boolean defaultSelected;

        public String displayName;
        public String topicName;

        /**
         * Returns null when a put throws, and the caller then receives null instead of an object.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();

                json.put("name", displayName);
                json.put("tag", topicName);
                json.put("defaultSelected", defaultSelected);
                json.put("userSelected", userSelected);

                return json;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    /**
     * In fcm mode each entry is subscribed or unsubscribed directly. Otherwise each entry gets its
     * own broadcast, and selected names are gathered for one list broadcast after the loop. A
     * malformed entry is logged and skipped, and a null or empty array returns before any
     * broadcast.
     */
    private static void subscribeToTopics(JSONArray tags, boolean fcm) {
        if (tags == null) {
            return;
        }
        final int count = tags.length();
        if (count <= 0) {
            return;
        }
        // Staying null in fcm mode is also what stops the list broadcast at the end.
        ArrayList<String> topics = null;
        if (!fcm) {
            topics = new ArrayList<String>();
        }
        for (int i = 0; i < count; i++) {
            try {
                JSONObject topic = tags.getJSONObject(i);
                Topic t = new Topic(topic);
                if (t.userSelected) {
                    if (fcm) {
                        subscribeToTopic(t.topicName);
                    } else {
                        topics.add(t.topicName);
                        sendPushTopicSubscribedBroadcast(t.topicName, true);
                    }
                } else {
                    // removing previously subscribed topic if any
                    if (fcm) {
                        unsubscribeFromTopic(t.topicName);
                    } else {
                        sendPushTopicSubscribedBroadcast(t.topicName, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (topics != null) {
            sendPushTopicsSubscribedBroadcast(topics);
        }
    }

    /**
     * Applies the given selections and then replaces the whole saved array with them, so a topic
     * missing from the list drops out of the saved preferences. A null or empty list returns early
     * and leaves both saved preferences and subscriptions unchanged.
     */
    public static void saveUserPushTopicPrefs(List<Topic> topics) {
        boolean fcm = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
        if (topics == null) return;
        final int c = topics.size();
        if (c <= 0) return;
        ArrayList<String> topicNames = null;
        if (!fcm) {
            topicNames = new ArrayList<String>();
        }
        JSONArray userTopics = new JSONArray();
        for (int i = 0; i < c; i++) {
            try {
                Topic t = topics.get(i);
                userTopics.put(t.toJson());
                Utils.log(t.displayName + ": " + t.userSelected);
                if (t.userSelected) {
                    if (fcm) {
                        subscribeToTopic(t.topicName);
                    } else {
                        topicNames.add(t.topicName);
                        sendPushTopicSubscribedBroadcast(t.topicName, true);
                    }
                } else {
                    // removing previously subscribed topic if any
                    if (fcm) {
                        unsubscribeFromTopic(t.topicName);
                    } else {
                        sendPushTopicSubscribedBroadcast(t.topicName, false);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (topicNames != null) {
            sendPushTopicsSubscribedBroadcast(topicNames);
        }

        // Written after every topic is processed; from then on getPushTopicList reads this array
        // instead of the config "tags".
        UserPrefs.setNotificationTopicsUserPrefs(userTopics);
    }

    /**
     * Stores the enabled flag through WhizFCMInterface before reading topics. Enabling adds the
     * "all" and "all_android" topics in fcm mode plus every userSelected topic. Disabling removes
     * those and every listed topic whatever its userSelected value. Saved selections are not
     * touched, so enabling again restores the same set.
     */
    public static void enablePush(boolean enable) {
        boolean fcm = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
        WhizFCMInterface.setPushEnabled(MFApp.getContext(), enable);
        ArrayList<Topic> topics = getPushTopicList();
        if (!fcm) {
            // In broadcast mode the overall enabled state goes out before any per-topic broadcast.
            Utils.sendPushEnabledBroadcast(enable);
        }
        if (enable) {
            ArrayList<String> topicNames = null;
            if (fcm) {
                subscribeToTopic("all");
                subscribeToTopic("all_android");
            } else {
                topicNames = new ArrayList<String>();
            }

            if (topics != null && topics.size() > 0) {
                for (Topic t : topics) {
                    if (t.userSelected) {
                        if (fcm) {
                            subscribeToTopic(t.topicName);
                        } else {
                            topicNames.add(t.topicName);
                            sendPushTopicSubscribedBroadcast(t.topicName, true);
                        }
                    }
                }

                // Sent only when the topic list had entries; with no topics no list broadcast is
                // sent even in broadcast mode.
                if (topicNames != null) {
                    sendPushTopicsSubscribedBroadcast(topicNames);
                }
            }
        } else {
            if (fcm) {
                unsubscribeFromTopic("all");
                unsubscribeFromTopic("all_android");
            }
            if (topics != null && topics.size() > 0) {
                for (Topic t : topics) {
                    if (fcm) {
                        unsubscribeFromTopic(t.topicName);
                    } else {
                        sendPushTopicSubscribedBroadcast(t.topicName, false);
                    }
                }
            }
        }
    }

    /**
     * Same removal as the disable branch of enablePush, but the "all" and "all_android" topics and
     * the stored enabled flag stay as they are.
     */
    public static void unsubscribeAllTopics() {
        boolean fcm = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
        ArrayList<Topic> topics = getPushTopicList();
        if (topics != null && topics.size() > 0) {
            for (Topic t : topics) {
                if (fcm) {
                    unsubscribeFromTopic(t.topicName);
                } else {
                    sendPushTopicSubscribedBroadcast(t.topicName, false);
                }
            }
        }
    }

    /**
     * Saved preferences take precedence; the config "tags" are read only when none are saved.
     * Returns an empty list for an empty array, and null when neither source exists or when any
     * entry fails to parse, which discards the whole list.
     */
    public static ArrayList<Topic> getPushTopicList() {
        try {
            ArrayList<Topic> topics = new ArrayList<Topic>();
            JSONArray topicsJson = UserPrefs.getNotificationTopicsUserPrefs();
            if (topicsJson == null) {
                String config = AppConfig.getPushNotificationConfig();
                if (!TextUtils.isEmpty(config)) {
                    JSONObject json = new JSONObject(config);
                    topicsJson = json.optJSONArray("tags");
                }
            }
            if (topicsJson != null) {
                int count = topicsJson.length();
                for (int i = 0; i < count; i++) {
                    topics.add(new Topic(topicsJson.getJSONObject(i)));
                }
                return topics;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void initTopics() {
        initTopics(null);
    }

    /**
     * Uses the given tags, or the config "tags" when null, and applies each entry's selection. It
     * reads neither the saved preferences nor the enabled flag itself. In fcm mode the two
     * broadcast-wide topics are subscribed even when there are no tags or parsing fails, since
     * that step sits outside the try.
     */
    private static void initTopics(JSONArray tags) {
        Utils.logPush("FCMTopicManager.initTopics()");
        boolean fcmOnlyApp = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");

        try {
            if (tags == null) {
                String config = AppConfig.getPushNotificationConfig();
                if (!TextUtils.isEmpty(config)) {
                    JSONObject json = new JSONObject(config);
                    tags = json.optJSONArray("tags");
                }
            }
            if (tags != null) {
                subscribeToTopics(tags, fcmOnlyApp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (fcmOnlyApp) {
            subscribeToTopic("all");
            subscribeToTopic("all_android");
        }
    }

    public static void processNewTopics(String config) {

        try {
            // A missing "tags" key and an empty string both count as an empty new config; invalid
            // JSON throws into the catch below and nothing changes.
            JSONArray newConfigTags = TextUtils.isEmpty(config) ? null : new JSONObject(config).optJSONArray("tags");
            boolean emptyNewConfig = newConfigTags == null || newConfigTags.length() == 0;

            JSONArray oldUserPrefs = UserPrefs.getNotificationTopicsUserPrefs();
            String pushNotificationConfig = AppConfig.getPushNotificationConfig();
            JSONArray oldConfigTags = !TextUtils.isEmpty(pushNotificationConfig) ? new JSONObject(pushNotificationConfig).optJSONArray("tags") : null;

            if (emptyNewConfig) {
                if (oldUserPrefs == null) {
                    if (oldConfigTags != null) {
                        // Unsubscribing here goes straight to Firebase with no broadcast, in both
                        // push modes. An entry without "tag" throws and ends the whole method
                        // through the catch.
                        for (int i = 0, c = oldConfigTags.length(); i < c; ++i)
                            unsubscribeFromTopic(oldConfigTags.getJSONObject(i).getString("tag"));
                    }
                } else {
                    // Only reached when saved preferences exist; the flow through the catch means
                    // the clearing below runs only if every entry has a "tag".
                    for (int i = 0, c = oldUserPrefs.length(); i < c; ++i)
                        unsubscribeFromTopic(oldUserPrefs.getJSONObject(i).getString("tag"));
                    // Cleared after unsubscribing, so later reads fall back to the config "tags".
                    UserPrefs.setNotificationTopicsUserPrefs(null);
                }
            } else {
                if (TextUtils.isEmpty(pushNotificationConfig)) {
                    if (WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
                        initTopics(newConfigTags);
                    }
                } else {
                    // Whole raw strings are compared, so only a difference in letter case counts
                    // as unchanged; reordered keys or different spacing count as a new config.
                    if (!pushNotificationConfig.equalsIgnoreCase(config)) {
                        if (oldUserPrefs == null) {
                            if (oldConfigTags == null) {
                                if (WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
                                    initTopics(newConfigTags);
                                }
                            } else {
                                compareAndUnsubscribeFromOldTopics(newConfigTags, oldConfigTags);
                                compareAndSubscribeToNewTopics(newConfigTags, oldConfigTags);
                            }
                        } else {
                            // When saved preferences exist they serve as the old side, because
                            // they carry the user's actual selections rather than config defaults.
                            compareAndUnsubscribeFromOldTopics(newConfigTags, oldUserPrefs);
                            compareAndSubscribeToNewTopics(newConfigTags, oldUserPrefs);
                            // The saved list follows the new config: the user's choice for kept
                            // topics, the default for new ones.
                            JSONArray userPrefs = new JSONArray();
                            // defaultSelected always comes from the new config. Example: saved [a
                            // userSelected false] and new tags [a default "1", c default "1"]
                            // saves a with userSelected false and c with true.
                            for (int i = 0, c = newConfigTags.length(); i < c; ++i) {
                                Topic topic = new Topic(newConfigTags.getJSONObject(i));
                                // Every old entry is checked, so with duplicate tags in the saved
                                // array the last match decides.
                                for (int j = 0, o = oldUserPrefs.length(); j < o; ++j)
                                    if (oldUserPrefs.getJSONObject(j).getString("tag").equals(topic.topicName))
                                        topic.userSelected = oldUserPrefs.getJSONObject(j).optBoolean("userSelected");
                                userPrefs.put(topic.toJson());
                            }
                            UserPrefs.setNotificationTopicsUserPrefs(userPrefs);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nested loop over both arrays, so the cost is the product of their lengths. The old side may
     * be config or saved-preference entries, since only "tag" is read from it. A new entry lacking
     * "tag" or "default" throws and stops the loop for every later entry.
     */
    private static void compareAndSubscribeToNewTopics(JSONArray newConfigTags, JSONArray oldConfigTags) {
        boolean fcm = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
        try {
            int nCount = newConfigTags == null ? 0 : newConfigTags.length();
            int oCount = oldConfigTags == null ? 0 : oldConfigTags.length();
            for (int i = 0; i < nCount; ++i) {
                JSONObject nObj = newConfigTags.getJSONObject(i);
                String nTag = nObj.getString("tag");
                boolean found = false;
                for (int j = 0; j < oCount; ++j) {
                    JSONObject oObj = oldConfigTags.getJSONObject(j);
                    if (oObj.getString("tag").equals(nTag)) {
                        found = true;
                        break;
                    }
                }
                // Only tags absent from the old list are touched, and only those whose "default"
                // is "1", while push is enabled. For example, old [a, b] and new [b, c] with c
                // default "1" subscribes c only; b keeps its current state.
                if (!found && nObj.getString("default").equals("1") && WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
                    if (fcm) {
                        subscribeToTopic(nObj.getString("tag"));
                    } else {
                        sendPushTopicSubscribedBroadcast(nObj.getString("tag"), true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes each old tag absent from the new array. Example: old [a, b] and new [b, c]
     * unsubscribes a only. It always calls Firebase directly and sends no broadcast, even when
     * pushSystem is not "fcm".
     */
    private static void compareAndUnsubscribeFromOldTopics(JSONArray newConfig, JSONArray oldConfig) {

        try {
            int oCount = oldConfig == null ? 0 : oldConfig.length();
            int nCount = newConfig == null ? 0 : newConfig.length();
            for (int i = 0; i < oCount; ++i) {
                JSONObject oObj = oldConfig.getJSONObject(i);
                String oTag = oObj.getString("tag");
                boolean found = false;
                for (int j = 0; j < nCount; ++j) {
                    JSONObject nObj = newConfig.getJSONObject(j);
                    String nTag = nObj.getString("tag");
                    if (oTag.equals(nTag)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    unsubscribeFromTopic(oObj.getString("tag"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asynchronous: the call returns at once. The completion listener logs the result and records
     * an opt-in analytics event whether or not the task succeeded; the failure listener adds a
     * separate log line. The catch covers only exceptions thrown before the task is returned.
     */
    private static void subscribeToTopic(final String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(task -> {
                        Utils.logPush("subscribeToTopic(" + topic + ") " + task.isSuccessful());
                        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("NotificationTopicOptIn")
                                .add(FBAnalytics.Param.PUSH_TOPIC_NAME, topic);

                        FBAnalytics.logEvent(builder.build());
                    })
                    .addOnFailureListener(e -> Utils.logPush("FAILED: subscribeToTopic(" + topic + ") "));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors subscribeToTopic, recording an opt-out event on completion whatever the outcome.
     */
    private static void unsubscribeFromTopic(final String topic) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(task -> {
                        Utils.logPush("unsubscribeFromTopic(" + topic + ") " + task.isSuccessful());
                        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("NotificationTopicOptOut")
                                .add(FBAnalytics.Param.PUSH_TOPIC_NAME, topic);

                        FBAnalytics.logEvent(builder.build());
                    })
                    .addOnFailureListener(e -> Utils.logPush("FAILED: unsubscribeFromTopic(" + topic + ") "));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 26 and above, the channel id and user-visible name both come from the
     * notificationChannelName resource. Subscribing to "UPDATE_CONFIG" happens on every API level
     * and has no listeners, so its result is neither logged nor counted.
     */
    public static void createDefaultChannel(Context context) {

        if (Build.VERSION.SDK_INT >= 26) {
            Utils.logPush("createDefaultChannel()");
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.notificationChannelName);
            NotificationChannel mChannel = new NotificationChannel(channelName,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription("Channel: " + channelName);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            // Registering an id that already exists updates its name and description, but Android
            // keeps the importance, lights and vibration the user already has.
            mNM.createNotificationChannel(mChannel);
        }
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");

    }

    /**
     * Deletes the channel named by the oldNotifChannelIdToDelete resource if present, then
     * registers the custom-sound channel. Without the customNotificationSound flag the channel
     * keeps the system's default sound.
     */
    public static void createCustomSoundChannel(Context context) {

        if (Build.VERSION.SDK_INT >= 26) {
            Utils.logPush("createCustomSoundChannel()");
            boolean soundEnabled = context.getResources().getBoolean(R.bool.customNotificationSound);
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // remove old channel
            String oldChannelId = context.getString(R.string.oldNotifChannelIdToDelete);
            // The lookup runs only for a non-empty id, and the deletion only when that channel
            // exists on the device.
            if (oldChannelId.length() > 0 && mNM.getNotificationChannel(oldChannelId) != null) {
                mNM.deleteNotificationChannel(oldChannelId);
            }

            // create new channel
            // The id of the channel.
            String id = context.getString(R.string.notifCustomSoundChannelId);
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.notifCustomSoundChannelName);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            if (soundEnabled) {
                // Points at a raw resource named notification inside this app's own package.
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");
                mChannel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            // Configure the notification channel.
            mChannel.setDescription("Channel: " + name);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            mNM.createNotificationChannel(mChannel);
        }
    }

    /**
     * Id and name both come from the same resource. The channel is built as IMPORTANCE_HIGH and
     * lowered to IMPORTANCE_LOW before registration, so low is what gets registered, with lights,
     * vibration and sound all off.
     */
    public static void createDNDChannel(Context context) {

        if (Build.VERSION.SDK_INT >= 26) {
            Utils.logPush("createDNDChannel()");
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = context.getString(R.string.notificationChannelDND);
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.notificationChannelDND);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setDescription("Channel: " + name);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

            mNM.createNotificationChannel(mChannel);
        }
    }

    /**
     * The action is the package name plus a suffix, and setPackage limits delivery to receivers
     * inside this app. The extras carry the topic name and whether it is now on.
     */
    private static void sendPushTopicSubscribedBroadcast(String topicName, boolean state) {
        Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_TOPIC_SUBSCRIBED");
        intent.setPackage(MFApp.getContext().getPackageName());
        intent.putExtra("TOPIC_NAME", topicName);
        intent.putExtra("TOPIC_ENABLED", state);
        MFApp.getContext().sendBroadcast(intent);
    }

    /**
     * Carries only the selected names; topics turned off arrive only through per-topic broadcasts.
     */
    private static void sendPushTopicsSubscribedBroadcast(ArrayList<String> topics) {
        Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_TOPICS_SUBSCRIBED");
        intent.setPackage(MFApp.getContext().getPackageName());
        intent.putStringArrayListExtra("TOPICS", topics);
        MFApp.getContext().sendBroadcast(intent);
    }

}
