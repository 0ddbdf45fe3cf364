/*
 * Shows one story taken by index from the host StoryViewActivity's content list: title, byline,
 * HTML text, a ViewPager2 of media pages and a banner ad. The media list is parsed once per view,
 * in StoryHtmlBuilder. setMediaAdapter builds the pages from it, together with the reader's
 * subscription state at that moment. showMedia keeps track of which page is visible, through
 * mVisibleMedia, and tells pages when they become visible or hidden. Selection changes count only
 * while the fragment is resumed, and onResume and onPause make up the calls for the page showing
 * at those times. The host activity must be a StoryViewActivity.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One story: its media pager (images and inline videos), title, byline and text.
 */
public class StoryDetailFragment extends Fragment {
    private static final String STORY_INDEX = "storyIndex";
    /**
     * The position of this story in the host activity's content list, read from the arguments.
     */
    private int mStoryIndex;
    private ViewPager2 mMediaPager;
    private View mMediaContainer;
    /**
     * The page last told it is visible, or -1 when none is, either before the first showMedia or
     * after a pause or rebuild.
     */
    private int mVisibleMedia = -1;
    StoryHtmlBuilder htmlBuilder;

    /** The story's text and its media list (the feed's JSON media array). */
    static class StoryHtmlBuilder {
        final JSONArray mediaList;

