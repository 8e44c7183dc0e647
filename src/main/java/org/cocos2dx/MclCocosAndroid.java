/*
 * Static bridge between the game and Android. It keeps the current activity, derives a default
 * font size from the screen, runs an AdMob banner and interstitial, and offers small utilities:
 * text measurement with a typeface cache, DPI, URLs, manifest metadata, keep-screen-on,
 * connectivity checks and killing the process. setContext with an activity must come first,
 * because most methods dereference activity. Ad view work is posted with runOnUiThread, and two
 * self-rescheduling runnables on the shared handler reload ads. setContext(null) tears the ads
 * down, while the stored unit IDs let the next setContext recreate them.
 */
package org.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MclCocosAndroid {
  private static final int RC_REQUEST = 10001;
  /**
   * Replaced only by a non-null setContext argument, so after setContext(null) it still points at
   * the old activity.
   */
  private static Activity activity;

  /**
   * A non-null activity fixes the orientation, computes fontSizeDefault and re-creates any ads
   * whose IDs were stored earlier. Null only tears down the ads.
   */
  public static void setContext( Activity pContext ) {
    if( pContext == null ) {
      if( adView != null )
        adView.destroy();
      // The next activity creates its own ads and refresh chains.
      adView = null;
      admobInterstitial = null;
      admobInterstitialLoading = false;
      handler.removeCallbacks( admobBannerRefresh );
      handler.removeCallbacks( admobInterstitialRefresh );
      return;
    }
    activity = pContext;
    // SCREEN_ORIENTATION_SENSOR_PORTRAIT exists only from API level 9 (GINGERBREAD), so older
    // devices keep their default orientation.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
      activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
    
    DisplayMetrics dm=new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    
    final Paint paint = new Paint();
    // Width in pixels of a reference string at the Paint's default text size.
    float textWidth = paint.measureText( "Qwertyuio" );
    
    // The integer division truncates: 720 + 1281 gives 1000.
    float averageScreenDimension = ( dm.widthPixels + dm.heightPixels ) / 2;
    
    // Target text width as a fraction of the average screen dimension
    float sugestedValueNeeded = 0.14F;
    // Worked example: if textWidth is 60 and averageScreenDimension is 1000, the ratio is 0.06 and
    // scale is 0.14 / 0.06 ≈ 2.33. With the default size of 12, textSize becomes 28.
    float scale = sugestedValueNeeded / ( textWidth / averageScreenDimension );
    float textSize = paint.getTextSize() * scale;
    // Adding 0.5 before the cast rounds to the nearest integer, so 28.0 becomes 28 and 27.6
    // becomes 28.
    fontSizeDefault = (int) ( textSize + 0.5 );
    
    // Lower bound, so tiny screens never get a font smaller than 10.
    if( fontSizeDefault < 10 )
    {
      fontSizeDefault = 10;
    }
    
    // Init ads
    if( bannerId != null )
      MclCocosAndroid.initAdmobBanner( bannerId );

    if( admobInterstitialId != null )
      MclCocosAndroid.initAdmobInterstitial( admobInterstitialId );
  }

  /**
   * Posts a UI-thread task that detaches and destroys the banner and then calls killProcess
   * repeatedly. The calling thread never returns: it sleeps in one-second steps until the process
   * dies.
   */
  public static void killApp() // call it from secondary thread!
  {
    // first we stop ads
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        try
        {
          // Failures while removing the banner are swallowed so the kill still happens.
          if( adView != null )
          {
            adView.stopLoading();
            ((ViewGroup)adView.getParent()).removeView( adView );
            adView.destroy();
            adView = null;
          }
        }
        catch( Throwable t )
        {
        }
    
        while( true )
          try
          {
            android.os.Process.killProcess( android.os.Process.myPid() );
          }
          catch( Throwable t )
          {
          }
      }
    } );

    while( true )
      try
      {
        Thread.currentThread().sleep( 1000 );
      }
      catch( Exception e )
      {
      }
  }

  /**
   * The lifecycle hooks called by the activity do nothing here.
   */
  public static void onStart()
  {
  }
  
  public static void onStop()
  {
  }
  
  public static void onRestart()
  {
  }

  public static void onPause()
  {
  }
  
  public static void onResume()
  {
  }

  public static void onActivityResult( int requestCode, int resultCode, Intent data )
  {
  }
  
  /**
   * Returns 1 only for "admob" and 0 for any other name.
   */
  public static int isServiceAvailable( String serviceName )
  {
    return serviceName.equals( "admob" ) ? 1 : 0;
  }

  private static void addAdmobTestDevices( final AdRequest adRequest )
  {
    // Add here all the devices to test our Ads:
    adRequest.addTestDevice("4ED4476008B783D64419DB24BDE68CCE");
    adRequest.addTestDevice("EBDB3E5B5732186032C09270E3C69AED");
    adRequest.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");
    adRequest.addTestDevice( "E9E59AE6AF47D7AEAF36064F890E3CFC" );
    adRequest.addTestDevice( "1E445E4929D162EED3858B8CF7AD5108" );
  }

  /**
   * The ID is stored even when no activity is set or a banner already exists, so a later
   * setContext can use it. On the UI thread, the banner is placed in a full-screen RelativeLayout
   * added on top of the content, and its refresh chain is started.
   */
  public static void initAdmobBanner( String bannerUnitId )
  {
    bannerId=bannerUnitId;
    if( activity == null || adView != null )
      return;
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        // Two calls can both pass the outer check before either runnable runs.
        if( adView != null )
          return;
        adView = new AdView( activity, AdSize.SMART_BANNER, bannerId );

        RelativeLayout lContainerLayout = new RelativeLayout( activity );
        lContainerLayout.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        RelativeLayout.LayoutParams lViewParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // The banner is aligned to the top or bottom edge according to adsTop, which
        // setAdmobBannerTop may have changed earlier.
        lViewParams.addRule( adsTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM );
        adView.setLayoutParams( lViewParams );
        lContainerLayout.addView( adView );
        activity.addContentView( lContainerLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        handler.post( admobBannerRefresh );
        if( adsVisible )
          adView.setVisibility( View.VISIBLE );
        else
          adView.setVisibility( View.GONE );
      }
    } );
  }
  
  /**
   * Any nonzero value means top. An unchanged value is ignored, and without a banner the choice is
   * only stored for initAdmobBanner.
   */
  public static void setAdmobBannerTop( final int _top )
  {
    final boolean top = _top != 0;
    if( adsTop == top )
      return;
    adsTop = top;
    if( adView == null )
      return;
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        RelativeLayout.LayoutParams lViewParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        lViewParams.addRule( adsTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM );
        adView.setLayoutParams( lViewParams );
      }
    } );
  }

  /**
   * Nonzero means visible, and GONE is used for hidden, so getViewIndents reports 0. Repeated
   * values and calls made before the banner exists only update adsVisible.
   */
  public static void setAdmobBannerVisible( final int _visible )
  {
    final boolean visible =  _visible != 0;
    if( adsVisible == visible )
      return;
    adsVisible = visible;
    if( adView == null )
      return;
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        if( adsVisible )
          adView.setVisibility( View.VISIBLE );
        else
          adView.setVisibility( View.GONE );
      }
    } );
  }

  /**
   * Clamped to at least 20 seconds, so 5 becomes 20 and 90 stays 90. The banner runnable reads
   * this value each time it reschedules itself.
   */
  public static void setAdmobBannerRefreshRate( int seconds )
  {
    admobBannerRefreshRate = seconds < 20 ? 20 : seconds;
  }

  /**
   * Like the banner, the ID is stored first so setContext can re-create the ad. The null check is
   * repeated on the UI thread because two calls can both pass the first one.
   */
  public static void initAdmobInterstitial( String interstitialUnitId )
  {
    admobInterstitialId = interstitialUnitId;
    if( activity == null || admobInterstitial != null )
      return;
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        if( admobInterstitial == null )
        {
          admobInterstitial = new InterstitialAd( activity, admobInterstitialId );
          admobInterstitial.setAdListener( admobInterstitialAdsCallback );
          handler.post( admobInterstitialRefresh );
        }
      }
    } );
  }
  
  /**
   * Shows the ad only if it has finished loading; otherwise the call does nothing.
   */
  public static void admobShowInterstitial()
  {
    if( activity == null || admobInterstitial == null )
      return;
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        if( admobInterstitial != null && admobInterstitial.isReady() )
        {
          admobInterstitial.show();
        }
      }
    } );
  }
  
  /**
   * Returns 1 when a loaded interstitial is waiting, else 0.
   */
  public static int admobHasCachedInterstitial()
  {
    return admobInterstitial != null && admobInterstitial.isReady() ? 1 : 0;
  }
  
  /**
   * Packs two values into one int: line spacing × 30000 + text width. For example, spacing 19 and
   * width 250 give 570250. Division and remainder by 30000 split the result back, as long as the
   * width stays below 30000.
   */
  public static int measureText( String text, String pFontName, int pFontSize )
  {
    Paint paint = newPaint( pFontName, pFontSize );
    int measureText = (int) paint.measureText( text );
    int fontSpacing = (int) paint.getFontSpacing();
    return fontSpacing * 30000 + measureText;
  }
  
  public static int getDPI() // DPI = dots per inch
  {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics( dm );
    return dm.densityDpi;
  }
  
  /**
   * The banner height counts only while the banner is VISIBLE, so a hidden or absent banner gives
   * 0.
   */
  public static int getViewIndents() // height of the ad banner while it is visible
  {
    return adView != null && adView.getVisibility() == View.VISIBLE ? adView.getHeight() : 0;
  }
  
  /**
   * Stays 0 until the first non-null setContext; after that it is at least 10.
   */
  private static int fontSizeDefault;
  
  public static int getDefaultFontSize()
  {
    return fontSizeDefault;
  }
  
  /**
   * Exceptions from startActivity, for example when nothing can open the URL, are ignored.
   */
  public static void openURL( final String url )
  {
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        try
        {
    	  Intent i = new Intent( Intent.ACTION_VIEW );
          i.setData( Uri.parse( url ) );
          activity.startActivity( i );
        }
        catch( Exception e )
        {
        }
      }
    } );
  }
  
  /**
   * Reads a string from the application's manifest meta-data. If the lookup throws, for example
   * because there is no metadata bundle, the initial value of s is returned.
   */
  public static String getProp( String prop )
  {
    String s = "";
    try
    {
      ApplicationInfo ai = activity.getPackageManager().getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA );
      s = ai.metaData.getString( prop );
    }
    catch( Exception e )
    {
    }
    return s;
  }
  
  public static void setKeepScreenOn( final int flag )
  {
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        if( flag != 0 )
          activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        else
          activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
      }
    } );
  }

  /**
   * Typefaces created from assets, keyed by asset name, so each font file is loaded once.
   */
  private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

  /**
   * Shared by both ad refresh runnables. setContext(null) removes their pending posts.
   */
  private static Handler handler = new Handler();

  private static AdView adView;
  private static String bannerId;
  private static boolean adsTop = true;
  private static boolean adsVisible = true;

  private static InterstitialAd admobInterstitial;
  private static String admobInterstitialId;
  /**
   * Set while an interstitial request is in flight, so refreshes do not overlap. The listener
   * clears it when the load succeeds or fails.
   */
  private static boolean admobInterstitialLoading = false;

  /**
   * Banner reload period in seconds.
   */
  private static int admobBannerRefreshRate = 60;
  /**
   * Reloads the banner, then reposts itself. The chain keeps running while adView is null and
   * stops only through removeCallbacks in setContext(null).
   */
  private static Runnable admobBannerRefresh = new Runnable()
  {
    public void run()
    {
      if( adView != null )
      {
        AdRequest adRequest = new AdRequest();
        addAdmobTestDevices( adRequest );
        adView.loadAd( adRequest );
      }
      // The rate is in seconds, so the default of 60 schedules the next run after 60000 ms.
      handler.postDelayed( admobBannerRefresh, admobBannerRefreshRate * 1000 );
    }
  };

  /**
   * Every 60 seconds, a load starts only if the ad is neither ready nor already loading.
   */
  private static Runnable admobInterstitialRefresh = new Runnable()
  {
    public void run()
    {
      if( admobInterstitial != null && !admobInterstitial.isReady() && !admobInterstitialLoading )
      {
        admobInterstitialLoading = true;
        AdRequest adRequest = new AdRequest();
        addAdmobTestDevices( adRequest );
        admobInterstitial.loadAd( adRequest );
      }
      handler.postDelayed( admobInterstitialRefresh, 60000 );
    }
  };

  /**
   * Tracks the interstitial's loading state. Dismissing a shown ad starts the next load at once,
   * without waiting for the 60-second refresh.
   */
  private static AdListener admobInterstitialAdsCallback = new AdListener()
  {
    @Override
    public void onReceiveAd( Ad ad )
    {
      admobInterstitialLoading = false;
    }
    
    @Override
    public void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode error )
    {
      admobInterstitialLoading = false;
    }
    
    @Override
    public void onPresentScreen( Ad ad )
    {
    }
    
    @Override
    public void onDismissScreen( Ad ad )
    {
      // Regenerate Interstitial
      admobInterstitialLoading = true;
      AdRequest adRequest = new AdRequest();
      addAdmobTestDevices( adRequest );
      admobInterstitial.loadAd( adRequest );
    }
    
    @Override
    public void onLeaveApplication( Ad ad )
    {
    }
  };

  /**
   * Builds an anti-aliased, left-aligned Paint. It tries the font as an asset through the cache,
   * and if that throws, it logs the error and falls back to a system typeface of that family name.
   */
  private static Paint newPaint( String pFontName, int pFontSize )
  {
    Paint paint = new Paint();
    paint.setTextSize( pFontSize );
    paint.setAntiAlias( true );
    
    try
    {
      Typeface typeFace = MclCocosAndroid.get( MclCocosAndroid.activity, pFontName );
      paint.setTypeface( typeFace );
    }
    catch( Exception e )
    {
      Log.e( "MclCocosAndroid", "error to create ttf type face: " + pFontName );
      paint.setTypeface( Typeface.create( pFontName , Typeface.NORMAL ) );
    }

    paint.setTextAlign( Paint.Align.LEFT );
    return paint;
  }
  
  /**
   * Synchronized because the HashMap is not thread-safe. If createFromAsset throws, nothing is
   * cached and the next call tries again.
   */
  private synchronized static Typeface get( Context pContext, String pAssetName )
  {
    if( !MclCocosAndroid.sTypefaceCache.containsKey( pAssetName ) )
    {
      Typeface typeface = Typeface.createFromAsset( pContext.getAssets(), pAssetName );
      MclCocosAndroid.sTypefaceCache.put( pAssetName, typeface );
    }
    return MclCocosAndroid.sTypefaceCache.get( pAssetName );
  }
  
  /**
   * Two lowercase hex digits per byte. The & 0xFF turns a signed byte such as -89 into 167, giving
   * high nibble 10 ('a') and low nibble 7, so the output is "a7".
   */
  private static String BufToStr( byte[] data )
  {
    if( data == null || data.length == 0 )
      return "";
    StringBuilder sb = new StringBuilder();
    sb.setLength( data.length * 2 );
    int dest = 0;
    for( int i = 0; i < data.length; ++i )
    {
      int n = data[i] & 0xFF;
      int v;
      v = n >> 4;
      if( v < 10 )
        sb.setCharAt( dest++, (char)( '0' + v ) );
      else
        sb.setCharAt( dest++, (char)( 'a' + v - 10 ) );
      v = n & 0xF;
      if( v < 10 )
        sb.setCharAt( dest++, (char)( '0' + v ) );
      else
        sb.setCharAt( dest++, (char)( 'a' + v - 10 ) );
    }
    return sb.toString();
  }

  /**
   * Returns null for null, empty or odd-length input. Otherwise each pair of characters forms one
   * byte: "a7" gives (10 << 4) + 7 = 167, stored as the byte -89.
   */
  private static byte[] StrToBuf( String str )
  {
    if( str == null || str.length() == 0 || ( str.length() & 1 ) != 0 )
      return null;
    byte[] data = new byte[str.length() / 2];
    int src = 0;
    for( int i = 0; i < data.length; ++i )
    {
      char ch;
      int n1;
      ch = str.charAt( src++ );
      if( ch >= '0' && ch <= '9' )
        n1 = ch - '0';
      else
        n1 = 10 + ch - 'a';
      ch = str.charAt( src++ );
      int n2;
      if( ch >= '0' && ch <= '9' )
        n2 = ch - '0';
      else
        n2 = 10 + ch - 'a';
      data[i] = (byte)( ( n1 << 4 ) + n2 );
    }
    return data;
  }

  /**
   * Returns 1 if any network reports CONNECTED, and 0 otherwise, including when anything throws.
   */
  public static int isConnectedToInternetQuick()
  {
    try
    {
      ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE );
      if( connectivity != null )
      {
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if( info != null )
          for( int i = 0; i < info.length; i++ )
            if( info[i].getState() == NetworkInfo.State.CONNECTED )
              return 1;
      }
    }
    catch( Exception e )
    {
    }
    return 0;
  }
  
  /**
   * First runs the quick check, then sends one HTTP GET with a 3-second connect timeout and a
   * 5-second read timeout, blocking the caller. Any response counts as connected, because only an
   * exception sets false.
   */
  public static boolean isConnectedToInternet() // more thorough check
  {
    if( isConnectedToInternetQuick() == 0 )
      return false;
    // Try to connect to Google
    boolean responded = false;
    HttpGet requestTest = new HttpGet( "http://www.google.com" );
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout( params, 3000 );
    HttpConnectionParams.setSoTimeout( params, 5000 );
    DefaultHttpClient client = new DefaultHttpClient( params );
    try
    {
      client.execute( requestTest );
      responded = true;
    }
    catch ( Exception e )
    {
      responded = false;
    }
    // The connection manager is shut down on both paths, so each call releases its connections.
    client.getConnectionManager().shutdown();

    return responded;
  }
  
}
