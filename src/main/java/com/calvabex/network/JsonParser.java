/*
 * Turns server JSON into section records and content records. Section feeds are read whole into a
 * string and parsed with org.json. The response's config is passed to AppConfig, and each category
 * becomes a SectionTable.Section. Content feeds are streamed with JsonReader one item at a time
 * into ContentTable.ContentItem objects, with each item's nested media kept as a JSON string.
 * Errors are printed and the method returns null or skips the entry, and parseSuccess is set once
 * a content feed has been read through.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Every one of these keys must be present in a category, including several that
     * readSectionJson never reads. If any one is absent, the whole category comes back as null.
     */
    private static final String[] requiredCategoryFields = {
            "id", "orderflag", "parent_id", "my_mf", "use_feature_story",
            "prod_code", "name", "label", "ipad_label", "banner_ad_code",
            "banner_ad_width", "banner_ad_height", "atype", "parser_type",
            "uri", "device", "ipad_catorder", "ipadtemplate",
            "inline_ad_frequency", "icon_uri"};
    /**
     * Set to true by parseContent once a content list has been read without an IOException or
     * JSONException.
     */
    boolean parseSuccess = false;

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    /**
     * Returns null instead of throwing when a required key is absent or a value has the wrong JSON
     * type. The numeric flags arrive as strings and are parsed, so any non-zero value, such as
     * "1", means true.
     */
    public static SectionTable.Section readSectionJson(JSONObject feed) {
        SectionTable.Section section = new SectionTable.Section();
        try {
            // All required keys are checked before any value is read.
            for(String field: requiredCategoryFields)
                if(!feed.has(field))
                    throw new JSONException("Missing category field: " + field);
            section.setSectionId(feed.getInt("id"));
            section.setParentId(Integer.parseInt(feed.getString("parent_id")));
            section.setFavorite(Integer.parseInt(feed.getString("my_mf"))!=0);
            section.setUseFeatureStory(Integer.parseInt(feed.getString("use_feature_story"))!=0);
            section.setProductCode(feed.getString("prod_code"));
            section.setSectionName(feed.getString("name"));
            section.setSectionLabel(Utils.stripHTMLTags(feed.getString("label")));
            section.setSectionAType(feed.getString("atype"));
            section.setParserType(feed.getString("parser_type"));
            section.setSourceUri(feed.getString("uri"));
            section.setIconUrl(feed.getString("icon_uri"));
            section.setDevice(feed.getString("device"));
            // optString gives an empty string when these keys are absent, so they are optional,
            // unlike the required keys above.
            section.setVideoChatInfo(feed.optString("video_chat"));
            section.setExtraInfo(feed.optString("extra"));
            section.setInlineAdFrequency(Integer.parseInt(feed.getString("inline_ad_frequency")));
            // isNull is true both for a missing key and for an explicit JSON null. For the video,
            // banner, native and interstitial ads either case stores an empty string, while the
            // DFP banner is just left unset.
            if(!feed.isNull("phone_dfp_banner"))
                section.setDfpBannerAd(feed.getString("phone_dfp_banner"));
            if(!feed.isNull("video_ads"))
                section.setPrerollAdUrl(feed.getString("video_ads"));
            else
                section.setPrerollAdUrl("");

            if(!feed.isNull("banner_ads"))
                section.setBannerAds(feed.getString("banner_ads"));
            else
                section.setBannerAds("");
            if(!feed.isNull("native_ads"))
                section.setNativeAds(feed.getString("native_ads"));
            else
                section.setNativeAds("");
            if(!feed.isNull("interstitial_ads"))
                section.setInterstitialAds(feed.getString("interstitial_ads"));
            else
                section.setInterstitialAds("");
            return section;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads the whole stream as UTF-8 and joins its lines with no separator, which keeps JSON
     * meaning intact because line breaks between tokens are only whitespace. Closing the stream is
     * attempted in every case, and a read error gives null.
     */
    private String parseString(InputStream in) {
        String response = null;
        try {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buffer.readLine()) != null)
                sb.append(line);
            response = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if(in!=null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Gives null when the stream cannot be read or when its text is not a JSON object.
     */
    private JSONObject parseJSON(InputStream in) {
        String response = parseString(in);
        if(response!=null) {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Bad sections come back from readSectionJson as null and are left out, like elements that
     * are not objects.
     */
    private ArrayList<SectionTable.Section> parseSectionList(JSONArray sectionList){
        ArrayList<SectionTable.Section> sections = new ArrayList<>(0);
        for (int i = 0; i < sectionList.length(); i++) {
            try {
                // getJSONObject throws for an element that is not an object; the exception is
                // caught below, so the loop moves on to the next index.
                SectionTable.Section section = readSectionJson(sectionList.getJSONObject(i));
                if (section != null)
                    sections.add(section);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sections;
    }

    /**
     * Expects {"response": {"config": {...}, "categories": [...]}}. The config goes to AppConfig
     * before the categories are read, so if the categories array is missing the method returns
     * null but the new config is already applied.
     */
    public ArrayList<SectionTable.Section> parseSections(InputStream in) {
        JSONObject sectionJson = parseJSON(in);
        if(sectionJson!=null) {
            try {
                JSONObject response = sectionJson.getJSONObject("response");
                JSONObject config = response.getJSONObject("config");
                AppConfig.readFromJson(config);
                return parseSectionList(response.getJSONArray("categories"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rebuilds the media array as a JSON string holding only the listed keys, each value trimmed;
     * all other keys are skipped. At most 100 objects are kept. A feed with 150 entries still has
     * all 150 read, which keeps the reader in step, but entries 101 to 150 are dropped.
     */
    private String parseMedia(JsonReader reader) throws IOException, JSONException {
        JSONArray mediaArray = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            JSONObject mediaObject = new JSONObject();
            while (reader.hasNext()){
                String fieldName= reader.nextName();
                // A null value is left out of the object. It can only be seen once its name is read.
                if(reader.peek() == JsonToken.NULL){
                    reader.skipValue();
                    continue;
                }
                // JsonReader's nextString also returns a number token in its string form, so a
                // numeric duration is stored as text.
                switch (fieldName) {
                    case "media":
                        mediaObject.put("media",reader.nextString().trim());
                        break;
                    case "share_url":
                        mediaObject.put("share_url", reader.nextString().trim());
                        break;
                    case "dfxp":
                        mediaObject.put("dfxp", reader.nextString().trim());
                        break;
                    case "thumbnail":
                        if(reader.peek() == JsonToken.NULL)
                            reader.skipValue();
                        else
                            mediaObject.put("thumbnail", reader.nextString().trim());
                        break;
                    case "type":
                        mediaObject.put("type", reader.nextString().trim());
                        break;
                    case "duration":
                        if(reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            break;
                        }
                        mediaObject.put("duration", reader.nextString().trim());
                        break;
                    case "caption":
                        // A caption that cannot be read as a string is stored as an empty caption
                        // rather than failing the media entry.
                        try {
                            mediaObject.put("caption",reader.nextString().trim());
                        }catch (Exception e){
                            mediaObject.put("caption", "");
                            e.printStackTrace();
                        }
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            if(mediaArray.length()<100)
                mediaArray.put(mediaObject);
            reader.endObject();
        }
        reader.endArray();
        return mediaArray.toString();
    }

    /**
     * A lighter pass used when only the first image is wanted: the whole object is consumed, but
     * only icon_uri is kept.
     */
    private ContentTable.ContentItem parseFirstImage(JsonReader reader, boolean discardCategoryID) throws IOException {
        reader.beginObject();
        ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
        contentItem.setUseOffset(true);
        while (reader.hasNext())
        {
            String fieldName = reader.nextName();
            if(reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (fieldName) {
                case "icon_uri":
                    contentItem.setIconPath(reader.nextString().trim());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return contentItem;
    }

    /**
     * Maps one content object onto a ContentItem, trimming every string value. Keys not listed are
     * skipped, and so are null values, except that a null sub_category_id, category_id or paid
     * explicitly resets that field to 0 or false.
     */
    private ContentTable.ContentItem parseContentItem(JsonReader reader, boolean discardCategoryID) throws IOException, JSONException {
        reader.beginObject();
        ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
        contentItem.setUseOffset(true);
        while (reader.hasNext())
        {
            String fieldName = reader.nextName();
            if(reader.peek() == JsonToken.NULL){
                reader.skipValue();
                switch (fieldName) {
                    case "sub_category_id":
                        contentItem.setSubSectionId(0);
                        break;
                    case "category_id":
                        contentItem.setSectionId(0);
                        break;
                    case "paid":
                        contentItem.setIsPaid(false);
                        break;
                }
                continue;
            }
            switch (fieldName) {
                case "id":
                    // nextLong also parses a quoted number, so an id sent as a string still reads.
                    contentItem.setContentId(reader.nextLong());
                    break;
                case "title":
                    contentItem.setTitle(reader.nextString().trim());
                    break;
                case "content":
                    contentItem.setContent(reader.nextString().trim());
                    break;
                case "icon_uri":
                    contentItem.setIconPath(reader.nextString().trim());
                    break;
                case "category_id":
                    // With discardCategoryID, the feed's category is dropped and the section id is
                    // forced to 0.
                    if(discardCategoryID) {
                        reader.skipValue();
                        contentItem.setSectionId(0);
                    }
                    else
                        contentItem.setSectionId(reader.nextLong());
                    break;
                case "author":
                    contentItem.setAuthor(reader.nextString().trim());
                    break;
                case "uri":
                     contentItem.setUrl(reader.nextString().trim());
                    break;
                case "pub_date":
                    try {
                        // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
                        // Any other text is caught here, so the publish date stays unset and the
                        // item is still kept.
                        contentItem.setPubDate(Timestamp.valueOf(reader.nextString().trim()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "sub_category_id":
                    contentItem.setSubSectionId(reader.nextLong());
                    break;
                case "parent_id":
                    contentItem.setParentId(reader.nextLong());
                    break;
                case "description":
                    contentItem.setDescription(reader.nextString().trim());
                    break;
                case "media":
                    // The nested media array is stored on the item as a JSON string rather than as
                    // objects.
                    contentItem.setMediaList(parseMedia(reader));
                    break;
                case "priority":
                    contentItem.setPriority(reader.nextInt());
                    break;
                case "sticky":
                    // Any positive number, such as 1 or 5, marks the item sticky; 0 or a negative
                    // number does not.
                    int priVal = reader.nextInt();
                    contentItem.setIsSticky(priVal>0);
                    break;
                case "subtype":
                    contentItem.setSubType(reader.nextString().trim());
                    break;
                case "assetid":
                    contentItem.setAssetId(reader.nextString().trim());
                    break;
                case "share_url":
                    contentItem.setShareUrl(reader.nextString().trim());
                    break;
                case "type":
                    contentItem.setType(reader.nextString().trim());
                    break;
                case "caption":
                    try {
                        contentItem.setCaption(reader.nextString().trim());
                    }catch (Exception e){
                        contentItem.setCaption("");
                        e.printStackTrace();
                    }
                    break;
                case "paid":
                    // As with sticky, any value above 0 marks the item paid.
                    int paidVal = reader.nextInt();
                    contentItem.setIsPaid(paidVal>0);
                    break;
                case "comments_url":
                    contentItem.setCommentsUrl(reader.nextString().trim());
                    break;
                case "daiApiKey":
                    contentItem.setDaiApiKey(reader.nextString().trim());
                    break;
                case "daiAssetKey":
                    contentItem.setDaiAssetKey(reader.nextString().trim());
                    break;
                case "dfxp":
                    contentItem.setDfxpUrl(reader.nextString().trim());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return contentItem;
    }

    /**
     * Expects {"response": {"content": [...]}}. Only the first name at each level is looked at; if
     * it is not the expected one, its value is skipped, as are the keys after it. Without
     * loadFirstImageOnly every item is kept, with its feed index from 0 as sort order.
     */
    private ArrayList<ContentTable.ContentItem> parseContentList(JsonReader reader, boolean discardCategoryID, boolean loadFirstImageOnly) throws IOException, JSONException {
        // Counts only the items added, starting at 0, so the first item gets sort order 0.
        int contentIdx = 0;
        ArrayList<ContentTable.ContentItem> outList = new ArrayList<>(0);
        reader.beginObject();
        if(reader.hasNext()){
            String fieldName = reader.nextName();
            if(fieldName.equals("response")) {
                reader.beginObject();
                if(reader.hasNext()) {
                    fieldName = reader.nextName();
                    if(fieldName.equals("content")) {
                        reader.beginArray();
                        while (reader.hasNext())
                        {
                            // Stop at the first item that has an icon
                            if(loadFirstImageOnly) {
                                ContentTable.ContentItem contentItem = parseFirstImage(reader, discardCategoryID);
                                // Items without an icon are dropped. If no item has one, the whole
                                // array is read and an empty list is returned.
                                if(!TextUtils.isEmpty(contentItem.getIconPath())) {
                                    outList.add(contentItem);
                                    // The reader is closed here and the rest of the feed is left
                                    // unread.
                                    reader.close();
                                    return outList;
                                }
                            }
                            else {
                                ContentTable.ContentItem contentItem = parseContentItem(reader, discardCategoryID);
                                contentItem.setSortOrder(contentIdx++);
                                outList.add(contentItem);
                            }
                        }
                        reader.endArray();
                    }
                    else
                        reader.skipValue();
                }
                // Keys after the first are not read.
                while (reader.hasNext()) {
                    reader.nextName();
                    reader.skipValue();
                }
                reader.endObject();
            }
            else
                reader.skipValue();
        }
        // Drains any remaining top-level keys so that endObject can close the root object.
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
        return outList;
    }

    /**
     * Streams the feed with JsonReader, so the content list is never held as one string. It
     * returns null on an IOException or JSONException, leaving parseSuccess as it was. Closing the
     * reader and then the stream is attempted whether or not parsing succeeded.
     */
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream in, boolean discardCategoryID, boolean firstImageOnly) {
        Utils.log("NetworkHelper","parseContent");
        JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            ArrayList<ContentTable.ContentItem> outList = parseContentList(reader, discardCategoryID, firstImageOnly);
            parseSuccess = true;
            return outList;
        } catch (IOException | JSONException e) {
            Utils.log("NetworkHelper","Error in parseContentList");
            e.printStackTrace();
        }
        finally{
            try {
                reader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
