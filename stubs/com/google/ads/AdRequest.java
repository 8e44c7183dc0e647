// Stand-in for the AdMob SDK's ad request (com.google.ads): it only collects the test device ids.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
  public enum ErrorCode
  {
  }

  private final Set<String> testDevices = new HashSet<String>();

  public void addTestDevice( String deviceId )
  {
    testDevices.add( deviceId );
  }
}
