/*
 * Describes one opened page (name, label, page count, format code, attributes, cache size and a
 * loaded flag) and holds the PageSource that supplies its pixels and bytes. getRasterMaster and
 * openStream delegate to that source, so setSource must run before either. With a null source they
 * throw NullPointerException.
 */
package com.quanelix.cache;

import com.quanelix.common.utils.RasterMaster;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

public class PageData {
  private PageSource source;
  private Map attributes;
  private String name;
  private int pageCount;
  private String label;
  private int format;
  private boolean loaded;
  private long sizeInCache;

  public void setFormat(int format) {
    this.format = format;
  }

  public int getFormat() {
    return this.format;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }

  public int getPageCount() {
    return this.pageCount;
  }

  public PageSource getSource() {
    return this.source;
  }

  public void setSource(PageSource source) {
    this.source = source;
  }

  public void setAttributes(Map attributes) {
    this.attributes = attributes;
  }

  public Map getAttributes() {
    return this.attributes;
  }

  public long getSizeInCache() {
    return this.sizeInCache;
  }

  public void setSizeInCache(long sizeInCache) {
    this.sizeInCache = sizeInCache;
  }

  public RasterMaster getRasterMaster() {
    return this.source.getRaster();
  }

  /**
   * Each call wraps the source's bytes in a new stream starting at offset zero. A RasterPageSource
   * has no bytes, so the result is then null.
   */
  public DataInputStream openStream() {
    byte[] streamBytes = this.source.getStreamBytes();
    if (streamBytes == null) {
      return null;
    } else {
      ByteArrayInputStream bais = new ByteArrayInputStream(streamBytes);
      return new DataInputStream(bais);
    }
  }

  public boolean isLoaded() {
    return this.loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }
}
