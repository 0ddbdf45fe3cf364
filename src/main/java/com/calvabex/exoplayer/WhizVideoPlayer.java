/*
 * Wraps an ExoPlayer instance around a PlayerView supplied by the host activity, and can hand the
 * same video to a Cast receiver. The host first supplies views, a VideoInfo and listeners through
 * the setters, then calls play, which builds the player in initPlayer from a MediaItem made by
 * createMediaItem. release and onStop tear the player down, first saving its resume position and
 * track-selection parameters so the next initPlayer can reapply them. The inner
 * PlayerEventListener reacts to buffering, end of playback, errors, metadata and track changes,
 * while the cast session listener moves output to the receiver through loadRemoteMedia. One ads
 * loader outlives player instances and is freed only by releaseAdsLoader or destroy.
 */
package com.calvabex.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

/**
 * A video player based on ExoPlayer, with Chromecast support.
 */
public class WhizVideoPlayer implements View.OnClickListener,PlayerControlView.VisibilityListener {
  //~~> UI Views
  private boolean mAutoPlayMute;
  private View mFooterLayout;
  private View mHeaderLayout;
  private View mCCbutton;

  private PlayerView mPlayerView;

  private ImageButton mMuteButton;

  private View mProgressBar;

  private View mPlayButton;
  private TextView mCastingStatusTextView;

  // Cast related attributes
  static final int CHROME_CAST = 4;

  //~~> Important internal attributes
  private boolean mIsLiveVideo;

  private FragmentActivity mParentActivity;

  /**
   * Decides what happens when casting starts: inline players hide themselves and show the device
   * name, while others open the expanded controls screen.
   */
  private final boolean mIsInlinePlayer;

  //~~> Important private attributes
  private DataSource.Factory mMediaDataSourceFactory;
  private ExoPlayer mPlayer;
  /**
   * Read once per initPlayer; when true the new player gets play() and starts as soon as prepare
   * finishes loading.
   */
  private boolean mShouldAutoPlay;
  private boolean mCanSeek;
  /**
   * Set by onPlayerError and cleared at the end of a successful initPlayer, so seeks made between
   * the two update the saved resume position.
   */
  private boolean mInErrorState;
  /**
   * Compared by reference in onTracksChanged so the unsupported-track warnings appear once per
   * Tracks object rather than on every callback.
   */
  private Tracks mLastSeenTrackGroupArray;
  /**
   * Guards against opening a second track dialog while one is visible; the dialog's dismiss
   * callback sets it back to false.
   */
  private boolean mIsShowingTrackSelectionDialog;
  /**
   * True from the first play until releasePlayer, so repeated play calls only resume the existing
   * player instead of building a new one.
   */
  private boolean mIsStreamRequested;
  /**
   * Reused scratch object for timeline period lookups in getCurrentPositionPeriod, so no Period is
   * allocated per call.
   */
  private Timeline.Period mPeriod;

  private WhizVideoPlayerCallback mPlayerCallback;
  private VideoPlayerStateListener mPlayerStateListener;

  private VideoInfo mVideoInfo;
  private CastSession mCastSession;
  private SessionManager mSessionManager;

  private SessionManagerListener<CastSession> mSessionManagerListener;

  /**
   * Created lazily by getAdsLoader and kept across player rebuilds; each new player is attached to
   * it and releasePlayer detaches it.
   */
  private AdsLoader mAdsLoader;

  /**
   * Installed as the process-wide CookieHandler, so cookies set by media servers are sent back on
   * later requests from any HTTP stack that consults the default handler.
   */
  private static final CookieManager DEFAULT_COOKIE_MANAGER;

