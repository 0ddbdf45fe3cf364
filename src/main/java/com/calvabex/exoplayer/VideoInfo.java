package com.calvabex.exoplayer;

/**
 * A video to play: its stream, title, thumbnail, captions and pre-roll ad tag.
 */
public class VideoInfo {
    private String mVideoUrl;
    private final String mVideoTitle;
    private String mThumbnailUrl;
    private String mAdTagUrl;
    private String mCaptionsUrl;

    public VideoInfo(String videoUrl, String videoTitle) {
        mVideoUrl = videoUrl;
        mVideoTitle = videoTitle;
    }

    public String getVideoUrl() { return mVideoUrl; }
    public void setVideoUrl(String videoUrl) { mVideoUrl = videoUrl; }
    public String getVideoTitle() { return mVideoTitle; }
    public String getThumbnailUrl() { return mThumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { mThumbnailUrl = thumbnailUrl; }
    /** The IMA ad tag of the pre-roll, null for none. */
    public String getAdTagUrl() { return mAdTagUrl; }
    public void setAdTagUrl(String adTagUrl) { mAdTagUrl = adTagUrl; }
    /** The captions (DFXP) file, null for none. */
    public String getCaptionsUrl() { return mCaptionsUrl; }
    public void setCaptionsUrl(String captionsUrl) { mCaptionsUrl = captionsUrl; }
}
