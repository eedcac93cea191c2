/*
 * Builds watermarks from a JSON array and indexes them once. All-pages watermarks go into one
 * list, and the rest into a map from each listed page number to their positions.
 * getWatermarksOnPage merges the two, and toJson writes back only the watermarks that still apply
 * to some page.
 */
package com.quanelix.cache.annotation;

import com.quanelix.common.utils.SnowLoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

public class WatermarkCollection implements Serializable {

    private static Logger logger = SnowLoggerFactory.getLogger(WatermarkCollection.class);
    /**
     * Positions in this list are the values stored in both indexes below, so entries must keep
     * their order.
     */
    private ArrayList<Watermark> watermarks = new ArrayList<>();
    private Map<Integer, List<Integer>> watermarksByPage = new HashMap<>();
    private ArrayList<Integer> allPagesIndexes = new ArrayList<>();

    /**
     * A watermark that is neither all-pages nor lists any page is stored but never indexed, so no
     * page lookup returns it. A page listed twice in one watermark gets that index twice.
     */
    public WatermarkCollection(JSONArray jsonWatermarksArr) {
        for (int i = 0; i < jsonWatermarksArr.length(); i++) {
            try {
                Watermark watermark = new Watermark(jsonWatermarksArr.getJSONObject(i));
                int idx = watermarks.size();
                watermarks.add(idx, watermark);
                if (watermark.isAllPages()) {
                    allPagesIndexes.add(idx);
                } else {
                    List<Integer> pages = watermark.getPages();
                    for (int j = 0; j < pages.size(); j++) {
                        List<Integer> pageWatermarks = watermarksByPage.get(pages.get(j));
                        if (pageWatermarks == null) {
                            pageWatermarks = new ArrayList<>();
                        }
                        pageWatermarks.add(idx);
                        watermarksByPage.put(pages.get(j), pageWatermarks);
                    }

                }
            } catch (JSONException ex) {
                // Watermark handles its own JSON errors, so this only catches an entry that is not
                // an object; that entry is skipped, and idx stays aligned with the list.
                logger.error("Exception parsing watermarks hash from JSON", ex);
            }
        }
    } //EO constructor WatermarkCollection

    public int size() {
        return watermarks.size();
    }

    public boolean hasWatermarksOnPage(int pagenum) {
        return !getWatermarksOnPage(pagenum).isEmpty();
    }

    /**
     * Returns a new list on each call: all-pages watermarks first, then the page's own, each in
     * input order. Page numbers match exactly as they appeared in the JSON.
     */
    public List<Watermark> getWatermarksOnPage(int pagenum) {
        List<Integer> pageWatermarks = watermarksByPage.get(pagenum);
        List<Watermark> result = new ArrayList<>();
        for (int i = 0; i < allPagesIndexes.size(); i++) {
            int watermarkIdx = allPagesIndexes.get(i);
            result.add(watermarks.get(watermarkIdx));
        }
        if (pageWatermarks != null) {
            for (int i = 0; i < pageWatermarks.size(); i++) {
                int watermarkIdx = pageWatermarks.get(i);
                result.add(watermarks.get(watermarkIdx));
            }
        }
        return result;
    }

    public JSONArray toJson() {
        JSONArray watermarksArr = new JSONArray();
        for (int i = 0; i < watermarks.size(); i++) {
            Watermark watermark = watermarks.get(i);
            // A watermark emptied by removePage is dropped here even though the page index still
            // holds it.
            if (watermark.isAllPages() || (!watermark.isAllPages() && !watermark.getPages().isEmpty())){
                if (watermark.toJson() != null) {
                    watermarksArr.put(watermark.toJson());
                }
            }
        }
        return watermarksArr;
    } //EO method toJson
}
