/*
 * Builds one combined news timeline from the sections a user follows. The section id list comes
 * from a space-separated user preference. If that preference is empty and the user never changed
 * their timeline selection, it comes from the section table's default favourites instead. One path
 * reads each section's stored items, and the other fetches stale sections over the network. Both
 * merge the items, drop duplicates and sort them. A separate method builds the timeline's own
 * section descriptor from app config JSON once and caches it in a static field that later calls
 * share.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public class TimeLineHelper {

    /**
     * Stays null until getTimelineSection succeeds. It is reset to null only when a build throws.
     */
    private static SectionHandler.NewsSection timelineNewsSection;

    /**
     * Returns true when a saved section string exists. Otherwise it returns true only when the
     * selection was never updated and the default favourite query returns a list, even an empty
     * one.
     */
    public static boolean canLoadTimeline(Context mContext) {
        String userSectionIds = UserPrefs.getUserSections();
        if (!TextUtils.isEmpty(userSectionIds)) {
            return true;
        }

        boolean canTurnOn = false;
        // Once the user has changed their timeline selection, default favourites no longer count,
        // even if the saved string is now empty.
        if (!UserPrefs.hasTimelineSectionSelectionUpdated()) {
            SectionTable table = new SectionTable();
            List<Integer> favoriteSectionIds = table.getDefaultFavoriteSectionIds();
            canTurnOn = favoriteSectionIds != null;
        }
        return canTurnOn;
    }

    public static SectionHandler.NewsSection getTimelineSection(Context mContext) {
        if (timelineNewsSection != null) {
            return timelineNewsSection;
        }

        // Returns null without caching anything, so a later call reads the config again.
        String timeLineJson = AppConfig.getTimeline();
        if (TextUtils.isEmpty(timeLineJson)) {
            return null;
        }

        try {

            JSONObject timeline = new JSONObject(timeLineJson);
            SectionTable.Section section = JsonParser.readSectionJson(timeline);

            boolean useDfpAds = AppConfig.useDfpAds();
            String bannerAds = AppConfig.getBannerAds();
            String interstitialAds = AppConfig.getInterstitialAds();
            String dfpBannerAd = AppConfig.getDfpBannerAd();
            String dfpFullPageAdLandscape = AppConfig.getDfpFullPageAdLandscape();
            String dfpFullPageAdPortrait = AppConfig.getDfpFullPagePortraitAd();

            timelineNewsSection = new SectionHandler.NewsSection();
            timelineNewsSection.mSectionId = section.getSectionId();
            timelineNewsSection.mLabel = section.getSectionLabel();
            timelineNewsSection.mParentLabel = null;
            timelineNewsSection.mSectionType = 11;
            timelineNewsSection.mUrl = null;
            timelineNewsSection.mProductCode = section.getProductCode();
            timelineNewsSection.mUseFeatureStory = false;
            timelineNewsSection.mInlineAdFrequency = section.getInlineAdFrequency();

            // Ad fields are filled only when DFP ads are on; otherwise they keep the NewsSection
            // defaults. Each field prefers the section's own value and falls back to the app-wide
            // config value when that is null or empty. For example, a section with no banner JSON
            // gets AppConfig.getBannerAds().
            if (useDfpAds) {

                // Banner Ads
                timelineNewsSection.mBannerAdJson = section.getBannerAds();
                if (TextUtils.isEmpty(timelineNewsSection.mBannerAdJson)) {
                    timelineNewsSection.mBannerAdJson = bannerAds;
                }

                // Interstitial Ads
                timelineNewsSection.mInterstitialAdJson = section.getInterstitialAds();
                if (TextUtils.isEmpty(timelineNewsSection.mInterstitialAdJson)) {
                    timelineNewsSection.mInterstitialAdJson = interstitialAds;
                }

                // DFP banner ad
                timelineNewsSection.mDfpBannerAd = section.getDfpBannerAd();
                if (timelineNewsSection.mDfpBannerAd == null || timelineNewsSection.mDfpBannerAd.length() == 0) {
                    timelineNewsSection.mDfpBannerAd = dfpBannerAd;
                }

                // DFP fullpage portrait ad
                timelineNewsSection.mDfpFullPageAdPortrait = section.getDfpFullPageAdPortrait();
                if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdPortrait)) {
                    timelineNewsSection.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;
                }

                // DFP fullpage landscape ad
                timelineNewsSection.mDfpFullPageAdLandscape = section.getDfpFullPageAdLandscape();
                if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdLandscape)) {
                    timelineNewsSection.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
                }
            }

            // Pre-roll Ad
            PrerollAdProperties adProps = PrerollAdProperties.forSection(section.getPrerollAdUrl());
            // The pre-roll code is set whether or not DFP ads are on, but only when forSection
            // returns properties.
            if (adProps != null)
                timelineNewsSection.mPrerollAdUrl = adProps.getVideoAdCode();

            return timelineNewsSection;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A half-built section is not kept, so the next call tries again.
            timelineNewsSection = null;
        }
        return null;
    }

    /**
     * Splits the saved string on single spaces, so "12 34 7" gives [12, 34, 7]. A token that is
     * not an integer makes parseInt throw NumberFormatException, which is not caught here. The
     * result is null when there is no saved string and either the selection was updated or the
     * default list is null.
     */
    public static List<Integer> getUserSectionList(Context mContext) {
        String userSectionIds = UserPrefs.getUserSections();

        boolean isUserPrefsSet = false;
        List<Integer> sectionIdList = null;
        if (!TextUtils.isEmpty(userSectionIds)) {
            isUserPrefsSet = true;
            String[] sectionIds = userSectionIds.split(" ");
            if (sectionIds != null && sectionIds.length > 0) {
                sectionIdList = new ArrayList<Integer>();
                for (String id : sectionIds)
                    sectionIdList.add(Integer.parseInt(id));
            }
        }

        // The defaults are consulted only when no saved string exists, never merged with one.
        if (!isUserPrefsSet) {
            if (!UserPrefs.hasTimelineSectionSelectionUpdated()) {
                SectionTable table = new SectionTable();
                sectionIdList = table.getDefaultFavoriteSectionIds();
            }
        }

        return sectionIdList;
    }

    /**
     * Reads only stored content, with no network calls. Returns null when there is no section
     * list, and an empty list when none of the sections has stored items.
     */
    public static ArrayList<ContentTable.ContentItem> getTimelineContentFromCache(Context mContext){
        //	Get user prefs section list
        // And get all the content
        // Add the list to a linked hash set to remove duplicates
        ArrayList<ContentTable.ContentItem> contentList = new ArrayList<ContentTable.ContentItem>();
        List<Integer> sectionIdList = getUserSectionList(mContext);
        if (sectionIdList == null) {
            return null;
        }

        ContentTable table = new ContentTable();
        int count = sectionIdList.size();
        for (int i = 0; i < count; i++) {
            int sectionId = sectionIdList.get(i);
            ArrayList<ContentTable.ContentItem> tempContent = table.getAllContentList(sectionId, false);
            if (tempContent != null && tempContent.size() > 0)
                contentList.addAll(tempContent);
        }

        // LinkedHashSet drops items that are equal by equals/hashCode and keeps first-seen order,
        // so an item stored under two sections appears once before sorting.
        contentList = new ArrayList<ContentTable.ContentItem>(new LinkedHashSet<ContentTable.ContentItem>(contentList));
        // Sorting uses the items' natural ordering. Any exception is printed and the list is
        // returned without a guaranteed order.
        try {
            Collections.sort(contentList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contentList;
    }

    // If forceUpdate is false and the timeline was loaded before, sections that are still up to date are skipped;
    // all other sections are fetched from the network
	public static ArrayList<ContentTable.ContentItem> getTimelineContent(Context mContext, boolean forceUpdate) {
        // Get user prefs section list
        // For each id in section list, get the section and its contents
        // Add the list to a linked hash set to remove duplicates
        List<Integer> sectionIdList = getUserSectionList(mContext);
        // Same null rule as the cache path: no section list means null, not an empty list.
        if (sectionIdList == null) {
            return null;
        }

        ArrayList<ContentTable.ContentItem> contentList = new ArrayList<ContentTable.ContentItem>();

        boolean updateNeeded = false;
        long timelineLastUpdated = UserPrefs.getTimelineLastUpdated();
        int count = sectionIdList.size();
        for (int i = 0; i < count; i++) {
            int sectionId = sectionIdList.get(i);

            // The flag is reset for each section, so one section's result never carries over to
            // the next.
            updateNeeded = true;
            // The staleness check runs only when the call is not forced and the timeline was
            // loaded before, meaning a stored timestamp above 0. A section whose own timestamp is
            // 0 is always fetched.
            if (!forceUpdate && timelineLastUpdated > 0) {
                SectionTable sectionTable = new SectionTable();
                long sectionLastUpdated = sectionTable.getLastUpdated(sectionId);
                if (sectionLastUpdated > 0 && !Utils.isUpdateNeeded(sectionLastUpdated))
                    updateNeeded = false;
            }

            ArrayList<ContentTable.ContentItem> tempContent = null;
            // Sections judged up to date add nothing to the returned list. Their items are not
            // read from the cache here, so the result holds only freshly fetched content.
            if (updateNeeded) {
                SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
                // Sections of type 6 are never fetched, and the fetch uses the application context
                // rather than the context passed in.
                if (newsSection != null && newsSection.mSectionType != 6)
                    tempContent = NetworkHelper.getSectionContents(MFApp.getContext(), newsSection, false);

                if (tempContent != null && tempContent.size() > 0)
                    contentList.addAll(tempContent);
            }
        }

        // The timestamp moves forward only when at least one item was fetched. A run where every
        // section is skipped or returns nothing leaves the old value in place.
        if (contentList.size() > 0)
            UserPrefs.setTimelineLastUpdated(new Date().getTime());

        contentList = new ArrayList<ContentTable.ContentItem>(new LinkedHashSet<ContentTable.ContentItem>(contentList));
        try {
            Collections.sort(contentList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contentList;
    }


}
