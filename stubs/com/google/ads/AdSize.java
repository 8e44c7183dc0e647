// Stand-in for the AdMob SDK's ad sizes (com.google.ads): only the smart banner, full width and 50 dp high.
package com.google.ads;

public final class AdSize
{
  public static final AdSize SMART_BANNER = new AdSize();

  private AdSize()
  {
  }
}
