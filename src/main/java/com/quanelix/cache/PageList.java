/*
 * A Vector of PageLabel entries; getPage casts each element, failing on any other type.
 */
package com.quanelix.cache;

import java.io.Serializable;
import java.util.Vector;

public class PageList extends Vector implements Serializable {
  public void addPage(PageLabel page) {
    this.addElement(page);
  }

  public PageLabel getPage(int pageIndex) {
    return (PageLabel)this.elementAt(pageIndex);
  }
}
