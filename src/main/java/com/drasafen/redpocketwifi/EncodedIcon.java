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
    Integer length = Integer.valueOf(this.data.length());
    byte[] bytes = new byte[length.intValue() / 2];
    Integer index = Integer.valueOf(0);
    while (true)
    {
      if (index.intValue() >= length.intValue())
        return bytes;
      bytes[(index.intValue() / 2)] = (byte)((Character.digit(this.data.charAt(index.intValue()), 16) << 4) + Character.digit(this.data.charAt(1 + index.intValue()), 16));
      index = Integer.valueOf(index.intValue() + 2);
    }
  }

  public abstract void loadData();

  public Icon createIcon()
  {
    Icon icon = null;
    try
    {
      if (Build.VERSION.SDK_INT >= 23)
      {
        byte[] bytes = hexToBytes();
        icon = Icon.createWithData(bytes, 0, bytes.length);
      }
    }
    catch (Exception e)
    {
      Logger.error(e, Boolean.valueOf(false));
    }
    return icon;
  }
}
