package com.drasafen.redpocketwifi;

import android.graphics.drawable.Icon;

import java.util.HashMap;

public class IconRegistry
{
  private AppContext2 app = null;
  private HashMap icons = null;

  public IconRegistry(AppContext2 app)
  {
    try
    {
      this.app = app;
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }

  private void initIcons()
  {
    try
    {
      if (this.icons == null)
      {
        this.icons = new HashMap();
        this.icons.put(Integer.valueOf(-1), new PngAssetZero());
        this.icons.put(Integer.valueOf(-2), new PngAssetSeven());
        this.icons.put(Integer.valueOf(-20), new PngAssetEight());
        this.icons.put(Integer.valueOf(-3), new PngAssetNine());
        this.icons.put(Integer.valueOf(-4), new PngAssetTwo());
        this.icons.put(Integer.valueOf(-5), new PngAssetSix());
        this.icons.put(Integer.valueOf(-6), new PngAssetThree2());
        this.icons.put(Integer.valueOf(-7), new PngAssetOne2());
        this.icons.put(Integer.valueOf(-8), new PngAssetTen());
        this.icons.put(Integer.valueOf(-9), new PngAssetEleven());
        this.icons.put(Integer.valueOf(-10), new PngHexGraphicProvider());
        this.icons.put(Integer.valueOf(-11), new PngHexIconProvider());
        this.icons.put(Integer.valueOf(-12), new PngAssetThree());
        this.icons.put(Integer.valueOf(-13), new PngAssetTwelve());
        this.icons.put(Integer.valueOf(-14), new PngIcon());
        this.icons.put(Integer.valueOf(-15), new PngHexImageProvider());
        this.icons.put(Integer.valueOf(-16), new PngAssetThirteen());
        this.icons.put(Integer.valueOf(-17), new PngAssetFive2());
        this.icons.put(Integer.valueOf(-18), new PngAssetFour2());
        this.icons.put(Integer.valueOf(-19), new PngHexStringProvider());
        this.icons.put(Integer.valueOf(-21), new PngAssetOne());
        this.icons.put(Integer.valueOf(-22), new PngAssetFour());
        this.icons.put(Integer.valueOf(-23), new PngAssetFive());
        this.icons.put(Integer.valueOf(-24), new PngAssetTwo2());
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }

  public Icon getIcon(Integer id)
  {
    Icon icon;
    try
    {
      initIcons();
      icon = ((EncodedIcon)this.icons.get(id)).createIcon();
    }
    catch (Exception e)
    {
      Logger.error(e);
      icon = null;
    }
    return icon;
  }
}
