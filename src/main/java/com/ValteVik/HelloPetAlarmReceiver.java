/*
 * Sends a once-a-day service log ("D") and activity logs ("A" or another type) to the server, and
 * uses AlarmManager to schedule when they are sent. Alarms come back through onReceive, which
 * calls sendServiceLog. That method skips a log already sent today, builds the purchase fields and
 * posts them with a JSONCommand. When the command completes, it either stores the send time and
 * schedules the next daily alarm, or schedules a retry with a backoff delay. The static
 * isSendingLogMap lets only one request per log type be in flight at a time.
 */
package com.ValteVik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.network.JSONCommand;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.MyTime;
import com.qualavik.appframework.util.PrefUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class HelloPetAlarmReceiver extends BroadcastReceiver {
	/**
	 * Preference keys that hold the millisecond time of the last successful send for types "A" and
	 * "D".
	 */
	public static final String PREF_LAST_ACTIVE_LOG_TIME = "app.last.active.log.time";
    public static final String PREF_LAST_DAILY_LOG_TIME = "app.last.daily.log.time";
    public static final long DAY_TIME = 24 * 3600 * 1000L;

    /**
     * These request codes are kept distinct so that the daily alarm and the active alarm never
     * replace each other's PendingIntent.
     */
    public static final int REQ_ID_ALARM_LOG = 127;
    public static final int REQ_ID_ALARM_ACTIVE = 128;
    
    /**
     * The daily send falls in the window from hour 4 up to, but not including, hour 12 after the
     * day's base time.
     */
    public static final int LOG_START_HOUR = 4;
    public static final int LOG_END_HOUR = 12;
    
    static final int MIN_RETRY_MINUTES = 1;
    static final int MAX_RETRY_MINUTES = 60;

	@Override
	public void onReceive(Context context, Intent intent) {
        // The "retry" extra carries the backoff step forward, so a retried alarm continues its
        // retry sequence.
        if (intent != null) {
            String type = intent.getStringExtra("type");

            if ("log".equals(type)) {
                sendServiceLog("D", intent.getIntExtra("retry", 0));
            } else if ("active".equals(type)) {
                String logType = intent.getStringExtra("logType");
                // An active alarm without a logType extra is treated as type "A".
                if (logType == null) logType = "A";
                sendServiceLog(logType, intent.getIntExtra("retry", 0));
            }
        }
	}
	
	/**
	 * Only "A" and "D" map to a key. Any other type gets null, so no last-send time is read or
	 * saved for it.
	 */
	static String getPrefType(String logType) {
	    if ("A".equals(logType)) return PREF_LAST_ACTIVE_LOG_TIME;
	    if ("D".equals(logType)) return PREF_LAST_DAILY_LOG_TIME;
	    return null;
	}
	
	public static void sendServiceLog(final String logType, final int retryCount)
	{
		try {
			Logger.writeLog(Logger.TAG_ALARM, "Try sendServiceLog : logType - " + logType + ", retryCount - " + retryCount);
		
			Context context = AppInstance.getInstance().getContext();
			long curTime = System.currentTimeMillis();
			
			//check interval
			String pref = getPrefType(logType);
			long lastTime = 0;
			if (pref != null) lastTime = PrefUtil.getConfigLong(context, pref, 0L);
			// When the log was already sent today, a daily log only reschedules itself, which
			// pushes its next alarm to the following day.
			if (MyTime.isSameDate(curTime, lastTime)) {
				if ("D".equals(logType)) reserveDailyLog(0);	//already sent
				return;
			}

			//check sending
			if (isSendingLogMap.containsKey(logType)) return;
			
			// Other calls for this type are blocked until the command's completion callback
			// removes this entry.
			isSendingLogMap.put(logType, true);
			
			HashMap<String, String> postData = new HashMap<>();
			
			String firstSKU = PrefUtil.getConfigString(context, "purchase.itemId", null);
	        if(firstSKU == null) {
	            postData.put("feeType","free");
	        } else{
	            String firstOrderID = PrefUtil.getConfigString(context, "purchase.orderId", null);
	            long firstPurchaseTime = PrefUtil.getConfigLong(context, "purchase.purchaseTime", 0);
	            
	            postData.put("feeType",firstSKU);
	            postData.put("orderId", firstOrderID);
	            // Converts milliseconds to seconds; 1700000000123 becomes "1700000000".
	            postData.put("purchaseDate", "" + (firstPurchaseTime/1000));
	        }

			sendServiceLog(logType, retryCount, postData);
			
		} catch (Throwable e) {
		}
	}

	/**
	 * Holds the log types whose request is still in flight. It is static and shared by every call.
	 */
	static HashMap<String, Boolean> isSendingLogMap = new HashMap<>();
	
	static void sendServiceLog(final String logType, final int retryCount, HashMap<String, String> vars)
	{
		Context context = AppInstance.getInstance().getContext();
		String url = AppInstance.getInstance().getAPIUrl("ServiceLog");
		
		//get timezone offset
		float offsetHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L / 3600.0F;
		
		JSONCommand command = new JSONCommand(context, url);
		command.addPostBodyVariable("timezone", String.format(Locale.US, "%.1f", offsetHours));
		command.addPostBodyVariable("logType", logType);
		
		for (String k : vars.keySet()) {
			String v = vars.get(k);
			command.addPostBodyVariable(k, v);
		}
		
		command.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				// The entry is cleared before the branches run, so the retries scheduled below are
				// not blocked.
				isSendingLogMap.remove(logType);

				if (command.isSucceeded()) {
	                String pref = getPrefType(logType);
	                if (pref != null) {
	                    PrefUtil.setConfigLong(AppInstance.getInstance().getContext(), pref, System.currentTimeMillis());
	                }
	                Logger.writeLog(Logger.TAG_ALARM, "Sent " + logType + " Type Log");

					if ("D".equals(logType)) {
						reserveDailyLog(0);
					}
				} else {
					Logger.writeLog(Logger.TAG_ALARM, logType + " Type Log Failed");
					
					if ("D".equals(logType)) {
		    			// A failure schedules another attempt at the next backoff step. A daily
		    			// log retries through the daily alarm, and any other type through the
		    			// active alarm.
		    			reserveDailyLog(retryCount + 1);
					} else {
		    			reserveActiveLog(logType, retryCount + 1);
					}
				}
			}
		});
		command.execute();
	}
	
	public static void reserveDailyLog(int retryCount)
	{
		try {
	        Context context = AppInstance.getInstance().getContext();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
	
			String udid = AppInstance.getInstance().getUdId();
			Random r = new Random();
			// Seeding with the device id's hash gives the same offset on every run for one device,
			// which spreads devices across the window.
			r.setSeed(udid.hashCode());
			// The offset is between 14400 and 43199 seconds (4h up to just under 12h), and it
			// becomes milliseconds on the next line.
			long addTime = LOG_START_HOUR * 3600L + r.nextInt((LOG_END_HOUR - LOG_START_HOUR) * 3600);
			addTime *= 1000L;
			
			long lastTime = PrefUtil.getConfigLong(context, PREF_LAST_DAILY_LOG_TIME, 0);
			// If nothing has ever been sent, the offset is 0. nextTime is then the day's base
			// time, which has already passed, so the log is sent immediately.
			if (lastTime == 0) {
				addTime = 0L;
			}
			
			long curTime = System.currentTimeMillis();
			
			//calculate next time
			MyTime date = new MyTime(curTime);
			date.set(date.monthDay, date.month, date.year);
	
			long nextTime = date.toMillis(false) + addTime;
			// The retry delay in minutes is min(60, 2^(retry-1)): retry 1 gives 1 minute, retry 3
			// gives 4 minutes, and retry 8 gives 128, capped to 60.
			if (retryCount > 0) nextTime = curTime + Math.min(MAX_RETRY_MINUTES, (long)Math.pow(2, retryCount - 1)) * 1000L * 60;
			
			boolean sameDate = MyTime.isSameDate(curTime, lastTime);
			
			if (!sameDate) {
		        if (curTime > nextTime) {
		        	//Already pass alarm time
		        	sendServiceLog("D", retryCount);
		        	return;
		        }
			} else {
	        	// Today's log is already sent, so the alarm moves to the same offset on the next
	        	// day.
	        	nextTime += DAY_TIME;
			}
	
	    	// log to server on interval
	        Intent intent = new Intent(context, HelloPetAlarmReceiver.class);
	        intent.setAction("com.ValteVik.RMSingle.ALARM");
	        intent.putExtra("type", "log");
	        intent.putExtra("retry", retryCount);
	        
	        PendingIntent sender = PendingIntent.getBroadcast(context, REQ_ID_ALARM_LOG, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        // Cancelling with the same request code removes any earlier daily alarm, so only one
	        // stays pending.
	        am.cancel(sender);
	
	        am.set(AlarmManager.RTC, nextTime, sender);
			
	        if (Logger.canLog) {
		        date.set(nextTime);
		        Logger.writeLog(Logger.TAG_ALARM, "Reserved Daily Log Time : " + date.simpleFormat("yyyy/MM/dd HH:mm:ss"));
	        }
		} catch (Throwable e) {
		}
	}
	
	public static void reserveActiveLog(final String logType, int retryCount)
	{
        Context context = AppInstance.getInstance().getContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) return;
		
		// Uses the same backoff as the daily retry. A retryCount of 0 gives 2^-1, which truncates
		// to 0 minutes, so the alarm fires immediately.
		long nextTime = System.currentTimeMillis() + Math.min(MAX_RETRY_MINUTES, (long)Math.pow(2, retryCount - 1)) * 1000L * 60;
		
    	// log to server on interval
        Intent intent = new Intent(context, HelloPetAlarmReceiver.class);
        intent.setAction("com.ValteVik.RMSingle.ALARM");
        intent.putExtra("type", "active");
        intent.putExtra("logType", logType);
        intent.putExtra("retry", retryCount);

        PendingIntent sender = PendingIntent.getBroadcast(context, REQ_ID_ALARM_ACTIVE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(sender);

        am.set(AlarmManager.RTC, nextTime, sender);

        if (Logger.canLog) {
	        MyTime date = new MyTime(nextTime);
	        Logger.writeLog(Logger.TAG_ALARM, "Reserved " + logType + " Type Log Time : " + date.simpleFormat("yyyy/MM/dd HH:mm:ss"));
        }
	}

}
