/*
 * Base popup view laid over an activity. show() builds the subclass content view and registers
 * with the controller. Once the view has a non-zero size, it starts a slide or fade-in and then
 * calls onPopupReady. closePopupView either dismisses at once or plays the matching hide animation
 * and dismisses when it ends. dismiss sends the close result to the listener once, hands the
 * content view to GarbageViewManager and cancels the managed commands, while the dismissed,
 * dismissing and isReady flags keep these steps from running twice or after dismissal.
 */
package com.qualavik.appframework.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.pattern.UICommandIntf;
import com.qualavik.appframework.photo.PhotoSelector;
import com.qualavik.appframework.util.AnimUtil;
import com.qualavik.appframework.util.GarbageViewManager;
import com.qualavik.appframework.util.SimpleOnClickListener;

import java.util.ArrayList;

/**
 * LightPopupViewController 에서 관리되는 팝업 뷰의 기본 클래스
 */
public abstract class LightPopupView extends FrameLayout {
	
	static final int ANI_DURATION = 250;				// 기본 보기/감추기 애니메이션의 유지시간

	protected LightPopupViewController controller;		// controller, cleared by dismiss
	LightPopupViewController ownerController;			// kept, so that show can run again after dismiss
	protected Bundle savedInstance;
	
	protected boolean isAttached;
	protected UICommandIntf listener;
	protected boolean blockBackgroundCancel;
	protected boolean isCancellable = true;
	protected String cancelToastMessage;				// 닫을수 없을때 보여줄 메시지(없는경우 표시하지 않음)
	/**
	 * Set once the close result has been sent or is to be skipped; fireResult checks it, so the
	 * listener gets at most one close command per show.
	 */
	protected boolean resultFired;
	
	protected ArrayList<Command> managedCommands = new ArrayList<Command>();
	
	protected View loadingView;
	protected int loadingViewCount;						// loading 뷰 횟수
	protected boolean supportAnimation;
	protected boolean dismissed;
	/**
	 * Sent as param1 of command 10001 when the popup closes; it stays 0 unless changed.
	 */
	protected int closeResult;
	protected boolean dismissing;						// animation 중
	protected int aniDuration = ANI_DURATION;
	/**
	 * True once the post-layout step has run for the current show; show resets it so a later show
	 * can animate again.
	 */
	protected boolean isReady;
	/**
	 * Set by show when animation is on; the content view stays invisible until the post-layout
	 * callback makes it visible and starts the animation.
	 */
	protected boolean needStartAnim;
	protected View contentView;
	
	public LightPopupView(Context context, LightPopupViewController controller, Bundle savedInstance) {
		super(context);
		this.controller = ownerController = controller;
		this.savedInstance = savedInstance;
	}
	
	public LightPopupView(Context context, LightPopupViewController controller) {
		super(context);
		this.controller = ownerController = controller;
	}
	
	public void setUiCommandListener(UICommandIntf listener) {
		this.listener = listener;
	}

	public boolean isBlockBackgroundCancel() {
		return blockBackgroundCancel;
	}

	public void setBlockBackgroundCancel(boolean blockBackgroundCancel) {
		this.blockBackgroundCancel = blockBackgroundCancel;
	}

