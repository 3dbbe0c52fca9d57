/*
 * Collects views to be detached and removes them from their parents in one batch when a
 * DelayedCommand of delay 0 completes. Views added before then share that single pass. getInstance
 * builds one shared instance lazily.
 */
package com.qualavik.appframework.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;

import java.util.ArrayList;

/**
 * 더 이상 쓰지 않는 뷰를 모아 두었다가, 현재 처리가 끝난 뒤 부모에서 떼어낸다.
 * (그리기나 터치 처리 도중에 뷰 계층을 바꾸지 않기 위함)
 */
public class GarbageViewManager {

	static GarbageViewManager instance;

	ArrayList<View> garbageViews = new ArrayList<>();
	DelayedCommand clearCommand;

	public static GarbageViewManager getInstance() {
		if (instance == null) instance = new GarbageViewManager();
		return instance;
	}

	public void addGarbageView(View view) {
		if (view == null) return;
		garbageViews.add(view);
		// A clear is already pending and will take this view too.
		if (clearCommand != null) return;

		clearCommand = new DelayedCommand(0);
		clearCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				// Nulled before the views are removed, so a view added during removal schedules a
				// new command.
				clearCommand = null;
				clearGarbageViews();
			}
		});
		clearCommand.execute();
	}

	void clearGarbageViews() {
		ArrayList<View> views = garbageViews;
		// Swapped for a fresh list before the loop, so views added meanwhile are neither lost nor
		// iterated here.
		garbageViews = new ArrayList<>();
		for (View view : views) {
			ViewParent parent = view.getParent();
			// Views already detached, or whose parent is not a ViewGroup, are skipped.
			if (parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(view);
		}
	}
}
