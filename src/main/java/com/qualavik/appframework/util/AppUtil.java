/*
 * Static helpers for an Android app: version comparison, launching activities and URLs, permission
 * and install checks, screen state, and finding the package in the foreground. The foreground
 * lookup keeps its state in static fields between calls. It reads usage events from
 * UsageStatsManager and remembers the last event time and package, so each query only covers newer
 * events. It falls back to the running-task API when that service is missing, when a query finds
 * nothing, or when a call falls between throttled queries. System services are fetched on first
 * use and cached in static fields.
 */
package com.qualavik.appframework.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qualavik.appframework.base.AppInstance;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

public class AppUtil {
	/**
	 * Last package seen moving to the foreground; stays "UK" until a MOVE_TO_FOREGROUND event is
	 * read, and "UK" is also what the task lookup returns when it finds nothing.
	 */
	static String lastPackageName = "UK";
	static ActivityManager am;
	static KeyguardManager km;
	static UsageStatsManager usm;
	/**
	 * Reused buffer that getNextEvent copies each event into, created once when usm is first
	 * obtained.
	 */
	static UsageEvents.Event tempEvent;
	/**
	 * Timestamp of the last usage event read; 0 makes the next query look back one hour instead.
	 */
	static long lastEventTime;
	/**
	 * Counts down the calls left before the next usage query while hasUsagePermission is false.
	 */
	static long usageOnCheckCounter;
	/**
	 * Set once the usage stats service can't be obtained; from then on only the task API is used.
	 */
	static boolean usmNotEnabled;
	static final int USAGE_CHECK_COUNTER = 3;
	/**
	 * True after a query returned events; while true, every call queries instead of waiting for
	 * the countdown.
	 */
	static boolean hasUsagePermission;
	
