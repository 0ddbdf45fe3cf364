/*
 * Holds one shared pair: the section that is current and the list of its stories. Setting a
 * different section empties the list until new contents are set.
 */
package com.calvabex.model;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * The section the section front shows now, and its items.
 */
public class SectionContentModel {
    /**
     * Created on the first getInstance call and then shared.
     */
    private static SectionContentModel mInstance;
    private SectionHandler.NewsSection mSection;
    private ArrayList<ContentTable.ContentItem> mContentList = new ArrayList<>();

    public static SectionContentModel getInstance() {
        if (mInstance == null) {
            mInstance = new SectionContentModel();
        }
        return mInstance;
    }

    public SectionHandler.NewsSection getSection() {
        return mSection;
    }

    public void setSection(SectionHandler.NewsSection section) {
        // The sections are compared by reference. A different section drops the old items so they
        // never show under it, while the same section keeps them.
        if (section != mSection) {
            mContentList = new ArrayList<>();
        }
        mSection = section;
    }

    public ArrayList<ContentTable.ContentItem> getContentList() {
        return mContentList;
    }

    public void setContentList(ArrayList<ContentTable.ContentItem> contentList) {
        // Null is stored as an empty list, so getContentList never returns null.
        mContentList = contentList != null ? contentList : new ArrayList<>();
    }
}
