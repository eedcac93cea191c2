/*
 * Collects the hits for one search term in two views: a flat Vector in insertion order that
 * currentIndex walks, and a Hashtable from page number to that page's hits. addHit keeps both in
 * step. getFirstHitOnPage and setCurrentHit move currentIndex, which starts at 0.
 */
package com.quanelix.cache;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchResult implements Serializable {
  private Hashtable hitsByPage;
  private Vector hits;
  private int currentIndex;
  private String term;
  private boolean enabled;

  public String getTerm() {
    return this.term;
  }

  /**
   * Hashtable key order is unspecified, so the page numbers come back unsorted.
   */
  public Integer[] getPageNumbers() {
    Vector v = new Vector();
    Enumeration en = this.hitsByPage.keys();

    while(en.hasMoreElements()) {
      v.addElement(en.nextElement());
    }

    Integer[] nums = new Integer[v.size()];

    for(int i = 0; i < v.size(); ++i) {
      nums[i] = (Integer)v.elementAt(i);
    }

    return nums;
  }

  public void addHit(SearchHit hit) {
    Integer page = new Integer(hit.getPage());
    Vector hitsOnPage = (Vector)this.hitsByPage.get(page);
    if (hitsOnPage == null) {
      hitsOnPage = new Vector();
      this.hitsByPage.put(page, hitsOnPage);
    }

    hitsOnPage.addElement(hit);
    this.hits.addElement(hit);
  }

  public SearchHit getCurrentHit() {
    return this.getHit(this.currentIndex);
  }

  /**
   * indexOf uses equals, which SearchHit leaves as identity. An unknown hit sets the index to -1,
   * and getCurrentHit then throws while hits exist.
   */
  public void setCurrentHit(SearchHit hit) {
    this.currentIndex = this.indexOfHit(hit);
  }

  public int indexOfHit(SearchHit hit) {
    return this.hits.indexOf(hit);
  }

  public SearchHit getFirstHitOnPage(int page) {
    Integer num = new Integer(page);
    Vector hits = (Vector)this.hitsByPage.get(num);
    if (hits != null) {
      SearchHit firstHit = (SearchHit)hits.elementAt(0);
      this.currentIndex = this.indexOfHit(firstHit);
      return firstHit;
    } else {
      return null;
    }
  }

  /**
   * Clears only the current hit's flag before marking every hit on the page, so hits marked
   * earlier on another page stay selected.
   */
  public void highlightPage(int page) {
    Integer num = new Integer(page);
    Vector hitsOnPage = (Vector)this.hitsByPage.get(num);
    SearchHit hit = this.getCurrentHit();
    if (hit != null) {
      hit.setSelected(false);
    }

    if (hitsOnPage != null) {
      for(int i = 0; i < hitsOnPage.size(); ++i) {
        SearchHit currentHit = (SearchHit)hitsOnPage.elementAt(i);
        currentHit.setSelected(true);
      }
    }

  }

  /**
   * Returns null only when there are no hits at all. An out-of-range index on a non-empty list
   * throws.
   */
  public SearchHit getHit(int index) {
    return this.hits.size() > 0 ? (SearchHit)this.hits.elementAt(index) : null;
  }

  /**
   * Returns null, not an empty array, for a page without hits.
   */
  public SearchHit[] getHitsOnPage(int page) {
    Integer num = new Integer(page);
    Vector hitsOnPage = (Vector)this.hitsByPage.get(num);
    if (hitsOnPage != null && hitsOnPage.size() > 0) {
      SearchHit[] pageHits = new SearchHit[hitsOnPage.size()];

      for(int i = 0; i < hitsOnPage.size(); ++i) {
        pageHits[i] = (SearchHit)hitsOnPage.elementAt(i);
      }

      return pageHits;
    } else {
      return null;
    }
  }

  public int getHitCount() {
    return this.hits.size();
  }

  /**
   * Clamps at the last hit rather than wrapping. With 3 hits at index 2, the index stays 2 and the
   * same hit is returned.
   */
  public SearchHit nextHit() {
    ++this.currentIndex;
    if (this.currentIndex > this.hits.size() - 1) {
      this.currentIndex = this.hits.size() - 1;
    }

    return this.getCurrentHit();
  }

  /**
   * Clamps at 0 in the same way, so the first hit repeats.
   */
  public SearchHit previousHit() {
    --this.currentIndex;
    if (this.currentIndex < 0) {
      this.currentIndex = 0;
    }

    return this.getCurrentHit();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Multipage Search Result:\n");
    sb.append("Search Term: " + this.term + "\n");
    sb.append("Search Hits: " + this.hits + "\n");
    return sb.toString();
  }

  public SearchResult(String term) {
    this.hitsByPage = new Hashtable();
    this.hits = new Vector();
    this.enabled = true;
    this.term = term;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setEnabled(boolean e) {
    this.enabled = e;
  }
}
