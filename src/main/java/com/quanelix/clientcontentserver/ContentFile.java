/*
 * Bundles a file handle with its bytes, an integer type code and a name; deleteFile removes the
 * file on disk, needs a non-null file and ignores whether deletion succeeded.
 */
package com.quanelix.clientcontentserver;

import java.io.File;

public class ContentFile  
{

  private File file;
  private byte[] data;
  private int type;
  private String name;

  public ContentFile(File file, byte[] data, int type, String name)
  {
    this.file = file;
    this.data = data;
    this.type = type;
    this.name = name;
  }

  public File getFile()
  {
    return file;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void deleteFile()
  { 
    file.delete();
  }

}
