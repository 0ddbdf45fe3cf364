/*
 * Loads banner and full-screen (interstitial) ads through a fallback chain: a sold Google Ad
 * Manager unit first, then a remnant unit, then a Facebook ads placement. Each ad id is resolved
 * on its own through AdJSON, taking the section's JSON value when it is non-empty and the global
 * AppConfig JSON value otherwise. Banner loads hand the finished view to an AdLoadingListener.
 * Interstitial loads instead park the loaded ad in the static one-slot array interstitialAds,
 * which showFullPageAdIfRequired later shows once the persisted story view count reaches the
 * configured frequency. startInterstitialAdWaterfall must therefore run before anything can be
 * shown, and it does nothing while the slot is filled.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdLoadingListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

public class AdUtils implements AdLoadingListener {

	/**
	 * Prefix for log tags; each call appends a provider label such as "Google ad" or
	 * "FBBannerAd:".
	 */
	private static final String TAG = "Current Ad: ";

	public static final int MAX_ADS = 5;

	/**
	 * The listener built in initBannerAdWaterFall adds the delivered view here and clears the list
	 * in the same call, so the list never keeps entries across deliveries.
	 */
	public static ArrayList<View> bannerAdViews = new ArrayList<>();

	/**
	 * A single slot shared by both providers, holding a Google InterstitialAd, a Facebook
	 * InterstitialAd or null. Null means nothing is ready to show, and it lets
	 * startInterstitialAdWaterfall start a new load.
	 */
	private static final Object[] interstitialAds = new Object[1];



	/**
	 * Builds an Ad Manager request; AdManagerAdRequest extends AdRequest, so it serves both the
	 * banner and interstitial loaders. A non-empty profile id becomes the publisher-provided id.
	 * When CCPA settings exist, the rdp value and the IAB US privacy string go to the AdMob
	 * adapter as network extras.
	 */
	public static AdRequest createDFPAdRequest(Activity activity) {
		AdManagerAdRequest.Builder adRequest = new AdManagerAdRequest.Builder();

		String profileId = Blueconic.getProfileID(activity, true);
		if (!TextUtils.isEmpty(profileId)) {
			adRequest.setPublisherProvidedId(profileId);
		}

		CCPAHelper.Settings ccpaSetting = CCPAHelper.getSettings();
		if (ccpaSetting != null) {
			int rdpValue = ccpaSetting.rdpValue;
			String iabValueString = ccpaSetting.iabValue;
			Bundle extras = new Bundle();
			extras.putInt("rdp", rdpValue);
			extras.putString("IABUSPrivacy_String", iabValueString);
			adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return adRequest.build();

	}

	/**
	 * Resolves the four banner values field by field, so a section can override some and inherit
	 * the rest. Example: section JSON sets only dfp_code_sold "A" and global sets remnant "B" and
	 * placement "C"; the holder gets ("A", "B", "C", global size flag). Any exception is
	 * swallowed, and the caller then never gets a container.
	 */
	public static void initBannerAdWaterFall(final Context context, SectionHandler.NewsSection section, final onAdContainerReadyListener containerLoadingListener, final boolean isArticle) {
		try {

			//Get the dfp code from section, if not return from App config as a fallback
			AdJSON currentSectionAdConfig;
			// A null section or empty JSON gives an AdJSON whose fields are all "", so every
			// lookup below falls through to the global config.
			if (section != null && !TextUtils.isEmpty(section.mBannerAdJson)) {
				currentSectionAdConfig = new AdJSON(section.mBannerAdJson);
			} else {
				currentSectionAdConfig = new AdJSON("");
			}

			AdJSON globalAdConfig;
			if (!(TextUtils.isEmpty(AppConfig.getBannerAds()))) {
				globalAdConfig = new AdJSON(AppConfig.getBannerAds());
			} else {
				globalAdConfig = new AdJSON("");
			}

			String dfpCodeSold = "";
			if (!TextUtils.isEmpty(currentSectionAdConfig.getDFPCodeSold())) {
				dfpCodeSold = currentSectionAdConfig.getDFPCodeSold();
			} else {
				dfpCodeSold = globalAdConfig.getDFPCodeSold();
			}

			String dfpCodeRemnant = "";
			if (!TextUtils.isEmpty(currentSectionAdConfig.getDFPCodeRemnant())) {
				dfpCodeRemnant = currentSectionAdConfig.getDFPCodeRemnant();
			} else {
				dfpCodeRemnant = globalAdConfig.getDFPCodeRemnant();
			}

			String dfpCodeFacebook = "";
			if (!TextUtils.isEmpty(currentSectionAdConfig.getFBAdCode())) {
				dfpCodeFacebook = currentSectionAdConfig.getFBAdCode();
			} else {
				dfpCodeFacebook = globalAdConfig.getFBAdCode();
			}

			String isLarge = null;
			if (!TextUtils.isEmpty(currentSectionAdConfig.getSectionInlineLargeSize())) {
				isLarge = currentSectionAdConfig.getSectionInlineLargeSize();
			} else {
				isLarge = globalAdConfig.getSectionInlineLargeSize();
			}

			AdDataHolder adDataHolder = new AdDataHolder(dfpCodeSold, dfpCodeRemnant, dfpCodeFacebook, isLarge);

			//implement the listener to deliver the ready to be attached container to the view presented
			AdLoadingListener adReady = new AdLoadingListener() {
				@Override
				public void onAdReady(View containerToLoad, AdDataHolder holder) {
					if (containerToLoad instanceof AdView) {
						AdView adView = (AdView) containerToLoad;
						bannerAdViews.add(adView);
						containerLoadingListener.onAdContainerReady(adView);
					} else if (containerToLoad instanceof com.facebook.ads.AdView) {
						com.facebook.ads.AdView fbAdView = (com.facebook.ads.AdView) containerToLoad;
						bannerAdViews.add(fbAdView);
						containerLoadingListener.onAdContainerReady(fbAdView);
					}

					bannerAdViews.clear();
				}
			};

			startBannerAdWaterfall(context, adDataHolder, adReady, isArticle);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Starts at the first tier whose id is non-empty; later tiers are reached only through the
	 * failure handling in loadDFP. If all three ids are empty, nothing loads and the listener is
	 * never called.
	 */
	public static void startBannerAdWaterfall(Context context, AdDataHolder adDataHolder, AdLoadingListener sectionAdReady, Boolean isArticle) {
		try {
			if (!TextUtils.isEmpty(adDataHolder.getDFP1DAdUnit())) {
				loadDFP(context, adDataHolder, true, sectionAdReady, true, isArticle);
			} else if (!TextUtils.isEmpty(adDataHolder.getDFP2DAdUnit())) {
				loadDFP(context, adDataHolder, false, sectionAdReady, true, isArticle);
			} else if (!TextUtils.isEmpty(adDataHolder.getPlacementID())) {
				loadFBAd(context, adDataHolder, sectionAdReady, true, isArticle);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param addListener       Notify the Listener
	 * @param isArticle         flag for loading ads in the Article view
	 */
	public static void loadDFP(Context context, final AdDataHolder adDataHolder, final boolean isSoldUnit, final AdLoadingListener adLoadingListener, final boolean addListener, Boolean isArticle) {
		// Size rules: on phones, article views use 320x50. Other phone views use the size flag:
		// "1" gives 300x250, "0" gives 320x50, and anything else uses the banner_ad_width/height
		// resources. On 7-inch tablets the size is 468x60, and on larger tablets 728x90; both drop
		// to 320x50 when the context is a StoryViewActivity in landscape.
		final AdView adView = new AdView(context);

		try {
			int orientation = context.getResources().getConfiguration().orientation;
			boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

			adView.setAdUnitId(isSoldUnit ? adDataHolder.getDFP1DAdUnit() : adDataHolder.getDFP2DAdUnit());

			if (MFApp.isPhone()) {

				if (isArticle) {
					adView.setAdSize(new AdSize(320, 50));
				} else {
					int width = 320;
					int height = 50;
					// A non-numeric flag makes parseInt throw; the outer catch then treats this
					// tier as failed and moves to the next one.
					if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
						width = 300;
						height = 250;
					} else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
						width = 320;
						height = 50;
					} else {
						width = context.getResources().getInteger(R.integer.banner_ad_width);
						height = context.getResources().getInteger(R.integer.banner_ad_height);
					}

					// When both resource values are 0, the view is given full-width, auto-height
					// sizing instead of a fixed size.
					if (height == 0 && width == 0) {
						adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
					} else {
						adView.setAdSize(new AdSize(width, height));
					}
				}

			} else {

				if (MFApp.is7InchTab()) {
					if (!(context instanceof StoryViewActivity)
							|| !isLandscape) {
						DisplayMetrics metrics = context.getResources().getDisplayMetrics();

						Utils.log("Density: " + metrics.density + " - ht: " + metrics.heightPixels + " wd: " + metrics.widthPixels);

						// This check only writes a log line; 468x60 is set below whether or not it
						// passes.
						if (metrics.density * 600 > metrics.widthPixels)
						{
							Utils.log("Using phone banner ad. 900x90 doesn't fit here");
						}


						adView.setAdSize(new AdSize(468, 60));
					} else {
						adView.setAdSize(new AdSize(320, 50));
					}
				} else {
					if (!(context instanceof StoryViewActivity)
							|| !isLandscape) {
						adView.setAdSize(new AdSize(728, 90));
					} else {
						adView.setAdSize(new AdSize(320, 50));
					}
				}
			}

			// The context must be an Activity for this cast to succeed. A ClassCastException lands
			// in the catch below and falls through to the next tier.
			final AdRequest adRequest = createDFPAdRequest((Activity) context);
			adView.loadAd(adRequest);
			adView.setTag(adRequest);

			// When false, no failure fallback and no onAdReady delivery happen. Every call in this
			// class passes true.
			if (addListener) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {

						// The fallback order is sold (DFP1), then remnant (DFP2), then Facebook,
						// skipping any tier whose id is empty.
						if (isSoldUnit) {

							Log.w(TAG + "Google ad", "Google ad 1 failed.");

							if (!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit)) {
								loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
							} else if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
								loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
							}
						} else {

							Log.w(TAG + "Google ad", "Google ad 2 failed.");

							if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
								loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
							}
						}
					}

					@Override
					public void onAdLoaded() {

						if (isSoldUnit) {
							Log.w(TAG + "Google ad", "Google ad 1 loaded.");
						} else {
							Log.w(TAG + "Google ad", "Google ad 2 loaded.");
						}

						// Delivery happens only on success, so the listener receives at most the
						// one tier that loaded.
						if (adLoadingListener != null) {
							adLoadingListener.onAdReady(adView, adDataHolder);
						}
					}

					@Override
					public void onAdOpened() {
						// A tap is recorded in both analytics pipelines, with provider "DFP".
						Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
								.add(FBAnalytics.Param.AD_TYPE, "Banner")
								.add(FBAnalytics.Param.AD_PROVIDER, "DFP").build());

						super.onAdOpened();
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Mirrors onAdFailedToLoad so that errors thrown while setting up (size parsing, the
			// Activity cast) continue down the same sold, remnant, Facebook chain.
			if (isSoldUnit) {

				Log.w(TAG + "Google ad", "Google ad 1 failed.");

				if (!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit)) {
					loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
				} else if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
					loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
				}
			} else {

				Log.w(TAG + "Google ad", "Google ad 2 failed.");

				if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
					loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
				}
			}
		}
	}


	/**
	 * @param addListener       Notify the Listener
	 * @param isArticle         flag for loading ads in the Article view
	 */
	public static void loadFBAd(Context context, AdDataHolder adDataHolder, AdLoadingListener adLoadingListener, final boolean addListener, boolean isArticle) {
		// Facebook sizing follows the DFP rules, with one difference: a phone non-article view
		// with an empty or unrecognised size flag leaves adSize null. The Facebook tablet sizes
		// are 90 high rather than 60 or 90 wide-format sizes.
		int orientation = context.getResources().getConfiguration().orientation;
		boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

		com.facebook.ads.AdSize adSize = null;

		if (MFApp.isPhone()) {
			if (isArticle) {
				adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
			} else {
				try {
					// Only "1" and "0" choose a size here; a parse failure is printed, leaves
					// adSize null, and no Facebook ad is created.
					if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
						adSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
					} else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
						// If Extra Large is set to false, use standard 50 size
						adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		} else {
			if (MFApp.is7InchTab()) {
				if ((context instanceof StoryViewActivity) && isLandscape) {
					adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
				} else {
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();

					Utils.log("Density: " + metrics.density + " - ht: " + metrics.heightPixels + " wd: " + metrics.widthPixels);

					if (metrics.density * 600 > metrics.widthPixels)
					{
						Utils.log("Using phone banner ad. 900x90 doesn't fit here");
					}


					adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
				}
			} else {
				if ((context instanceof StoryViewActivity) && isLandscape) {
					adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
				} else {
					adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
				}
			}
		}

		// With no size chosen, nothing loads and the listener is never called, which ends the
		// banner chain.
		if (adSize != null) {
			final com.facebook.ads.AdView facebookAd = new com.facebook.ads.AdView(context, adDataHolder.mPlacementID, adSize);


			if (addListener) {
				try {
					com.facebook.ads.AdView.AdViewLoadConfig adViewLoadConfig = facebookAd.buildLoadAdConfig().withAdListener(new com.facebook.ads.AdListener() {
						@Override
						public void onError(Ad ad, AdError adError) {
							// Facebook is the last tier, so an error here is only logged and the
							// caller receives no container.
							Log.w(TAG + "FBBannerAd:", "FB banner ad not loaded." + adError.getErrorMessage());
						}

						@Override
						public void onAdLoaded(Ad ad) {
							Log.w(TAG + "FBBannerAd:", "FB banner ad loaded.");

							if (adLoadingListener != null) {
								adLoadingListener.onAdReady(facebookAd, adDataHolder);
							}
						}

						@Override
						public void onAdClicked(Ad ad) {
							Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
							FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
									.add(FBAnalytics.Param.AD_TYPE, "Banner")
									.add(FBAnalytics.Param.AD_PROVIDER, "Facebook").build());
						}

						@Override
						public void onLoggingImpression(Ad ad) {

						}
					}).build();
					facebookAd.loadAd(adViewLoadConfig);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Counts story views and shows the held interstitial when the count reaches the frequency. The
	 * frequency comes from the section's "app_content_freq", and falls back to AppConfig when that
	 * value is empty or unparsable. Example: frequency 3 and stored count 1 give 2, which is
	 * saved; the next call gives 3, which shows the ad and saves 0. If no ad is held, the count
	 * keeps rising, so the first call after a load shows it.
	 */
	public static void showFullPageAdIfRequired(Activity activity, SectionHandler.NewsSection section) {
		try {
			// Sections without interstitial JSON never show an ad and never touch the count.
			if ((section != null && !TextUtils.isEmpty(section.mInterstitialAdJson))) {

				String interstitialAdJson = section.mInterstitialAdJson;
				int photos_per_ad = 0;
				try {
					JSONObject jsonObject = new JSONObject(interstitialAdJson);
					String appContentFrequency = jsonObject.optString("app_content_freq");
					if (!TextUtils.isEmpty(appContentFrequency)) {
						photos_per_ad = Integer.parseInt(appContentFrequency);
					} else {
						photos_per_ad = AppConfig.getPhotosPerAd();
					}
				} catch (Exception e) {
					photos_per_ad = AppConfig.getPhotosPerAd();
				}


				// A frequency of zero or below turns the feature off and leaves the stored count
				// unchanged.
				if (photos_per_ad > 0) {
					int viewCount = UserPrefs.getStoryViewCount() + 1; // Increment
					if (viewCount >= photos_per_ad) {
						Object ad = interstitialAds[0];
						if (ad != null) {
							if (ad instanceof InterstitialAd) {
								((InterstitialAd) ad).show(activity);
							} else if (ad instanceof com.facebook.ads.InterstitialAd) {
								((com.facebook.ads.InterstitialAd) ad).show();
							}

							// Emptying the slot lets the next startInterstitialAdWaterfall call
							// load a replacement.
							interstitialAds[0] = null; // Prevent reshowing

							viewCount = 0;
						}
					}

					// Store viewCount again
					UserPrefs.setStoryViewCount(viewCount);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the sold, remnant and Facebook ids the same way as the banner path, then starts at
	 * the first non-empty DFP id and otherwise goes to the Facebook placement. The size flag is
	 * passed as "" because interstitials have no size choice.
	 */
	public static void startInterstitialAdWaterfall(Activity activity, SectionHandler.NewsSection section) {


		try {

			Object ad = interstitialAds[0];
			if (ad != null) {
				// Returning early here keeps a loaded but unshown ad from being replaced.
				return; // User has not viewed the ad yet. Return.
			}

			AdJSON currentSectionAdConfig;
			if (section != null && !TextUtils.isEmpty(section.mInterstitialAdJson)) {
				currentSectionAdConfig = new AdJSON(section.mInterstitialAdJson);
			} else {
				currentSectionAdConfig = new AdJSON("");
			}

			AdJSON globalAdConfig;
			if (!TextUtils.isEmpty(AppConfig.getInterstitialAds())) {
				globalAdConfig = new AdJSON(AppConfig.getInterstitialAds());
			} else {
				globalAdConfig = new AdJSON("");
			}

			String dfpCodeSold = "";
			if (!TextUtils.isEmpty(currentSectionAdConfig.getDFPCodeSold())) {
				dfpCodeSold = currentSectionAdConfig.getDFPCodeSold();
			} else {
				dfpCodeSold = globalAdConfig.getDFPCodeSold();
			}

			String dfpCodeRemnant = "";
			if (!TextUtils.isEmpty(currentSectionAdConfig.getDFPCodeRemnant())) {
				dfpCodeRemnant = currentSectionAdConfig.getDFPCodeRemnant();
			} else {
				dfpCodeRemnant = globalAdConfig.getDFPCodeRemnant();
			}

			String dfpCodeFacebook = "";
			if (!TextUtils.isEmpty(currentSectionAdConfig.getFBAdCode())) {
				dfpCodeFacebook = currentSectionAdConfig.getFBAdCode();
			} else {
				dfpCodeFacebook = globalAdConfig.getFBAdCode();
			}

			final AdDataHolder adDataHolder = new AdDataHolder(dfpCodeSold, dfpCodeRemnant, dfpCodeFacebook, "");
			//Load the ad now.
			if (!TextUtils.isEmpty(dfpCodeSold)) {
				loadDFPInterstitial(activity, adDataHolder, true);
			} else if (!TextUtils.isEmpty(dfpCodeRemnant)) {
				loadDFPInterstitial(activity, adDataHolder, false);
			} else {
				loadFBInterstitial(activity, adDataHolder);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * On load, the ad is stored in the shared slot and given a full-screen callback. A load
	 * failure on the sold unit retries with the remnant unit, and a failure on the remnant unit
	 * goes to Facebook.
	 */
	private static void loadDFPInterstitial(Activity activity, AdDataHolder adDataHolder, boolean isSoldUnit) {
		String adUnitIn = isSoldUnit ? adDataHolder.getDFP1DAdUnit() : adDataHolder.getDFP2DAdUnit();
		InterstitialAd.load(activity, adUnitIn, createDFPAdRequest(activity), new InterstitialAdLoadCallback() {

			@Override
			public void onAdLoaded(InterstitialAd ad) {

				if (isSoldUnit) {
					Log.w(TAG + "Google Interstitial Ad", "Google ad 1 loaded.");
				} else {
					Log.w(TAG + "Google Interstitial Ad", "Google ad 2 loaded.");
				}

				interstitialAds[0] = ad;
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when fullscreen content is dismissed.
						// Make sure to set your reference to null so you don't
						// show it a second time.
						Log.d(TAG + "Google Interstitial Ad", "The ad was dismissed.");
						// Clearing the slot after dismissal keeps the same ad from being shown
						// twice and allows a new load.
						interstitialAds[0] = null;
					}

					@Override
					public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
						// Called when fullscreen content failed to show.
						// Make sure to set your reference to null so you don't
						// show it a second time.

						interstitialAds[0] = null;

						if (isSoldUnit) {
							Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
							loadDFPInterstitial(activity, adDataHolder, false);
						} else {
							Log.w(TAG + "Google Interstitial Ad", "Google ad 2 failed.");
							loadFBInterstitial(activity, adDataHolder);
						}
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when fullscreen content is shown.
						if (isSoldUnit) {
							Log.w(TAG + "Google Interstitial Ad", "Google ad 1 loaded.");
						} else {
							Log.w(TAG + "Google Interstitial Ad", "Google ad 2 loaded.");
						}
					}
				});


			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				// Handle the error
				if (isSoldUnit) {
					Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
					loadDFPInterstitial(activity, adDataHolder, false);
				} else {
					Log.w(TAG + "Google Interstitial Ad", "Google ad 2 failed.");
					loadFBInterstitial(activity, adDataHolder);
				}
			}
		});
	}

	private static void loadFBInterstitial(Activity activity, AdDataHolder adDataHolder) {
		// Facebook is the last interstitial tier: the slot is filled only in onAdLoaded, and
		// errors are only logged.
		final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(activity, adDataHolder.getPlacementID());

		interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {

			}

			@Override
			public void onInterstitialDismissed(Ad ad) {

			}

			@Override
			public void onError(Ad ad, AdError adError) {
				Log.w(TAG + "Facebook Interstitial", "Facebook ad failed: " + adError.getErrorMessage());
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Log.w(TAG + "Facebook Interstitial", "Facebook ad loaded.");

				interstitialAds[0] = interstitialAd;
			}

			@Override
			public void onAdClicked(Ad ad) {
				Analytics.logEvent("Advertisement Tapped", "Selection", "Full Page");
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
						.add(FBAnalytics.Param.AD_TYPE, "Full Page")
						.add(FBAnalytics.Param.AD_PROVIDER, "Facebook").build());
			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		}).build());
	}


	/**
	 * Returns limit + 1 positions in ascending order, with the largest on top of the stack.
	 * Example: from 3, step 5, limit 2 gives [3, 8, 13], so pop() yields 13 first. A limit of 0 or
	 * below gives only [from].
	 */
	public static Stack<Integer> getAdPositions(int from, int step, int limit) {
		Stack<Integer> mAdsPositions = new Stack<>();

		// First ad at 'from', then 'limit' more ads, each 'step' after the previous one
		mAdsPositions.push(from);
		for (int i = 0; i < limit; i++) {
			mAdsPositions.push(mAdsPositions.lastElement() + step);
		}

		return mAdsPositions;
	}

	/**
	 * Empty instance implementation; the static loaders take their AdLoadingListener as a
	 * parameter instead of using this one.
	 */
	@Override
	public void onAdReady(View view, AdDataHolder mAdDataHolder) {

	}


	/**
	 * Carries one load's sold unit, remnant unit, Facebook placement and size flag through the
	 * fallback chain. The same holder is passed to each retry. loadDFP and loadFBAd read the
	 * fields directly, where "1" means large and "0" means standard.
	 */
	public static class AdDataHolder {

		private String mDFP1DAdUnit;
		private String mDFP2DAdUnit;
		private String mPlacementID;
		private String mIsLarge;

		public AdDataHolder(String mDFP1DAdUnit, String mDFP2DAdUnit, String mPlacementID, String isLarge) {
			super();

			this.mDFP1DAdUnit = mDFP1DAdUnit;
			this.mDFP2DAdUnit = mDFP2DAdUnit;
			this.mPlacementID = mPlacementID;

			this.mIsLarge = isLarge;
		}

		public String getDFP1DAdUnit() {
			return mDFP1DAdUnit;
		}

		public void setDFP1DAdUnit(String mDFP1DAdUnit) {
			this.mDFP1DAdUnit = mDFP1DAdUnit;
		}

		public String getDFP2DAdUnit() {
			return mDFP2DAdUnit;
		}

		public void setDFP2DAdUnit(String mDFP2DAdUnit) {
			this.mDFP2DAdUnit = mDFP2DAdUnit;
		}

		public String getPlacementID() {
			return mPlacementID;
		}

		public void setPlacementID(String mPlacementID) {
			this.mPlacementID = mPlacementID;
		}

		public String getLarge() {
			return mIsLarge;
		}

		public void setLarge(String mIsLarge) {
			this.mIsLarge = mIsLarge;
		}
	}

	/**
	 * Parses a config JSON into four strings. Fields start as "", so empty or unparsable input
	 * leaves every getter returning "", and parse errors are printed rather than thrown.
	 */
	private static class AdJSON {
		private String sDFPCodeSold = "";
		private String sDFPCodeRemnant = "";
		private String sFBAdCode = "";
		private String sSectionInlineLargeSize = "";

		public AdJSON(String section_json_string) {
			try {
				if (!TextUtils.isEmpty(section_json_string)) {
					JSONObject obj = new JSONObject(section_json_string);
					this.sDFPCodeSold = obj.optString("dfp_code_sold");
					this.sDFPCodeRemnant = obj.optString("dfp_code_remnant");
					// The same placement key is read for both the banner and the interstitial
					// configs.
					this.sFBAdCode = obj.optString("fb_android_section_inline_pid");
					this.sSectionInlineLargeSize = obj.optString("section_inline_large_size");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public String getDFPCodeSold() {
			return sDFPCodeSold;
		}

		public String getDFPCodeRemnant() {
			return sDFPCodeRemnant;
		}

		public String getFBAdCode() {
			return sFBAdCode;
		}

		public String getSectionInlineLargeSize() {
			return sSectionInlineLargeSize;
		}
	}


}
