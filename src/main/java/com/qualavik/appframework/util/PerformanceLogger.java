package com.qualavik.appframework.util;

import android.os.SystemClock;

// 성능 측정기
public class PerformanceLogger {
    /**
     * elapsedRealtime is used so that changes to the wall clock do not affect the measurements.
     */
    long startTick;
    long lastTick;

    public PerformanceLogger() {
        this.reset();
    }

    public void reset() {
        this.startTick = SystemClock.elapsedRealtime();
        this.lastTick = this.startTick;
    }

    // 호출된 시간부터 지금 시간까지 경과
    public void logElapsedTime(String msg) {
        // Measures from the previous logElapsedTime call or from reset, then moves the mark to
        // now.
        long now = SystemClock.elapsedRealtime();

        long elapsedTick = now - this.lastTick;
        this.lastTick = now;

        // msg is an argument, not part of the format string, so a '%' in it is logged as it is.
        Logger.writeLog(Logger.TAG_COUNTER, String.format("[%d ms] %s", (int)elapsedTick, msg));
    }
    // 처음 호출된 시점부터 지금까지의 성능 측정
    public void logOverallTime(String msg) {
        long now = SystemClock.elapsedRealtime();

        // Leaves lastTick alone, so it can be mixed with logElapsedTime calls.
        long elapsedTick = now - this.startTick;

        Logger.writeLog(Logger.TAG_COUNTER, String.format("[%d ms] %s", (int)elapsedTick, msg));
    }
}
