/*
 * Stand-in for the Cocos2d-x engine's activity (the engine, its GL thread and Lua VM are not
 * rebuilt here). onCreate shows the view that onCreateView() gives; runOnGLThread runs the
 * runnable on the main thread, in order, as the GL thread would.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
