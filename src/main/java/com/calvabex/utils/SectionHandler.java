/*
 * Builds the section tree from the rows of SectionTable and keeps it in one static list that each
 * initSections call replaces. Each row becomes a NewsSection. A row whose parent is found is added
 * to that parent's subsections and takes the parent's label; any other row becomes a top-level
 * section. getSection searches the whole tree depth first, while findSectionByType looks only at
 * the top level. Every lookup returns null before initSections has run.
 */
package com.calvabex.utils;

import android.content.Context;

import com.calvabex.database.SectionTable;
import com.calvabex.model.SectionContentModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory section list, built from the stored section feed: top sections in feed order,
 * each with its subsections.
 */
public class SectionHandler {
    /**
     * Null until initSections runs; it is replaced as a whole, so callers holding the old list
     * keep seeing the old tree.
     */
    private static List<NewsSection> mSectionList;

    public static List<NewsSection> getSectionList() {
        return mSectionList;
    }

    public static void initSections(Context context, Object unused) {
        List<NewsSection> sections = new ArrayList<>();
        List<NewsSection> all = new ArrayList<>();
        for (SectionTable.Section s : new SectionTable().getAllSections()) {
            all.add(new NewsSection(s));
        }
        for (NewsSection section : all) {
            // The parent is looked up in the flat list of all rows, so row order does not matter;
            // a parent id of 0 or one with no row makes the section top level.
            NewsSection parent = section.mParentId == 0 ? null : find(all, section.mParentId);
            if (parent == null) {
                sections.add(section);
            } else {
                section.mParentLabel = parent.mLabel;
                // The child also stays in the flat list, which find scans together with each
                // entry's subsections.
                parent.mSubSectionList.add(section);
            }
        }
        mSectionList = sections;
    }

    private static NewsSection find(List<NewsSection> list, long sectionId) {
        for (NewsSection section : list) {
            if (section.mSectionId == sectionId) {
                return section;
            }
            // Pre-order search: a section's subtree is searched before the next sibling, and the
            // first match wins.
            NewsSection sub = find(section.mSubSectionList, sectionId);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /** Null when unknown. */
    public static NewsSection getSection(long sectionId) {
        // Returns null both before initSections and for an unknown id.
        return mSectionList == null ? null : find(mSectionList, sectionId);
    }

    public static NewsSection findSectionByType(int type) {
        if (mSectionList != null) {
            for (NewsSection section : mSectionList) {
                // Only top-level sections are compared, and the first with the given type wins.
                if (section.mSectionType == type) {
                    return section;
                }
            }
        }
        return null;
    }

    public static void setCurrentSection(long sectionId) {
        // An unknown id passes null to SectionContentModel.
        SectionContentModel.getInstance().setSection(getSection(sectionId));
    }

    public static class NewsSection implements Serializable {
        public int mSectionId;
        public int mParentId;
        public int mSectionType;
        public String mLabel;
        public String mParentLabel;
        /**
         * Never null: it is set at declaration, so sections made with the no-argument constructor
         * also start with an empty list.
         */
        public List<NewsSection> mSubSectionList = new ArrayList<>();
        public String mIconUrl;
        public String mUrl;
        /** "json" or "rss": how the content feed at mUrl is read. */
        public String mParserType;
        public String mProductCode;
        public boolean mUseFeatureStory;
        public int mInlineAdFrequency;
        public String mBannerAdJson;
        public String mInterstitialAdJson;
        public String mDfpBannerAd;
        public String mDfpFullPageAdPortrait;
        public String mDfpFullPageAdLandscape;
        public String mPrerollAdUrl;
        /**
         * Transient, so it is not serialized and is null after the section is deserialized.
         */
        public transient Object mExtraInfo;

        public NewsSection() {
        }

        NewsSection(SectionTable.Section s) {
            mSectionId = s.getSectionId();
            mParentId = s.getParentId();
            try {
                // A null or non-numeric stored type makes parseInt throw NumberFormatException,
                // and the section falls back to type 2.
                mSectionType = Integer.parseInt(s.getSectionAType());
            } catch (NumberFormatException e) {
                mSectionType = 2;
            }
            mLabel = s.getSectionLabel();
            mIconUrl = s.getIconUrl();
            mUrl = s.getSourceUri();
            mParserType = s.getParserType();
            mProductCode = s.getProductCode();
            mUseFeatureStory = s.getUseFeatureStory();
            mInlineAdFrequency = s.getInlineAdFrequency();
            mBannerAdJson = s.getBannerAds();
            mInterstitialAdJson = s.getInterstitialAds();
            mDfpBannerAd = s.getDfpBannerAd();
            mDfpFullPageAdPortrait = s.getDfpFullPageAdPortrait();
            mDfpFullPageAdLandscape = s.getDfpFullPageAdLandscape();
            mPrerollAdUrl = s.getPrerollAdUrl();
        }

        @Override
        public String toString() {
            return "NewsSection " + mSectionId + " " + mLabel;
        }
    }
}
