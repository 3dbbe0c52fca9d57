/*
 * Static display helpers for the Android UI, sharing one application Context and WindowManager
 * that init stores. init must run before any other method, because each one dereferences those
 * fields. The methods convert between dp and pixels using the display density, read system
 * dimension resources for the status and navigation bar heights, and detect a soft navigation bar.
 * They also read the display size, keeping a portrait-normalized width and height in static fields
 * that reset() clears and that the no-refresh getters fill. The getViewSize methods measure a view
 * under AT_MOST bounds and return its measured width and height.
 */
package com.qualavik.appframework.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DisplayUtil {
	static Context context;
	/**
	 * Cached portrait width (shorter side) and height (longer side) in pixels; 0 means not read
	 * yet, and reset() puts both back to 0.
	 */
	static int displayWidth;
	static int displayHeight;
	static WindowManager windowManager;
	/**
	 * hasSoftNavigationBar returns this stored result without recomputing whenever
	 * isSoftNavigationChecked is true.
	 */
	static boolean useSoftNavigation;
	static boolean isSoftNavigationChecked;

	/**
	 * Must be called before any other method; it also clears the cached size so the next
	 * non-refresh read queries the display.
	 */
	public static void init(Context context) {
		DisplayUtil.context =context;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		reset();
	}
	
	public static void reset() {
		displayWidth = displayHeight = 0;
	}
	
	public static boolean isAboveKikat() {
		return true;
	}
	
	/**
	 * Truncates toward zero, e.g. 10dp at density 2.75 gives 27.5, stored as 27.
	 */
	public static int PixelFromDP(float dp) {
		return  (int)(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Inverse of PixelFromDP without rounding, so 27px at density 2.75 gives about 9.82, not 10.
	 */
	public static float DPFromPixel(int px) {
		return (float)px / context.getResources().getDisplayMetrics().density;
	}

	public static boolean isKorean(Context context) {
		// Compares only the language part of the configured locale, so any Korean region variant
		// matches.
		String lang = Locale.KOREAN.toString();
		return lang.equals(context.getResources().getConfiguration().locale.getLanguage());
	}
	
	public static int getStatusBarHeight() {
	    int result = 0;
	    // getIdentifier returns 0 when the resource is not defined, which leaves the height at 0.
	    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = context.getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	
	@SuppressWarnings({ "deprecation" })
	public static boolean hasSoftNavigationBar() {
		boolean result;
		if(isSoftNavigationChecked) return useSoftNavigation;
		
	    // When the framework declares the flag, its value decides; a false flag is rechecked
	    // through the window manager by reflection.
	    int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
	    if(id > 0) {
	    	result = context.getResources().getBoolean(id);
        	if(!result && isAboveKikat()) {
        		result = hasNavigationBar_emul();
        	}
	    }
	    else {			// no system config: a missing back or home key means a soft navigation bar
	    	final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	    	final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
	    	result = (hasBackKey==false || hasHomeKey==false);
	    }
	    // The assignment stores the computed result in useSoftNavigation as it is returned.
	    return useSoftNavigation = result;
	}

	/**
	 * Reaches the window service binder through ServiceManager, wraps it with
	 * IWindowManager.Stub.asInterface and calls hasNavigationBar(); any listed reflective failure
	 * ends in false.
	 */
	public static Boolean hasNavigationBar_emul()
	{
	    try
	    {
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
	        // getService is static, so the class object passed as receiver is ignored by invoke.
	        IBinder windowBinder = (IBinder) getServiceMethod.invoke(serviceManagerClass, "window");

	        Class<?> stubClass = Class.forName("android.view.IWindowManager$Stub");
	        Method asInterfaceMethod = stubClass.getMethod("asInterface", IBinder.class);
	        Object windowManagerObj = asInterfaceMethod.invoke(stubClass, windowBinder);

	        Method hasNavigationBarMethod = windowManagerObj.getClass().getMethod("hasNavigationBar");
	        return ((Boolean) hasNavigationBarMethod.invoke(windowManagerObj)).booleanValue();
	    }
	    catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | SecurityException |
	           IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
	    {
	    }
	    return false;
	}

	public static int getSoftNavigationBarHeight() {
        Resources resources = context.getResources();
        // Returns 0 when the platform defines no navigation bar height resource.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

	public static int getPopupThemePaddingTop() {
		int paddingTop;
		// Same lookup as getStatusBarHeight, so the top padding equals the status bar height or 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(id > 0) {
		    paddingTop = context.getResources().getDimensionPixelSize(id);
		}
		else {
		    paddingTop = 0;
		}
		return paddingTop;
	}
	
	@SuppressWarnings("deprecation")
	public static int getDisplayWidth(boolean refresh) {
		// With refresh false, a nonzero cached width is returned without touching the display.
		if(refresh == false && displayWidth != 0) {
			return displayWidth;
		}
		Display display = windowManager.getDefaultDisplay();
		Point out = new Point();
		// getSize fills the point; if it throws, the deprecated getWidth and getHeight supply the
		// size instead.
		try {
			display.getSize(out);
		}
		catch(Throwable ex) {
			out.x = display.getWidth();
			out.y = display.getHeight();
		}
		if(refresh == false) {
			// Stores the shorter side as width, e.g. a landscape 2340x1080 display caches and
			// returns 1080.
			if(out.x > out.y) {
				displayWidth = out.y;
				return displayWidth;
			}
			else {
				displayWidth = out.x;
			}
		}
		// With refresh true, the current x is returned and the cache is left as it was.
		return out.x;
	}
	
	@SuppressWarnings("deprecation")
	public static int getDisplayHeight(boolean refresh) {
		if(refresh == false && displayHeight != 0) {
			return displayHeight;
		}
		Point out = new Point();
		Display display = windowManager.getDefaultDisplay();
		try {
			display.getSize(out);
		}
		catch(Throwable ex) {
			out.x = display.getWidth();
			out.y = display.getHeight();
		}
		if(refresh == false) {
			// Stores the longer side as height, e.g. 2340x1080 caches and returns 2340.
			if(out.x > out.y) {
				displayHeight = out.x;
				return displayHeight;
			}
			else {
				displayHeight = out.y;
			}
		}
		return out.y;
	}
	
	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(boolean refresh) {
		Point out = new Point();
		// The cache is used only when both dimensions are nonzero; a fresh Point is returned so
		// callers may modify it.
		if(refresh == false && displayWidth != 0 && displayHeight != 0) {
			out.x = displayWidth;
			out.y = displayHeight;
			return out;
		}
		
		Display display = windowManager.getDefaultDisplay();
		try {
			display.getSize(out);
		}
		catch(Throwable ex) {
			out.x = display.getWidth();
			out.y = display.getHeight();
		}
		if(refresh == false) {
			// 기본은 portrait mode
			if(out.x > out.y) {
				int temp = out.x;
				out.x = out.y;
				out.y = temp;
			}
			
			displayWidth = out.x;
			displayHeight = out.y;
		}
		return out;
	}
	
	@SuppressWarnings("deprecation")
	public static void getDisplaySize(Point out) {
		Display display = windowManager.getDefaultDisplay();
		try {
			display.getSize(out);
		}
		catch(Throwable ex) {
			out.x = display.getWidth();
			out.y = display.getHeight();
		}
	}
	
	public static Point getViewSize(View view) {
		// An AT_MOST bound of 100000 on both axes lets the view report its natural wrap size.
		int spec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST);
		view.measure(spec, spec);        	
		return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
	
	public static Point getViewSize(View view, int width) {
		// Caps only the width, so wrapping content grows in height to fit the given width.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST));
		return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	public static Point getViewSizeInDisplay(View view) {
		// Bounds come from the cached portrait size, so even in landscape the width limit is the
		// shorter side.
		int spec1 = MeasureSpec.makeMeasureSpec(getDisplayWidth(false), MeasureSpec.AT_MOST);
		int spec2 = MeasureSpec.makeMeasureSpec(getDisplayHeight(false), MeasureSpec.AT_MOST);
		view.measure(spec1, spec2);
		return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
	
}
