/*
 * Helpers that find views by id and set their text, images and compound drawables. They also
 * inflate layouts with one retry after running out of memory, and shrink a TextView's font or text
 * until its width fits a given limit. The width checks measure again with DisplayUtil.getViewSize
 * after each change.
 */
package com.qualavik.appframework.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ControlUtil {
	/**
	 * Null or empty text is set as "", so the view is cleared rather than left unchanged; rid must
	 * name a TextView present in the activity, unlike setImageView, which skips a missing view.
	 */
	public static void setTextView(final Activity activity, int rid, final String text) {
		TextView text1 = (TextView)activity.findViewById(rid);
		if(StringUtil.isEmpty(text))
			text1.setText("");
		else
			text1.setText(text);
	}

	public static void setTextView(final View root, int rid, final String text) {
		TextView textView = (TextView)root.findViewById(rid);
		if(StringUtil.isEmpty(text))
			textView.setText("");
		else
			textView.setText(text);
	}

	/**
	 * Does nothing when no view has imgRid.
	 */
	public static void setImageView(final View root, int imgRid, int resId) {
		ImageView view = (ImageView)root.findViewById(imgRid);
		if(view != null) view.setImageResource(resId);
	}

	public static void setImageView(final Activity activity, int imgRid, int resId) {
		ImageView view = (ImageView)activity.findViewById(imgRid);
		if(view != null) view.setImageResource(resId);
	}

	public static void setImageView(final View root, int imgRid, Bitmap bitmap) {
		ImageView view = (ImageView)root.findViewById(imgRid);
		if(view != null) view.setImageBitmap(bitmap);
	}

	/**
	 * setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
	 * intrinsic size first. resId 0 clears all four sides, top and bottom included, while a null
	 * drawable returns and leaves the old ones in place.
	 */
	public static void setTextViewDrawable(final Context context, TextView textView, int resId, boolean left) {
		if(resId == 0) {
			textView.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable d = ImageUtil.getDrawable(context, resId);
			if(d == null) return;
			int size = d.getIntrinsicHeight();

			d.setBounds(0, 0, d.getIntrinsicWidth(), size);

			if(left)
				textView.setCompoundDrawables(d, null, null, null);
			else
				textView.setCompoundDrawables(null, null, d, null);
		}
	}

	/**
	 * Counterpart that puts the drawable above or below the text, with the same clearing and
	 * sizing rules.
	 */
	public static void setTextViewVerticalDrawable(final Context context, TextView textView, int resId, boolean top) {
		if (resId == 0) {
			textView.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable d = ImageUtil.getDrawable(context, resId);
			if(d == null) return;

			int size = d.getIntrinsicHeight();

			d.setBounds(0, 0, d.getIntrinsicWidth(), size);

			if (top)
				textView.setCompoundDrawables(null, d, null, null);
			else
				textView.setCompoundDrawables(null, null, null, d);
		}
	}

	/**
	 * A null d clears all four sides.
	 */
	public static void setTextViewDrawable(final Context context, TextView textView, Drawable d, boolean left) {
		if(d == null) {
			textView.setCompoundDrawables(null, null, null, null);
		} else {
			int size = d.getIntrinsicHeight();
			d.setBounds(0, 0, d.getIntrinsicWidth(), size);
			if(left)
				textView.setCompoundDrawables(d, null, null, null);
			else
				textView.setCompoundDrawables(null, null, d, null);
		}
	}

	/**
	 * Returns without changes when controlId is not found.
	 */
	public static void setTextViewDrawable(final Context context, final View root, int controlId, int resId, boolean left) {
		TextView textView = (TextView)root.findViewById(controlId);
		if(textView == null) return;

		if(resId == 0) {
			textView.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable d = ImageUtil.getDrawable(context, resId);
			int size = d.getIntrinsicHeight();
			d.setBounds(0, 0, d.getIntrinsicWidth(), size);
			if(left)
				textView.setCompoundDrawables(d, null, null, null);
			else
				textView.setCompoundDrawables(null, null, d, null);
		}
	}

	/**
	 * On OutOfMemoryError it requests a garbage collection and tries once more; a second error
	 * propagates. attachToRoot is false, so root only supplies layout parameters and the view
	 * comes back unattached.
	 */
	public static View safeInflate(Context context, int layoutId, ViewGroup root) {
		try {
			return LayoutInflater.from(context).inflate(layoutId, root, false);
		} catch(OutOfMemoryError e) {
			System.gc();
			return LayoutInflater.from(context).inflate(layoutId, root, false);
		}
	}

	public static View safeInflate(LayoutInflater inflater, int layoutId, ViewGroup root) {
		try {
			return inflater.inflate(layoutId, root, false);
		} catch(OutOfMemoryError e) {
			System.gc();
			return inflater.inflate(layoutId, root, false);
		}
	}

	/**
	 * Sets fontSize in dp, then lowers it 0.5 dp at a time while the measured width exceeds
	 * basisWith; for example, 14 dp that needs 12 dp to fit takes four steps: 13.5, 13, 12.5, 12.
	 */
	public static void adjustTextViewFontSize(TextView control, float fontSize, int basisWith) {
		// adjust font_size
		control.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		Point p = DisplayUtil.getViewSize(control);
		// Stops at 1 dp, where the width may still not fit, e.g. when the padding alone is wider.
		while(p.x > basisWith && fontSize > 1) {
			fontSize = fontSize - 0.5f;
			control.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			p = DisplayUtil.getViewSize(control);
		}
	}

	/**
	 * Returns at once if the view is narrower than basisWith. Otherwise it appends "..." and drops
	 * one character from the end per step until the width fits, so "Hello" becomes "Hello...",
	 * then "Hell...", "Hel..." and so on.
	 */
	public static void adjustTextViewWithEllipsis(TextView control, int basisWith) {
		Point p = DisplayUtil.getViewSize(control);
		if(p.x < basisWith) return;

		String text = control.getText().toString();
		control.setText( text + "...");

		p = DisplayUtil.getViewSize(control);
		while(p.x > basisWith) {
			int len = text.length();
			// Stops with only "..." left when the text runs out before the width fits.
			if(len == 0) return;

			text = text.substring(0, len - 1 );
			control.setText(text + "...");

			p = DisplayUtil.getViewSize(control);
		}
	}
}