  static {
    // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent them.
    DEFAULT_COOKIE_MANAGER = new CookieManager();
    DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /******************************************************************************/
  /************************ Public Methods **************************************/
  /******************************************************************************/

  public WhizVideoPlayer(FragmentActivity activity, boolean isInline) {
    this.mIsLiveVideo          = false;
    this.mShouldAutoPlay       = true;
    this.mAutoPlayMute         = false;
    mPeriod                    = new Timeline.Period();
    this.mIsInlinePlayer       = isInline;
    this.mParentActivity       = activity;
    this.mCanSeek              = true;

    // Puts the resume window at C.INDEX_UNSET, so the first initPlayer starts from the default
    // position without seeking.
    clearResumePosition();

    mMediaDataSourceFactory = ExoPlayerUtils.getDataSourceFactory(activity);
    // Only replaces the default handler when it is another object, so creating many players keeps
    // one shared cookie store.
    if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }

    // Cast setup runs only when the app has Cast configured; otherwise mSessionManager stays null
    // until resumeVideo checks again.
    if (ChromeCastUtils.isChromeCastConfigured(activity)) {
      // INFO : Initialize sessionManager related attributes.
      setupCastListener();
      try {
        // Picks up a session that was already connected before this player existed, so play can
        // send media to the receiver right away.
        mCastSession = mSessionManager.getCurrentCastSession();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public void setAutoPlayMute(boolean mute) {
    this.mAutoPlayMute = mute;
  }

  /**
   * Walks the whole cause chain of a source error, because the BehindLiveWindowException may be
   * wrapped several levels deep; any other error type returns false at once.
   */
  private static boolean isBehindLiveWindow(ExoPlaybackException e) {
    if (e == null) {
      return false;
    }
    if (e.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = e.getSourceException();

    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }

    return false;
  }

  public void setPlayerView(PlayerView playerView){
    this.mPlayerView = playerView;
    // The mute button is optional in the layout; without it, muting still works through muteAudio
    // but no icon is updated.
    mMuteButton = playerView.findViewById(R.id.btnMute);
    if (mMuteButton != null)
      mMuteButton.setOnClickListener(this);
  }

  public PlayerView getPlayerView(){
    return this.mPlayerView;
  }

  public void setInlinePlayerViews(TextView castingStatusTextView, View playButton){
    this.mCastingStatusTextView = castingStatusTextView;
    this.mPlayButton            = playButton;
  }

  public void setHeaderLayout(View headerLayout){
    this.mHeaderLayout = headerLayout;
  }

  public void setFooterLayout(View footerLayout){
    this.mFooterLayout = footerLayout;
  }

  public void setProgressBar(View progressBar){
    this.mProgressBar = progressBar;
  }

  public void setPlayerStateListener(VideoPlayerStateListener videoPlayerStateListener){
    this.mPlayerStateListener = videoPlayerStateListener;
  }

  public void setCCbutton(View ccButton){
    this.mCCbutton = ccButton;
    // The view must not be null here; its clicks open the track selection dialog in onClick.
    this.mCCbutton.setOnClickListener(this);
  }

  public void setVideoInfo(VideoInfo videoInfo){
    this.mVideoInfo = videoInfo;
  }

  public void setStreamUrl(String streamUrl){
    // Requires setVideoInfo to have been called first, since it writes into the existing
    // VideoInfo.
    this.mVideoInfo.setVideoUrl(streamUrl);
  }

  public void setShouldAutoPlay(boolean shouldAutoPlay) {
    this.mShouldAutoPlay = shouldAutoPlay;
  }

  /**
   * Any previous player is released first, which saves its position and track parameters before a
   * new player, track selector and listener are built.
   */
  private void initPlayer() {
    releasePlayer();

    try {
      // Generate the player with default parameters

      mTrackSelector = new DefaultTrackSelector(mParentActivity);
      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mParentActivity.getApplicationContext())
          .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
      DefaultMediaSourceFactory mediaSourceFactory =
          new DefaultMediaSourceFactory(mMediaDataSourceFactory)
              .setAdsLoaderProvider(this::getAdsLoader)
              .setAdViewProvider(mPlayerView);
      mPlayer = new ExoPlayer.Builder(mParentActivity, renderersFactory)
          .setMediaSourceFactory(mediaSourceFactory)
          .setTrackSelector(mTrackSelector)
          .build();
      // The user's track choice saved by releasePlayer is kept for the new player.
      if (mTrackSelectorParameters == null)
        mTrackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(mParentActivity).build();
      // The same parameters go to the selector and the player so both agree on the initial track
      // choice.
      mTrackSelector.setParameters(mTrackSelectorParameters);
      mPlayer.setTrackSelectionParameters(mTrackSelectorParameters);
      PlayerEventListener listener = new PlayerEventListener();
      mPlayer.addListener(listener);
      mPlayer.addAnalyticsListener(new EventLogger(mTrackSelector));
      // Passing true lets ExoPlayer manage audio focus, pausing when another app takes it.
      mPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true);

      if ((mShouldAutoPlay)){
        mPlayer.play();
      }

      mPlayerView.setPlayer(mPlayer);
      mPlayerView.setControllerVisibilityListener(this);
      mPlayerView.requestFocus();
      mPlayerView.setPlayer(mPlayer);

      // mResumeWindow is C.INDEX_UNSET after clearResumePosition, so a fresh start skips this
      // seek.
      boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
      if (haveResumePosition) {
        mPlayer.seekTo(mResumeWindow, mResumePosition);
      }

      mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
      mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

      // A null item means a platform check failed in createMediaItem; the player is still
      // prepared, but with no media set.
      MediaItem mediaItem = createMediaItem();
      if (mediaItem != null) {
        mPlayer.setMediaItem(mediaItem);
      }

      mPlayer.prepare();

      // Applied after prepare so the chosen mute state, and the button icon, hold for each rebuilt
      // player.
      muteAudio(this.mAutoPlayMute);

      mInErrorState = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the item from the VideoInfo URL, title and optional ad tag, then returns null if
   * playback could not proceed on this device.
   */
  private MediaItem createMediaItem() {
    MediaItem.Builder builder =
        new MediaItem.Builder()
            .setUri(mVideoInfo.getVideoUrl())
            .setMediaMetadata(
                new MediaMetadata.Builder()
                    .setTitle(mVideoInfo.getVideoTitle())
                    .build());

    if (!TextUtils.isEmpty(mVideoInfo.getAdTagUrl())) {
      builder
          .setAdsConfiguration(
              new MediaItem.AdsConfiguration.Builder(Uri.parse(mVideoInfo.getAdTagUrl())).build());
    }

    // Checks for platform level requirements
    MediaItem mediaItem = builder.build();
    // Refuses http URLs when the app's network security configuration forbids cleartext traffic.
    if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
      return null;
    }

    // Returns null while a storage permission request is shown for a local file URI; the caller
    // must start again after it is granted.
    if (Util.maybeRequestReadExternalStoragePermission(mParentActivity, mediaItem)) {
      return null;
    }

    MediaItem.DrmConfiguration drmConfiguration =
        Assertions.checkNotNull(mediaItem.localConfiguration).drmConfiguration;
    if (drmConfiguration != null
        && !FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.scheme)) {
      return null;
    }

    // Without an ad tag, an ads loader left from an earlier video is released so its overlay views
    // are not shown over this one.
    if (mediaItem.localConfiguration.adsConfiguration == null) {
      releaseAdsLoader();
    }

    return mediaItem;
  }

  private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
    if (mAdsLoader == null) {
      mAdsLoader = new ImaAdsLoader.Builder(mParentActivity).build();
    }
    // Rebinding on each call attaches the loader to whichever player instance currently exists.
    mAdsLoader.setPlayer(mPlayer);
    return mAdsLoader;
  }

