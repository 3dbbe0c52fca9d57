/*
 * TextWatcher whose three callbacks do nothing, so a subclass overrides only the ones it needs.
 */
package com.qualavik.appframework.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 필요한 메소드만 오버라이드해서 쓰는 TextWatcher
 */
public class SimpleTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
