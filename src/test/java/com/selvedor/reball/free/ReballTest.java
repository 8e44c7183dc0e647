/*
 * Drives MclCocosAndroid's static calls against a launched Reball activity and checks their
 * effects on Android: banner placement, visibility, indent and timed refresh, interstitial
 * caching, text measurement, screen density, URLs, manifest meta-data, the keep-screen-on flag and
 * connectivity checks. The bridge keeps its state in static fields, so resetBridge puts them back
 * by reflection before each test. Posted and delayed work runs only when a test advances the main
 * looper's clock through idle.
 */
package com.selvedor.reball.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.cocos2dx.MclCocosAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game's part: Reball is launched with the libgame.so stand-in found, and MclCocosAndroid is called on it. */
@RunWith( RobolectricTestRunner.class )
public class ReballTest
{
  /**
   * Sets one fixed starting state: no activity or ad objects, banner on top and visible, no
   * interstitial load in flight, a 60-second refresh rate and a font size of 0.
   */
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
    // Zeroing this means the size of at least 10 checked after launch cannot be left over from an
    // earlier test.
    ReflectionHelpers.setStaticField( MclCocosAndroid.class, "fontSizeDefault", 0 );
  }

  private static Reball launch()
  {
    // setup() runs create, start, post-create, resume and makes the activity visible, so the
    // bridge works with a fully shown activity.
    return Robolectric.buildActivity( Reball.class ).setup().get();
  }

  private static void idle( long millis )
  {
    // Advances the clock by millis and runs every task that falls due; idle(0) runs only what is
    // due now.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
  }

  private static ViewGroup overlays( Reball reball )
  {
    return reball.findViewById( android.R.id.content );
  }

  private static AdView banner( Reball reball )
  {
    // Expects the content view's first child to be a layout that holds the AdView as its own first
    // child.
    return (AdView) ( (ViewGroup) overlays( reball ).getChildAt( 0 ) ).getChildAt( 0 );
  }

  private static int rule( AdView banner, int verb )
  {
    // The result is RelativeLayout.TRUE when the rule is on and 0 when it is off.
    return ( (RelativeLayout.LayoutParams) banner.getLayoutParams() ).getRules()[verb];
  }

  private static int color( View view )
  {
    // The AdView is grey until loadAd recolours it, so any colour other than grey means an ad was
    // loaded.
    return ( (ColorDrawable) view.getBackground() ).getColor();
  }

  @Test
  public void startSetsUpTheGameAndAnEarlierBanner()
  {
    // The activity is still null here, yet the banner is found on top after launch, so the request
    // survives until an activity exists.
    MclCocosAndroid.initAdmobBanner( "banner" );
    Reball reball = launch();

    assertFalse( reball.isFinishing() );
    assertNull( ShadowAlertDialog.getLatestAlertDialog() );
    assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reball.getRequestedOrientation() );
    assertTrue( MclCocosAndroid.getDefaultFontSize() >= 10 );
    assertEquals( RelativeLayout.TRUE, rule( banner( reball ), RelativeLayout.ALIGN_PARENT_TOP ) );
  }

  @Test
  public void bannerMovesHidesAndRefreshes()
  {
    Reball reball = launch();
    MclCocosAndroid.setAdmobBannerRefreshRate( 5 );
    MclCocosAndroid.initAdmobBanner( "banner" );
    // A second init with the same id must not add a second overlay, as the child count of 1
    // confirms.
    MclCocosAndroid.initAdmobBanner( "banner" );
    AdView banner = banner( reball );
    assertEquals( 1, overlays( reball ).getChildCount() );

    MclCocosAndroid.setAdmobBannerTop( 0 );
    assertEquals( RelativeLayout.TRUE, rule( banner, RelativeLayout.ALIGN_PARENT_BOTTOM ) );
    assertEquals( 0, rule( banner, RelativeLayout.ALIGN_PARENT_TOP ) );

    // The first load runs at once, the next after the refresh rate, raised to 20 s.
    idle( 0 );
    assertTrue( banner.getHeight() > 0 );
    // At a density of 1 the AdView measures (int)(50 × 1 + 0.5) = 50 px, and the indent equals
    // that height while the banner is shown.
    assertEquals( banner.getHeight(), MclCocosAndroid.getViewIndents() );
    assertTrue( color( banner ) != Color.GRAY );
    // Painting the banner grey by hand marks the current ad, so the next loadAd is visible as a
    // colour change.
    banner.setBackgroundColor( Color.GRAY );
    idle( 19999 );
    // At 19999 ms no refresh has run yet; the extra millisecond below reaches 20000 ms and
    // triggers it.
    assertEquals( Color.GRAY, color( banner ) );
    idle( 1 );
    assertTrue( color( banner ) != Color.GRAY );

    MclCocosAndroid.setAdmobBannerVisible( 0 );
    assertEquals( View.GONE, banner.getVisibility() );
    // A banner set to GONE takes no space, so the indent drops to 0.
    assertEquals( 0, MclCocosAndroid.getViewIndents() );
  }

  @Test
  public void interstitialLoadsShowsAndReloads()
  {
    launch();
    // Showing before any interstitial exists must not throw.
    MclCocosAndroid.admobShowInterstitial();
    MclCocosAndroid.initAdmobInterstitial( "interstitial" );
    // Loads are posted to the main looper, so nothing is cached until idle, and the show that
    // follows finds nothing ready.
    assertEquals( 0, MclCocosAndroid.admobHasCachedInterstitial() );
    MclCocosAndroid.admobShowInterstitial();

    idle( 0 );
    assertEquals( 1, MclCocosAndroid.admobHasCachedInterstitial() );
    // Showing uses up the ad, which is dismissed at once; the 1 after the next idle shows that a
    // new load was started.
    MclCocosAndroid.admobShowInterstitial();
    assertEquals( 0, MclCocosAndroid.admobHasCachedInterstitial() );
    idle( 0 );
    assertEquals( 1, MclCocosAndroid.admobHasCachedInterstitial() );
  }

  @Test
  public void aNewActivityGetsItsOwnAdsAfterTheLastIsDestroyed()
  {
    MclCocosAndroid.initAdmobBanner( "banner" );
    MclCocosAndroid.initAdmobInterstitial( "interstitial" );
    // The activity is created and destroyed with no idle in between, and nothing is cached
    // afterwards.
    Robolectric.buildActivity( Reball.class ).setup().destroy();
    assertEquals( 0, MclCocosAndroid.admobHasCachedInterstitial() );

    // The new activity gets a loaded banner and interstitial from the ids given before the first
    // launch.
    Reball reball = launch();
    idle( 0 );
    assertTrue( color( banner( reball ) ) != Color.GRAY );
    assertEquals( 1, MclCocosAndroid.admobHasCachedInterstitial() );
  }

  @Test
  public void onlyAdmobIsAvailable()
  {
    assertEquals( 1, MclCocosAndroid.isServiceAvailable( "admob" ) );
    assertEquals( 0, MclCocosAndroid.isServiceAvailable( "other" ) );
  }

  @Test
  public void measureTextPacksSpacingAndWidthWithTheSystemFamilyForAMissingAsset()
  {
    launch();
    // The result packs two numbers as spacing × 30000 + width; a spacing of 23 and a width of 57
    // give 690057, which / and % split back apart. The font asset does not exist, so both must
    // match a default Paint at size 20.
    int shorter = MclCocosAndroid.measureText( "Reball", "no-such-font.ttf", 20 );
    int longer = MclCocosAndroid.measureText( "Reball Reball", "no-such-font.ttf", 20 );
    Paint paint = new Paint();
    paint.setTextSize( 20 );

    assertEquals( (int) paint.getFontSpacing(), shorter / 30000 );
    assertEquals( (int) paint.measureText( "Reball" ), shorter % 30000 );
    assertTrue( longer % 30000 > shorter % 30000 );
  }

  @Test
  @Config( qualifiers = "xhdpi" )
  public void dpiIsTheScreenDensity()
  {
    launch();
    // xhdpi is a density of 2.0, which is 320 dots per inch.
    assertEquals( 320, MclCocosAndroid.getDPI() );
  }

  @Test
  public void openURLStartsAView()
  {
    Reball reball = launch();
    MclCocosAndroid.openURL( "http://example.com/reball" );
    Intent intent = shadowOf( reball ).getNextStartedActivity();
    assertEquals( Intent.ACTION_VIEW, intent.getAction() );
    assertEquals( "http://example.com/reball", intent.getDataString() );
  }

  @Test
  public void getPropReadsTheManifestMetaData()
  {
    Reball reball = launch();
    // With no meta-data bundle the lookup gives an empty string, but once a bundle exists a
    // missing key gives null.
    assertEquals( "", MclCocosAndroid.getProp( "key" ) );

    Bundle metaData = new Bundle();
    metaData.putString( "key", "value" );
    // Puts the bundle on Robolectric's stored package info, so later lookups see it without a
    // relaunch.
    shadowOf( reball.getPackageManager() ).getInternalMutablePackageInfo( reball.getPackageName() ).applicationInfo.metaData = metaData;
    assertEquals( "value", MclCocosAndroid.getProp( "key" ) );
    assertNull( MclCocosAndroid.getProp( "absent" ) );
  }

  @Test
  public void keepScreenOnSetsAndClearsTheFlag()
  {
    Reball reball = launch();
    MclCocosAndroid.setKeepScreenOn( 1 );
    assertTrue( ( reball.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
    MclCocosAndroid.setKeepScreenOn( 0 );
    assertEquals( 0, reball.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
  }

  @Test
  public void internetChecksNeedANetworkAndAnHttpAnswer() throws Exception
  {
    Reball reball = launch();
    // The hosts file in the test resources points the probe's host at this machine.
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 80 ), 0 );
    server.createContext( "/", exchange -> {
      // Any HTTP answer counts, even a 404 with no body (-1 length).
      exchange.sendResponseHeaders( 404, -1 );
      exchange.close();
    } );
    server.start();
    try
    {
      // The quick check looks only at network state; the full check also needs the HTTP answer.
      assertEquals( 1, MclCocosAndroid.isConnectedToInternetQuick() );
      assertTrue( MclCocosAndroid.isConnectedToInternet() );
    }
    finally
    {
      server.stop( 0 );
    }
    // The network still reports connected, so this false comes only from the stopped server.
    assertFalse( MclCocosAndroid.isConnectedToInternet() );

    // Marking every network DISCONNECTED makes both checks fail even without a server.
    for( NetworkInfo info : ( (ConnectivityManager) reball.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getAllNetworkInfo() )
      shadowOf( info ).setConnectionStatus( NetworkInfo.State.DISCONNECTED );
    assertEquals( 0, MclCocosAndroid.isConnectedToInternetQuick() );
    assertFalse( MclCocosAndroid.isConnectedToInternet() );
  }
}