  public void resumeVideo(){
    if (mParentActivity!=null) {
      // Cast is there only when configured, as in the constructor.
      if (mSessionManager == null && ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
        mSessionManager = CastContext.getSharedInstance(mParentActivity).getSessionManager();
      }

      if (mCastSession == null && mSessionManager != null) {
        mCastSession = mSessionManager.getCurrentCastSession();
      }

      // Local playback resumes only when no cast session exists, so the phone does not play
      // alongside the receiver.
      if (mCastSession == null && mPlayer != null) {
        mPlayer.play();
      }
    }
  }

  /**
   * Play the current video
   */
  public void play(){
    // After the first request only resumes; a player released by onStop or release resets the
    // flag, so the next play rebuilds it.
    if (mIsStreamRequested){
      mPlayer.play();
      return;
    }

    initPlayer();

    if (mCastSession!=null && mCastSession.isConnected()) {
      // With a connected session, the video is sent to the receiver from its start instead of
      // playing only locally.
      loadRemoteMedia(0, true);
    }

    mIsStreamRequested = true;
  }

  void muteAudio(boolean value) {
    if (mPlayer == null) return;

    // The icon shows the action a tap will perform: while muted it shows the unmute image.
    if (mMuteButton!=null) {
      if (value) {
        mMuteButton.setImageResource(R.drawable.video_unmute_button);
      } else {
        mMuteButton.setImageResource(R.drawable.video_mute_button);
      }
    }
    if (value) {
      mPlayer.setVolume(0f);
    } else {
      try {
        AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Unmuting reads the device music stream volume and hands it to the player; failures to
        // reach the audio service are logged and the volume is left as is.
        mPlayer.setVolume(currentVolume);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void pause() {
    if(mPlayer != null)
    {
      mPlayer.pause();
    }
  }

  public void seekTo(long ms) {
    mPlayer.seekTo(ms);
  }

  public void seekTo(int index, long ms) {
    mPlayer.seekTo(index, ms);
  }


  /**
   * Release the video player
   */
  public void release() {
    releasePlayer();
  }

  /**
   * Enable the controls of the video player (hide or show it)
   * @param enable boolean value
   */
  public void enableControls(boolean enable){
    // mCanSeek mirrors control visibility, so hiding controls also marks the player as not
    // seekable for callers of getCanSeek.
    if (enable)
      mPlayerView.showController();
    else
      mPlayerView.hideController();
    this.mCanSeek = enable;
  }

  public boolean getCanSeek(){
    return this.mCanSeek;
  }

  public void setCanSeek(boolean value){
    this.mCanSeek = value;
  }

  public boolean isPlaying(){
    // Reports whether a player instance exists; a paused player still gives true and a released
    // one gives false.
    return (mPlayer != null);
  }

  /**
   * Check if a stream has been requested
   * @return boolean
   */
  public boolean isStreamRequested(){return this.mIsStreamRequested;}

  public void setWhizVideoPlayerCallback(WhizVideoPlayerCallback playerCallback){
    this.mPlayerCallback = playerCallback;
  }

  /**
   * Get the exact current position of the ExoPlayer
   * @return long
   */
  public long getCurrentPositionPeriod() {
    // With no player, the saved resume position is returned instead.
    if (mPlayer == null) return this.mResumePosition;

    long position = mPlayer.getCurrentPosition();
    Timeline timeline = mPlayer.getCurrentTimeline();
    if (!timeline.isEmpty()) {
      // Converts the window position into a position inside the current period; for example, a
      // window position of 5000 ms in a period that starts 2000 ms before the window gives 5000 -
      // (-2000) = 7000 ms.
      position -= timeline.getPeriod(mPlayer.getCurrentPeriodIndex(), mPeriod).getPositionInWindowMs();
    }
    return position;
  }

  public long getDuration() {
    if (mPlayer == null) return this.mResumePosition;

    return mPlayer.getDuration();
  }

  /**
   * Acts as a toggle: builds a player if none exists, pauses and saves the position when playing,
   * and otherwise resumes only from the buffering state, so a ready but paused player stays
   * paused.
   */
  public void updatePlayPauseButton() {
    try {
      if (mPlayer == null) {
        initPlayer();
      }

      mPlayerView.setVisibility(View.VISIBLE);
      if (mPlayer.isPlaying()) {
        mPlayer.pause();
        updateResumePosition();
      } else {
        if (mPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
          mPlayer.play();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Frees the player but keeps the cast listener and ads loader, so playback can be rebuilt later;
   * destroy removes those as well.
   */
  public void onStop(){
    releasePlayer();
  }

  public void destroy(){
    removeCastListener();
    releaseAdsLoader();
  }

  /******************************************************************************/
  /************************ Private Methods *************************************/
  /******************************************************************************/

  /**
   * Set the inline player in casting status
   */
  private void showCastingStatus(String deviceName){
    // A null device name restores the play button and hides the casting text; the play button is
    // assumed set together with the text view via setInlinePlayerViews.
    try {
      if (mCastingStatusTextView!=null) {
        if (deviceName == null) {
          mCastingStatusTextView.setVisibility(View.GONE);
          mPlayButton.setVisibility(View.VISIBLE);
        } else {
          mCastingStatusTextView.setVisibility(View.VISIBLE);
          mCastingStatusTextView.setText(mParentActivity.getString(R.string.casting_to_device, deviceName));
          mPlayButton.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View view) {
    // The dialog opens only when the selector has tracks to list and no dialog is already showing.
    if (mCCbutton != null && view.getId() == (mCCbutton.getId())) {
      if (!mIsShowingTrackSelectionDialog
          && TrackSelectionDialog.willHaveContent(mTrackSelector)) {
        mIsShowingTrackSelectionDialog = true;
        TrackSelectionDialog trackSelectionDialog =
            TrackSelectionDialog.createForTrackSelector(
                mTrackSelector, (dismissedDialog) -> mIsShowingTrackSelectionDialog = false);
        trackSelectionDialog.show(mParentActivity.getSupportFragmentManager(), null);
      }
    } else if (mMuteButton!=null && (view.getId() == mMuteButton.getId())){
      if (mPlayer!=null){
        // A volume above zero means sound is on, so the tap mutes; at zero it unmutes.
        muteAudio(mPlayer.getVolume() > 0);
      }
    }
  }

  @Override
  public void onVisibilityChange(int visibility) {
    // Header and footer follow the controller's visibility, appearing and hiding together with the
    // playback controls.
    if (mHeaderLayout != null)
      mHeaderLayout.setVisibility(visibility);
    if (mFooterLayout != null)
      mFooterLayout.setVisibility(visibility);
  }

  private MediaSource buildMediaSource(Uri uri) {
    @C.ContentType int type = Util.inferContentType(uri, /* overrideExtension= */ null);
    switch (type) {
      case C.TYPE_DASH:
        return new DashMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
      case C.TYPE_SS:
        return new SsMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
      case C.TYPE_HLS:
        return new HlsMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
      case C.TYPE_OTHER:
        return new ProgressiveMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  private FrameworkMediaDrm mMediaDrm;

  private void releaseMediaDrm() {
    if (mMediaDrm != null) {
      mMediaDrm.release();
      mMediaDrm = null;
    }
  }

  /**
   * Track parameters are saved before release so initPlayer can reapply the user's choice; the
   * selector is cleared with the player because it belongs to that instance.
   */
  private void releasePlayer() {
    if (mPlayer != null) {
      updateTrackSelectorParameters();
      // An ended video starts again from its beginning.
      if (mPlayer.getPlaybackState() != Player.STATE_ENDED)
        updateResumePosition();
      mPlayer.release();
      mPlayer        = null;
      mTrackSelector = null;
      // Resetting this makes the next play build a fresh player instead of calling the released
      // one.
      mIsStreamRequested = false;
    }
    if (mAdsLoader != null) {
      // Detaching keeps the shared ads loader from referring to the released player until
      // getAdsLoader binds the next one.
      mAdsLoader.setPlayer(null);
    }

  }

  /*-------------------------------------------------------------------------------------------*
    Video Player states management
   */
  private DefaultTrackSelector          mTrackSelector;
  private DefaultTrackSelector.Parameters mTrackSelectorParameters;
  private long                          mResumePosition;
  private int                           mResumeWindow;

  public void setResumePosition(int resumePosition){
    // Only the position is stored; initPlayer seeks only when mResumeWindow is set, so this value
    // takes effect together with a window saved earlier.
    this.mResumePosition = resumePosition;
  }

  private void updateResumePosition() {
    mResumeWindow   = mPlayer.getCurrentWindowIndex();
    // Uses the content position, which during an ad is the point in the main video the ad
    // interrupts, clamped so it is never below zero.
    mResumePosition = Math.max(0, mPlayer.getContentPosition());
  }

  public void clearResumePosition() {
    // INDEX_UNSET tells initPlayer to skip its resume seek.
    mResumeWindow   = C.INDEX_UNSET;
    mResumePosition = C.TIME_UNSET;
  }

  /*********************************************************************************************/

  /**
   * Releases the ads loader and clears the ad overlay.
   */
  public void releaseAdsLoader() {
    if (mAdsLoader != null) {
      mAdsLoader.release();
      mAdsLoader = null;
      // The IMA loader draws into the overlay frame, so its leftover views are cleared along with
      // it.
      mPlayerView.getOverlayFrameLayout().removeAllViews();
    }
  }

  private void showSnackbarMessage(String msg){
    // Requires a player view, since the snackbar is anchored to it.
    Snackbar.make(mPlayerView, msg, Snackbar.LENGTH_LONG).show();
  }

  /**
   * Method called to update the CC button when closed caption are available
   */
  private void updateCCButton() {
    // Only shows the button, and only when some renderer mapped to text has at least one track
    // group; it never hides it here.
    if (mCCbutton == null) return;

    MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
        mTrackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo == null) return;

    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
      if (trackGroups.length == 0) {
        continue;
      }

      int trackType = mPlayer.getRendererType(i);
      if (trackType == C.TRACK_TYPE_TEXT){
        mCCbutton.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateTrackSelectorParameters() {
    if (mTrackSelector != null) {
      // Keeps the selector's current parameters, including choices made in the track dialog, for
      // reuse by the next player.
      mTrackSelectorParameters = mTrackSelector.getParameters();
    }
  }

  /**
   * onBuffering has an empty default, so implementers need only handle completion and errors.
   */
  public interface VideoPlayerStateListener {
    default void onBuffering(){}
    void onPlaybackComplete();
    void onPlaybackError(String message);
  }

  public interface WhizVideoPlayerCallback {
    void onSeek(int windowIndex, long positionMs);
    /**
     * Receives the value of each TXXX ID3 frame found in the stream's timed metadata.
     */
    void onUserTextReceived(String text);
  }

  public boolean dispatchKeyEvent(KeyEvent event) {
    // Forwards key presses so remote and keyboard controls reach the player's controller.
    return mPlayerView.dispatchKeyEvent(event);
  }

  /**
   * Listener used to catch playback events on ExoPlayer.
   */
  private class PlayerEventListener implements Player.Listener {

    @Override
    public void onMetadata(Metadata metadata) {
      for (int i = 0; i < metadata.length(); i++) {
        Metadata.Entry entry = metadata.get(i);
        if (entry instanceof TextInformationFrame) {
          TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
          // Only user-defined text frames are passed on; all other ID3 frames are ignored.
          if ("TXXX".equals(textInformationFrame.id)) {
            Utils.log("Received user text: " + textInformationFrame.value);
            if (mPlayerCallback != null) {
              mPlayerCallback.onUserTextReceived(textInformationFrame.value);
            }
          }
        }
      }
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
      try {
        if (playbackState == Player.STATE_BUFFERING) {
          // Brought to the front so the spinner is drawn above the video surface.
          mProgressBar.bringToFront();
          mProgressBar.setVisibility(View.VISIBLE);
          mPlayerStateListener.onBuffering();
        }
        else if (playbackState == Player.STATE_ENDED) {
          // Check if invoking method is not null
          if (mPlayerStateListener != null) {
            // The resume position is cleared so the next play starts from the beginning; returning
            // early skips the CC button update.
            mPlayerStateListener.onPlaybackComplete();
            clearResumePosition();
            return;
          } else {
            // If no listener is attached, reset the player to the start, paused
            mPlayer.release();
            mPlayer = null;
            // The player was released and nulled just above, so releasePlayer inside initPlayer
            // saves nothing; the rebuilt player is then paused so it waits for the user.
            initPlayer();
            mPlayer.pause();
          }
        }
        else
        {
          mProgressBar.setVisibility(View.GONE);
        }
        // Runs on each state change outside the ended-with-listener case, so the CC button appears
        // once text tracks are mapped.
        updateCCButton();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onPositionDiscontinuity(
        Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      if (mInErrorState) {
        // This will only occur if the user has performed a seek whilst in the error state. Update
        // the resume position so that if the user then retries, playback will resume from the
        // position to which they seeked.
        updateResumePosition();
      }
    }

    @Override
    public void onPlayerError(PlaybackException e) {
      String errorString = null;
      Throwable cause = e.getCause();
      // Only decoder initialization failures get a readable message; any other error leaves
      // errorString null.
      if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
        // Special case for decoder initialization failures.
        MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
            (MediaCodecRenderer.DecoderInitializationException) cause;
        // Without codec info, no suitable decoder was found: the message distinguishes a failed
        // decoder query, a missing secure decoder and a missing decoder for the MIME type.
        if (decoderInitializationException.codecInfo == null) {
          if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
            errorString = mParentActivity.getString(R.string.error_querying_decoders);
          } else if (decoderInitializationException.secureDecoderRequired) {
            errorString = mParentActivity.getString(R.string.error_no_secure_decoder,
                decoderInitializationException.mimeType);
          } else {
            errorString = mParentActivity.getString(R.string.error_no_decoder,
                decoderInitializationException.mimeType);
          }
        } else {
          // With codec info, a decoder existed but could not be created, so its name is shown.
          errorString = mParentActivity.getString(R.string.error_instantiating_decoder,
              decoderInitializationException.codecInfo.name);
        }
      }
      if (errorString != null) {
        showSnackbarMessage(errorString);
      }
      mInErrorState = true;
      // A live stream that fell behind its window cannot resume from the saved position, so it is
      // rebuilt from the default position; other errors keep the position and notify the listener,
      // which may receive a null message.
      if (mPlayer != null && !isBehindLiveWindow(mPlayer.getPlayerError())) {
        updateResumePosition();
        // Alert user about the problem
        if (mPlayerStateListener != null) {
          mPlayerStateListener.onPlaybackError(errorString);
        }
      } else {
        // Released first, so initPlayer has no stale position to save.
        releasePlayer();
        clearResumePosition();
        initPlayer();
      }
    }

    @Override
    @SuppressWarnings("ReferenceEquality")
    public void onTracksChanged(Tracks trackGroups) {
      // Reference comparison is enough because the player hands over a new Tracks object when
      // tracks change.
      if (trackGroups != mLastSeenTrackGroupArray) {
        if (mTrackSelector != null) {
          MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
              mTrackSelector.getCurrentMappedTrackInfo();
          if (mappedTrackInfo != null) {
            // Warns when video or audio tracks exist but no renderer on the device can play them.
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
              showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_video));
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
              showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_audio));
            }
          }
          // Only recorded when a selector exists, so callbacks during a rebuild are checked again
          // later.
          mLastSeenTrackGroupArray = trackGroups;
        }
      }
    }
  }


  /*******************************************************************************************************/
  /*
  Listeners that detect when a cast session becomes available or goes away, so that media can be
  sent to the receiver through its RemoteMediaClient.
  */

  private void setupCastListener() {
    // A single listener object is kept in a field so removeCastListener can unregister exactly it.
    mSessionManager = CastContext.getSharedInstance(mParentActivity).getSessionManager();
    mSessionManagerListener = new SessionManagerListener<CastSession>() {

      // Session end, failed start or resume, and suspension all return to local playback through
      // onApplicationDisconnected.
      @Override
      public void onSessionEnded(CastSession session, int error) {
        onApplicationDisconnected();
      }

      @Override
      public void onSessionResumed(CastSession session, boolean wasSuspended) {
        // Started and resumed sessions both send the current video to the receiver.
        onApplicationConnected(session);
      }

      @Override
      public void onSessionResumeFailed(CastSession session, int error) {
        onApplicationDisconnected();
      }

      @Override
      public void onSessionStarted(CastSession session, String sessionId) {
        onApplicationConnected(session);
      }

      @Override
      public void onSessionStartFailed(CastSession session, int error) {
        onApplicationDisconnected();
      }

      // The in-progress callbacks need no action; only final outcomes change what plays.
      @Override
      public void onSessionStarting(CastSession session) {

      }

      @Override public void onSessionEnding(CastSession session) {}

      @Override
      public void onSessionResuming(CastSession session, String sessionId) {
      }

      @Override
      public void onSessionSuspended(CastSession session, int reason) {
        onApplicationDisconnected();
      }

      private void onApplicationConnected(CastSession castSession) {
        try {
          // Stored first so loadRemoteMedia, which returns early on a null session, sees the new
          // session.
          mCastSession = castSession;

          if (mVideoInfo.getVideoUrl() != null) {
            // Creates a player if needed and pauses it if playing, so local playback stops before
            // the receiver takes over.
            updatePlayPauseButton();
            // set the initial instructions
            // on the receiver

            long mPlaybackPosition = mPlayer.getCurrentPosition() > 0 ? mPlayer.getCurrentPosition() : 0;
            loadRemoteMedia(mPlaybackPosition, true);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      private void onApplicationDisconnected() {
        // Restores the inline play button, then toggles the local player; a paused player in the
        // ready state stays paused.
        showCastingStatus(null);
        updatePlayPauseButton();
      }
    };

    prepareCastListener();
  }

  /**
   * Public so the host can register again after removeCastListener, for example when its screen
   * returns to the foreground.
   */
  public void prepareCastListener() {
    try {
      if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
        // Refreshes the session so a connection made while unregistered is noticed.
        mCastSession = mSessionManager.getCurrentCastSession();
        mSessionManager.addSessionManagerListener(
            mSessionManagerListener, CastSession.class);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void removeCastListener() {
    try {
      if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
        mSessionManager.removeSessionManagerListener(mSessionManagerListener,
            CastSession.class);
        // Clearing the session makes resumeVideo and play treat the player as local until a
        // session is found again.
        mCastSession = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadRemoteMedia(long position, boolean autoPlay) {
    // Nothing is sent without a session and a media client; the local player is left unchanged in
    // that case.
    if (mCastSession == null) {
      return;
    }
    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
    if (remoteMediaClient == null) {
      return;
    }
    // The receiver always autoplays, starting at the given position in milliseconds.
    MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
        .setAutoplay(true)
        .setPlayPosition(position)
        .build();
    remoteMediaClient.load(buildMediaInfo(), mediaLoadOptions);

    if (mIsInlinePlayer){
      // Stop player and show info message in textview
      mPlayerView.setVisibility(View.GONE);
      // Local playback is paused so only the receiver plays while its device name is shown.
      pause();

      showCastingStatus(mCastSession.getCastDevice().getFriendlyName());

      mProgressBar.setVisibility(View.GONE);
    }
    else{
      Intent intent = new Intent(mParentActivity, ExpandedControlsActivity.class);
      // CHROME_CAST is the request code, so the activity can recognise the result of the expanded
      // controls screen.
      mParentActivity.startActivityForResult(intent, CHROME_CAST);
    }
  }

  private MediaInfo buildMediaInfo() {
    try {
      // The video URL is the content ID the receiver loads; the stream is declared buffered and
      // typed as MP4.
      MediaInfo.Builder builder = new MediaInfo.Builder(mVideoInfo.getVideoUrl());

      com.google.android.gms.cast.MediaMetadata movieMetadata =
          new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);

      builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
          .setContentType("video/mp4");

      if (!TextUtils.isEmpty(mVideoInfo.getCaptionsUrl())) {
        ArrayList<MediaTrack> tracks = new ArrayList<>();
        // A single caption track with ID 1 is added when a captions URL exists, letting the
        // receiver show subtitles.
        tracks.add(new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
            .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
            .setContentId(mVideoInfo.getCaptionsUrl())
            .build());
        builder.setMediaTracks(tracks);
      }

      if (!TextUtils.isEmpty(mVideoInfo.getThumbnailUrl())) {
        movieMetadata.addImage(new WebImage(Uri.parse(mVideoInfo.getThumbnailUrl())));
      }
      String title = mVideoInfo.getVideoTitle();
      if (!TextUtils.isEmpty(title)) {
        // Titles longer than 40 characters are cut to 39 plus an ellipsis; a 50-character title
        // becomes 42 characters.
        if (title.length() > 40){
          title = title.substring(0,39)+"...";
        }

        movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, title);
      }

      builder.setMetadata(movieMetadata);

      return builder.build();

    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only when building failed, with the exception logged.
    return null;
  }
}
