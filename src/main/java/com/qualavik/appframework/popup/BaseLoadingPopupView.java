package com.qualavik.appframework.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.qualavik.appframework.util.AnimUtil;

/**
 * 로딩뷰 만드는 데 사용되는 클래스
 */
public abstract class BaseLoadingPopupView extends LightPopupView
{
	public BaseLoadingPopupView(Context context, LightPopupViewController controller)
	{
		super(context, controller);
		// Loading popups can never be closed by the user. They go away only through dismiss.
		setCancellable(false);
	}
	
	@Override
	protected void hideIME()
	{
		// 이 기능을 사용하지 않는다. loadingView 에서는 edittext 가 있을 수 없다
	}
	
	// layout 과 animation 을 부여할 view 의 id 를 하위 클래스에서 지정한다
	protected abstract int getLayoutId();
	protected abstract int getAnimControlId();
	
	View animView;
	
	@Override
	protected View getContentView()
	{
		// animation 이 필요하다
		int layoutId = getLayoutId();
		contentView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		View animControl = contentView.findViewById(getAnimControlId());
		if (animControl != null)
			applyRotateAnimation(animControl);
		return contentView;
	}
	
	protected void applyRotateAnimation(View view)
	{
		animView = view;
		// Each pass rotates the view from -10 to 10 degrees about its own centre in 500 ms. The
		// end listener starts a new pass, so the swing repeats until dismiss.
		RotateAnimation ra = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(500);
		ra.setAnimationListener(new AnimUtil.SimpleAnimListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// animView becomes null only in dismiss, and that stops the restart loop.
				if (animView == null)
					return;		// 이미 popup 이 dismiss 된 상태 
				applyRotateAnimation((View)data);
			}
		});
		view.startAnimation(ra);
	}
	
	@Override
	public void dismiss()
	{
		// The animation is cleared and animView nulled before the popup is removed, so no further
		// pass is scheduled.
		if (animView != null)
		{
			animView.clearAnimation();
			animView = null;
		}
		super.dismiss();
	}
}
