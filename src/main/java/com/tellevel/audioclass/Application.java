package com.tellevel.audioclass;

import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own.
 */
public class Application extends android.app.Application {

	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
