/*
 * Wraps a raster that is already decoded. Both byte getters return null, so PageData.openStream
 * yields null.
 */
package com.quanelix.cache;

import com.quanelix.common.utils.RasterMaster;

public class RasterPageSource implements PageSource {
  private RasterMaster raster;

  public RasterPageSource(RasterMaster rm) {
    this.raster = rm;
  }

  public RasterMaster getRaster() {
    return this.raster;
  }

  public byte[] getRawBytes() {
    return null;
  }

  public byte[] getStreamBytes() {
    return null;
  }
}
