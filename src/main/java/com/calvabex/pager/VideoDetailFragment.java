/*
 * Shows one story from the host StoryViewActivity's content list as a video detail page, with a
 * feature image at 40% of screen height, the title, and the description with HTML removed. The
 * fragment keeps only its position in that list. onCreateView and onClick each read the list from
 * the activity again and skip the item when the position is out of range. A tap on the play button
 * plays the video at once when Subscription.getStatus returns 2. Otherwise the pay meter model
 * decides whether a free view is counted, a meter dialog is shown, or a login flow starts.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.analytics.Blueconic;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;

public class VideoDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key holding the story's position in the activity's content list.
     */
    private static final String STORY_DATA_EXTRA = "resId";

    /**
     * Static, so one value is shared by every instance; while it is set, playVideo passes launch
     * source 3 instead of 0 to the player.
     */
    public static boolean isPush = false;

    /**
     * Zero-based index into StoryViewActivity.getContentList(), read once in onCreate.
     */
    private int mStoryNum;


    /**
     * Stores the index in the argument bundle, so getArguments returns it again when the system
     * recreates the fragment.
     */
    public static VideoDetailFragment newInstance(int num) {
        VideoDetailFragment f = new VideoDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Falls back to index 0 when the fragment was created without arguments.
        mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_detail_fragment, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.videoImage);
        ImageView playVideo = (ImageView) v.findViewById(R.id.playVideo);
        playVideo.setOnClickListener(this);
        // Casts the host activity, so attaching this fragment to any other activity type throws
        // ClassCastException.
        List<ContentTable.ContentItem> contentItemList = ((StoryViewActivity) getActivity()).getContentList();
        // size() >= mStoryNum + 1 is the bounds check: with 3 items, index 2 passes and index 3 is
        // skipped, which leaves the layout's default texts and no image.
        if (contentItemList != null && contentItemList.size() >= mStoryNum + 1) {
            ContentTable.ContentItem item = contentItemList.get(mStoryNum);

            String imagePath = item.getIconPath();

            loadFeatureImage(imageView, imagePath);

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(item.getTitle());

            TextView description = (TextView) v.findViewById(R.id.description);

            String descriptionStr = Utils.stripHTMLTags(item.getDescription());
            // Keeps the layout's own text when the stripped description is null or empty.
            if (!TextUtils.isEmpty(descriptionStr)) {
                description.setText(descriptionStr);
            }
        }

        // Runs whether or not an item was found and assumes the image's parent is a FrameLayout.
        // For example, a 2000 px tall screen gives an image 800 px high.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.height = (int) (UIUtils.getScreenHeight(getActivity()) * 0.4);
        imageView.setLayoutParams(layoutParams);

        return v;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.playVideo) {
            // Reads the list again at tap time with the same bounds check, rather than holding on
            // to the item from onCreateView.
            List<ContentTable.ContentItem> contentItemList = ((StoryViewActivity) getActivity()).getContentList();
            if (contentItemList != null && contentItemList.size() >= mStoryNum + 1) {
                final ContentTable.ContentItem item = contentItemList.get(mStoryNum);

                int subscriptionStatus = Subscription.getStatus(getContext(), item);
                // Status 2 bypasses the pay meter entirely; any other value goes through the meter
                // checks below.
                if (subscriptionStatus == 2) {
                    playVideo(item);
                } else {
                    // Without a pay meter the user is sent to login. With free content left, one
                    // free use is counted and the video plays, after the meter dialog if it is due.
                    if (PaymeterModel.getInstance().canUsePaymeter()) {
                        if (PaymeterModel.getInstance().canUseFreeContent()) {
                            // The free use is counted only when the dialog is dismissed; choosing
                            // login counts nothing and plays nothing.
                            if (PaymeterModel.getInstance().shallShowPaymeter()) {
                                new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                                    @Override
                                    public void onLoginButtonClicked() {
                                        showLoginPage(false);
                                    }

                                    @Override
                                    public void onPaymeterDismissed() {
                                        PaymeterModel.getInstance().incrementFreeContentUsedCount();
                                        playVideo(item);
                                    }
                                }).showNow(getActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                            } else {
                                PaymeterModel.getInstance().incrementFreeContentUsedCount();
                                playVideo(item);
                            }
                        } else {
                            // With free content used up, the dialog offers only login, and
                            // dismissing it plays nothing.
                            if (PaymeterModel.getInstance().shallShowPaymeter()) {
                                new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                                    @Override
                                    public void onLoginButtonClicked() {
                                        showLoginPage(false);
                                    }

                                    @Override
                                    public void onPaymeterDismissed() {
                                    }
                                }).showNow(getActivity().getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                            }
                        }
                    } else {
                        showLoginPage(false);
                    }
                }
            }
        }
    }

    /**
     * Glide ties the request to the view's lifecycle; exceptions thrown while starting the request
     * are printed and dropped, so the page still renders without the image.
     */
    public void loadFeatureImage(ImageView imageView, String imagePath) {
        try {
            Glide.with(imageView).load(imagePath).into(imageView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the item's section and hands both to the player activity; any exception is printed
     * and dropped, so a failed start leaves the user on this page.
     */
    private void playVideo(ContentTable.ContentItem item) {
        try {
            SectionHandler.NewsSection newsSection = SectionHandler.getSection(item.getSectionID());
            int launchedFrom = 0;
            if (VideoDetailFragment.isPush) {
                launchedFrom = 3;
            }
            VideoPlayerActivity.startActivity(getActivity(), launchedFrom, item, newsSection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the login routes in order: the subscription screen when IAP is on and login is not
     * enforced, then Piano browser login, then Auth0, then the login dialog. It returns true in
     * every case, even when no network stops the login. Every caller in this class passes false.
     */
    public boolean showLoginPage(boolean enforceLogin) {

        boolean showIap = IABConfig.useIAP(getActivity());
        if (!enforceLogin && showIap) {
            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
            // The Class object goes into the intent as a Serializable extra.
            intent.putExtra("CallerActivity", SectionFrontActivity.class);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            // Returns without starting a login when there is no network.
            if (!NetworkHelper.isNetworkConnected(getActivity(), true))
                return true;

            MFFragmentActivity.leaveCalled = true;
            ((MFApp) getActivity().getApplication()).doBrowserLogin(getActivity(), null, new BrowserLoginListener() {
                @Override
                public void onLoginSuccess() {
                    // Only a successful login is reported to Blueconic; a failure is ignored.
                    Blueconic.onLoginSuccess(getActivity());
                }

                @Override
                public void onLoginFailure() {
                }
            });
        } else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")){
            if (!NetworkHelper.isNetworkConnected(getActivity(), true))
                return true;

            // The current Auth0 login state from UserPrefs is passed along to doAuth0Login.
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) getActivity().getApplication()).doAuth0Login(getActivity(), new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else {
            // Fallback when the login type is empty or matches neither "piano" nor "auth0",
            // compared without regard to case.
            new LoginDialogFragment().show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }
        return true;
    }
}
