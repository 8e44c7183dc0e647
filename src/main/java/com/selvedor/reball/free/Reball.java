/*
 * Hosts the game in a Cocos2d-x activity and forwards each lifecycle event to MclCocosAndroid, but
 * only when the static initializer managed to load the native "game" library. The static flag
 * libLoaded carries that outcome to every lifecycle method. If loading failed, all native calls
 * are skipped and onStart shows a dialog instead, and closing or cancelling it finishes the
 * activity.
 */
package com.selvedor.reball.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.MclCocosAndroid;
import org.cocos2dx.lib.Cocos2dxActivity;

public class Reball extends Cocos2dxActivity
{
    /**
     * Runs once, when the class is loaded. The UnsatisfiedLinkError is caught so the class still
     * loads, and libLoaded then keeps its default of false.
     */
    static
    {
        try
        {
            System.loadLibrary("game");
            libLoaded = true;
        }
        catch (UnsatisfiedLinkError err)
        {
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The helper gets the activity before super.onCreate, so its orientation request, default
        // font size and ad setup happen before the base class builds its views.
        if( libLoaded )
            MclCocosAndroid.setContext( this );
        super.onCreate( savedInstanceState );
    }
    
    @Override
    public void onDestroy()
    {
        // A null context destroys the banner and drops both ads. The previous activity reference is kept.
        if( libLoaded )
            MclCocosAndroid.setContext( null );
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        if( libLoaded )
            MclCocosAndroid.onStart();
        else
        {
            // Fallback path for a missing native library. The game cannot run, so the user can
            // only close the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( "Unable to load native library, the package file may be corrupted.\n\nPlease try to uninstall and reinstall this application." );
            builder.setNeutralButton( "Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    Reball.this.finish();
                }
            } );
            builder.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    Reball.this.finish();
                }
            } );
            builder.create();
            builder.show();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if( libLoaded )
            MclCocosAndroid.onStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if( libLoaded )
            MclCocosAndroid.onRestart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if( libLoaded )
            MclCocosAndroid.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( libLoaded )
            MclCocosAndroid.onResume();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Even the base class handler is skipped when the library is absent, so no result reaches
        // the engine.
        if( libLoaded )
        {
            super.onActivityResult( requestCode, resultCode, data );
            MclCocosAndroid.onActivityResult( requestCode, resultCode, data );
        }
    }
    
    /**
     * Written only by the static initializer and read by every lifecycle method.
     */
    private static boolean libLoaded;
}
