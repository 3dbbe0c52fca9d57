/*
 * Shows a splash screen while System.loadLibrary("game") runs on a background ThreadCommand, then
 * opens RuneMasterPuzzle. Both steps report back through onCommandCompleted, told apart by their
 * tags: CID_LOAD_GAME leads to checkStartDelay, whose DelayedCommand with CID_START_GAME leads to
 * startGame. The static gameLoaded flag is shared by every instance, so a splash created after the
 * library is loaded closes at once.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.pattern.ThreadCommand;

public class SplashScreen extends Activity implements Command.OnCommandCompletedListener {
	
	static final int CID_LOAD_GAME = 1;
	static final int CID_START_GAME = 2;
	
	/**
	 * Set on the loader thread once the library has loaded.
	 */
	public static boolean gameLoaded = false;
	ImageView loadImage;
	long startLoadTime;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("StartTest", "SplashScreen.onCreate");
        // The library is loaded only once per process, so a repeat splash skips loading.
        if (gameLoaded) {
        	Log.d("StartTest", "SplashScreen.onCreate - gameLoaded");
        	finish();
        } else {
        	setContentView(R.layout.splash);
        	loadGameLib();
        }
    }
    
    @Override
    protected void onDestroy() {
    	Log.d("StartTest", "SplashScreen.onDestroy");
    	super.onDestroy();
    }
    
    @Override
    public void onCommandCompleted(Command cmd) {
    	int commandId = cmd.getTag();
    	switch(commandId) {
    	case CID_LOAD_GAME:
    		checkStartDelay();
    		break;
    	case CID_START_GAME:
    		startGame();
    		break;
    	}
    }
    
    void loadGameLib() {
    	Log.d("StartTest", "SplashScreen.loadGameLib");
    	startLoadTime = System.currentTimeMillis();
		ThreadCommand c = new ThreadCommand() {
			@Override
			public void handleCommand() {
				System.loadLibrary("game");
				gameLoaded = true;
			}
		};
		c.setTag(CID_LOAD_GAME);
		c.setOnCommandResult(this);
		c.execute();
    }
    
    void startGame() {
    	Intent intent = new Intent(this, RuneMasterPuzzle.class);
    	startActivity(intent);
    	// Finishing keeps the back button from returning to the splash.
    	finish();
    }
    
    void checkStartDelay() {
    	// Keeps the splash up about two seconds from load start: a 1500 ms load gives 500 ms more,
    	// while a 2500 ms load gives -500, clamped to 100.
    	long remain = 2000 - (System.currentTimeMillis() - startLoadTime);
    	if (remain < 100) remain = 100;
		DelayedCommand c = new DelayedCommand((int)remain);
		c.setTag(CID_START_GAME);
		c.setOnCommandResult(this);
		c.execute();
    }
}
