/*
 * Observable countdown that keeps the remaining milliseconds and exposes them as an hh:mm:ss
 * string through toString. start, pause, resume and stop move it between three states. While it is
 * Started, a DelayedCommand of UPDATE_INTERVAL ms calls onCommandCompleted, which subtracts the
 * elapsed real time and schedules the next tick until the count reaches zero. Listeners are
 * notified only when the shown string changes.
 */
package com.qualavik.appframework.data.types;

import android.os.SystemClock;

import com.qualavik.appframework.data.ObservableData;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.util.StringUtil;

/**
 * 카운트 다운 표시
 */
public class CounterData extends ObservableData
        implements Command.OnCommandCompletedListener
{
    /** {@link #remainTime} 갱신 주기 (mSec) */
    static final int UPDATE_INTERVAL = 200;

    long remainTime;        // remaining time in mSec
    long lastTime;          // last update time in elapsed real time

    public void updateTime()
    {
        long now = SystemClock.elapsedRealtime();
        // Subtracts the real time that has passed since the previous update; elapsedRealtime keeps
        // counting through deep sleep, so time spent asleep is deducted too.
        long delta = now - lastTime;
        lastTime = now;
        remainTime -= delta;
        if(remainTime < 0) remainTime = 0;

        // Rounds up to whole seconds, so any leftover fraction still shows as a second: 3,661,500
        // ms gives 3662 s, min 61 and "01:01:02", while 1 ms gives "00:00:01".
        int totalSec = (int)((remainTime+999)/1000);
        int min = totalSec/60;
        String str = String.format("%02d:%02d:%02d", min/60, min - (min/60)*60, totalSec - min*60);
        if(StringUtil.isEqual(str, timeStr))
            return;
        timeStr = str;
        notifyChange();
    }


    enum State
    {
        Stopped,
        Started,
        Paused
    }

    State state = State.Stopped;

    /** 현재 문자열, hh:mm:ss 형태 */
    String timeStr = "00:00:00";

    DelayedCommand command;

    public void start(long waitTimeMSec)
    {
        if(state != State.Stopped) return;
        state = State.Started;
        remainTime = waitTimeMSec;
        lastTime = SystemClock.elapsedRealtime();
        updateTime();
        execTimer();
    }

    public void stop()
    {
        if(state == State.Stopped) return ;
        state = State.Stopped;

        if(command != null) {
            command.cancel();
            command = null;
        }
    }

    public void pause()
    {
        if(state != State.Started) return ;
        // Counts the time since the last tick before the clock stops.
        updateTime();
        state = State.Paused;

        if(command != null) {
            command.cancel();
            command = null;
        }
    }

    public void resume()
    {
        if(state != State.Paused) return ;
        state = State.Started;
        // Resets the reference time so the span spent paused is not deducted on the next update.
        lastTime = SystemClock.elapsedRealtime();
        execTimer();
    }


    void execTimer()
    {
        if(command != null) command.cancel();
        command = new DelayedCommand(UPDATE_INTERVAL);
        command.setOnCommandResult(this);
        command.execute();
    }


    @Override
    public void onCommandCompleted(Command command) {
        // Clears the finished command first, so stop() has nothing to cancel. When the count
        // reaches zero, the counter ends Stopped with timeStr at 00:00:00.
        this.command = null;
        updateTime();
        if(state != State.Started) return;

        if(remainTime > 0) {
            execTimer();
            return;
        }

        stop();
    }

    @Override
    public String toString()
    {
        return timeStr;
    }
}
