/*
 * Supplies one page as a decoded raster and as byte arrays.
 */
package com.quanelix.cache;

import com.quanelix.common.utils.RasterMaster;

public interface PageSource {
  RasterMaster getRaster();

  byte[] getStreamBytes();

  byte[] getRawBytes();
}
