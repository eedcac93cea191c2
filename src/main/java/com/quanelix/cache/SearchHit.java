/*
 * Pairs one search result with its page number and a selection flag, which starts false and is set
 * by SearchResult.highlightPage. The fields are package-visible, so same-package code can change
 * them without the setters.
 */
package com.quanelix.cache;

import Snow.SNBD_SEARCH_RESULT;

import java.io.Serializable;

public class SearchHit implements Serializable {
  int page;
  SNBD_SEARCH_RESULT result;
  boolean selected;

  public SearchHit(SNBD_SEARCH_RESULT result, int page) {
    this.page = page;
    this.result = result;
    this.selected = false;
  }

  public int getPage() {
    return this.page;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public SNBD_SEARCH_RESULT getResult() {
    return this.result;
  }

  public void setResult(SNBD_SEARCH_RESULT result) {
    this.result = result;
  }

  public void setSelected(boolean select) {
    this.selected = select;
  }

  public boolean isSelected() {
    return this.selected;
  }
}
