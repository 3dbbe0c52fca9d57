/*
 * Click listener that forwards every click to handleOnClick, which subclasses implement.
 */
package com.qualavik.appframework.util;

import android.view.View;

/**
 * 클릭을 handleOnClick 으로 넘겨주는 리스너
 */
public abstract class SimpleOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		handleOnClick(v);
	}

	protected abstract void handleOnClick(View v);
}
