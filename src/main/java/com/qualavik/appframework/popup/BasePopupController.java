/*
 * Keeps an ordered list of popup views laid over the activity's content, and treats the last entry
 * as the topmost popup. Back-button handling and the cancellable query go only to that top popup.
 * Photo, permission, activity-result and in-app callbacks are offered to each popup from first to
 * last until one claims them. Every removal fires handleDismissPopup for that popup, and
 * handleAllPopupDismissed fires once the list becomes empty. On save, popups that return a state
 * bundle are tagged with their class name; on restore they are rebuilt by reflection and shown
 * again in the same order.
 */
package com.qualavik.appframework.popup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.photo.PhotoSelector;
import com.qualavik.appframework.util.GarbageViewManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * 팝업뷰들을 관리하는 클래스
 */
public abstract class BasePopupController implements LightPopupViewController
{
	/**
	 * Insertion order is stacking order: addPopupView appends, and the last element is the top
	 * popup for isCancellable and dismissTopPopupView.
	 */
	protected ArrayList<LightPopupView> popupViews = new ArrayList<>();
	
	// 모든 팝업을 dismiss 하는 중인지 여부
	protected boolean dismissingAll;
	
	public void addPopupView(LightPopupView pv)
	{
		// The popup fills the whole activity over its existing content, and the list entry is
		// added together with the view.
		getActivity().addContentView(pv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		popupViews.add(pv);
	}
	
	public void dismissAllPopupView()
	{
		dismissAllPopupView(false);
	}
	
	public void dismissAllPopupView(boolean afterButton)
	{
		// An empty list returns early, so handleAllPopupDismissed does not fire when nothing was
		// open.
		if (popupViews.size() == 0)
			return;
		// While this is true, isDismissingAllPopups lets other code tell a bulk dismissal from an
		// individual one.
		dismissingAll = true;
		// 모든 팝업을 dismiss 시켜준다
		@SuppressWarnings("unchecked")
		ArrayList<LightPopupView> arr = (ArrayList<LightPopupView>)popupViews.clone();
		int cnt = arr.size();
		// Only the top popup gets true for dismissWithHomeButton; with popups A, B, C, A and B get
		// false and C gets true.
		LightPopupView lastPopupView = (cnt == 0 ? null : arr.get(cnt - 1));
		// The loop runs over the copy arr, so removals from popupViews during the loop do not
		// disturb the iteration.
		for (LightPopupView pv : arr)
		{
			// An exception from one popup's dismiss is swallowed, so the remaining popups are
			// still removed and notified.
			try
			{
				if (afterButton)
					pv.dismissWithHomeButton(pv == lastPopupView);
				else
					pv.dismiss();
			}
			catch (Throwable e)
			{}
			popupViews.remove(pv);
			handleDismissPopup(pv);
		}
		popupViews.clear();
		// The flag is reset before the hook runs, so handleAllPopupDismissed sees
		// isDismissingAllPopups return false.
		dismissingAll = false;
		handleAllPopupDismissed();
	}
	
	public boolean isDismissingAllPopups()
	{
		return dismissingAll;
	}
	
	// 팝업 뷰가 다 없어졌을 때
	protected void handleAllPopupDismissed() {}
	
	// 팝업 뷰중에 개별적으로 dismiss 되는 뷰가 발생할 때
	protected void handleDismissPopup(LightPopupView pv) {}
	
	/**
	 * Individual dismissal path: the view goes to GarbageViewManager and is removed, and
	 * handleAllPopupDismissed fires only when this removal empties the list.
	 */
	public void dismissPopupView(LightPopupView pv)
	{
		GarbageViewManager.getInstance().addGarbageView(pv);
		popupViews.remove(pv);
		handleDismissPopup(pv);
		if (popupViews.size() == 0)
			handleAllPopupDismissed();
	}
	
	public boolean hasPopupView()
	{
		return (popupViews.size() > 0);
	}
	
	public int getPopupCount()
	{
		return popupViews.size();
	}
	
	/**
	 * Returns false with no popups; otherwise only the top popup's setting counts.
	 */
	public boolean isCancellable()
	{
		int size = popupViews.size();
		if (size == 0)
			return false;
		return popupViews.get(size - 1).isCancellable();
	}
	
	/**
	 * Returns false when no popup is open, so the caller knows the back press was not consumed;
	 * otherwise the top popup's handleBackButton decides.
	 */
	public boolean dismissTopPopupView()
	{
		int size = popupViews.size();
		if (size == 0)
			return false;
		
		LightPopupView topPopup = popupViews.get(size - 1);
		return topPopup.handleBackButton();
	}
	
	/**
	 * Returns the first loading popup in list order, meaning the lowest one, or null.
	 */
	public LightPopupView getLoadingPopupView()
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv instanceof BaseLoadingPopupView)
				return pv;
		}
		return null;
	}
	
	/**
	 * Offered bottom to top, stopping at the first popup that returns true; the other result and
	 * in-app dispatchers below follow the same rule.
	 */
	public boolean handleOnSelectPhotoResult(PhotoSelector picker, int viewTag, boolean result, Uri[] uris)
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv.handleOnSelectPhotoResult(picker, viewTag, result, uris))
				return true;
		}
		return false;
	}
	
	public boolean handleOnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv.handleOnRequestPermissionsResult(requestCode, permissions, grantResults))
				return true;
		}
		return false;
	}
	
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv.handleOnActivityResult(requestCode, resultCode, data))
				return true;
		}
		return false;
	}
	
	/**
	 * 상태 저장을 구현한 팝업들의 상태만 저장한다
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		// Nothing is written when no popup returns a bundle, so the key stays absent and
		// onCreateInstanceState returns early.
		if (popupViews.size() == 0)
			return;
		
		ArrayList<Bundle> stateList = null;
		for (LightPopupView pv : popupViews)
		{
			Bundle b = pv.onSavePopupInstanceState();
			if (b == null)
				continue;
			// The class name travels inside the popup's own bundle, so a popup must not use
			// "popupClass" as one of its own keys.
			b.putString("popupClass", pv.getClass().getName());
			if (stateList == null)
				stateList = new ArrayList<Bundle>();
			stateList.add(b);
		}
		if (stateList != null)
			outState.putParcelableArrayList("popupControllerState", stateList);
	}
	
	/**
	 * 위에서 저장된 팝업 상태를 이용해서 복원시키는 작업을 진행한다
	 */
	public void onCreateInstanceState(Bundle savedInstanceState)
	{
		// The list is null when nothing was saved.
		ArrayList<Parcelable> list = savedInstanceState.getParcelableArrayList("popupControllerState");
		if (list == null)
			return;
		BaseActivity activity = getActivity();
		for (Parcelable p : list)
		{
			Bundle b = (Bundle)p;
			String popupClassName = b.getString("popupClass");
			try
			{
				Class<?> clazz = Class.forName(popupClassName);
				// Each restored class must declare a (Context, LightPopupViewController, Bundle)
				// constructor; if it does not, or construction fails, the error is printed and
				// only that popup is skipped.
				Constructor<?> cons = clazz.getDeclaredConstructor(Context.class, LightPopupViewController.class, Bundle.class);
				LightPopupView pv = (LightPopupView)cons.newInstance(activity, this, b);
				pv.show();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean onInAppAdapterInitResult(InAppAdapter inAppAdapter, InAppAdapter.InAppState state)
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv.onInAppAdapterInitResult(inAppAdapter, state))
				return true;
		}
		return false;
	}
	
	public boolean onInAppAdapterInventoryResult(InAppAdapter inAppAdapter, boolean success)
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv.onInAppAdapterInventoryResult(inAppAdapter, success))
				return true;
		}
		return false;
	}
	
	public boolean onInAppAdapterPurchaseResult(InAppAdapter inAppAdapter, boolean success)
	{
		for (LightPopupView pv : popupViews)
		{
			if (pv.onInAppAdapterPurchaseResult(inAppAdapter, success))
				return true;
		}
		return false;
	}

    public boolean onInAppAdapterConsumeResult(InAppAdapter inAppAdapter, boolean success)
    {
        for (LightPopupView pv : popupViews)
        {
            if (pv.onInAppAdapterConsumeResult(inAppAdapter, success))
                return true;
        }
        return false;
    }
}
