package com.qualavik.appframework.oauth;

import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.base.SimpleActivityEventHandler;

/**
 * OAuth 처리 기능이 추상화된 클래스
 *
 */
public abstract class OAuthAdapter extends SimpleActivityEventHandler {

	/**
	 * OAuth 로그인 진행하는 액티비티의 결과 설정등을 참조하기 위함
	 */
	protected BaseActivity baseActivity;

	/**
	 * 액티비티 결과 설정을 위한 BaseActivity객체 참조값을 전달
	 * @param activity OAuth작업을 진행하는 액티비티
	 * @return 성공 여부
	 */
	public boolean init(BaseActivity activity)
	{
		// Registers for activity events so handleOnDestroy can release the activity. This
		// implementation always returns true.
		this.baseActivity = activity;
		activity.registerActivityEventHandler(this);
		return true;
	}

	/**
	 * 액티비티 이벤트 핸들러 등록을 해제하고 액티비티 참조를 해제
	 */
	public void close()
	{
		// Calling close a second time does nothing, because the reference is cleared on the first
		// call.
		if (baseActivity == null) return;
		baseActivity.unregisterActivityEventHandler(this);
		baseActivity = null;
	}

	/**
	 * Destroying the activity closes the adapter, which unregisters it and drops the activity
	 * reference.
	 */
	@Override
	public void handleOnDestroy(BaseActivity activity) {
		OAuthAdapter.this.close();
	}

	/**
	 * OAuth 작업을 수행할 OAuth Provider의 이름을 반환(서비스 제공자의 이름 사용 예: "네이버")
	 * @return String객체
	 */
	public abstract String getName();

	/**
	 * 서비스에 최초 Connect를 요청
	 * 작업 성공, 실패 결과는 이 때 받은 리스너를 이용하여 전달한다.
	 * @param listener 작업 성공, 실패 결과 받는 리스너
	 * @return 성공 여부
	 */
	public abstract boolean connect(OnOAuthCommonResult listener);

	/**
	 * 서비스가 이미 연결되어 있을 경우 재연결을 요청
	 * @param listener 작업 성공, 실패 결과 받는 리스너
	 * @return 성공 여부
	 */
	public abstract boolean reconnect(OnOAuthCommonResult listener);

	/**
	 * 서비스 연결을 해제
	 * @param listener 작업 성공, 실패 결과 받는 리스너
	 * @return 성공 여부
	 */
	public abstract boolean revokeAccess(OnOAuthCommonResult listener);

	/**
	 * Stays null until a subclass stores a result.
	 */
	protected OAuthConnectResult connectResult;

	/**
	 * 최종 연결정보를 반환
	 * @return OAuthConnectResult객체
	 */
	public OAuthConnectResult getConnectResult()
	{
		return connectResult;
	}
}
