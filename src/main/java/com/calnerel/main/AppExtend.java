/*
 * Application subclass whose onCreate stores the application context and a Volley request queue in
 * static fields, which stay null until then. It also sets a flag when the system reports low
 * memory. counter is reset at creation and changed only through the increment and decrement
 * helpers.
 */
package com.calnerel.main;

import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;

public class AppExtend extends android.support.multidex.MultiDexApplication{
	
	private static int counter = 0;
	public static Context appContext = null;
	public static boolean lowMemory = false;
	public static void incrementCounter() { counter++; }
    public static void decrementCounter() { counter--; }
	public static RequestQueue requestQueue;
	
	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		android.support.multidex.MultiDex.install(this);
		counter = 0;

		appContext = getApplicationContext();
		requestQueue = Volley.newRequestQueue(getApplicationContext());
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		lowMemory = true;
	}
	
}
