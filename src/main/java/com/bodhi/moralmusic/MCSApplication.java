/*
 * ctx is null until onCreate runs, and it then holds this Application for the rest of the process.
 */
package com.bodhi.moralmusic;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. Keeps its context where the plugins that have none of their own can
 * reach it.
 */
public class MCSApplication extends Application {

	public static Context ctx;

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
	}
}
