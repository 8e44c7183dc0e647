// Stand-in for the AdMob SDK's interstitial (com.google.ads): an ad loads on the main thread's next turn; there is no screen, so a shown ad is dismissed at once.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad
{
  private final Handler handler = new Handler( Looper.getMainLooper() );
  private AdListener listener;
  private boolean ready;

  public InterstitialAd( Activity activity, String adUnitId )
  {
  }

  public void setAdListener( AdListener adListener )
  {
    listener = adListener;
  }

  public boolean isReady()
  {
    return ready;
  }

  public void loadAd( AdRequest adRequest )
  {
    handler.post( new Runnable()
    {
      public void run()
      {
        ready = true;
        listener.onReceiveAd( InterstitialAd.this );
      }
    } );
  }

  public void show()
  {
    if( !ready )
      return;
    ready = false;
    listener.onPresentScreen( this );
    listener.onDismissScreen( this );
  }
}
