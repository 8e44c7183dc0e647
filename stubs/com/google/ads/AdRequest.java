// Stand-in for the AdMob SDK's ad request (com.google.ads): there is no ad server, so the test device ids go nowhere.
package com.google.ads;

public class AdRequest
{
  public enum ErrorCode
  {
  }

  public void addTestDevice( String deviceId )
  {
  }
}
