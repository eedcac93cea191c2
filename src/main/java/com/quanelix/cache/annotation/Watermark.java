/*
 * Describes one text watermark read from a JSON object: the pages it applies to, its text, font,
 * color, orientation and scale. It can also write the editable parts back to JSON. formatText
 * fills the text's @@token@@ placeholders for a given page and caches the result, which
 * fontSizeFor then measures, so call formatText before getPointSize or the raw text is sized
 * instead. getPointSize turns the pixel font size that fits the page into points, fitting the text
 * across the width, up the height or along the diagonal, depending on direction.
 */
package com.quanelix.cache.annotation;

import Snow.SnowURLEncoder;

import com.quanelix.common.utils.SnowLoggerFactory;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class Watermark implements Serializable {

    private static Logger logger = SnowLoggerFactory.getLogger(Watermark.class);
    /**
     * Direction values read by fontSizeFor; any value other than 0 or 1 takes the diagonal branch
     * there, not only 2.
     */
    public static final int DIRECTION_HORIZONTAL = 0;
    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_ANGLED = 2;

    /* JSON keys */
    protected final static String PAGES_KEY = "pages";
    protected final static String ALL_PAGES_KEY = "allPages";
    protected final static String TEXT_KEY = "text";
    protected final static String DYNAMIC_DATA_KEY = "dynamicData";
    protected final static String USERNAME_KEY = "username";
    protected final static String PRINT_TIME_KEY = "printTime";
    protected final static String FORMAT_KEY = "format";
    protected final static String FONT_KEY = "font";
    protected final static String COLOR_KEY = "color";
    protected final static String POSITION_KEY = "position";
    protected final static String VERTICAL_KEY = "vertical";
    protected final static String DIRECTION_KEY = "direction";
    protected final static String TRANSPARENCY_KEY = "transparency";
    protected final static String WIDTH_AT_TEN_PX_KEY = "widthAtTenPx";
    protected final static String ADMIN_CREATED_KEY = "adminCreated";
    protected final static String STRETCH_PERCENT_KEY = "stretchPercent";
    // EO JSON keys
    private static final long serialVersionUID = 1L;
    /**
     * Null until set or first read through getPages, which puts an empty list in its place.
     */
    private ArrayList<Integer> pages;
    private boolean allPages;
    private String text;
    private String font;
    private int vertical;
    private int direction;
    private String color;
    private boolean transparency;
    /**
     * Width of the text at a 10 px font; 0 makes fontSizeFor estimate it from the longest line
     * instead.
     */
    private int widthAtTenPx;
    private boolean adminCreated;
    /**
     * Scales the available length for horizontal and vertical text only; the angled calculation
     * does not use it.
     */
    private double stretchPercent = 1;
    /**
     * Last result of formatText, read by fontSizeFor, which copies text into it when it is null or
     * empty.
     */
    private String formattedText;
    //these are values taken from the dynamicData json object
    private String printTime = "";
    private String username = "";

    /**
     * Each key is read only when present and non-null, so a missing key keeps the field default. A
     * JSONException, such as a key holding the wrong type, is logged and stops parsing at that
     * point. Later fields keep their defaults, and the object is still built.
     */
    public Watermark(JSONObject json) {
        /* { 
         pages: number[] | null,
         allPages: boolean | null,
         text: string | null,
         dynamicData: {
         username: string | null,
         printTime: string | null
         } | null,
         format: {
         font: string | null,
         color: string | null
         } | null,
         position: {
         vertical: int | null,
         direction: int | null
         } | null,
         transparency: boolean | null,
         widthAtTenPx: int | null,
         adminCreated: boolean | null,
         stretchPercent: double | null
         } */

        try {

            if (!json.isNull(PAGES_KEY)) {
                pages = new ArrayList<Integer>();
                JSONArray pagesArr = json.getJSONArray(PAGES_KEY);
                for (int i = 0; i < pagesArr.length(); i++) {
                    pages.add(pagesArr.getInt(i));
                }
            }

            if (!json.isNull(ALL_PAGES_KEY)) {
                allPages = json.getBoolean(ALL_PAGES_KEY);
            }

            if (!json.isNull(TEXT_KEY)) {
                text = SnowURLEncoder.decodeURIComponent(json.getString(TEXT_KEY));
            }

            if (!json.isNull(DYNAMIC_DATA_KEY)) {
                JSONObject dynamicData = json.getJSONObject(DYNAMIC_DATA_KEY);
                if (!dynamicData.isNull(USERNAME_KEY)) {
                    username = dynamicData.getString(USERNAME_KEY);
                }
                if (!dynamicData.isNull(PRINT_TIME_KEY)) {
                    printTime = dynamicData.getString(PRINT_TIME_KEY);
                }
            }

            if (!json.isNull(FORMAT_KEY)) {
                JSONObject format = json.getJSONObject(FORMAT_KEY);
                if (!format.isNull(FONT_KEY)) {
                    font = format.getString(FONT_KEY);
                }
                if (!format.isNull(COLOR_KEY)) {
                    color = format.getString(COLOR_KEY);
                }
            }

            if (!json.isNull(POSITION_KEY)) {
                JSONObject position = json.getJSONObject(POSITION_KEY);
                if (!position.isNull(VERTICAL_KEY)) {
                    vertical = position.getInt(VERTICAL_KEY);
                }
                if (!position.isNull(DIRECTION_KEY)) {
                    direction = position.getInt(DIRECTION_KEY);
                }
            }

            if (!json.isNull(TRANSPARENCY_KEY)) {
                transparency = json.getBoolean(TRANSPARENCY_KEY);
            }

            if (!json.isNull(WIDTH_AT_TEN_PX_KEY)) {
                widthAtTenPx = json.getInt(WIDTH_AT_TEN_PX_KEY);
            }

            if (!json.isNull(ADMIN_CREATED_KEY)) {
                adminCreated = json.getBoolean(ADMIN_CREATED_KEY);
            }
            if (!json.isNull(STRETCH_PERCENT_KEY)) {
                stretchPercent = json.getDouble(STRETCH_PERCENT_KEY);
            }
            // stretchPercent defaults to 1 when it is missing or (nearly) 0.
            if (json.isNull(STRETCH_PERCENT_KEY) || stretchPercent < .0001) {
                stretchPercent = 1;
            }
        } catch (JSONException ex) {
            logger.error("Exception while creating watermark from JSON", ex);
        }
    } //EO constructor Watermark

    public boolean isAdminCreated() {
        return adminCreated;
    }

    public void setAdminCreated(boolean adminCreated) {
        this.adminCreated = adminCreated;
    }

    /**
     * The created list is kept in the field, so WatermarkCollection can iterate pages for a
     * watermark whose JSON had none.
     */
    public List<Integer> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        return pages;
    }

    /**
     * The argument must be an ArrayList or null; any other List implementation fails the cast with
     * ClassCastException.
     */
    public void setPages(List<Integer> pages) {
        this.pages = (ArrayList<Integer>) pages;
    }

    /**
     * Removes only the first entry equal to pageNo; the Integer is unboxed, so values are compared
     * rather than references. pages must be non-null here. Indexes already built by
     * WatermarkCollection are not updated.
     */
    public void removePage(int pageNo) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) == pageNo) {
                pages.remove(i);
                break;
            }
        }
    } //EO method removePage

    public boolean isAllPages() {
        return allPages;
    }

    public void setAllPages(boolean allPages) {
        this.allPages = allPages;
    }

    public String getText() {
        return text;
    }

    /**
     * Also stores the result in formattedText, so the next fontSizeFor call sizes this page's
     * text. pageNo and totalPages must be non-null, since both are unboxed or converted to
     * strings.
     */
    public String formatText(Integer pageNo, Integer totalPages, String docName) {
        /* note: pageNo is 0-based */
        formattedText = substituteTokens(pageNo, totalPages, docName);

        return formattedText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getVertical() {
        return vertical;
    }

    public void setVertical(int vertical) {
        this.vertical = vertical;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getColor() {
        return color;
    }

    /**
     * Parses the color as hexadecimal digits, so "FF0000" gives 16711680; a null or non-hex color
     * throws NumberFormatException.
     */
    public int getColorAsInt(){
        return Integer.parseInt(color, 16);
    }
    
    public void setColor(String color) {
        this.color = color;
    }

    public boolean isTransparency() {
        return transparency;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    /**
     * Writes text, stretchPercent, transparency, position, allPages, pages, widthAtTenPx and
     * format. adminCreated, username and printTime are not written. Returns null when org.json
     * rejects a value, for example a non-finite stretchPercent.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(TEXT_KEY, SnowURLEncoder.encodeURIComponent(text));
            result.put(STRETCH_PERCENT_KEY, stretchPercent);
            result.put(TRANSPARENCY_KEY, transparency);
            JSONObject position = new JSONObject();
            position.put(VERTICAL_KEY, vertical);
            position.put(DIRECTION_KEY, direction);
            result.put(POSITION_KEY, position);
            result.put(ALL_PAGES_KEY, allPages);
            result.put(PAGES_KEY, pages);
            result.put(WIDTH_AT_TEN_PX_KEY, widthAtTenPx);
            JSONObject format = new JSONObject();
            format.put(FONT_KEY, font);
            format.put(COLOR_KEY, color);
            result.put(FORMAT_KEY, format);
            return result;
        } catch (JSONException ex) {
            logger.error("Exception converting watermark to JSON", ex);
            return null;
        }

    } //EO method toJSON

    private String substituteTokens(Integer pageNo, Integer totalPages, String docName) {
        String result = text;
        DateFormat dtFormat = DateFormat.getDateTimeInstance();
        result = result.replaceAll("@@username@@", quoteReplacement(username))
                .replaceAll("/@/@username/@/@", "@@username@@")
                .replaceAll("@@pageNumber@@", ((Integer) (pageNo + 1)).toString())
                .replaceAll("/@/@pageNumber/@/@", "@@pageNumber@@")
                .replaceAll("@@totalPages@@", totalPages.toString())
                .replaceAll("/@/@totalPages/@/@", "@@totalPages@@")
                .replaceAll("@@printTime@@", quoteReplacement(printTime))
                .replaceAll("/@/@printTime/@/@", "@@printTime@@")
                .replaceAll("@@serverTime@@", quoteReplacement(dtFormat.format(new Date())))
                .replaceAll("/@/@serverTime/@/@", "@@serverTime@@")
                .replaceAll("@@documentName@@", quoteReplacement(docName))
                .replaceAll("/@/@documentName/@/@", "@@documentName@@");
        return result;
    } //EO method substituteTokens

    // values are inserted literally, so '$' and '\' are not taken as group references
    private static String quoteReplacement(String replacement) {
        return replacement == null ? null : Matcher.quoteReplacement(replacement);
    }
    
    /**
     * Angle of the page diagonal from the horizontal, in radians; a 612 x 792 page gives
     * atan(1.294), about 0.91. A zero width gives 0 instead of dividing by zero.
     */
    private double angleOf(int pageWidth, int pageHeight) {
        if (pageWidth == 0) {
            return Math.atan(0 / 1);
        }
        else {
            return Math.atan((double) pageHeight / pageWidth);
        }
    }
    //depending on the page, get the optimal size of the text so that it fits in the available space

    private int fontSizeFor(int pageWidth, int pageHeight, int DPI) {
        // The result is in page pixels; it falls back to 10 when any page dimension or the DPI is
        // 0, before the text is examined.
        if (pageWidth == 0 || pageHeight == 0 || DPI == 0) {
            return 10;
        }

        int result;
        if (formattedText == null || formattedText.isEmpty()) {
            formattedText = this.text;
        }
        String[] lines = formattedText.split("\n");
        int txtWidth = widthAtTenPx;
        if (txtWidth == 0) {
            int longestLineCnt = 0;
            for (int idx = 0; idx < lines.length; idx++) {
                if (lines[idx].length() > longestLineCnt) {
                    longestLineCnt = lines[idx].length();
                }
            }
            // Without a measured width, six pixels per character of the longest line is assumed,
            // so "CONFIDENTIAL" gives 72.
            txtWidth = longestLineCnt * 6;
        }

        // Empty text would leave txtWidth at 0 and divide by zero below.
        if (txtWidth == 0) {
            txtWidth = 10;
        }
        double txtHeightTotal = lines.length * 10;

        // A quarter inch at the given DPI is kept clear on each side; maxHeight starts at minus
        // both margins, so adding the page extent below gives the usable height.
        double margin = 0.25 * DPI;
        double maxHeight = -margin - margin;

        double fontSizeByWidth = 0;
        if (direction == DIRECTION_HORIZONTAL) {
            fontSizeByWidth = (pageWidth - margin - margin) * stretchPercent * 1;
            maxHeight += pageHeight;
        } else if (direction == DIRECTION_VERTICAL) {
            fontSizeByWidth = (pageHeight - margin - margin) * stretchPercent * 1;
            maxHeight += pageWidth;
        } else {
            // calculate as if there was a diagonal watermark going from the corner to the corner
            double angle = angleOf(pageWidth, pageHeight);
            // numerator is half the line height total, scaled by 0.85, over the text width. Twice
            // firstPart is taken off the diagonal, and firstPart grows with numerator, so taller
            // text gets a shorter usable length along the diagonal.
            double numerator = txtHeightTotal * 0.85 / 2 / txtWidth;
            double diagonal = Math.sqrt(Math.pow(pageWidth, 2) + Math.pow(pageHeight, 2));
            double firstPart = diagonal * numerator / (Math.pow(Math.tan(angle), -1) + 2 * numerator);
            double correctionByHeight = (diagonal - (firstPart * 2));
            fontSizeByWidth = -margin - margin + correctionByHeight;
        }
        //except for angled text, limit the font size by the available height

        double fontSizeResult = 10.0 * (fontSizeByWidth / txtWidth);
        double heightAvailable = fontSizeResult * lines.length;
        if (direction != DIRECTION_ANGLED && heightAvailable > maxHeight) {
            fontSizeResult = maxHeight / lines.length;
        }
        result = (int) Math.round(fontSizeResult);

        return result;
    } //EO method fontSizeFor

    /**
     * 72 * pixels / DPI converts to points with integer truncation, so 111 px at 100 DPI gives 79
     * pt. A DPI of 0 is treated as 72, where pixels and points are equal.
     */
    public int getPointSize(int pageWidth, int pageHeight, int DPI) {
        //utility method to return font size in points
        if (DPI == 0) {
            DPI = 72;
        }
        int fontSize = fontSizeFor(pageWidth, pageHeight, DPI);
        int result = 72 * fontSize / DPI;
        return result;
    }
}
