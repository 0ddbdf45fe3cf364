/*
 * Stand-in for the Nativo SDK (a native-ad service, not rebuilt here): only the members the app
 * calls. Its ad server is replaced by the section URL the app configures: a JSON list of the
 * sponsored articles ({"ads": [{"ad_id", "title", "author", "date", "image", "article_url"}]}).
 */
package net.nativo.sdk.ntvcore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sponsored articles of each section URL, as fetched. */
public class NtvCache {
    private static final NtvCache INSTANCE = new NtvCache();
    private final Map<String, Section> mSections = new HashMap<>();

    public static NtvCache getInstance() {
        return INSTANCE;
    }

    public synchronized Section getSectionForUrl(String sectionUrl) {
        return mSections.computeIfAbsent(sectionUrl, url -> new Section());
    }

    /** Fetches the section's articles; the earlier ones stay when the fetch fails. */
    public Section load(String sectionUrl) {
        Section section = getSectionForUrl(sectionUrl);
        try (InputStream in = new URL(sectionUrl).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONArray ads = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("ads");
            List<NtvAdData> list = new ArrayList<>();
            for (int i = 0; i < ads.length(); i++) list.add(new NtvAdData(ads.getJSONObject(i)));
            section.mAds = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return section;
    }

    public static class Section {
        private volatile List<NtvAdData> mAds = new ArrayList<>();

        /** The article of the campaign; the placement (container hash) does not change it here. */
        public NtvAdData getAdByAdid(int campaignId, Integer containerHash) {
            for (NtvAdData ad : mAds) {
                if (ad.getAdId() == campaignId) return ad;
            }
            return null;
        }
    }
}
