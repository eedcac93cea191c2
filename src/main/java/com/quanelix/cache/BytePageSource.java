/*
 * Serves one page from an encoded image byte array. The bytes are decoded into a RasterMaster on
 * the first getRaster call, and that raster is reused after that. The three byte getters all
 * return the same array the constructor received.
 */
package com.quanelix.cache;

import com.quanelix.common.utils.RasterMaster;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BytePageSource implements PageSource {
  private byte[] bytes;
  private RasterMaster raster;

  public BytePageSource(byte[] imgBytes) {
    this.bytes = imgBytes;
  }

  public RasterMaster getRaster() {
    if (this.raster == null) {
      this.loadRaster(0, 0);
    }

    return this.raster;
  }

  private void loadRaster(int width, int height) {
    this.raster = new RasterMaster();
    // getRaster passes width 0, so these input settings are skipped and the bytes go straight to
    // decoding.
    if (width != 0) {
      this.raster.IMGLOW_set_document_input(width, height, 49);
      this.raster.IMGLOW_set_document_input(width, height, 59);
      this.raster.IMGLOW_set_document_input(width, height, 95);
      this.raster.IMGLOW_set_document_input(width, height, 84);
      this.raster.IMGLOW_set_document_input(width, height, 86);
      this.raster.IMGLOW_set_document_input(width, height, 93);
      this.raster.IMGLOW_set_document_input(width, height, 85);
      this.raster.IMGLOW_set_document_input(width, height, 82);
      this.raster.IMGLOW_set_document_input(width, height, 57);
    }

    DataInputStream is = new DataInputStream(new ByteArrayInputStream(this.bytes));
    // Decodes from the start of the array into the fresh RasterMaster created above.
    this.raster.IMG_decompress_bitmap(is, 0);
  }

  public byte[] getRawBytes() {
    return this.bytes;
  }

  public byte[] getStreamBytes() {
    return this.bytes;
  }

  public byte[] getBytes() {
    return this.bytes;
  }
}
