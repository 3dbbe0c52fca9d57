/*
 * Links the IabHelper billing API to the native game through APIManager callbacks. init builds the
 * helper and starts setup; a successful setup sets canSupport and queries the inventory, and any
 * owned product from a fixed list is consumed. requestPurchase starts the purchase flow, whose
 * result arrives through handleOnActivityResult; a successful purchase is consumed too, and the
 * consume result is reported as completed or canceled. Because items are consumed before being
 * reported, each product can be bought again.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.util.billing.IabHelper;
import app.util.billing.IabResult;
import app.util.billing.Inventory;
import app.util.billing.Purchase;

import com.ValteVik.billing.Consts;
import com.api.APIManager;

public class BillingManager implements
	IabHelper.QueryInventoryFinishedListener,
	IabHelper.OnIabPurchaseFinishedListener, 
	IabHelper.OnConsumeFinishedListener, 
	IabHelper.OnIabSetupFinishedListener {

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	static BillingManager instance = null;
	public static BillingManager getInstance() {
		if (instance == null) {
			instance = new BillingManager();
		}
		return instance;
	}
	
	IabHelper helper;
	/**
	 * False until setup reports success, so purchases asked for before then, or after a failed
	 * setup, are canceled at once.
	 */
	boolean canSupport = false;
	
	public void init(Context context) {
		canSupport = false;
		helper = new IabHelper(context, Consts.base64EncodedPublicKey);
		helper.enableDebugLogging(true);
		helper.startSetup(this);
	}
	
	public void close() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	public void requestPurchase(Activity activity, String item, int reqCode) {
		if(canSupport == false) {
			// The cancel report carries the current time in milliseconds as a string.
			APIManager.nativePurchaseCanceledOrRefunded(item, ""+System.currentTimeMillis());
		} else {
			helper.launchPurchaseFlow(activity, item, reqCode, this);
		}
	}
	
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Needs init to have run and close not to have cleared the helper.
		return helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isFailure()) {
			canSupport = false;
		} else {
			canSupport = true;
			helper.queryInventoryAsync(this);
		}
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// Purchases of these products still held at startup are consumed and so reported again
		// through onConsumeFinished.
		String products[] = new String[] { "rm_3000000gold", "rm_1000000gold", "rm_300000gold", "rm_100000gold",
				"rm_addslot_solo", "rm_add_5spirit", "rm_100gems", "rm_30gems", "rm_10gems"};
		for(int i = 0; i < products.length; i++) {
			Purchase item = inv.getPurchase(products[i]);
			if (item != null) {
				helper.consumeAsync(item, this);
			}
		}
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess()) {
			helper.consumeAsync(info, this);
		} else {
			APIManager.nativePurchaseCanceledOrRefunded(info.getSku(), ""+System.currentTimeMillis());
		}
	}
	
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if( result.isSuccess() ) {
			// Passes the order id, raw purchase JSON and signature on to the native side.
			APIManager.nativePurchaseCompleted(purchase.getSku(), purchase.getOrderId()
					, purchase.getOriginalJson(), purchase.getSignature());
		} else {
			APIManager.nativePurchaseCanceledOrRefunded(purchase.getSku(), ""+System.currentTimeMillis());
		}
	}
	
}
