package com.selvedor.reball.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import org.cocos2dx.MclCocosAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game's part: Reball is launched with the libgame.so stand-in found, and MclCocosAndroid is called on it. */
@RunWith( RobolectricTestRunner.class )
public class ReballTest
{
  @Before
  public void resetBridge()
  {
    // MclCocosAndroid's state is static and outlives each test.
    for( String field : new String[] { "activity", "adView", "bannerId", "admobInterstitial", "admobInterstitialId" } )
      ReflectionHelpers.setStaticField( MclCocosAndroid.class, field, null );
    ReflectionHelpers.setStaticField( MclCocosAndroid.class, "adsTop", true );
    ReflectionHelpers.setStaticField( MclCocosAndroid.class, "adsVisible", true );
    ReflectionHelpers.setStaticField( MclCocosAndroid.class, "admobInterstitialLoading", false );
    ReflectionHelpers.setStaticField( MclCocosAndroid.class, "admobBannerRefreshRate", 60 );
    ReflectionHelpers.setStaticField( MclCocosAndroid.class, "fontSizeDefault", 0 );
  }

  private static Reball launch()
  {
    return Robolectric.buildActivity( Reball.class ).setup().get();
  }

  private static ViewGroup overlays( Reball reball )
  {
    return (ViewGroup) reball.findViewById( android.R.id.content );
  }

  private static AdView banner( Reball reball )
  {
    return (AdView) ( (ViewGroup) overlays( reball ).getChildAt( 0 ) ).getChildAt( 0 );
  }

  private static int rule( AdView banner, int verb )
  {
    return ( (RelativeLayout.LayoutParams) banner.getLayoutParams() ).getRules()[verb];
  }

  @Test
  public void startSetsUpTheGameAndAnEarlierBanner()
  {
    MclCocosAndroid.initAdmobBanner( "banner" );
    Reball reball = launch();

    assertFalse( reball.isFinishing() );
    assertNull( ShadowAlertDialog.getLatestAlertDialog() );
    assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reball.getRequestedOrientation() );
    assertTrue( MclCocosAndroid.getDefaultFontSize() >= 10 );
    assertEquals( RelativeLayout.TRUE, rule( banner( reball ), RelativeLayout.ALIGN_PARENT_TOP ) );
  }
}
