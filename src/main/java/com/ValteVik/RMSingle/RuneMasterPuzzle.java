/*
 * Screen for the game, which draws through its native library, so getContentLayoutId returns 0 and
 * initContentView builds nothing. On each creation BaseActivity sets up first. Then the day's "A"
 * service log is posted and the daily log alarm is armed through HelloPetAlarmReceiver.
 */
package com.ValteVik.RMSingle;

import android.os.Bundle;

import com.ValteVik.HelloPetAlarmReceiver;
import com.qualavik.appframework.base.BaseActivity;

/**
 * The game's screen. The game draws through its native library, so there is no layout here.
 */
public class RuneMasterPuzzle extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Today's active log, and the alarm for the daily one.
        HelloPetAlarmReceiver.sendServiceLog("A", 0);
        HelloPetAlarmReceiver.reserveDailyLog(0);
    }

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected String getScreenName() {
        return "RuneMasterPuzzle";
    }

    @Override
    protected void initContentView() {
    }
}