	/**
	 * Returns versionName of the calling package, or "1.0" if the lookup throws.
	 */
	public static String getAppVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch(Exception ex) {
			return "1.0";
		}
	}
	
	/**
	 * Compares dot-separated versions part by part as numbers and returns true only when verNew is
	 * newer. For example, "1.2.3" against "1.10" gives true at 2 < 10, and "1.2" against "1.2.0"
	 * gives true because the new string has an extra part. Null on either side gives false.
	 */
	public static boolean needUpdate(String verOld, String verNew) {
		if(verNew == null || verOld == null) return false;
			
		String[] vOlds = verOld.split("\\.");
		String[] vNews = verNew.split("\\.");
		int minLen = Math.min(vOlds.length, vNews.length);
		// A part with more digits than an int holds makes Integer.valueOf throw
		// NumberFormatException out of this method.
		for(int i=0;i < minLen;i++) {
			// Only a part's leading digits count, so "3-beta" is 3 and "beta" is 0.
			int v1 = Integer.valueOf("0" + vOlds[i].replaceAll("\\D.*", ""));
			int v2 = Integer.valueOf("0" + vNews[i].replaceAll("\\D.*", ""));
			if(v2 > v1) return true;
			else if(v2 < v1) return false;
		}
		
		// All shared parts are equal here, so a longer new version counts as newer even if its
		// extra parts are zero, while a longer old version gives false.
		if(vNews.length > minLen)
			return true;
		
		return false;
	}
	
	/**
	 * Scans the running app processes in order; returns "" when no process has that pid.
	 */
	public static String getProcessNameByPID(Context context, int pid) {
		if(am == null) am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
		
		for(ActivityManager.RunningAppProcessInfo info : pids) {
			if(info.pid == pid) {
				return info.processName;
			}
		}
			
		return "";
	}

	/**
	 * Builds an explicit launcher intent for the activity in info; NEW_TASK lets it start from a
	 * non-activity context. Any Throwable, such as the activity not being found, is printed and
	 * gives false.
	 */
	public static boolean startActivityWithResolveInfo(Context context, ResolveInfo info) {
        try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			String pn = info.activityInfo.applicationInfo.packageName;
			i.setComponent(new ComponentName(pn, info.activityInfo.name));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			return true;
		} catch(Throwable t) {
			t.printStackTrace();
			return false;
        }
    }


    public static boolean executeUrl(Context context, String url, boolean newTask) {
        if (url == null) return false;

        if(url.startsWith("https://www.facebook.com/")) {
            if(AppUtil.isAppInstalled(context, "com.facebook.katana")) {
                try {
                    String urlEnc = URLEncoder.encode(url, "utf-8");
                    url = "fb://facewebmodal/f?href=" + urlEnc;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent in = new Intent(Intent.ACTION_VIEW);
        if (newTask) in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setData(Uri.parse(url));

        // Returns false instead of throwing when no app handles the URI or the start fails.
        try {
            context.startActivity(in);
            return true;
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Always uses a new task, which lets callers pass a non-activity context.
     */
    public static boolean executeUrl(Context context, String url) {
        return executeUrl(context, url, true);
    }

	public static boolean checkUsageStatOn(Context context) {
    	try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			// Reads the usage-stats app op for this app's own uid. MODE_DEFAULT means the op has
			// no explicit setting, so the manifest permission grant decides; any mode other than
			// DEFAULT or ALLOWED, or any exception, gives false.
			int mode = ops.checkOpNoThrow("android:get_usage_stats", info.uid, info.packageName);
			if (mode == AppOpsManager.MODE_DEFAULT) {
				return (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
			}
			if(mode == AppOpsManager.MODE_ALLOWED)
				return true;
		} catch(Throwable t) {
		}
		return false;
	}

	/**
	 * GET_UNINSTALLED_PACKAGES also finds packages that were removed with their data kept; an
	 * unknown package gives false through NameNotFoundException.
	 */
	public static boolean isAppInstalled(Context context, String packageName, boolean includeUninstalled) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
					(includeUninstalled)?PackageManager.GET_UNINSTALLED_PACKAGES:0);
			if(info != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

    /**
     * Same as the three-argument form with includeUninstalled set to true.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if(info != null)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}
	/**
	 * KeyguardManager is cached on first use; the result is true while the keyguard restricts
	 * input, as on the lock screen.
	 */
	public static boolean isKeyguardOn(Context context) {
		if(km == null) km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}
	/**
	 * checkTime is the end of the usage query window in milliseconds, on the same clock as usage
	 * event timestamps; am is set here so the task fallback has it ready.
	 */
	public static String getForegroundAppPackagename(Context context, long checkTime) {
		if (am == null) am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return getForegroundAppPackageNameByAppUsage(context, checkTime);
	}

	/**
	 * Looks only at the most recent task. If its top activity belongs to the package installer,
	 * that package is returned; otherwise the package of the task's base activity is returned,
	 * with "UK" whenever there is no task, component or name.
	 */
	public static String getForegroundPackageNameByTaskAPI(Context context) {
		if(am == null) am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

    	String pkgName = "UK";
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(tasks == null || tasks.size() == 0)
			return "UK";
		ActivityManager.RunningTaskInfo task = tasks.get(0);

		ComponentName cn = task.topActivity;
		if(cn != null && "com.android.packageinstaller".equals(cn.getPackageName()))
			return cn.getPackageName();
		cn = task.baseActivity;
		if(cn == null)
			return "UK";

		pkgName = cn.getPackageName();
		if(pkgName == null)
			return "UK";
    	return pkgName;
	}

	public static String getForegroundAppPackageNameByAppUsage(Context context, long checkTime) {
		if(usmNotEnabled)
			return getForegroundPackageNameByTaskAPI(context);

		// The usage stats service is looked up only once; a null result or a throwing lookup
		// switches permanently to the task API.
		if(usm == null) {
			try {
				usm = (UsageStatsManager) context.getSystemService("usagestats");
			} catch(Throwable t) {

			}
			if(usm == null) {
				usmNotEnabled = true;
				return getForegroundPackageNameByTaskAPI(context);
			}
			tempEvent = new UsageEvents.Event();
		}

		if(hasUsagePermission || usageOnCheckCounter <= 0) {		// 3 번에 1번만 실제로 조회하도록
			usageOnCheckCounter = USAGE_CHECK_COUNTER;
			// The first query covers the hour before checkTime. Later ones start 1 ms before the
			// last seen event, so the window reaches back to include it.
			long startTime = (lastEventTime == 0)?(checkTime - 3600000L):(lastEventTime - 1);
			UsageEvents events = usm.queryEvents(startTime, checkTime);
			if (events.hasNextEvent()) {
				// Walks every event in order. Only foreground moves change lastPackageName, but
				// every event advances lastEventTime, so the result is the latest foreground move
				// in the window, or the one remembered from before if the window has none.
				while (events.getNextEvent(tempEvent)) {
					if (tempEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
		                lastPackageName = tempEvent.getPackageName();
					}
					lastEventTime = tempEvent.getTimeStamp();
				}
				hasUsagePermission = true;
				return lastPackageName;
			} else if(lastEventTime > 0) {		// no events since the last one: query again over the last hour
				// Clearing both makes the recursive call query the last hour; it can't recurse
				// again because lastEventTime is then 0.
				lastEventTime = 0;
				usageOnCheckCounter = 0;
				return getForegroundAppPackageNameByAppUsage(context, checkTime);
			}
		}

		// Reached when the query was skipped or found nothing, and the countdown decrements. For
		// example, an empty query sets the counter to 3 and this leaves 2, so the next two calls
		// skip (2 to 1, 1 to 0) and the fourth queries again.
		hasUsagePermission = false;
		usageOnCheckCounter--;
		return getForegroundPackageNameByTaskAPI(context);
	}

	/**
	 * Uses the global AppInstance context instead of a parameter, so AppInstance must already hold
	 * a context.
	 */
	public static boolean isLowMemoryDevice(){
		ActivityManager am = (ActivityManager)AppInstance.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
		return am.isLowRamDevice();
	}

	public static boolean checkCanDrawOverlays(Context context) {
		return Settings.canDrawOverlays(context);
	}
	
	/**
	 * Logs v and its whole subtree depth-first under the tag "XXXx", indenting each line by one
	 * space per level; callers start with depth 0.
	 */
	public static void printView(View v, int depth) {
		StringBuffer sb = new StringBuffer();
		for(int i=0;i < depth;i++)
			sb.append(' ');
		
		Log.d("XXXx", sb.append(v.toString()).toString());
		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for(int i=0,len=vg.getChildCount();i < len;i++)
				printView(vg.getChildAt(i), depth + 1);
		}
	}
	
    /**
     * Reads a system property through reflection on android.os.SystemProperties.get; an empty
     * value or any reflection failure gives def.
     */
    public static String getSystemProperty(String name, String def) {
    	try {
        	Class<?> osClass = Class.forName("android.os.SystemProperties");
        	Method methodGet = osClass.getDeclaredMethod("get", String.class);
        	String temp = (String)methodGet.invoke(null, name);
        	if(!StringUtil.isEmpty(temp)) return temp;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return def;
    }
}
