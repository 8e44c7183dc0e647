/*
 * Checks that when the native library cannot be loaded, Reball shows an error dialog, and that
 * both ways out of it, the neutral button and cancelling, finish the activity. It also checks that
 * MclCocosAndroid is left without an activity.
 */
package com.selvedor.reball.free;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.cocos2dx.MclCocosAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Runs in the surefire execution whose java.library.path lacks libgame.so. */
@RunWith( RobolectricTestRunner.class )
public class MissingLibraryTest
{
  @Test
  public void withoutTheLibraryTheDialogClosesTheGame()
  {
    Reball closed = Robolectric.buildActivity( Reball.class ).setup().get();
    shownDialog().getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
    Reball cancelled = Robolectric.buildActivity( Reball.class ).setup().get();
    // Each launch shows its own dialog, so shownDialog picks up the second launch's dialog here,
    // not the first.
    shownDialog().cancel();
    // Dialog.cancel delivers its cancel listener through the main looper, so idling runs that
    // listener before the finishing checks.
    shadowOf( Looper.getMainLooper() ).idle();

    assertTrue( closed.isFinishing() );
    assertTrue( cancelled.isFinishing() );
    // The private static field is read by reflection and must be null after both failed launches.
    assertNull( ReflectionHelpers.getStaticField( MclCocosAndroid.class, "activity" ) );
  }

  /**
   * Returns the newest dialog only after checking that it is on screen and carries the
   * load-failure message.
   */
  private static AlertDialog shownDialog()
  {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue( dialog.isShowing() );
    assertTrue( shadowOf( dialog ).getMessage().toString().startsWith( "Unable to load native library" ) );
    return dialog;
  }
}
