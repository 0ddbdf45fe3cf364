package com.calvabex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;

/**
 * The stories of the current section, one page each, opened at the extra "StoryIndex". A video
 * can play full screen over the pages.
 */
public class StoryViewActivity extends MFFragmentActivity {
    /** ContentItem's type code of "video". */
    private static final int VIDEO_TYPE = 1;
    private List<ContentTable.ContentItem> mContentList;
    private ViewPager2 mPager;
    private FrameLayout mFullScreenContainer;
    private StoryMediaFragment mActiveVideoFragment;
    private StoryMediaFragment mFullScreenFragment;
    private InlineVideoPlayer mInlineVideoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_view_activity);
        mContentList = SectionContentModel.getInstance().getContentList();
        mFullScreenContainer = findViewById(R.id.fullScreenContainer);
        mPager = findViewById(R.id.storyPager);
        mPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // A video item gets the video page; every other item the story page.
                return mContentList.get(position).getType() == VIDEO_TYPE ? VideoDetailFragment.newInstance(position)
                        : StoryDetailFragment.newInstance(position);
            }

            @Override
            public int getItemCount() {
                return mContentList.size();
            }
        });
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                ContentTable.ContentItem story = mContentList.get(position);
                setTitle(story.getTitle());
                AnalyticsManager.logPageView(StoryViewActivity.this, story.getTitle(), story.getUri());
                // Every story view counts towards the full-page ad; the next one is loaded ahead.
                AdUtils.showFullPageAdIfRequired(StoryViewActivity.this, getSection(position));
                AdUtils.startInterstitialAdWaterfall(StoryViewActivity.this, getSection(position));
            }
        });
        mPager.setCurrentItem(getIntent().getIntExtra("StoryIndex", 0), false);
    }

    public List<ContentTable.ContentItem> getContentList() {
        return mContentList;
    }

    public int getCurrentStoryIndex() {
        return mPager.getCurrentItem();
    }

    public ContentTable.ContentItem getStory() {
        return mContentList.get(mPager.getCurrentItem());
    }

    /** The section of a story: its own, else the current section. */
    public SectionHandler.NewsSection getSection(int storyIndex) {
        SectionHandler.NewsSection section = SectionHandler.getSection(mContentList.get(storyIndex).getSectionID());
        return section != null ? section : SectionContentModel.getInstance().getSection();
    }

    public void reloadMediaFragments(int storyIndex, int mediaIndex) {
        Fragment story = getSupportFragmentManager().findFragmentByTag("f" + storyIndex);
        if (story instanceof StoryDetailFragment) {
            ((StoryDetailFragment) story).reloadMedia(mediaIndex);
        }
    }

    public void setActiveVideoFragment(StoryMediaFragment fragment) {
        mActiveVideoFragment = fragment;
    }

    public void setInlineVideoPlayer(InlineVideoPlayer player) {
        mInlineVideoPlayer = player;
    }

    public boolean showLoginPage(boolean usePlatformForm) {
        return LoginManager.showLoginPage(this, usePlatformForm);
    }

    public void doBrowserLogin() {
        ((MFApp) getApplication()).doBrowserLogin(this, null, new BrowserLoginListener() {
            @Override
            public void onLoginSuccess() {
                Blueconic.onLoginSuccess(StoryViewActivity.this);
            }

            @Override
            public void onLoginFailure() {
            }
        });
    }

    public void doAuth0Login() {
        ((MFApp) getApplication()).doAuth0Login(this, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
    }

    /** Shows the player over the pages, without the action bar. */
    public void enterFullScreen(PlayerView playerView, StoryMediaFragment fragment) {
        mFullScreenFragment = fragment;
        mFullScreenContainer.addView(playerView);
        mFullScreenContainer.setVisibility(View.VISIBLE);
        mPager.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void exitFullScreen(PlayerView playerView) {
        mFullScreenContainer.removeView(playerView);
        mFullScreenContainer.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        mFullScreenFragment = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.story_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            ContentTable.ContentItem story = getStory();
            SectionHandler.NewsSection section = getSection(getCurrentStoryIndex());
            new SharingHelper(this).setTitle(story.getTitle())
                    .setContentUrl(TextUtils.isEmpty(story.getShareUrl()) ? story.getUri() : story.getShareUrl())
                    .setSectionName(section == null ? null : section.mLabel).setContentType("Article").share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mFullScreenFragment != null && mFullScreenFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if (mInlineVideoPlayer != null) {
            mInlineVideoPlayer.pauseVideo();
        }
        super.onPause();
    }
}