        StoryHtmlBuilder(ContentTable.ContentItem item) {
            JSONArray media;
            try {
                // A null or empty media text gives an empty list. Malformed JSON is treated the
                // same way.
                media = new JSONArray(TextUtils.isEmpty(item.getMediaList()) ? "[]" : item.getMediaList());
            } catch (JSONException e) {
                media = new JSONArray();
            }
            // A story without media shows its icon.
            if (media.length() == 0 && !TextUtils.isEmpty(item.getIconPath())) {
                try {
                    // The icon path becomes a single image entry, so the pager then has exactly
                    // one page.
                    media.put(new JSONObject().put("media", item.getIconPath()).put("type", "image"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mediaList = media;
        }

        static Spanned build(ContentTable.ContentItem item) {
            // The full content is preferred over the description. When both are null, the text is
            // empty.
            String html = TextUtils.isEmpty(item.getContent()) ? item.getDescription() : item.getContent();
            return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }
    }

    public static StoryDetailFragment newInstance(int storyIndex) {
        StoryDetailFragment fragment = new StoryDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_INDEX, storyIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private ContentTable.ContentItem getStoryItem() {
        return ((StoryViewActivity) requireActivity()).getContentList().get(mStoryIndex);
    }

    private boolean isSubscribed() {
        return Subscription.getStatus(requireContext(), getStoryItem()) == Subscription.Status.SL_SUBSCRIBED;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mStoryIndex = requireArguments().getInt(STORY_INDEX);
        View view = inflater.inflate(R.layout.story_detail_fragment, container, false);
        ContentTable.ContentItem item = getStoryItem();
        htmlBuilder = new StoryHtmlBuilder(item);
        ((TextView) view.findViewById(R.id.storyTitle)).setText(item.getTitle());
        String byline = TextUtils.isEmpty(item.getAuthor()) ? "" : item.getAuthor();
        if (item.getPubDate() != null) {
            // The byline is the author, a " · " separator and the first 16 characters of the
            // date's text, or just one of these when the other is missing. The date text must be
            // at least 16 characters long.
            byline += (byline.isEmpty() ? "" : " · ") + item.getPubDate().toString().substring(0, 16);
        }
        ((TextView) view.findViewById(R.id.storyByline)).setText(byline);
        ((TextView) view.findViewById(R.id.storyText)).setText(StoryHtmlBuilder.build(item));
        mMediaContainer = view.findViewById(R.id.mediaContainer);
        // The media area is hidden when the list has no entries.
        mMediaContainer.setVisibility(htmlBuilder.mediaList.length() > 0 ? View.VISIBLE : View.GONE);
        mMediaPager = view.findViewById(R.id.mediaPager);
        setMediaAdapter(0);
        mMediaPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Selections made before resume are ignored; onResume calls showMedia for whatever
                // page is current.
                if (isResumed()) {
                    showMedia(position);
                }
            }
        });
        // The story page's banner, from the section's or the app's banner_ads.
        ViewGroup adContainer = view.findViewById(R.id.adContainer);
        // Each ad view delivered replaces whatever is in the container at the time.
        AdUtils.initBannerAdWaterFall(requireActivity(), ((StoryViewActivity) requireActivity()).getSection(mStoryIndex), adView -> {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }, true);
        return view;
    }

    private void setMediaAdapter(int mediaIndex) {
        ContentTable.ContentItem item = getStoryItem();
        SectionHandler.NewsSection section = ((StoryViewActivity) requireActivity()).getSection(mStoryIndex);
        // Read once per build, so every page gets the subscription state as it was when built. A
        // change only reaches new pages through reloadMedia.
        boolean subscribed = isSubscribed();
        JSONArray media = htmlBuilder.mediaList;
        mMediaPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                JSONObject m = media.optJSONObject(position);
                boolean video = "video".equals(m.optString("type"));
                // A video page shows its thumbnail, falling back to the story icon, and gets its
                // media address as the video. An image page shows its media address directly.
                String image = video ? m.optString("thumbnail", item.getIconPath()) : m.optString("media");
                return StoryMediaFragment.newInstance(mStoryIndex, item.getTitle(), m.optString("caption", item.getTitle()),
                        position, image, video, video ? m.optString("media") : null,
                        section == null ? "" : section.mLabel, item.getUri(), subscribed);
            }

            @Override
            public int getItemCount() {
                return media.length();
            }
        });
        mMediaPager.setCurrentItem(mediaIndex, false);
        // The old pages belonged to the replaced adapter, so no page counts as visible and the
        // next showMedia does not tell a page it is now hidden.
        mVisibleMedia = -1;
    }

    /** Tells the media pages which one shows now, with the reader's current subscription. */
    private void showMedia(int position) {
        boolean subscribed = isSubscribed();
        StoryMediaFragment previous = getMediaFragment(mVisibleMedia);
        // Re-selecting the same page skips the hidden call and only repeats the visible one.
        if (previous != null && mVisibleMedia != position) {
            previous.onFragmentHidden(subscribed);
        }
        StoryMediaFragment current = getMediaFragment(position);
        // A page whose view has not been created yet is not told it is visible.
        if (current != null && current.getView() != null) {
            current.onFragmentVisible(subscribed);
        }
        mVisibleMedia = position;
    }

    private StoryMediaFragment getMediaFragment(int position) {
        // FragmentStateAdapter tags each page with "f" plus its item id, which is the position by
        // default.
        return position < 0 ? null : (StoryMediaFragment) getChildFragmentManager().findFragmentByTag("f" + position);
    }

    @Override
    public void onResume() {
        super.onResume();
        showMedia(mMediaPager.getCurrentItem());
    }

    @Override
    public void onPause() {
        // The showing page is told it is hidden. Resetting to -1 makes onResume notify it again as
        // newly visible.
        StoryMediaFragment current = getMediaFragment(mVisibleMedia);
        if (current != null) {
            current.onFragmentHidden(isSubscribed());
        }
        mVisibleMedia = -1;
        super.onPause();
    }

    /** Builds the media pages again, showing the given one. */
    public void reloadMedia(int mediaIndex) {
        setMediaAdapter(mediaIndex);
    }

    public int getCurrentMediaIndex() {
        return mMediaPager.getCurrentItem();
    }

    /** While a video plays, its media area stays raised above the story text. */
    public void showStickyVideoPlayer() {
        mMediaContainer.setElevation(getResources().getDimension(R.dimen.stickyPlayerElevation));
    }

    public void removeStickyVideoPlayer() {
        // Elevation 0 puts the media area back on a level with the story text.
        mMediaContainer.setElevation(0);
    }
}
