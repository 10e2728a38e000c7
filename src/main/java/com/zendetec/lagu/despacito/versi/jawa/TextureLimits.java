package com.zendetec.lagu.despacito.versi.jawa;

/**
 * The largest bitmap the hardware canvas can draw, as MaxTextureSizeLinearLayout reads it on its
 * first draw; 2048 (the lowest limit devices have) until then.
 */
public class TextureLimits {
  public static int maxBitmapWidth = 2048;
  public static int maxBitmapHeight = 2048;
}
