// Stand-in for the AdMob SDK's banner (com.google.ads): a plain solid view, full width and 50 dp high, grey until an ad fills it.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements Ad
{
  public AdView( Activity activity, AdSize adSize, String adUnitId )
  {
    super( activity );
    setBackgroundColor( Color.GRAY );
  }

  public void loadAd( AdRequest adRequest )
  {
    setBackgroundColor( Color.rgb( 255, 200, 0 ) );
  }

  public void stopLoading()
  {
    // An ad loads at once, so no load is ever in flight.
  }

  public void destroy()
  {
    setBackgroundColor( Color.GRAY );
  }

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
  {
    setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ), (int) ( 50 * getResources().getDisplayMetrics().density + 0.5f ) );
  }
}
