// Stand-in for the cocos2d-x engine's activity: an empty Activity; the engine's GL view and renderer are not rebuilt.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
}
