/*
 * Gives a FrameLayout a size-change listener and switches that swallow touch or drag events before
 * they reach the children. A size change is reported either at once or, when the delay flag is
 * set, through a DelayedCommand whose completion handler delivers the stored sizes. Detaching
 * clears the listener and cancels any pending command, so the listener has to be set again after
 * it is reattached.
 */
package com.qualavik.appframework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;

public class SizeCheckFrameLayout extends FrameLayout {
	public SizeCheckFrameLayout(Context context) {
		super(context);
	}

	public SizeCheckFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnViewSizeChangedListener {
		void onViewSizeChanged(SizeCheckFrameLayout view, int w, int h, int wOld, int hOld);
	}
	
	protected OnViewSizeChangedListener onViewSizeListener;
	public void setOnViewSizeListener(OnViewSizeChangedListener l) {
		onViewSizeListener = l;
	}

	boolean delaySizeChangeEvent;
	public void setDelaySizeChangeEvent(boolean val) {
		delaySizeChangeEvent = val;
	}

	boolean blockTouch;
	public boolean isBlockTouch() { return blockTouch; }
	public void setBlockTouch(boolean b) { this.blockTouch = b; }
	
	boolean blockDrop;
	public boolean isBlockDrop() { return blockDrop; }
	public void setBlockDrop(boolean b) { this.blockDrop = b; }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false keeps the event from the children and reports it unhandled.
		if( blockTouch ) return false;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchDragEvent(DragEvent ev) {
		if( blockDrop ) return false;
		return super.dispatchDragEvent(ev);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After this no size change is reported until a new listener is set.
		this.onViewSizeListener = null;
		if( delayedCommand!=null ) {
			delayedCommand.cancel();
			delayedCommand = null;
		}
	}

	DelayedCommand delayedCommand;
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Calls that keep the same size are not reported.
		if( oldw != w || oldh != h ) {
			if( delaySizeChangeEvent ) {
				// The sizes travel as command data in the order w, h, oldw, oldh, which the
				// handler reads back by index.
				final int[] info = new int[] { w, h, oldw, oldh };
				delayedCommand = new DelayedCommand(0L);
				delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
					@Override
					public void onCommandCompleted(Command c) {
						delayedCommand = null;
						int[] data = (int[]) c.getData();
						// The listener is read when the command completes, so one cleared in the
						// meantime gets nothing.
						if( onViewSizeListener!=null ) {
							onViewSizeListener.onViewSizeChanged(SizeCheckFrameLayout.this, data[0], data[1], data[2], data[3]);
						}
					}
				});
				delayedCommand.setData(info);
				delayedCommand.execute();
			}
			else if( onViewSizeListener!=null ) {
				onViewSizeListener.onViewSizeChanged(this, w, h, oldw, oldh);
			}
		}
	}
}
