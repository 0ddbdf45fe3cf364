/*
 * Keeps one shared, observable home-screen list built from alerts, the chosen sections and a
 * trimmed set of each section's stored content items. When the list is missing or stale,
 * getContentListAsync starts a thread that hands each type 2 section to a pool for a network
 * update. The last task to finish calls prepareContentList, which reads the local tables, builds
 * the list and notifies observers. Within the refresh interval it only re-notifies. isDownloading,
 * lastUpdated and the list are read and written by the UI thread and these background threads.
 */
package com.calvabex.myhome_section;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.model.AlertTableModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHomeSectionModel extends Observable {
	private final ExecutorService executorService;
	/**
	 * Read once from the hide_alerts config key; false when the config is empty or fails to parse.
	 */
	private final boolean showAlerts;
	/**
	 * Configured item count per section: 3 by default on phones and 6 on tablets, and 0 when the
	 * config is empty or fails to parse.
	 */
	private final int   minItems;
	/**
	 * 120000 ms; a list older than this is downloaded again by getContentListAsync.
	 */
	private final int   UPDATE_INTERVAL = 2 * 60 * 1000;
	/**
	 * Sections in display order. Ids saved by the user are added without a null check, so later
	 * loops skip null entries; this stays null when no source gave any ids.
	 */
	private ArrayList<SectionHandler.NewsSection> sectionList;
	/**
	 * Built by prepareContentList: alerts, the Integer 2 marker, each section followed by its
	 * items, then the "ADD_SECTION" string.
	 */
	private ArrayList<Object> myHomeSectionContentList;
	/**
	 * Milliseconds of the last build that changed the list; zero makes the next
	 * getContentListAsync download.
	 */
	private long lastUpdated;
	private boolean isDownloading = false;
	// Counted by the download threads together.
	private final AtomicInteger runningDownloads = new AtomicInteger();
	private long downloadStartTime;
	private static MyHomeSectionModel myHomeSectionHelper;

	private MyHomeSectionModel() {
		executorService = Executors.newCachedThreadPool();
		runningDownloads.set(0);
		downloadStartTime = 0;
		int min = 0;
		boolean showAlerts = false;

		String config = AppConfig.getMyHomeConfig();
		if (!TextUtils.isEmpty(config)) {
			try {

				JSONObject myHomeConfig = new JSONObject(config);
				if(MFApp.isPhone()){
					String s = myHomeConfig.optString("min_items");
					// A missing, empty or non-positive min_items gives 3. A non-numeric value
					// throws and is caught at the end, leaving min at 0, alerts hidden and no
					// sections loaded.
					min = (!TextUtils.isEmpty(s) && Integer.parseInt(s) > 0) ? Integer.parseInt(s) : 3;
				}
				else{
					String s;
					try {
						// getString throws when min_items_tablet is absent, which falls back to
						// min_items; the tablet default is 6.
						s = myHomeConfig.getString("min_items_tablet");
					} catch (Exception e) {
						s = myHomeConfig.optString("min_items");
					}
					min = (!TextUtils.isEmpty(s) && Integer.parseInt(s) > 0) ? Integer.parseInt(s) : 6;
				}

				//default show alerts is true
				showAlerts = true;
				try {
					String s = myHomeConfig.optString("hide_alerts");
					// Only the value 1 hides alerts; a non-numeric value is logged and alerts stay
					// shown.
					if (!TextUtils.isEmpty(s) && Integer.parseInt(s) == 1) {
						showAlerts = false;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				String myHomeUserSectionIds = UserPrefs.getMyHomeUserSectionIds();
				// Ids saved by saveUserHomeSections as a JSON array take precedence over the
				// configured section_ids.
				if (!TextUtils.isEmpty(myHomeUserSectionIds)) {
					JSONArray userIds = new JSONArray(myHomeUserSectionIds);
					if (userIds.length() > 0) {
						sectionList = new ArrayList<>();
						for (int i = 0; i < userIds.length(); i++) {
							int id = userIds.getInt(i);
							sectionList.add(SectionHandler.getSection(id));
						}
					}
				}

				// Configured ids are used only when the user saved none. Unlike saved ids, they
				// skip unknown ids, non-positive ids and sections that have subsections.
				if (sectionList == null || sectionList.size() == 0) {
					JSONArray sectionIds = myHomeConfig.getJSONArray("section_ids");
					if (sectionIds.length() > 0) {
						sectionList = new ArrayList<>();
						for (int i = 0; i < sectionIds.length(); i++) {
							String s = sectionIds.getString(i);
							if (!TextUtils.isEmpty(s) && Integer.parseInt(s) > 0) {
								int id = Integer.parseInt(s);
								SectionHandler.NewsSection section = SectionHandler.getSection(id);
								if (null != section && (section.mSubSectionList == null || section.mSubSectionList.size() == 0)) {
									sectionList.add(section);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.showAlerts = showAlerts;
		this.minItems = min;
	}


	public static MyHomeSectionModel getInstance() {
		// Sections are loaded if needed before looking for a type 17 section; without one, no
		// model is created and callers get null.
		if (SectionHandler.getSectionList() == null) {
			SectionHandler.initSections(MFApp.getContext(), null);
		}
		if (SectionHandler.findSectionByType(17) == null) return null;

		// Created on first use; later calls return the same instance, whose settings were read
		// once.
		if (myHomeSectionHelper == null) {
			myHomeSectionHelper = new MyHomeSectionModel();
		}
		return myHomeSectionHelper;
	}

	public MyHomeSectionModel forceRefresh() {
		// Also refreshes the alert model. Zeroing lastUpdated makes the next getContentListAsync
		// download whatever the list's age.
		AlertTableModel.getInstance().forceRefresh();
		lastUpdated = 0;
		return this;
	}


	public ArrayList<NewsSection> getSectionList() {
		return sectionList;
	}

	public void saveUserHomeSections(Context context, ArrayList<NewsSection> sectionList) {
		this.sectionList = sectionList;
		lastUpdated = 0;
		// Starts a new download with the new list before the ids are saved.
		getContentListAsync(context);

		int itemsCount = sectionList.size();
		StringBuilder events = new StringBuilder();
		JSONArray ids = new JSONArray();
		for (int i = 0; i < itemsCount; i++) {
			NewsSection section = sectionList.get(i);
			if (section != null) {
				// Null sections are left out of the saved ids and the analytics events.
				ids.put(section.mSectionId);
				FBAnalytics.logEvent(
						new FBAnalytics.EventBuilder("MyHomeSectionAdded")
						.add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
						.add("item_id", String.valueOf(i))
						.build());
				WhizGoogleAnalytics.logEvent("MyHome", "Section", section.mLabel);
				events.append(section.mLabel);
				if (i < itemsCount - 1) {
					events.append(",");
				}
			}
		}
		// The constructor reads these ids back the next time the model is created.
		UserPrefs.setMyHomeUserSectionIds(ids.toString());
		FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHome").add("item_name","Save").build());
		WhizGoogleAnalytics.logEvent("MyHome","SectionList",events.toString());
		WhizGoogleAnalytics.logEvent("MyHome","Save",null);
	}

	public MyHomeSectionModel getContentListAsync(Context context) {
		long currentTimeMillis = new Date().getTime();
		// Example: a list last updated at 100000 ms is 150000 ms old at 250000 ms, above 120000,
		// so a download starts; at 200000 ms it only notifies.
		if (lastUpdated == 0 || currentTimeMillis - lastUpdated > UPDATE_INTERVAL) {
			if (!isDownloading) {
				// Set here, so a second call before the thread runs starts no other download.
				isDownloading = true;
				new Thread(getClass().getName()) {
					@Override
					public void run() {
						Log.d(getClass().getSimpleName(), "getContentListAsync() STARTING DOWNLOADS");
						downloadAllSectionsData(context);
					}
				}.start();
			}
		} else {
			// The Handler binds to the calling thread's Looper, so this must run on a thread that
			// has one, and observers run there. They get no argument here, while
			// prepareContentList passes lastUpdated.
			Handler handler = new Handler();
			handler.post(() -> {
				setChanged();
				notifyObservers();
			});
		}
		return this;
	}

	private void downloadAllSectionsData(Context context) {
		if (SectionHandler.getSectionList() == null) {
			SectionHandler.initSections(context, null);
		}
		// Only type-2 sections without subsections are downloaded. With none, the list is built
		// at once.
		boolean downloadStarted = false;
		if (sectionList != null && sectionList.size() > 0) {
			isDownloading = true;
			downloadStartTime = System.currentTimeMillis();

			for (NewsSection thisSection : sectionList) {
				// Sections with subsections or of other types are not downloaded, though
				// prepareContentList may still list them.
				if (thisSection != null && (thisSection.mSubSectionList == null || thisSection.mSubSectionList.size() <= 0)) {
					if (thisSection.mSectionType == 2) {
						NewsSection section = thisSection;
						downloadStarted = true;
						// Counted when the task is handed on, not when it starts.
						runningDownloads.incrementAndGet();
						executorService.execute(() -> {
							// Does no network work when the stored data for the section is still
							// fresh.
							downloadSectionContent(context, section);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The task that brings the count to zero builds the list on its own
							// pool thread, so observers are notified from that thread.
							if (runningDownloads.decrementAndGet() == 0) {
								Log.d(getClass().getSimpleName(), "downloadAllSectionsData(): " + (System.currentTimeMillis() - downloadStartTime) + " Ms");
								prepareContentList(context,true);
							}
						});
					}
				}
			}
		}
		// With no type 2 section to download, or no sections at all, the list is built right away
		// on the download thread.
		if (!downloadStarted) {
			prepareContentList(context, true);
		}
	}

	private void prepareContentList(Context context, boolean isNotify) {
		try {
			if (SectionHandler.getSectionList() == null) {
				SectionHandler.initSections(context, null);
			}

			// Kept true while building, so isDownloading() and getContentListAsync report busy;
			// the finally block clears it even when building throws.
			isDownloading = true;
			ArrayList<Object> contentList = new ArrayList<>();

			int alertCount = 0;
			if (isShowAlerts()) {
				// Alerts go first, so alertCount is also the index where the Integer 2 marker is
				// inserted below.
				ArrayList<AlertTableItem> alerts = AlertTableModel.getInstance().getAlerts(false);
				if (alerts != null) {
					contentList.addAll(alerts);
					alertCount = alerts.size();
				}
			}

			if (sectionList != null && sectionList.size() > 0) {
				for (NewsSection section : sectionList) {
					// Null sections and sections with subsections are left out of the list
					// entirely.
					if (section == null || section.mSubSectionList != null && section.mSubSectionList.size() > 0) {
						continue;//subsections are not handled
					}

					if (section.mSectionType == 2) {
						// Reads what is stored locally; the downloads before this only update that
						// store.
						ArrayList<ContentItem> items = getLocalContent(section);
						if (items != null && items.size() > 0) {
							// The first item's type decides the item count for the whole section.
							int type = items.get(0).getType();
							boolean isSpecialType = type == 1 ||
									type == 2 ||
									type == 3 ||
									type == 5;
							contentList.add(section);

							boolean isPhone = MFApp.isPhone();
							boolean isTablet = !isPhone;
							boolean isLandscape = (isTablet && (context.getResources().getConfiguration().orientation
									== Configuration.ORIENTATION_LANDSCAPE));

							int itemsCount = items.size();
							boolean useFeatureStory = section.mUseFeatureStory && (type == 0);
							// Example: on a portrait tablet with minItems 6, three stored items
							// and no feature story, getMinItems returns 4, so one blank
							// ContentItem is appended and four items follow the section.
							int minItems = getMinItems(useFeatureStory, isSpecialType, isTablet, isLandscape, itemsCount);

							if (itemsCount < minItems) {
								for (int i = itemsCount; i < minItems; i++) {
									items.add(new ContentItem());
								}
							}
							contentList.addAll(items.subList(0, minItems));
						} else {
							// A type 2 section with nothing stored still appears, without items.
							contentList.add(section);
						}
					} else if (section.mSectionType == 13 || (section.mSectionType == 10
							&& !TextUtils.isEmpty(section.mUrl) && section.mUrl.equals("forecast"))) {
						// The weather returned here is stored in mExtraInfo only when it is not
						// null, so a null result keeps the value set earlier.
						Weather.WeatherInfo weatherInfo = WeatherModel.getInstance().getWeatherImmediate(null);
						if (weatherInfo != null) {
							section.mExtraInfo = weatherInfo;
						}
						contentList.add(section);
					} else {
						contentList.add(section);
					}
				}
			}

			// An empty build leaves the previous list in place. Example with two alerts and one
			// section of four items: alert, alert, 2, section, four items, "ADD_SECTION".
			if (contentList.size() > 0) {
				contentList.add(alertCount, Integer.valueOf(2));
				contentList.add(contentList.size(), "ADD_SECTION");

				// lastUpdated moves only when the content differs, so an unchanged rebuild still
				// notifies, but with the old timestamp.
				if (isContentChanged(contentList)) {
					this.myHomeSectionContentList = contentList;
					lastUpdated = new Date().getTime();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isDownloading = false;
			setChanged();
			// Observers receive lastUpdated boxed as a Long, even after a failed build.
			notifyObservers(lastUpdated);
		}
	}

	private boolean isContentChanged(ArrayList<Object> newList) {
		// A zero lastUpdated, no earlier list or a different length always counts as changed.
		if (lastUpdated == 0 || myHomeSectionContentList == null || myHomeSectionContentList.size() !=
				newList.size()) {
			return true;
		} else {
			int size = newList.size();
			for (int i = 0; i < size; i++) {
				Object newObj = newList.get(i);
				Object oldObj = myHomeSectionContentList.get(i);
				if (newObj instanceof Integer) {
					// An identity check is enough for the marker: Integer.valueOf(2) comes from
					// the Integer cache, so both builds hold the same object.
					if (!(oldObj instanceof Integer) || newObj != oldObj) return true;
				} else if (newObj instanceof String) {
					if (!(oldObj instanceof String) || !(newObj.equals(oldObj))) return true;
				} else if (newObj instanceof AlertTableItem) {
					if (!(oldObj instanceof AlertTableItem) || !(newObj.equals(oldObj))) return true;
				} else if (newObj instanceof NewsSection) {
					// Sections match by id and content items by asset id; objects of any other
					// class are not compared.
					if (!(oldObj instanceof NewsSection) || (((NewsSection) newObj).mSectionId != ((NewsSection) oldObj).mSectionId))
						return true;
				} else if (newObj instanceof ContentItem) {
					if (!(oldObj instanceof ContentItem)) return true;
					else {
						if (!(((ContentItem) newObj).getAssetId().equals(((ContentItem) oldObj).getAssetId())))
							return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isShowAlerts() {
		return showAlerts;
	}

	private void downloadSectionContent(Context context, NewsSection section) {
		Log.d(getClass().getSimpleName(), "START downloadSectionContent(): section = [" + section + "]");
		// The time stored in SectionTable for this section; Utils.isUpdateNeeded decides from it
		// whether to fetch again.
		long expiryTimeMillis = new SectionTable().getLastUpdated(section.mSectionId);
		if (Utils.isUpdateNeeded(expiryTimeMillis)) {
			Log.d(getClass().getSimpleName(), "DONE downloadSectionContent(): section = [" + section + "]");
			NetworkHelper.getSectionContents(context, section, false);
		}
	}

	private ArrayList<ContentItem> getLocalContent(NewsSection section) {
		ContentTable contentTable = new ContentTable();
		return contentTable.getAllContentList(section.mSectionId, false);
	}

	/**
	 * Returns how many items a section shows: the configured count rounded up to a multiple of
	 * requiredItems and limited by how many items are stored. requiredItems is 1 for ordinary
	 * sections on phones, 3 for types 1, 2, 3 and 5 on landscape tablets, and 2 in every other
	 * case.
	 */
	private int getMinItems(boolean useFeatureStory, boolean isSpecialType, boolean isTablet, boolean isLandscape, int itemsCount) {
		int min = this.minItems;
		int requiredItems;
		if (!isTablet) {
			if (isSpecialType) {
				requiredItems = 2;
			} else {
				requiredItems = 1;
			}
		} else {
			//for tablet
			if (isLandscape && isSpecialType) {
				requiredItems = 3;
			} else {
				requiredItems = 2;
			}
		}

		// On a phone with requiredItems 1 and fewer items than configured, all stored items are
		// shown without padding.
		if (requiredItems == 1 && itemsCount < min) {
			return itemsCount;
		}

		if (itemsCount < min) {
			min = itemsCount;
		}
		// Example: two stored items of a special type on a landscape tablet give 3, so one blank
		// is padded. On a portrait tablet with a feature story and two items, the result drops to
		// 1.
		if (itemsCount <= requiredItems) {
			if (isTablet && !isLandscape && useFeatureStory) {
				requiredItems = 1;
			}
			min = requiredItems;
		} else {
			if (isTablet && itemsCount < min) {
				min = itemsCount;
			}
			// round up to a full row
			while (min % requiredItems != 0) {
				min++;
			}
			// Example: on a portrait tablet with minItems 6 and ten items, 6 is already a multiple
			// of 2, and a feature story lowers it to 5.
			if (isTablet && !isLandscape && useFeatureStory) {
				min--;
			}
		}

		return min;
	}

	/**
	 * Rebuilds synchronously on the caller's thread from stored data, without downloading, then
	 * notifies.
	 */
	public void recreateContentList(Context context) {
		prepareContentList(context,true);
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Null until the first non-empty build. This returns the model's own list, which later builds
	 * replace rather than change.
	 */
	public ArrayList<Object> getContentList() {
		return myHomeSectionContentList;
	}
}
