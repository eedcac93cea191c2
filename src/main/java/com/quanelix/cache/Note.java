/*
 * Holds one note on a document: the author, the text, an index flag, creation and modification
 * dates, and an edit state. A note is built either from a Note XML element or from the strings of
 * the five-argument constructor, and each path fills its own pair of date fields. The getters and
 * formatters then pick between the two pairs in a fixed order. setText, markEdited, touch and
 * clearState move the edit state and stamp dates, and compareTo orders notes newest first.
 */
package com.quanelix.cache;

import Snow.SnowURLEncoder;

import com.quanelix.common.utils.SnowLoggerFactory;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Note implements Serializable, Comparable {
  private static Logger logger = SnowLoggerFactory.getLogger(Note.class);
  /**
   * These are the values held in editState. A note starts at NONE, and getStateName maps 0, 1 and
   * 2 to edited, none and created.
   */
  public static final int EDITED = 0;
  public static final int NONE = 1;
  public static final int CREATED = 2;
  public static final String TAG_NOTE_TEXT = "noteText";
  public static final String TAG_CREATE_DATE = "createDate";
  public static final String TAG_USER_ID = "userID";
  public static final String TAG_MODIFIED = "modified";
  public static final String TAG_MODIFY_DATE = "modifyDate";
  public static final String TAG_IDX_FLAG = "idxFlag";
  private final SimpleDateFormat shortDateFormat;
  /**
   * Only the XML constructor sets this format to UTC. In a note from the five-argument constructor
   * it keeps the default time zone.
   */
  private final SimpleDateFormat longDateFormat;
  private final SimpleDateFormat jsonDateFormat;
  private String userId;
  private Date createDate;
  private Date jsonCreateDate;
  private Date modifyDate;
  private Date jsonModifyDate;
  private int editState;
  private String indexFlag;
  private String text;

  /**
   * Reads the first element of each name found anywhere under the node, and a missing element
   * leaves its field null. userID and noteText are trimmed and URL-decoded, while idxFlag is only
   * trimmed.
   */
  public Note(Node noteNode) throws ParseException {
    this.shortDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm aa zZ");
    this.longDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa zZ");
    this.jsonDateFormat = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss zzz");
    this.editState = 1;
    String userId = null;
    Date createDate = null;
    Date modifyDate = null;
    String text = null;
    String idxFlag = null;
    Element noteElement = (Element)noteNode;
    this.longDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    NodeList userIdNodeList = noteElement.getElementsByTagName("userID");
    if (userIdNodeList.getLength() > 0) {
      userId = SnowURLEncoder.decodeURIComponent(userIdNodeList.item(0).getTextContent().trim());
    }

    NodeList createDateNodeList = noteElement.getElementsByTagName("createDate");
    if (createDateNodeList.getLength() > 0) {
      String dateText = createDateNodeList.item(0).getTextContent().trim();

      try {
        // Tries the pattern with seconds first, then the one without. If both fail, the second
        // ParseException leaves the constructor.
        createDate = this.longDateFormat.parse(dateText);
      } catch (Exception e) {
        logger.trace("Error formatting Note created date; falling back to legacy UTC format", e);
        createDate = this.shortDateFormat.parse(dateText);
      }
    }

    NodeList modifyDateNodeList = noteElement.getElementsByTagName("modifyDate");
    if (modifyDateNodeList.getLength() > 0) {
      String dateText = modifyDateNodeList.item(0).getTextContent().trim();

      try {
        modifyDate = this.longDateFormat.parse(dateText);
      } catch (Exception e) {
        logger.trace("Error formatting Note modified date; falling back to legacy UTC format", e);
        modifyDate = this.shortDateFormat.parse(dateText);
      }
    }

    NodeList noteTextNodeList = noteElement.getElementsByTagName("noteText");
    if (noteTextNodeList.getLength() > 0) {
      text = SnowURLEncoder.decodeURIComponent(noteTextNodeList.item(0).getTextContent().trim());
    }

    NodeList idxFlagNodeList = noteElement.getElementsByTagName("idxFlag");
    if (idxFlagNodeList.getLength() > 0) {
      idxFlag = idxFlagNodeList.item(0).getTextContent().trim();
    }

    this.userId = userId;
    this.createDate = createDate;
    this.modifyDate = modifyDate;
    this.text = text;
    this.indexFlag = idxFlag;
  }

  /**
   * Dates must match jsonDateFormat. The literal "null" as modifyDate means no edit. Values go to
   * the json* fields. If parsing fails, the dates stay unset and the note is dated now.
   */
  public Note(String userId, String createDate, String modifyDate, String text, String indexFlag) {
    this.shortDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm aa zZ");
    this.longDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm:ss aa zZ");
    this.jsonDateFormat = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss zzz");
    this.editState = 1;
    Date cDate = null;
    Date mDate = null;
    this.userId = userId;
    this.text = text;
    this.indexFlag = indexFlag;

    try {
      cDate = this.jsonDateFormat.parse(createDate);
      if (!"null".equals(modifyDate)) {
        mDate = this.jsonDateFormat.parse(modifyDate);
      }

      this.jsonCreateDate = cDate;
      this.jsonModifyDate = mDate;
    } catch (ParseException pe) {
      logger.error("Error parsing note from JSON", pe);
      ensureCreateDate();
    }

  }

  /**
   * Fills only createDate, so a note already holding jsonCreateDate still formats that date.
   * NoteCollection calls this before writing createDate.
   */
  public void ensureCreateDate() {
    if (this.createDate == null) {
      this.createDate = new Date();
    }

  }

  public String getUserId() {
    return this.userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Prefers the JSON date over createDate, the reverse of getNoteDate. With neither set it returns
   * the literal "null", the same text the five-argument constructor treats as an absent
   * modifyDate.
   */
  public String formatCreateDate() {
    if (this.jsonCreateDate != null) {
      return this.longDateFormat.format(this.jsonCreateDate);
    } else if (this.createDate != null) {
      return this.longDateFormat.format(this.createDate);
    } else {
      return "null";
    }
  }

  /**
   * Prefers modifyDate, so once touch stamps an edited note, its new time wins over
   * jsonModifyDate.
   */
  public String formatModifyDate() {
    if (this.modifyDate != null) {
      return this.longDateFormat.format(this.modifyDate);
    } else if (this.jsonModifyDate != null) {
      return this.longDateFormat.format(this.jsonModifyDate);
    } else {
      return "null";
    }
  }

  public Date getNoteDate() {
    // Returns a copy, preferring createDate. With neither date set it throws NullPointerException,
    // and so do compareTo and sorting.
    return this.createDate != null ? (Date)this.createDate.clone() : (Date)this.jsonCreateDate.clone();
  }

  public void markEdited() {
    this.editState = 0;
  }

  public String getText() {
    return this.text;
  }

  public String getIndexFlag() {
    return this.indexFlag;
  }

  /**
   * Counts as an edit only when earlier text exists, differs from the new text, and the state is
   * still NONE; jsonModifyDate then becomes now. Replacing null text, or making a second change,
   * leaves the state and date alone.
   */
  public void setText(String text) {
    if (this.text != null && !this.text.equals(text) && this.editState == 1) {
      this.editState = 0;
      this.jsonModifyDate = new Date();
    }

    this.text = text;
  }

  /**
   * Compares the other note's date to this one, which reverses natural order. If this note is
   * older the result is positive, so sorting puts newer notes first.
   */
  public int compareTo(Object otherObject) {
    Note otherNote = (Note)otherObject;
    return otherNote.getNoteDate().compareTo(this.getNoteDate());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Note:\n");
    sb.append("UserId: ");
    sb.append(this.userId);
    sb.append("\n");
    sb.append("Date (UTC) : ");
    sb.append(this.longDateFormat.format(this.getNoteDate()));
    sb.append("\n");
    sb.append("Text: ");
    sb.append(this.text);
    sb.append("\n");
    return sb.toString();
  }

  /**
   * Writes the modified date under the key editDate. Dates use jsonDateFormat, which no code here
   * gives a time zone. A JSONException is logged, and the partly filled object is still returned.
   */
  public JSONObject toJson() {
    JSONObject doc = new JSONObject();

    try {
      doc.put("userId", SnowURLEncoder.encodeURIComponent(this.userId));
      doc.put("text", SnowURLEncoder.encodeURIComponent(this.text));
      doc.put("idxFlag", this.indexFlag);
      // A note read from JSON holds only the JSON dates, so the dates are taken as the getters give them.
      doc.put("createDate", this.jsonDateFormat.format(this.getNoteDate()));
      if (this.getModifiedDate() != null) {
        doc.put("editDate", this.jsonDateFormat.format(this.getModifiedDate()));
      } else {
        doc.put("editDate", JSONObject.NULL);
      }
    } catch (JSONException je) {
      logger.error("Error converting note to JSON", je);
    }

    return doc;
  }

  /**
   * Fills a missing createDate, and restamps modifyDate on every call while the state is EDITED.
   */
  public void touch() {
    if (this.createDate == null) {
      this.createDate = new Date();
    }

    if (this.editState == 0) {
      this.modifyDate = new Date();
    }

  }

  /**
   * True for EDITED or CREATED. clearState makes it false again without touching any date.
   */
  public boolean hasChanges() {
    return this.editState == 0 || this.editState == 2;
  }

  public String getStateName() {
    switch (this.editState) {
      case 0:
        return "edited";
      case 1:
        return "none";
      case 2:
        return "created";
      default:
        return "";
    }
  }

  public void clearState() {
    this.editState = 1;
  }

  public Date getModifiedDate() {
    return this.modifyDate != null ? this.modifyDate : this.jsonModifyDate;
  }
}
