// Stand-in for the Cocos2d-x engine's activity, with no GL view or GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mFrameLayout = new FrameLayout(this));
    }

    /**
     * Runs inline here; Cocos2d-x queues it onto the GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
