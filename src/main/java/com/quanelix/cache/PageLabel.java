/*
 * Names a page as a document name plus a page number, and renders it as text through the static
 * formatLabel, which toString and toLabel share.
 */
package com.quanelix.cache;

import java.io.Serializable;

public class PageLabel implements Serializable {
  private static final String PAGE_WORD = " page ";
  private String documentName;
  private int pageNumber;

  public PageLabel(String doc, int pageNumber) {
    this.documentName = doc;
    this.pageNumber = pageNumber;
  }

  public String getDocumentName() {
    return this.documentName;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  public int getPageNumber() {
    return this.pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public String toLabel() {
    return formatLabel(this.documentName, this.pageNumber);
  }

  public String toString() {
    return this.toLabel();
  }

  /**
   * Concatenates the parts around " page ": formatLabel("report", 3) gives "report page 3", and a
   * null name prints as null.
   */
  public static String formatLabel(String docName, int pageNumber) {
    return docName + " page " + pageNumber;
  }
}
