package com.qualavik.appframework.billing;

import android.app.Activity;
import android.content.Context;

import com.qualavik.appframework.base.ActivityEventHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * Billing back end behind one interface. Results of requests arrive through InAppAdapterListener,
 * not through return values, and the adapter also receives activity events.
 */
public interface InAppAdapter extends ActivityEventHandler {

	public enum InAppState
	{
		Closed,				// 사용 가능 여부를 알 수 없고 최초 상태이거나, 도중에 문제가 발생해 결제 모듈이 Close 된 상태
		Opening,		// 결제 모듈 초기화 중
		NeedRetry,		// 결제 모듈 사용 불가능 & 재 시도 필요 ( 네트워크 연결 없이 시작했던 경우 등 ) 
		Opened,			// 결제 모듈 초기화 완료
		NotAvailable // 사용할 수 없는 상태 (폰이 지원 안하거나, 구글플레이 설치 안된 경우 등), 재 시도 필요 없음
	}

	/**
	 * Every callback passes the adapter itself, so one listener can serve more than one adapter.
	 */
	public interface InAppAdapterListener
	{
		void onInAppAdapterInitResult(InAppAdapter adapter, InAppAdapter.InAppState state);
		void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success);
		void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success);
		void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean success);
		void onInAppAdapterAcknowledgeResult(InAppAdapter adapter, boolean success);
		void onInAppAdapterDisconnected(InAppAdapter adapter);
	}
	
	/**
	 * The listener given here receives all later results. The start-up outcome arrives as an
	 * InAppState through onInAppAdapterInitResult.
	 */
	public boolean initAdapter(Context context, String publicKey, int mode, boolean autoConsumption, InAppAdapterListener listener);
	public void closeAdapter();

	public boolean queryInventory(List<String> list_SKU_INAPP, List<String> list_SKU_SUBS);
	public boolean hasItemPrice(String strSKU);
	public String getItemName(String strSKU);
	public double getItemPriceDouble(String strSKU); 
	public String getItemPrice(String strSKU);
	public String getItemPriceCurrency(String strSKU);

	public boolean canFreeTrial(String strSKU);
	public boolean hasPurchase(String strSKU);
	public boolean hasPurchase(String[] arraySKU);
	public int getMyPurchaseCount();
	public long getPurchaseDate(String strSKU);
	public long getFirstPurchaseDate(String strSKU);
	public void requestPurchase(Activity activity, String strSKU, int req_code);
	public void requestSubscription(Activity activity, String strSKU, int req_code);

	/**
	 * Consume and acknowledge take a group index, not a SKU. Their results arrive through the
	 * matching listener callbacks.
	 */
	public void consumePurchase(Activity activity, int groupIndex);
	public boolean needAcknowledge(int groupIndex);
	public void acknowledgePurchase(Activity activity, int groupIndex);

	public int getIndexOfPurchase(String strSKU);
	public String getMyPurchaseProductId(int index);
	public String getMyPurchaseOrderId(int index);
	public String getMyPurchaseToken(int index);
	public long getMyPurchaseTime(int index);
	public JSONObject getMyPurchaseData(int index);
}
