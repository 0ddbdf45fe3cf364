/*
 * Shows one media item of a story page, either an image or a video thumbnail that can play inline,
 * inside a StoryDetailFragment hosted by StoryViewActivity. newInstance packs the item into a
 * Bundle, onCreate unpacks it, and onCreateView loads the image with Glide and then either starts
 * auto-play or shows the play icon. The public hooks onFragmentVisible and onFragmentHidden
 * refresh the subscription flag, register this fragment and its InlineVideoPlayer with the
 * activity, attach or remove the parent's sticky player, and pause playback. A tap on the image
 * asks non-subscribers to log in, plays the video, or opens MediaViewerActivity. The player's
 * completion and error callbacks release the player and bring back the play icon.
 */
package com.calvabex.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class StoryMediaFragment extends Fragment implements View.OnClickListener, WhizVideoPlayer.VideoPlayerStateListener {
    private static final int REQUEST_CODE = 12;
    /**
     * Bundle keys shared by newInstance and onCreate; the story index is stored under STORY_INDEX
     * and read back into storyNum.
     */
    private static final String STORY_INDEX = "storyNum";
    private static final String MEDIA_INDEX = "mediaNum";
    private static final String STORY_TITLE = "storyTitle";
    private static final String VIDEO_TITLE = "videoTitle";
    private static final String IMG_URL = "imgUrl";
    private static final String IMG_VIDEO = "isVdo";
    private static final String VDO_URL = "vdoUrl";
    private static final String SECTION_LABEL = "sectionLabel";
    private static final String STORY_URL = "storyURL";
    private static final String IS_SUBSCRIBED = "isSubscribed";
    private int storyNum = 0;
    private int mediaIndex = 0;
    private String imgUrl = null;
    private String vdoUrl = null;
    private String preRollAdUrl = null;
    /**
     * Cleared in onCreate when the video URL is empty, so every video branch treats such an item
     * as a plain image.
     */
    private boolean isVideo = false;
    private String sectionLabel = "";
    private String storyURL = "";
    private String videoTitle;
    /**
     * Starts from the creation arguments and is overwritten by onFragmentVisible and
     * onFragmentHidden, so the later value wins.
     */
    private boolean isSubscribed = false;
    /**
     * True while vdoPlayer has been handed to the activity's full-screen container; only
     * toggleFullScreen flips it.
     */
    private boolean isFullScreen = false;

    //views
    private String storyTitle;
    private ImageView imgView;
    /**
     * Created lazily by createPlayer and added to rootView once; the same view is moved in and out
     * of full screen.
     */
    private PlayerView vdoPlayer = null;
    private View progressBar;
    private RelativeLayout rootView;
    private TextView txtCastingStatus;

    /**
     * Set to null in onDestroyView and rebuilt by playVideo, so every use of it is guarded by a
     * null check.
     */
    private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();

    public StoryMediaFragment() {
    }

    public static StoryMediaFragment newInstance(int sectionIndex, String storyTitle, String videoTitle,
                                                 int mediaIndex, String imgUrl, Boolean isImgVideo,
                                                 String vdoUrl, String sectionLabel,
                                                 String storyUrl, boolean isSubscribed) {

        StoryMediaFragment fragment = new StoryMediaFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_INDEX, sectionIndex);
        args.putString(STORY_TITLE, storyTitle);
        args.putString(VIDEO_TITLE, videoTitle);
        args.putInt(MEDIA_INDEX, mediaIndex);
        args.putString(IMG_URL, imgUrl);
        args.putBoolean(IMG_VIDEO, isImgVideo);
        args.putString(VDO_URL, vdoUrl);
        args.putString(SECTION_LABEL, sectionLabel);
        args.putString(STORY_URL, storyUrl);
        args.putBoolean(IS_SUBSCRIBED, isSubscribed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            imgUrl = args.getString(IMG_URL);
            storyNum = args.getInt(STORY_INDEX);
            storyTitle = args.getString(STORY_TITLE);
            videoTitle = args.getString(VIDEO_TITLE);
            mediaIndex = args.getInt(MEDIA_INDEX);
            isVideo = args.getBoolean(IMG_VIDEO);
            sectionLabel = args.getString(SECTION_LABEL);
            storyURL = args.getString(STORY_URL);
            // The pre-roll ad code is looked up only for a real video URL; a video item with an
            // empty URL is downgraded to an image.
            if (isVideo) {
                vdoUrl = args.getString(VDO_URL);
                if (!TextUtils.isEmpty(vdoUrl)) {
                    preRollAdUrl = getPreRollAdUrl();
                } else
                    isVideo = false;
            }

            isSubscribed = args.getBoolean(IS_SUBSCRIBED);
        }
        Log.w("AutoPlay", "StoryMediaFragment.onCreate (" + storyNum + ", " + mediaIndex + ", " + vdoUrl);
    }

    /**
     * The checks run in order and any failure returns false. The result is true only when the user
     * is subscribed, the config allows auto-play, the device is on Wi-Fi, the hint was shown
     * before with auto-play still enabled, and this is the current page. Example: on a first visit
     * the hint flag is false, so step 3 passes and step 4 fails; if this is the current page and
     * the default is ON, the prompt appears and false is returned, which leaves the play icon
     * visible.
     */
    private boolean canAutoPlayVideo() {

        // 0.  User is not subscribed
        if (!isSubscribed)
            return false;

        // 1. Config is false
        if (!getResources().getBoolean(R.bool.videoAutoPlay))
            return false;

        // 2. User not in wi-fi
        if (!NetworkHelper.isOnWiFi())
            return false;

        // 3. User has disabled AutoPlay.
        boolean autoPlayHintShown = UserPrefs.isAutoPlayHintShown();
        // The stored enabled flag counts only once the hint has been shown; before that the prompt
        // path decides.
        if (autoPlayHintShown && !UserPrefs.isAutoPlayEnabled())
            return false;

        // Now, handle user prompt scenario

        boolean isCurrentFragment = isCurrentFragment();

        // 4. Auto-Play hint has been shown previously and that's why we reached here.
        // Verify isCurrentFragment and return true so auto-play takes place.
        if (autoPlayHintShown && isCurrentFragment)
            return true;

        // 5. Handle prompt situation i.e. AutoPlay on wi-fi, if not disabled by user
        if (isCurrentFragment && getResources().getBoolean(R.bool.videoAutoPlayDefaultON))
            showAutoPlayPrompt();

        return false;
    }

    private void showAutoPlayPrompt() {

        // Reloads the media pages at the current story and media index, so the new fragments run
        // canAutoPlayVideo again and reach step 4 with auto-play on.
        Runnable onPositiveClick = () -> {
            // User wants Auto Play ON. Save interaction in Preferences.
            FBAnalytics.setVideoAutoPlayProperty("ON");
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
                    .add(FBAnalytics.Param.CHOICE, "ON")
                    .build());
            UserPrefs.setAutoPlayEnabled(true);

            // Re-load the current view pager.
            StoryViewActivity activity = ((StoryViewActivity) getActivity());
            activity.reloadMediaFragments(activity.getCurrentStoryIndex(), ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex());
        };

        // Only stores the choice; nothing reloads, so the play icon already shown stays.
        Runnable onNegativeClick = () -> {
            // User wants Auto Play OFF. Save interaction in Preferences.
            FBAnalytics.setVideoAutoPlayProperty("OFF");
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
                    .add(FBAnalytics.Param.CHOICE, "OFF")
                    .build());
            UserPrefs.setAutoPlayEnabled(false);
        };
        Utils.showDialog(getActivity(),
                R.string.autoPlayPromptTitle,
                R.string.autoPlayPrompt,
                R.string.yes,
                R.string.no,
                onPositiveClick,
                onNegativeClick);

        // Set as soon as the dialog is shown, not when it is answered, so later calls go through
        // steps 3 and 4 with whatever isAutoPlayEnabled holds.
        UserPrefs.setAutoPlayHintShown(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.story_detail_media_fragment, container, false);
        imgView = (ImageView) rootView.findViewById(R.id.featureImage);
        // A tap on the feature image goes through onClick to handleMediaLaunch.
        imgView.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.vdoLoading);
        txtCastingStatus = rootView.findViewById(R.id.txtCastingStatus);
        if (!TextUtils.isEmpty(imgUrl)) {
            Glide.with(imgView).load(imgUrl).into(imgView);
        }
        if (isVideo) {
            // Auto-play starts here only if this page is already the current one when its view is
            // built; other pages wait for onFragmentVisible.
            if (canAutoPlayVideo()) {
                playVideo(true);
            } else {
                View playIcon = rootView.findViewById(R.id.playIcon);
                playIcon.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Registers this fragment as the active video and clears the inline player first, then chooses
     * one of three states: auto-play, re-attach a player that is already visible, or show the play
     * icon. Items that are not videos, and non-subscribers, clear both registrations on the
     * activity.
     */
    public void onFragmentVisible(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        if (isVideo && isSubscribed) {
            ((StoryViewActivity) getActivity()).setActiveVideoFragment(this);
            ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
            // Casting text from an earlier session is hidden each time the page becomes visible.
            txtCastingStatus.setVisibility(View.GONE);
            if (canAutoPlayVideo()) {
                playVideo(true);
            } else {
                // If a video is already playing, make the player sticky & show it. Else, show play button.
                if (vdoPlayer != null && vdoPlayer.getVisibility() == View.VISIBLE && NetworkHelper.isNetworkConnected(getActivity(), false)) {
                    ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
                    ((StoryViewActivity) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
                } else {
                    ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
                    ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
                    rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
                }
            }
        } else {
            ((StoryViewActivity) getActivity()).setActiveVideoFragment(null);
            ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
        }
    }

    public void onFragmentHidden(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        // stopVideo also removes the parent's sticky player, so a hidden page leaves no sticky
        // player behind.
        if (isVideo) {
            stopVideo();
        }
    }

    private PlayerView createPlayer(Context context) {

        // A second call returns the same view, so it is never added to rootView twice; its
        // full-screen button is routed to onClick.
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
        }

        return vdoPlayer;
    }

    private boolean isCurrentFragment() {
        int currStoryIndex = ((StoryViewActivity) getActivity()).getCurrentStoryIndex();
        int currMediaIndex = ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex();
        // Both indexes must match, because the same media index exists in every story of the
        // pager.
        return (storyNum == currStoryIndex && mediaIndex == currMediaIndex);
    }

    private String getPreRollAdUrl() {

        // Any exception, such as a missing section or a null section, gives null and the video
        // plays without an ad tag.
        try {

            SectionHandler.NewsSection section = ((StoryViewActivity) getActivity()).getSection(storyNum);
            PrerollAdProperties prerollAdProperties = PrerollAdProperties.forSection(section.mPrerollAdUrl);
            return prerollAdProperties.getVideoAdCode();
        } catch (Exception e) {
            return null;
        }
    }

    private void playVideo(boolean isAutoPlay) {

        if (!isVideo)
            return;

        Context context = rootView.getContext();
        vdoPlayer = createPlayer(context);
        vdoPlayer.setVisibility(View.VISIBLE);
        // Keeps the loading indicator above the player view that createPlayer has just added on
        // top of it.
        progressBar.bringToFront();

        VideoInfo video = new VideoInfo(vdoUrl, videoTitle);
        video.setThumbnailUrl(imgUrl);
        video.setAdTagUrl(preRollAdUrl);

        // Player code; a page whose view was destroyed and made again needs a new player.
        if (inlineExoPlayer == null) inlineExoPlayer = new InlineVideoPlayer();
        // create must run before the listener is set and before play, since both act on the player
        // it builds.
        inlineExoPlayer.create(getActivity(), vdoPlayer, progressBar, video);
        inlineExoPlayer.setPlayerStateListener(this);
        // Analytics are logged on every call, so a replay after completion or an error counts as a
        // new view.
        logVideoAnalytics(isAutoPlay);

        // The casting text and play icon are handed to the player; a failure here is only printed
        // and playback still starts.
        try {
            TextView txtCasting = rootView.findViewById(R.id.txtCastingStatus);
            View playIcon = rootView.findViewById(R.id.playIcon);
            inlineExoPlayer.setPlayerUIViews(txtCasting, playIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After play starts, the parent shows the sticky player and the activity learns which
        // player and fragment are active.
        inlineExoPlayer.play();
        ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
        ((StoryViewActivity) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
        ((StoryViewActivity) getActivity()).setActiveVideoFragment(this);
    }

    /**
     * Sends one play to each backend: a page view, a "VideoPlayed" event whose method is
     * "AutoPlay" or "Article", a screen view, a custom "video_view" event when a BlueconicManager
     * instance exists, and an article video event with the asset id.
     */
    private void logVideoAnalytics(boolean autoPlay) {
        AnalyticsManager.logPageView(getActivity(),
                videoTitle,
                vdoUrl,
                sectionLabel, "");

        // Facebook analytics
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, vdoUrl)
                .add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
                .add(FBAnalytics.Param.SECTION_NAME, sectionLabel)
                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyURL)
                .add("method", autoPlay ? "AutoPlay" : "Article")
                .build());

        WhizGoogleAnalytics.logScreenView(vdoUrl, sectionLabel, null, storyURL);

        // Log BlueConic Event
        if(BlueconicManager.getInstance()!= null) {
            BlueconicManager.getInstance();
            Blueconic.LogCustomEvent("video_view", vdoUrl);
        }

        // Stays empty if the activity has no story or the lookup throws.
        String assetId = "";
        try {
            assetId = ((StoryViewActivity) getActivity()).getStory().getAssetId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (autoPlay) {
            WhizGoogleAnalytics.logArticleVideoEvent(true, vdoUrl, sectionLabel, storyURL, videoTitle, assetId);
        } else {
            WhizGoogleAnalytics.logArticleVideoEvent(false, vdoUrl, sectionLabel, storyURL, videoTitle, assetId);
        }
    }

    private void stopVideo() {

        // Pauses before removing the sticky player; an exception from either step is ignored.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
            } catch (Exception e) {}
        }
    }

    public int getMediaIndex() {
        return this.mediaIndex;
    }

    @Override
    public void onDestroyView() {

        // Pauses, then releases, then drops the player, so a recreated view builds a fresh one in
        // playVideo.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
                inlineExoPlayer = null;
            } catch (Exception e) {}
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the current page resumes, so neighbouring pages kept alive by the pager stay
        // paused.
        if (inlineExoPlayer != null && isCurrentFragment())
            inlineExoPlayer.resumeVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inlineExoPlayer != null) {
            // Pausing here and in onStop means playback stops whichever of the two callbacks runs
            // first.
            inlineExoPlayer.pauseVideo();
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();

        }
    }

    /**
     * Returns false when the content is locked or the viewer cannot open, and true otherwise,
     * including a video tap while offline that starts nothing. onClick discards the result.
     */
    private boolean handleMediaLaunch() {

        try {
            if (!isSubscribed) {

                // Picks the login flow from the configured login type, ignoring case: "whiz" shows
                // the login page, "piano" starts browser login, "auth0" starts Auth0 login, and
                // any other or empty type shows the login page. The browser and Auth0 flows run
                // only when a network check passes.
                Runnable runnable = () -> {
                    // Locked content dialog
                    if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                        ((StoryViewActivity) getActivity()).showLoginPage(false);
                    } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {

                        // Do a login check
                        if (NetworkHelper.isNetworkConnected(getActivity(), true)) {
                            // The static flag on MFFragmentActivity is set before control leaves
                            // for the browser login.
                            MFFragmentActivity.leaveCalled = true;
                            ((StoryViewActivity) getActivity()).doBrowserLogin();
                        }
                    } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {

                        // Do a login check
                        if (NetworkHelper.isNetworkConnected(getActivity(), true)) {
                            MFFragmentActivity.leaveCalled = true;
                            ((StoryViewActivity) getActivity()).doAuth0Login();
                        }
                    } else {
                        ((StoryViewActivity) getActivity()).showLoginPage(false);
                    }
                };
                // The login flow runs only from the dialog's login button; cancel passes null and
                // does nothing.
                Utils.showDialog(getActivity(),
                        R.string.locked_content,
                        R.string.locked_content_msg,
                        R.string.login,
                        android.R.string.cancel,
                        runnable,
                        null);
                return false;

            } else if (isVideo) {

                if (NetworkHelper.isNetworkConnected(getActivity(), true))
                    playVideo(false);
                return true;

            } else {

                // For an image, the viewer gets the section, this item's index, the story title
                // with HTML tags stripped, and the story URL.
                SectionHandler.NewsSection currSection = ((StoryViewActivity) getActivity()).getSection(storyNum);
                Intent viewerIntent = new Intent(getActivity(), MediaViewerActivity.class);
                viewerIntent.putExtra("section", currSection);
                viewerIntent.putExtra("mediaIndex", mediaIndex);
                viewerIntent.putExtra("storyTitle", Utils.stripHTMLTags(storyTitle));
                viewerIntent.putExtra("storyUrl", storyURL);
                try {
                    // The media list is passed through a static setter before startActivity; if
                    // the parent or its htmlBuilder is missing, the exception returns false and no
                    // viewer starts.
                    MediaViewerActivity.setMediaList(((StoryDetailFragment) getParentFragment()).htmlBuilder.mediaList);
                    startActivity(viewerIntent);
                    getActivity().overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
                } catch (Exception e) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.featureImage) {
            handleMediaLaunch();
        } else if (view.getId() == R.id.exo_fullscreen_toggle) {
            toggleFullScreen();
        }
    }

    /**
     * Moves the single PlayerView between rootView and the activity's full-screen container.
     * Android lets a view have only one parent, so it is removed from rootView before
     * enterFullScreen, and re-adding on exit is wrapped in try because addView throws if the view
     * still has a parent.
     */
    private void toggleFullScreen() {

        if (isFullScreen) {
            ((StoryViewActivity) getActivity()).exitFullScreen(vdoPlayer);
            try {
                rootView.addView(vdoPlayer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            rootView.removeView(vdoPlayer);
            ((StoryViewActivity) getActivity()).enterFullScreen(vdoPlayer, this);
        }
        // Flipped last, so while the branch runs isFullScreen still describes the state being
        // left.
        isFullScreen = !isFullScreen;
    }

    public boolean onBackPressed() {
        // Returns true only when back was used to leave this page's full-screen video; otherwise
        // the caller handles back.
        if (isVideo && isFullScreen && isCurrentFragment()) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    public void showCastingStatus(String castingStatus, String activityTag) {
        // A null status hides the text; otherwise, for example "TV", it shows "Casting on TV"
        // above the player.
        if (castingStatus == null) {
            txtCastingStatus.setVisibility(View.GONE);
        } else {
            txtCastingStatus.setVisibility(View.VISIBLE);
            txtCastingStatus.setText("Casting on " + castingStatus);
            txtCastingStatus.bringToFront();
        }

    }

    @Override
    public void onPlaybackError(String errMsg) {
        // Leaves full screen first so the player is back in rootView before it is hidden.
        if (isFullScreen)
            toggleFullScreen();
        // The player object is released but kept, so the next tap calls create on it again in
        // playVideo.
        inlineExoPlayer.onDestroy();
        vdoPlayer.setVisibility(View.GONE);
        rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
        // A null message falls back to the generic video error string, shown in red for a long
        // duration.
        if (errMsg == null)
            errMsg = getString(R.string.errVideoError);
        Snackbar.make(rootView, errMsg, Snackbar.LENGTH_LONG).setTextColor(Color.RED).show();
    }

    @Override
    public void onPlaybackComplete() {
        // Same teardown as an error but without a message, leaving the play icon so the user can
        // replay.
        if (isFullScreen)
            toggleFullScreen();
        inlineExoPlayer.onDestroy();
        vdoPlayer.setVisibility(View.GONE);
        rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
    }
}
