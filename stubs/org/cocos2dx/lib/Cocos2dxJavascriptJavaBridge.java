// Stand-in for the Cocos2d-x engine's JS bridge: the script that JS would run is logged.
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        android.util.Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
