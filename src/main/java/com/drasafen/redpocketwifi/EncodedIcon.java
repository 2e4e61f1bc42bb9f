package com.drasafen.redpocketwifi;

import android.graphics.drawable.Icon;
import android.os.Build;

public abstract class EncodedIcon
{
  protected String data = "";

  public EncodedIcon()
  {
    loadData();
  }

  // Decodes the hex string in data into raw bytes
  private byte[] hexToBytes()
  {
    int length = this.data.length();
    byte[] bytes = new byte[length / 2];
    int index = 0;
    while (true)
    {
      if (index >= length)
        return bytes;
      bytes[index / 2] = (byte)((Character.digit(this.data.charAt(index), 16) << 4) + Character.digit(this.data.charAt(1 + index), 16));
      index += 2;
    }
  }

  public abstract void loadData();

  public Icon createIcon()
  {
    Icon icon = null;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        byte[] bytes = hexToBytes();
        icon = Icon.createWithData(bytes, 0, bytes.length);
      }
    }
    catch (Exception e)
    {
      Logger.error(e, false);
    }
    return icon;
  }
}
