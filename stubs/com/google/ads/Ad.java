// Stand-in for the AdMob SDK's ad type (com.google.ads): the banner and the interstitial are ads.
package com.google.ads;

public interface Ad
{
}