	/**
	 * Can be called again after dismiss. The controller comes back, dismissed, isReady and
	 * resultFired are reset, and any earlier content view is removed before a new one is built.
	 */
	public void show() {
		hideIME();
		dismissed = false;
		// dismiss sets controller to null, so it is restored from ownerController before
		// addPopupView below; hideIME above therefore does nothing on a repeat show.
		controller = ownerController;
		isReady = false;
		resultFired = false;
		// Only non-null when show runs twice without a dismiss in between, because dismiss clears
		// contentView.
		if (contentView != null)
			removeView(contentView);
		contentView = getContentView();
		// The content view fills the popup and is clickable, so a tap no child view takes lands
		// here and closes the popup unless cancel is off or background cancel is blocked.
		contentView.setClickable(true);
		contentView.setOnClickListener(new SimpleOnClickListener() {

			@Override
			protected void handleOnClick(View v) {
				if (isCancellable && (blockBackgroundCancel == false)) {
					handleBackgroundCancel();
				}
			}
		});
		addView(contentView, new FrameLayout.LayoutParams(-1, -1));
		controller.addPopupView(this);
		// With animation on, the view starts hidden and needStartAnim tells the onSizeChanged
		// callback to reveal and animate it instead of calling onPopupReady directly.
		if (supportAnimation) {
			needStartAnim = true;
			getAnimatingView().setVisibility(View.INVISIBLE);
		}
		// Shown again, the popup keeps its old size, so no size change would start it.
		if (getWidth() > 0 && getHeight() > 0)
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		// Subclasses can read savedInstance only in getContentView, called above; after the first
		// show it is null.
		savedInstance = null;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Work is scheduled only while not ready and the size is real, so later size changes on a
		// ready popup do nothing.
		if ( (isReady == false) && (w > 0) && (h > 0)) {
			// 레이아웃 직후가 아닌 다음 단계에서 애니메이션 시작
			DelayedCommand cmd = new DelayedCommand(0);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				
				@Override
				public void onCommandCompleted(Command cmd) {
					// The popup may have been dismissed or readied between scheduling and running,
					// so the flags are checked again here.
					if (dismissing || dismissed || isReady)
						return;
					isReady = true;
					if (needStartAnim) {
						needStartAnim = false;
						getAnimatingView().setVisibility(View.VISIBLE);
						if (supportFadeAnimation())
							startFadeInAnimation();
						else
							startShowAnimation();
					} else {
						onPopupReady();
					}
				}
			});
			cmd.execute();
		}
	}
	
	public void dismissWithHomeButton(boolean withClose) {
		if ((dismissed == false) && (dismissing == false)) {
			// Marking the result as fired first makes dismiss skip fireResult, so the listener
			// gets no close command on this path.
			resultFired = true;
			if (withClose)
				closePopupView();
			else
				dismiss();
		}
	}
	
	protected void onPopupReady() {
		
	}
	
	public void dismiss() {
		if (dismissed)
			return;
		// The result goes out while listener is still set; listener is nulled just below, so later
		// fireUICommand calls on this popup reach no one.
		fireResult();
		dismissed = true;
		// From here until the next show, getPopupController and getBaseActivity return null.
		controller.dismissPopupView(this);
		controller = null;
		listener = null;
		if (contentView != null) {
			GarbageViewManager.getInstance().addGarbageView(contentView);
			contentView = null;
		}
		// managed commend cancel
		try {
			// A failing cancel stops the loop but is caught, so the list is still cleared below.
			for(Command cmd : managedCommands) {
				cmd.cancel();				
			}
		} catch(Throwable thr) {
			thr.printStackTrace();
		}
		managedCommands.clear();
	}
	
	public LightPopupViewController getPopupController() {
		return controller;
	}
	
	public void setAniDuration(int duration) {
		this.aniDuration = duration;
	}
	
	public int getAniDuration() {
		return aniDuration;
	}
	
	protected void startShowAnimation() {
		View v = getAnimatingView();
		if (v != null) { 
			// Runs over aniDuration, 250 by default, with offsets from getAnimXPos and getAnimYPos
			// (1.0 and 0.0 by default); onPopupReady runs only when the animation ends.
			AnimUtil.moveAndHideView(true, v, getAnimXPos(), getAnimYPos(), aniDuration, new AnimUtil.OnViewAnimationEnd() {
				
				@Override
				public void onViewAnimationEnd() {
					dismissing = false;
					onPopupReady();
				}
			});
		} else {
			dismissing = false;
			onPopupReady();
		}
	}

	/**
	 * Fade 애니메이션 사용 여부
	 */
	protected boolean supportFadeAnimation() {
		return false;
	}

	protected void startHideAnimation() {
		View v = getAnimatingView();
		if (v == null) {
			dismiss();
			return;
		}
		// Set before the animation so closePopupView and handleBackButton ignore further requests
		// until dismiss runs in the end callback.
		dismissing = true;
			AnimUtil.moveAndHideView(false, v, getAnimXPos(), getAnimYPos(), aniDuration, new AnimUtil.OnViewAnimationEnd() {
			
			@Override
			public void onViewAnimationEnd() {
				dismissing = false;
				dismiss();
			}
		});
	}

	protected float getAnimXPos() {
		return 1.0f;
	}
	
	protected float getAnimYPos() {
		return 0.0f;
	}

	/**
	 * 발생하려는 animation 이 있다면 supportAnimation = true 로 설정
	 */
	public void setSupportAnimation(boolean supportAnimation) {
		this.supportAnimation = supportAnimation;
	}
	
	protected void fireResult() {
		if (resultFired == false) {
			resultFired = true;
			// Sends command 10001 with this popup as param and closeResult as param1; with no
			// listener set nothing happens.
			fireUICommand(10001, this, closeResult);			
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
	}
	
	protected abstract View getContentView();
	
	protected void fireUICommand(int command) {
		fireUICommand(command, null, 0, 0);
	}
	
	protected void fireUICommand(int command, Object param) {
		fireUICommand(command, param, 0, 0);
	}
	
	protected void fireUICommand(int command, int param) {
		fireUICommand(command, null, param, 0);
	}
	
	protected void fireUICommand(int command, int param1, int param2) {
		fireUICommand(command, null, param1, param2);
	}
	
	protected void fireUICommand(int command, Object param, int param2) {
		fireUICommand(command, param, param2, 0);
	}
	
	protected void fireUICommand(int command, Object param, int param1, int param2) {
		if (listener != null) {
			listener.onUICommand(command, param, param1, param2);
		}
	}

	public void setCancellable(boolean isCancellable) {
		this.isCancellable = isCancellable;
	}

	public boolean isCancellable() {
		// The toast appears on each query while not cancellable and a message is set; it does not
		// appear when only the loading overlay blocks cancelling.
		if ((isCancellable == false) && (cancelToastMessage != null)) {
			Toast.makeText(getContext(), cancelToastMessage, Toast.LENGTH_SHORT).show();
		}
		// A shown loading overlay also makes the popup not cancellable: with isCancellable true
		// and one showLoadingPopupView call, this returns false.
		return isCancellable && (hasLoadingView() == false);
	}

	public void setCancelToastMessage(String cancelToastMessage) {
		this.cancelToastMessage = cancelToastMessage;
	}
	
	public boolean handleBackButton() {
		// While loading or animating closed, this returns false without acting; otherwise it
		// returns the result of closePopupView.
		if (hasLoadingView() == false && (dismissing == false))
			return closePopupView();
		return false;
	}

	public boolean closePopupView() {
		if (dismissing)
			return false;
		hideIME();
		if (supportAnimation == false) {
			dismiss();
			return true;
		} else {
			if (supportFadeAnimation())
				startFadeOutAnimation();
			else
				startHideAnimation();
		}
		// Returns false when a hide animation was started or startFadeOutAnimation returned early;
		// only the immediate dismiss path returns true.
		return false;
	}
	
	protected View getAnimatingView() {
		return contentView;
	}
	
	public void handleBackgroundCancel() {
		closePopupView();
	}
	
	protected void hideIME() {
		if (controller != null) {
			Activity act = controller.getActivity();
			// Needs the content view's window token, so nothing happens after dismiss has cleared
			// contentView.
			if ((act != null) && (contentView != null)) {
				InputMethodManager immUtil = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
				immUtil.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
			}			
		}
	}
	
	protected void showIME() {
		if (controller != null) {
			Activity act = controller.getActivity();
			if (act != null) {
				View focusedView = act.getCurrentFocus();
				if (focusedView != null) {
					InputMethodManager immUtil = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
					immUtil.showSoftInput(focusedView, 0);
				}
			}
		}
	}
	
	public BaseActivity getBaseActivity() {
		if (controller == null)
			return null;
		else
			return controller.getActivity();
	}
	
	protected View getFadeChildView(View animViewParent) {
		// The cast requires the animating view to be a ViewGroup when fade animation is used;
		// returns its first child, or null when it has none.
		return ((ViewGroup)animViewParent).getChildAt(0);
	}

	protected void startFadeInAnimation() {
		View v = getAnimatingView();
		if (v != null) {
			View childView = getFadeChildView(v);
			if (childView != null) {
				// The first child slides in while its parent fades in, both over aniDuration.
				AnimUtil.moveAndHideView(true, childView, 0, 1.0f, 0, aniDuration);				
			}
			AnimUtil.fadeInView(v, aniDuration, 0, new AnimUtil.OnViewAnimationEnd() {
				
				@Override
				public void onViewAnimationEnd() {
					dismissing = false;
					onPopupReady();
				}
			});
		} else {
			dismissing = false;
			onPopupReady();
		}
	}
	
	protected void startFadeOutAnimation() {
		// Unlike startHideAnimation, returns early when a close is already running.
		if (dismissing)
			return;
		View v = getAnimatingView();
		if (v == null) {
			dismiss();
			return;
		}
		dismissing = true;
		View childView = getFadeChildView(v);
		if (childView != null) {
			AnimUtil.moveAndHideView(false, childView, 0, 1.0f, 0, aniDuration);
		}
			AnimUtil.fadeOutView(v, aniDuration, 0, new AnimUtil.OnViewAnimationEnd() {
			
			@Override
			public void onViewAnimationEnd() {
				dismissing = false;
				dismiss();
			}
		});
	}
	
	public void showLoadingPopupView() {
		if (dismissed)
			return;
		// The overlay is reference counted: two show calls add one view and give a count of 2; the
		// first hide lowers it to 1 and keeps the view, the second reaches 0 and hands the view to
		// GarbageViewManager.
		if (loadingViewCount == 0) {
			loadingView = AppInstance.getInstance().getCommonPopupHandler().createLoadingView(this);
			loadingView.setClickable(true);
			addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
		}
		loadingViewCount++;
	}
	
	public void hideLoadingPopupView() {
		// After dismiss, or with no overlay shown, hide calls are ignored, so the count never goes
		// below zero.
		if (dismissed || (loadingViewCount < 1))
			return;
		loadingViewCount--;
		if (loadingViewCount == 0) {
			View v = loadingView;
			loadingView = null;
			GarbageViewManager.getInstance().addGarbageView(v);
		}
	}
	
	public boolean hasLoadingView() {
		return (loadingView != null);
	}
	
	/**
	 * This hook and the ones below return false by default; subclasses override the ones they
	 * need.
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public boolean handleOnSelectPhotoResult(PhotoSelector selector, int resultCode, boolean isCropped, Uri[] outputs) {
		return false;
	}
	
	public boolean onInAppAdapterInitResult(InAppAdapter adapter, InAppAdapter.InAppState state) {
		return false;
	}
	
	public boolean onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success) {
		return false;
	}
	
	public boolean onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success) {
		return false;
	}
	
	public boolean onInAppAdapterConsumeResult(InAppAdapter adapter, boolean success) {
		return false;
	}

	public Bundle onSavePopupInstanceState() {
		return null;
	}
	
	/**
	 * Commands added here are cancelled on dismiss; removing a finished command keeps dismiss from
	 * cancelling it.
	 */
	public void addManagedCommand(Command cmd) {
		managedCommands.add(cmd);
	}
	
	public void removeManagedCommand(Command cmd) {
		managedCommands.remove(cmd);
	}
	
	public String getString(int resid) {
		return getContext().getString(resid);
	}
	
	public boolean handleOnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		return false;
	}

}
