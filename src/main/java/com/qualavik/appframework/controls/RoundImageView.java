/*
 * Draws an ImageView's content clipped to a circle or to a rounded rectangle. For either shape it
 * renders the normal image into an off-screen ARGB bitmap, paints the shape on a second bitmap,
 * composites the image into the shape with SRC_IN, and draws the result. If no shape is set, or
 * the first bitmap cannot be allocated, it draws the image unclipped.
 */
package com.qualavik.appframework.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qualavik.appframework.R;

public class RoundImageView extends ImageView {
	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if( attrs!=null ) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
			// One radius attribute sets both corner radii.
			this.radiusX = this.radiusY = a.getDimensionPixelSize(R.styleable.RoundImageView_radius, 0);
			asCircle = a.getBoolean(R.styleable.RoundImageView_asCircle, false);
			a.recycle();
		}
	}
	
	protected int radiusX, radiusY;
	protected boolean asCircle;
	
	public int getRadiusX() { return radiusX; }
	public int getRadiusY() { return radiusY; }
	public void setRadiusX(int radiusX) {
		this.radiusX = radiusX;
	}
	public void setRadiusY(int radiusY) {
		this.radiusY = radiusY;
	}
	public void setRadius(int radiusX) {
		this.radiusX = radiusX;
		this.radiusY = radiusX;
	}
	
	public boolean isAsCircle() { return asCircle; }
	public void setAsCircle(boolean asCircle) { this.asCircle = asCircle;  }

	/**
	 * On OutOfMemoryError it requests garbage collection and retries once; any other failure
	 * returns null.
	 */
	Bitmap createBitmap(int width, int height) {
		try {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch(OutOfMemoryError e) {
			System.gc();
			try {
				return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} catch(Throwable t1) {
				return null;
			}
		} catch(Throwable t) {
			return null;
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float w= getWidth(), h = getHeight();
		// A zero size would make the bitmap sizes invalid.
		if( w==0 || h==0 ) return;
		try {
			if( asCircle ) {
				Bitmap bitmap = createBitmap((int)w, (int)h);
				if( bitmap!=null ) {
					Canvas c = new Canvas(bitmap);
					// Renders the normal image into the off-screen bitmap instead of the screen.
					super.onDraw(c);

					Bitmap mask = createBitmap((int)w, (int)h);
					if( mask!=null ) {
						// Reuses the same Canvas to draw the shape on the mask bitmap.
						c.setBitmap(mask);

						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setFilterBitmap(true);
						paint.setDither(true);
						// The circle is centred with radius half the width.
						c.drawCircle(w/2, h/2, w/2, paint);
						// SRC_IN keeps the image only where the shape has already painted alpha,
						// clearing everything outside it.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						c.drawBitmap(bitmap, 0, 0, paint);
						paint.setXfermode(null);
						canvas.drawBitmap(mask, 0, 0, paint);
					}
					if( bitmap!=null ) bitmap.recycle();
					if( mask!=null ) mask.recycle();
					// Returns only after a composited frame; if the mask failed, it falls through
					// and draws the image unclipped.
					if( bitmap!=null && mask!=null ) return;
				}
			}
			else if( radiusX>0 ) {
				Bitmap bitmap = createBitmap((int)w, (int)h);
				if( bitmap!=null ) {
					Canvas c = new Canvas(bitmap);
					super.onDraw(c);

					Bitmap mask = createBitmap((int)w, (int)h);
					if( mask!=null ) {
						c.setBitmap(mask);

						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setFilterBitmap(true);
						paint.setDither(true);
						c.drawRoundRect(new RectF(0, 0, w, h), radiusX, radiusY, paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						c.drawBitmap(bitmap, 0, 0, paint);
						paint.setXfermode(null);
						canvas.drawBitmap(mask, 0, 0, paint);
					}
					if( bitmap!=null ) bitmap.recycle();
					if( mask!=null ) mask.recycle();
					if( bitmap!=null && mask!=null ) return;
				}
			}
			super.onDraw(canvas);
		} catch(Throwable t) { }
	}
}
