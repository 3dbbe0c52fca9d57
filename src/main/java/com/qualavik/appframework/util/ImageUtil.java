/*
 * Loads a drawable resource through the given context.
 */
package com.qualavik.appframework.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 이미지 관련 유틸리티
 */
public class ImageUtil {

	public static Drawable getDrawable(Context context, int resId) {
		return context.getDrawable(resId);
	}
}
