/*
 * Wraps the Google Play Billing client behind the framework's InAppAdapter interface so the app
 * can connect, load owned items, query product prices, buy, consume and acknowledge through one
 * object. Connecting runs a fixed chain: start the connection, query owned one-time products, then
 * query owned subscriptions, and only then is the adapter Connected and Opened. Owned purchases
 * are cached in one list that the chain, purchase updates, consume and acknowledge calls all
 * change, and callers address them by index. Product details are cached per product id in a static
 * map. Each billing callback hands its work to runOnMainThread before touching shared state or the
 * listener.
 */
package com.qualavik.appframework.googleinappadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.qualavik.appframework.R;
import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppAdapter implements InAppAdapter {
    /**
     * Connection phases, in the order connectBillingService and the two purchase queries move
     * through them; initAdapter uses a stalled Requesting phase to resume at that query instead of
     * reconnecting.
     */
    enum ClientStatus {
        None,
        Connecting,
        RequestingMyPurchase,
        RequestingMySubscribe,
        Connected,
        Failed,
        Disconnected,
    }
    enum PurchaseState
    {
        Purchase,                //  구매
        Trial,                    //  free trial
    }

    /**
     * Created once per connection in connectBillingService and set to null by closeAdapter, so
     * every method that calls it needs an earlier successful initAdapter.
     */
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Only onBillingSetupFinished, the two purchase queries and closeAdapter change this;
     * requestPurchase, queryInventory and the consume and acknowledge callbacks do nothing, or
     * stop early, unless it is Connected.
     */
    private ClientStatus clientStatus = ClientStatus.None;
    /**
     * Owned purchases in PURCHASED state, from both product types; callers reach entries by index,
     * so any add or remove shifts the indexes that getMyPurchase* and consumePurchase use.
     */
    private ArrayList<Purchase> myPurchases = new ArrayList<>();
    private InAppAdapterListener listener;
    /**
     * Static, so product details loaded by one adapter instance stay available to all others, and
     * closeAdapter does not clear them; entries are overwritten per product id on each successful
     * query.
     */
    private static HashMap<String, ProductDetails> inventory = new HashMap<>();      //  Map<ProductID, ItemInformation>
    private String autoSubscribePrefix; // if subs id start with this string, do acknowledge automatic
    /**
     * State reported to the listener; setInAppState only notifies on a real change, and
     * closeAdapter resets it to Closed without notifying.
     */
    private InAppState inAppState = InAppState.Closed;

    /**
     * Always returns true; real success or failure reaches the listener later through
     * onInAppAdapterInitResult. publicKey, inAppPurchaseType and autoSubscribe are not read here.
     */
    public boolean initAdapter(Context context, String publicKey, int inAppPurchaseType, boolean autoSubscribe, InAppAdapterListener _listener)
    {
        listener = _listener;
        autoSubscribePrefix = context.getString(R.string.auto_subscribe_ack_prefix);
        // An empty resource string disables automatic acknowledgement, because
        // checkAutoSubscribeAck returns at once when the prefix is null.
        if( StringUtil.isEmpty(autoSubscribePrefix) ) autoSubscribePrefix = null;
        // If a previous attempt failed in the middle of the purchase queries, the client is still
        // connected and clientStatus still names the stalled step, so a retry re-runs just that
        // query and the rest of the chain.
        if( clientStatus == ClientStatus.RequestingMyPurchase )
            requestMyPurchase();
        else if( clientStatus == ClientStatus.RequestingMySubscribe )
            requestMySubscribe();
        else
            connectBillingService(context);
        return true;
    }

    /**
     * Starts the connection and drives the first link of the init chain; the state moves to
     * Opening here and only reaches Opened after both purchase queries succeed.
     */
    void connectBillingService(Context context)
    {
        // Must run before the builder below, because the client takes purchasesUpdatedListener at
        // build time and it is null after closeAdapter.
        initPurchaseListener();
        if( billingClient == null )
        {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases( PendingPurchasesParams.newBuilder().enableOneTimeProducts().build() )
                    .build();
        }
        clientStatus = ClientStatus.Connecting;
        setInAppState(InAppState.Opening);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        // The listener and status are copied first because closeAdapter sets
                        // listener to null and clientStatus to None, and both are still needed
                        // afterwards.
                        InAppAdapterListener l = listener;
                        ClientStatus prevStatus = clientStatus;
                        // Called before closeAdapter so the listener still receives Closed;
                        // closeAdapter itself resets the state silently.
                        setInAppState(InAppState.Closed);
                        closeAdapter();
                        // Losing the service during connection asks for a retry; losing it once
                        // connected reports a disconnect; in any other status the caller only gets
                        // the Closed notice above.
                        switch( prevStatus )
                        {
                            case Connecting:
                                if( l != null )
                                {
                                    l.onInAppAdapterInitResult(GoogleInAppAdapter.this, InAppState.NeedRetry);
                                }
                                break;
                            case Connected:
                                if( l != null )
                                    l.onInAppAdapterDisconnected(GoogleInAppAdapter.this);
                                break;
                        }
                    }
                }, null);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        // The adapter may have been closed between setup finishing and this
                        // deferred step running; then the result is ignored.
                        if( billingClient == null ) return;
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
                            // Moves to the second link of the chain; on failure the status becomes
                            // Failed without any listener notification.
                            clientStatus = ClientStatus.RequestingMyPurchase;
                            reloadPurchaseHistoryRecord();
                            requestMyPurchase();
                        } else {
                            clientStatus = ClientStatus.Failed;
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * Wraps the given completion listener in a DelayedCommand built with a delay of 0 and runs it,
     * so the billing callbacks below do their work through that command instead of directly inside
     * the callback.
     */
    void runOnMainThread(Command.OnCommandCompletedListener listener, Object data)
    {
        DelayedCommand cmd = new DelayedCommand(0);
        cmd.setData(data);
        cmd.setOnCommandResult(listener);
        cmd.execute();
    }

    /**
     * Builds the purchase-update callback once; later calls keep the existing one until
     * closeAdapter clears it.
     */
    void initPurchaseListener()
    {
        if( purchasesUpdatedListener != null ) return ;

        purchasesUpdatedListener = (billingResult, purchases) -> {
            if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
                if( purchases != null ) {
                    for (Purchase purchase : purchases) {
                        // Purchases in any other state, such as pending, are removed from the
                        // cache instead of being stored, so only completed purchases count as
                        // owned.
                        if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                        {
                            myPurchases.add(purchase);
                            checkAutoSubscribeAck(purchase);
                        }
                        else
                        {
                            myPurchases.remove(purchase);
                        }
                    }
                    // A successful update that leaves the cache empty, for example one holding
                    // only pending purchases, produces no purchase result at all.
                    if( myPurchases.size() == 0 ) return;
                    if( listener != null )
                    {
                        listener.onInAppAdapterPurchaseResult(GoogleInAppAdapter.this, true);
                    }
                }
            } else {
                if( listener != null )
                    listener.onInAppAdapterPurchaseResult(GoogleInAppAdapter.this, false);
            }
        };
    }

    /**
     * Second link of the init chain: loads owned one-time products, then continues with
     * subscriptions; a failed query leaves clientStatus at RequestingMyPurchase so initAdapter can
     * resume here.
     */
    void requestMyPurchase()
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
                            // Each owned item is also checked for automatic acknowledgement, which
                            // runs in the background and refreshes subscriptions itself.
                            for( Purchase purchase : list )
                            {
                                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                                {
                                    myPurchases.add(purchase);
                                    checkAutoSubscribeAck(purchase);
                                }
                            }
                            clientStatus = ClientStatus.RequestingMySubscribe;
                            requestMySubscribe();
                        } else {
                            setInAppState(InAppState.NeedRetry);
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * Last link of the init chain; only its success sets Connected and reports Opened, and a
     * failure leaves clientStatus at RequestingMySubscribe for a resumed retry.
     */
    void requestMySubscribe()
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS ).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
                            for( Purchase purchase : list ) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    myPurchases.add(purchase);
                                    checkAutoSubscribeAck(purchase);
                                }
                            }
                            clientStatus = ClientStatus.Connected;
                            setInAppState(InAppState.Opened);
                        } else {
                            setInAppState(InAppState.NeedRetry);
                        }
                    }
                }, list);
            }
        });
    }

    void setInAppState(InAppState state)
    {
        if( inAppState != state )
        {
            inAppState = state;
            if( listener != null )
                listener.onInAppAdapterInitResult(this, inAppState);
        }
    }
    /**
     * Ends the billing connection and resets all per-connection state; the product inventory is
     * kept because it is static. The listener is dropped, so no further callbacks arrive until
     * initAdapter is called again.
     */
    public void closeAdapter()
    {
        if( billingClient != null )
        {
            // Errors from ending the connection are only printed, so closing always finishes
            // resetting the fields below.
            try {
                billingClient.endConnection();
            }catch(Throwable e){
                e.printStackTrace();
            }
            billingClient = null;
        }
        if( purchasesUpdatedListener != null )
        {
            purchasesUpdatedListener = null;
        }
        myPurchases.clear();
        clientStatus = ClientStatus.None;
        inAppState = InAppState.Closed;
        listener = null;
    }
    /**
     * Each index below must be in 0 to getMyPurchaseCount() - 1, or List.get throws
     * IndexOutOfBoundsException.
     */
    public int getMyPurchaseCount()
    {
        return myPurchases.size();
    }
    public String getMyPurchaseProductId(int index)
    {
        Purchase purchase = myPurchases.get(index);
        // Only the first product of a purchase is used as its id, here and in the other lookups by
        // product id.
        return purchase.getSkus().get(0);
    }
    public long getMyPurchaseTime(int index)
    {
        Purchase purchase = myPurchases.get(index);
        return purchase.getPurchaseTime();
    }
    public String getMyPurchaseOrderId(int index)
    {
        Purchase purchase = myPurchases.get(index);
        return purchase.getOrderId();
    }
    /**
     * True while the purchase has not been acknowledged yet; call acknowledgePurchase with the
     * same index to do so.
     */
    public boolean needAcknowledge(int index)
    {
        Purchase purchase = myPurchases.get(index);
        return !purchase.isAcknowledged();
    }

    /**
     * Builds the record a server needs to verify the purchase: itemId, signedData as the raw
     * purchase JSON, signature, and orderId only when it is non-empty. Returns null when nothing
     * is owned, but a bad index on a non-empty list still throws.
     */
    public JSONObject getMyPurchaseData(int index)
    {
        {
            if( myPurchases.size() == 0) return null;
            Purchase purchase = myPurchases.get(index);
            JSONObject json = new JSONObject();
            try {
                json.put("itemId", purchase.getSkus().get(0));
                json.put("signedData", purchase.getOriginalJson());
                json.put("signature", purchase.getSignature());
                String orderId = purchase.getOrderId();
                if( (orderId != null ) && (orderId.length() > 0) )
                    json.put("orderId", orderId);
            }catch(JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
    public String getMyPurchaseToken(int index)
    {
        Purchase purchase = myPurchases.get(index);
        return purchase.getPurchaseToken();
    }
    /**
     * Matches on the first product id of each owned purchase; a purchase whose product list fails
     * to read is skipped after printing the error.
     */
    public boolean hasPurchase(String sku)
    {
        for (Purchase mItem : myPurchases) {
            try {
                if (sku.equals(mItem.getProducts().get(0))) return true;
            }catch(Throwable e){ e.printStackTrace(); }
        }
        return false;
    }
    /**
     * True if any id in the array is owned; a null array gives false.
     */
    public boolean hasPurchase(String skus[])
    {
        if( skus == null ) return false;
        for( String sku : skus )
        {
            if( hasPurchase(sku) ) return true;
        }
        return false;
    }
    /**
     * Returns the purchase time, in milliseconds since the epoch as Purchase reports it, of the
     * first cached purchase for this id, or 0 when none is owned.
     */
    public long getPurchaseDate(String sku)
    {
        for (Purchase mItem : myPurchases) {
            if (sku.equals(mItem.getSkus().get(0)))
                return mItem.getPurchaseTime();
        }
        return 0;
    }
    /**
     * The index returned here is the one the by-index methods expect, and it is only valid until
     * the cache next changes.
     */
    public int getIndexOfPurchase(String sku)
    {
        for (int i = 0; i < myPurchases.size(); i++) {
            if (sku.equals(myPurchases.get(i).getSkus().get(0)))
                return i;
        }
        return -1;
    }

    /**
     * A subscription offer with an offer id is a special offer on top of a base plan, which has
     * none; the product is treated as offering a trial when any such offer exists, without
     * checking its price phases. Unknown or non-subscription products give false.
     */
    public boolean canFreeTrial(String productId)
    {
        ProductDetails details = inventory.get(productId);
        if( details == null ) return false;
        List<ProductDetails.SubscriptionOfferDetails> list = details.getSubscriptionOfferDetails();
        if( list == null ) return false;
        for( ProductDetails.SubscriptionOfferDetails offer : list )
        {
            if( !StringUtil.isEmpty(offer.getOfferId() ) )
                return true;
        }
        return false;
    }

    /**
     * Compares purchase tokens; returns null when no cached purchase has this token. purchaseToken
     * must not be null.
     */
    Purchase findPurchase(String purchaseToken)
    {
        for( Purchase purchase : myPurchases )
        {
            if( purchaseToken.equals(purchase.getPurchaseToken()) ) return purchase;
        }
        return null;
    }

    /**
     * Picks the offer whose cheapest pricing phase is lowest. Example: an offer with phases 0 and
     * 9,990,000 micros scores 0, a base plan at 9,990,000 scores 9,990,000, so the first is
     * chosen. Offers without phases are skipped, and on equal prices the earlier offer wins
     * because the test is strict.
     */
    ProductDetails.SubscriptionOfferDetails getLeastPriceOfferDetails(ProductDetails productDetails)
    {
        if( productDetails == null ) return null;
        List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
        if( list == null ) return null;
        if( list.size() == 0 ) return null;

        ProductDetails.SubscriptionOfferDetails offer = null;
        long leastPrice = Long.MAX_VALUE;
        for( ProductDetails.SubscriptionOfferDetails offerItem : list )
        {
            ProductDetails.PricingPhase pricingPhase = getLeastPricingPhase(offerItem);
            if( pricingPhase == null ) continue;
            long itemPrice = pricingPhase.getPriceAmountMicros();
            if( itemPrice < leastPrice )
            {
                offer = offerItem;
                leastPrice = itemPrice;
            }
        }
        return offer;
    }

    /**
     * Returns the first offer without an offer id, which is the plain base plan, so getItemPrice
     * shows the regular price and not a discounted one.
     */
    ProductDetails.SubscriptionOfferDetails getOrgPriceOfferDetails(ProductDetails productDetails)
    {
        if( productDetails == null ) return null;
        List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
        if( list == null ) return null;
        if( list.size() == 0 ) return null;

        for( ProductDetails.SubscriptionOfferDetails offerItem : list )
        {
            if( StringUtil.isEmpty(offerItem.getOfferId()) )
            {
                return offerItem;
            }
        }
        return null;
    }

    /**
     * Scans every phase and keeps the first one with the lowest price in micros; null when there
     * are no phases.
     */
    ProductDetails.PricingPhase getLeastPricingPhase(ProductDetails.SubscriptionOfferDetails offerDetails)
    {
        ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
        if( pricingPhases == null ) return null;
        List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
        if( pricingPhaseList== null ) return null;
        if( pricingPhaseList.size() == 0 ) return null;

        {
            ProductDetails.PricingPhase leastPhase = null;
            long leastPrice = Long.MAX_VALUE;
            for( ProductDetails.PricingPhase phase : pricingPhaseList )
            {
                long price = phase.getPriceAmountMicros();
                if( price < leastPrice )
                {
                    leastPhase = phase;
                    leastPrice = price;
                }
            }
            return leastPhase;
        }
    }

    /**
     * The first phase of the offer; for a base-plan offer this is its regular recurring price.
     */
    ProductDetails.PricingPhase getOrgPricingPhase(ProductDetails.SubscriptionOfferDetails offerDetails)
    {
        ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
        if( pricingPhases == null ) return null;
        List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
        if( pricingPhaseList== null ) return null;
        if( pricingPhaseList.size() == 0 ) return null;
        return pricingPhaseList.get(0);
    }

    /**
     * Launches the Play purchase screen for a product already loaded by queryInventory.
     * Subscriptions are bought with their cheapest offer, which may be a trial or intro offer. If
     * not Connected or the product is not in the inventory, the listener gets a failed purchase
     * result at once. The outcome of a launched flow arrives through purchasesUpdatedListener.
     */
    public void requestPurchase(Activity activity, String sku, int requestCode)
    {
        if( clientStatus == ClientStatus.Connected )
        {
            ProductDetails skuDetails = inventory.get(sku);
            if( skuDetails != null )
            {
                ArrayList<BillingFlowParams.ProductDetailsParams> paramsArr = new ArrayList<>();
                try {
                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails);
                    if( skuDetails.getProductType().equals(BillingClient.ProductType.SUBS ) )
                    {
                        ProductDetails.SubscriptionOfferDetails offerDetails = getLeastPriceOfferDetails(skuDetails);
                        if( offerDetails != null )
                        {
                            builder.setOfferToken( offerDetails.getOfferToken() );
                        }
                    }
                    paramsArr.add(builder.build());
                }catch(Throwable e){
                    e.printStackTrace();
                }

                billingClient.launchBillingFlow( activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsArr).build() );
                return;
            }
        }
        if( listener != null ) listener.onInAppAdapterPurchaseResult(this, false);
    }

    /**
     * Both product types go through the same flow, because requestPurchase picks the offer from
     * the stored product type.
     */
    public void requestSubscription(Activity activity, String sku, int requestCode)
    {
        requestPurchase(activity, sku, requestCode);
    }

    /**
     * Consumes the owned purchase at index; the index must be valid.
     */
    public void consumePurchase(Activity activity, int index)
    {
        Purchase purchase = myPurchases.get(index);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Removed before the async call so the item no longer counts as owned while the consume is
        // in progress.
        myPurchases.remove(purchase);
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        // After a disconnect or close, the result is dropped and no listener call
                        // is made.
                        if (clientStatus != ClientStatus.Connected) return;
                        boolean result = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                        Purchase found = findPurchase(purchaseToken);
                        if (result) {
                            // Removes any entry with the same token that arrived again in the
                            // meantime, for example from a purchase update.
                            myPurchases.remove(found);
                        } else {
                            // restore the purchase removed before consuming
                            if (found == null) myPurchases.add(purchase);
                        }
                        if (listener != null) listener.onInAppAdapterConsumeResult(GoogleInAppAdapter.this, result);
                    }
                }, null);
            }
        });
    }
    /**
     * Acknowledges the purchase at index; the index must be valid. An already acknowledged
     * purchase still gets its success reported through runOnMainThread, so the caller always
     * receives the result as a later callback, never from inside this call.
     */
    public void acknowledgePurchase(Activity activity, int index)
    {
        Purchase purchase = myPurchases.get(index);
        if( purchase.isAcknowledged() )
        {
            runOnMainThread(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    if (clientStatus != ClientStatus.Connected) return;
                    if (listener != null) listener.onInAppAdapterAcknowledgeResult(GoogleInAppAdapter.this, true);
                }
            }, null );
            return ;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        if (clientStatus != ClientStatus.Connected) return;

                        boolean result = (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK);
                        if (result) {
                            // On success the result is reported by reloadMySubscribe after the
                            // cache is refreshed, so needAcknowledge reads the new acknowledged
                            // flag when the listener runs.
                            reloadMySubscribe(true);
                        } else {
                            if (listener != null)
                                listener.onInAppAdapterAcknowledgeResult(GoogleInAppAdapter.this, result);
                        }
                    }
                }, null );
            }
        });
    }

    /**
     * Reloads owned subscriptions and replaces each cached purchase that has the same token with
     * the fresh object, adding new ones. Unlike the init chain it does not check clientStatus.
     * When fireEvent is set, the listener receives the query result as an acknowledge result.
     */
    void reloadMySubscribe(boolean fireEvent)
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                runOnMainThread(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command cmd) {
                        boolean result = (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK);
                        if (result) {
                            for( Purchase purchase : list )
                            {
                                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                                {
                                    Purchase old = findPurchase(purchase.getPurchaseToken());
                                    if( old != null ) myPurchases.remove(old);
                                    if( purchase != null ) myPurchases.add(purchase);
                                }
                            }
                        }
                        if( fireEvent ) {
                            if (listener != null)
                                listener.onInAppAdapterAcknowledgeResult(GoogleInAppAdapter.this, result);
                        }
                    }
                }, list);
            }
        });
    }

    /**
     * Acknowledges without being asked any unacknowledged purchase whose first product id starts
     * with the configured prefix, then silently refreshes subscriptions so the cached object shows
     * the new flag. Failures are ignored, and this callback is not routed through runOnMainThread.
     */
    void checkAutoSubscribeAck(Purchase purchase)
    {
        if( purchase == null ) return;
        if( this.autoSubscribePrefix == null ) return;
        String product = purchase.getProducts().get(0);
        if( product.startsWith(this.autoSubscribePrefix) )
        {
            if( !purchase.isAcknowledged() )
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            reloadMySubscribe(false);
                        }
                    }
                });
            }
        }
    }

    // Queries in-app products first, then subscriptions.
    public boolean queryInventory(List<String> inAppProducts, List<String> subsProducts)
    {
        // Returns false without any callback when not Connected or when there is nothing to query;
        // true means a query started and onInAppAdapterInventoryResult will follow.
        if( clientStatus != ClientStatus.Connected ) return false;
        if( inAppProducts != null && inAppProducts.size() > 0 )
            return queryInventoryItems(inAppProducts, BillingClient.ProductType.INAPP, subsProducts);
        else
            return queryInventoryItems(subsProducts, BillingClient.ProductType.SUBS, null);
    }

    /**
     * Queries details for all ids as one product type and stores them in the inventory. When
     * nextProducts is given, success chains a second query for them as subscriptions, so the
     * listener gets one final result. Example: in-app [a], subs [s] runs INAPP [a] then SUBS [s],
     * then reports true.
     */
    boolean queryInventoryItems(List<String>productIds, String itemType, List<String>nextProducts)
    {
        if( (productIds == null) || (productIds.size() == 0) ) return false;

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for( String id : productIds )
        {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(itemType)
                            .build()
            );
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult productDetailsResult) {
                        runOnMainThread(new Command.OnCommandCompletedListener() {
                            @Override
                            public void onCommandCompleted(Command cmd) {
                                // Results that arrive after a disconnect or close are dropped
                                // without notifying.
                                if (clientStatus != ClientStatus.Connected) return;
                                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                    List<ProductDetails> list = productDetailsResult.getProductDetailsList();
                                    for( ProductDetails details : list )
                                    {
                                        inventory.put(details.getProductId(), details);
                                    }

                                    if( nextProducts != null )
                                    {
                                        queryInventoryItems(nextProducts, BillingClient.ProductType.SUBS, null);
                                    }
                                    else
                                    {
                                        if (listener != null)
                                            listener.onInAppAdapterInventoryResult(GoogleInAppAdapter.this, true);
                                    }
                                }
                                else
                                {
                                    if( listener != null )
                                        listener.onInAppAdapterInventoryResult(GoogleInAppAdapter.this, false);
                                }
                            }
                        }, null);
                    }
                });
        return true;
    }

    /**
     * One-time products use their one-time formatted price; subscriptions use the first phase of
     * the base plan. Returns null when the product is not loaded or has no such price.
     */
    public String getItemPrice(String productId)
    {
        if( inventory == null ) return null;
        ProductDetails item = inventory.get(productId);
        if( item == null ) return null;

        if( item.getProductType().equals(BillingClient.ProductType.INAPP))
        {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
            if( offerDetails == null ) return null;
            return offerDetails.getFormattedPrice();
        }
        else
        {
            ProductDetails.PricingPhase pricingPhase = getPricingPhase(item);
            if( pricingPhase == null ) return null;
            return pricingPhase.getFormattedPrice();
        }
    }

    /**
     * Regular subscription price: the base-plan offer's first phase, or null if there is no base
     * plan.
     */
    ProductDetails.PricingPhase getPricingPhase(ProductDetails productDetails)
    {
        ProductDetails.SubscriptionOfferDetails offerDetails = getOrgPriceOfferDetails(productDetails);
        if( offerDetails == null ) return null;
        return getOrgPricingPhase(offerDetails);
    }

    public String getItemName(String productId)
    {
        if( inventory == null ) return null;
        ProductDetails item = inventory.get(productId);
        if( item == null ) return null;
        return item.getTitle();
    }
    /**
     * Same price choice as getItemPrice, converted from micros to units: 9,990,000 micros gives
     * 9.99. Unknown products give 0.
     */
    public double getItemPriceDouble(String productId)
    {
        if( inventory == null ) return 0;
        ProductDetails item = inventory.get(productId);
        if( item == null ) return 0;

        long price = 0;
        if( item.getProductType().equals(BillingClient.ProductType.INAPP))
        {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
            if( offerDetails == null ) return 0;
            price = offerDetails.getPriceAmountMicros();
        }
        else
        {
            ProductDetails.PricingPhase pricingPhase = getPricingPhase(item);
            if( pricingPhase == null ) return 0;
            price = pricingPhase.getPriceAmountMicros();
        }

        return (float)price/1000000.0f;
    }
    /**
     * Reads the currency only from one-time offer details, so subscription products return null
     * here.
     */
    public String getItemPriceCurrency(String productId)
    {
        if( inventory == null ) return null;
        ProductDetails item = inventory.get(productId);
        if( item == null ) return null;
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
        if( offerDetails == null ) return null;
        return offerDetails.getPriceCurrencyCode();
    }

    /**
     * True once queryInventory has loaded details for the id.
     */
    public boolean hasItemPrice(String productId)
    {
        if( inventory == null ) return false;
        ProductDetails item = inventory.get(productId);
        return item != null;
    }

    public long getFirstPurchaseDate(String productId)
    {
        return 0;
    }

    /**
     * These activity hooks take no action, and the two boolean hooks return false.
     */
    public boolean handleOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) { return false; }
    public void handleOnRestoreInstanceState(BaseActivity activity, Bundle state) {}
    public void handleOnSaveInstanceState(BaseActivity activity, Bundle state) {}
    public void handleOnDestroy(BaseActivity activity) {}
    public void handleOnPause(BaseActivity activity) {}
    public void handleOnResume(BaseActivity activity) {}
    public void handleOnStart(BaseActivity activity) {}
    public void handleOnStop(BaseActivity activity) {}

    public boolean handleOnRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) { return false; }

    void reloadPurchaseHistoryRecord()
    {
    }
}
