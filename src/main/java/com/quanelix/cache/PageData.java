package com.quanelix.cache;

import com.quanelix.common.utils.RasterMaster;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

/**
 * One page's data. source must be set before getRasterMaster or openStream, which both dereference
 * it.
 */
public class PageData {
  private PageSource source;
  private Map attributes;
  private String name;
  private int pageIndex;
  private String label;
  private int rotation;
  private boolean loaded;
  private long timestamp;

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public int getRotation() {
    return this.rotation;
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

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public int getPageIndex() {
    return this.pageIndex;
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

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public RasterMaster getRasterMaster() {
    return this.source.getRaster();
  }

  /**
   * Returns null when the source has no stream bytes, as with RasterPageSource, so callers must
   * check.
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
