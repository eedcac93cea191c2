/*
 * Keeps a list of Note objects and converts it to and from notes XML, and out to JSON and a
 * plain-text listing. The XML constructor keeps notes in document order, while addNote re-sorts
 * the whole list newest first through Note.compareTo. touchNotes stamps dates and resetNoteStates
 * clears edit flags. toXmlWithOptions writes whatever flags are current into each modified
 * element, so its output depends on whether those calls came first.
 */
package com.quanelix.cache;

import Snow.SnowURLEncoder;

import com.quanelix.common.utils.SnowLoggerFactory;
import com.quanelix.common.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NoteCollection implements Serializable {
  private Logger logger;
  private List<Note> notes;
  /**
   * formatNoteDate joins this output and the am/pm output with no space, so a time ends like
   * 3:07PM.
   */
  private final SimpleDateFormat dateFormat;
  private final SimpleDateFormat ampmFormat;

  public int getNoteCount() {
    return this.notes.size();
  }

  public String toXml() {
    return this.toXmlWithOptions(true);
  }

  /**
   * Writes one Note element per entry, in list order: userID, createDate, modified if requested,
   * modifyDate if any, noteText, then idxFlag if any. userID and noteText are URL-encoded to match
   * the decoding in Note's XML constructor, while idxFlag is written raw. Any exception is logged
   * and yields null.
   */
  public String toXmlWithOptions(boolean includeModifiedTag) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element documentElement = doc.createElement("Notes");
      doc.appendChild(documentElement);

      for(int i = 0; i < this.notes.size(); ++i) {
        Note note = this.notes.get(i);
        Element currentElement = doc.createElement("Note");
        Element userIdElement = doc.createElement("userID");
        userIdElement.appendChild(doc.createTextNode(SnowURLEncoder.encodeURIComponent(note.getUserId())));
        currentElement.appendChild(userIdElement);
        Element createDateElement = doc.createElement("createDate");
        // Gives an undated note the current time, so serializing changes the note itself.
        note.ensureCreateDate();
        createDateElement.appendChild(doc.createTextNode(note.formatCreateDate()));
        currentElement.appendChild(createDateElement);
        Element modifiedElement = doc.createElement("modified");
        // The modified element is added even when empty. It carries edited or created text only
        // for notes with changes.
        if (note.hasChanges()) {
          modifiedElement.appendChild(doc.createTextNode(note.getStateName()));
        }

        if (includeModifiedTag) {
          currentElement.appendChild(modifiedElement);
        }

        if (note.getModifiedDate() != null) {
          Element modifyDateElement = doc.createElement("modifyDate");
          modifyDateElement.appendChild(doc.createTextNode(note.formatModifyDate()));
          currentElement.appendChild(modifyDateElement);
        }

        Element noteTextElement = doc.createElement("noteText");
        noteTextElement.appendChild(doc.createTextNode(SnowURLEncoder.encodeURIComponent(note.getText())));
        currentElement.appendChild(noteTextElement);
        if (note.getIndexFlag() != null) {
          Element indexFlagElement = doc.createElement("idxFlag");
          indexFlagElement.appendChild(doc.createTextNode(note.getIndexFlag()));
          currentElement.appendChild(indexFlagElement);
        }

        documentElement.appendChild(currentElement);
      }

      return XMLUtils.getStringFromElement(documentElement);
    } catch (Exception e) {
      this.logger.error("Error converting document notes to XML", e);
      return null;
    }
  }

  public JSONObject toJson() {
    JSONObject doc = new JSONObject();
    JSONArray array = new JSONArray();

    for(int i = 0; i < this.notes.size(); ++i) {
      Note note = this.notes.get(i);
      array.put(note.toJson());
    }

    try {
      doc.put("notes", array);
    } catch (JSONException e) {
      this.logger.error("Error converting document notes to JSON", e);
    }

    return doc;
  }

  /**
   * Sorting after every add needs each note to have a date, since getNoteDate throws otherwise.
   * Collections.sort is stable, so notes with equal dates keep insertion order.
   */
  public void addNote(Note note) {
    this.notes.add(note);
    this.sortNotes();
  }

  public Note getNote(int index) {
    return this.notes.get(index);
  }

  public void sortNotes() {
    Collections.sort(this.notes);
  }

  public NoteCollection() {
    this.dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm");
    this.ampmFormat = new SimpleDateFormat("aa");
    this.logger = SnowLoggerFactory.getLogger(NoteCollection.class);
    this.notes = new ArrayList();
  }

  /**
   * On any failure the error is logged and the notes read before it stay in the list, so one bad
   * date can leave a partial collection.
   */
  public NoteCollection(String xmlData) {
    this.dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm");
    this.ampmFormat = new SimpleDateFormat("aa");
    this.logger = SnowLoggerFactory.getLogger(NoteCollection.class);
    this.notes = new ArrayList();

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Reject DOCTYPE declarations so external entities are never resolved
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlData.getBytes("UTF-8")));
      NodeList nodeList = doc.getElementsByTagName("Note");

      for(int i = 0; i < nodeList.getLength(); ++i) {
        Node nodeItem = nodeList.item(i);
        Note note = new Note(nodeItem);
        this.notes.add(note);
      }
    } catch (Exception e) {
      this.logger.error("Error constructing document notes from xml", e);
    }

  }

  /**
   * Each note gives a Created by line, its date, its text indented three spaces, and a blank line.
   * The date comes from getNoteDate, so an undated note throws.
   */
  public String toText(String docName) {
    StringBuilder sb = new StringBuilder();
    sb.append("Document: ").append(docName).append("\n");
    sb.append("\n");
    sb.append("Notes\n");
    sb.append("\n");
    sb.append("\n");

    for(int i = 0; i < this.notes.size(); ++i) {
      Note note = this.notes.get(i);
      sb.append("Created by: ").append(note.getUserId()).append("\n");
      sb.append(this.formatNoteDate(note)).append("\n");
      sb.append("   ").append(note.getText()).append("\n");
      sb.append("\n");
    }

    return sb.toString();
  }

  private String formatNoteDate(Note note) {
    Date d = note.getNoteDate();
    return this.dateFormat.format(d) + this.ampmFormat.format(d);
  }

  public void touchNotes() {
    for(int i = 0; i < this.notes.size(); ++i) {
      Note note = this.notes.get(i);
      note.touch();
    }

  }

  /**
   * Clears edit states only; dates stamped by touch or setText remain.
   */
  public void resetNoteStates() {
    for(int i = 0; i < this.notes.size(); ++i) {
      Note note = this.notes.get(i);
      note.clearState();
    }

  }
}
