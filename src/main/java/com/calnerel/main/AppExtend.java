package com.calnerel.main;

import android.content.Context;

import com.b.b.a.j;
import com.b.b.m;

public class AppExtend extends android.support.multidex.MultiDexApplication{
	
	private static int counter = 0;
	/**
	 * Set only in onCreate. Readers that run earlier see null, as LyricUtil checks.
	 */
	public static Context appContext = null;
	public static boolean lowMemory = false;
	public static void incrementCounter() { counter++; }
    public static void decrementCounter() { counter--; }
	public static m requestQueue;
	
	public static m getRequestQueue() {
		return requestQueue;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		android.support.multidex.MultiDex.install(this);
		counter = 0;

		appContext = getApplicationContext();
		// Created once from the application context. getRequestQueue returns null before onCreate.
		requestQueue = j.a(getApplicationContext());
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Set on the first low-memory callback and never reset here.
		lowMemory = true;
	}
	
}
