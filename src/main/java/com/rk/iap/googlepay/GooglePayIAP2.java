/*
 * Drives one Google Play in-app purchase for a cocos2d-x game, tying together the billing helper,
 * a persisted queue of pending transactions and a payment server reached through GooglePayRequest.
 * startPurchase sets up billing once and then queries owned items. Each owned item is verified
 * with the server, consumed on Play and reported as consumed, one at a time via m_purchaseIndex.
 * When that list runs out the new purchase flow is launched, and its result runs through the same
 * verify, consume and report chain. m_step records the phase, and failures pick an error code
 * family from it.
 */
package com.rk.iap.googlepay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.android.R;
import com.rk.lib.iap.RkIAP;
import com.rk.lib.json.RkJsonTool;
import com.rk.lib.loadingview.RkLoadingView;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class GooglePayIAP2 extends RkIAP implements GooglePayRequest.Delegate {
	protected static final String TAG = "Iab Store";
	protected IabHelper m_Helper;
	protected IabTransQueue m_iabTransQueue;
	/**
	 * Owned purchases from the last inventory query, walked by m_purchaseIndex; both are reset to
	 * null and 0 once the walk ends or a server consume report fails.
	 */
	protected List<Purchase> m_listPurchase;
	
	protected int m_purchaseIndex = 0;
	/**
	 * Current phase, one of the step constants below; their numeric order matters because
	 * verifyNextDeveloperPayload compares this value with <=.
	 */
	protected int m_step;
	
	/**
	 * JSON text of the most recent consume reply from the server, handed to didIAPSuccess when the
	 * new purchase completes.
	 */
	protected String m_jsonData;
	
	public GooglePayIAP2(){
		setPayType("google_play_payment");
		
		m_step = FirstStep;
	}
	
	/* Activity Callback */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(m_Helper != null){
			// Forwarding lets the helper match the request code, which is the queue reqid passed
			// to launchPurchaseFlow, and finish the purchase callback.
			m_Helper.handleActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	@Override
	public void onActivityDestroy(){
		if(m_iabTransQueue != null){
			// Saves the pending-transaction queue to disk before the helper is released.
			m_iabTransQueue.onDestory();
		}
		
		if(m_Helper != null){
			m_Helper.dispose();
		}
		m_Helper = null;
	}
	/** Activity Callback */
	
	
	/* RkIAP */
	@Override
	public void startPurchase() {
		log("startPurchase");
		RkLoadingView.getInstance().showLoading(true);
		// The first call, or a retry after setup failed (which resets m_step to FirstStep), goes
		// through setup; any later call skips straight to the inventory query with the existing
		// helper.
		if(m_step == FirstStep){
			m_step = SetupingGooglePayStep;
			initIab();
		}else{
			m_step = QueryingInventoryStep;
			queryInventoryAsync();
		}
	}
	
	public void initIab(){
		log("initIab isAvilible");
		// Looks for the Google Play Store package among installed apps; without it setup stops,
		// the step is reset and the next startPurchase tries setup again.
		if(!isAvilible(getCocos2dxActivity(), "com.android.vending")){
			didIAPFailed(SetupGooglePayWithNotAvilibleError, null);
			log("initIab isAvilible false");
			m_step = FirstStep;
			return;
		}
		
		String key = getString(R.string.GooglePayKey);
		// Helper and queue are each created once and reused; the queue is attached to the helper
		// only when the queue is first built.
		if(m_Helper == null){
			m_Helper = new IabHelper(Cocos2dxActivity.getContext(), key);
		}
		if(m_iabTransQueue == null){
			m_iabTransQueue = new IabTransQueue();
			m_Helper.setTransQueue(m_iabTransQueue);
		}
		
		log("initIab startSetup");
		m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				GooglePayIAP2.this.onIabSetupFinished(result);
			}

		});
	}
	
	protected void lauchPurchaseFlow(){
		log("lauchPurchaseFlow");
		// The payload doubles as the server order_id in every GooglePayRequest call, and the sign
		// is used as the SKU.
		String payload = getPlayload();
		String itemKey = getSign();
		int reqid = m_iabTransQueue.getReqid();
		log("sign " + itemKey + " playload " + payload);
		Purchase purchase = new Purchase("inapp",itemKey,payload,reqid);
		// The pending purchase is written to the queue file before the flow starts, so the record
		// is on disk while the Play purchase screen is open.
		m_iabTransQueue.add(purchase);
		m_iabTransQueue.save();
		
		m_Helper.launchPurchaseFlow(getCocos2dxActivity(), itemKey, reqid,new IabHelper.OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				GooglePayIAP2.this.onIabPurchaseFinished(result, purchase);
			}
		}, payload);
	}
	
	/** RkIAP */
	
	
	/* Iab Succ */
	protected void onIabSetupFinished(IabResult result){
		log("onIabSetupFinished");
		// Setup failure resets to FirstStep so a later startPurchase runs setup again.
		if (!result.isSuccess()) {
			didIAPFailed(SetupGooglePayWithIabPurchaseResultFailed, result.toString());
	    	log("onIabSetupFinished no success");
			m_step = FirstStep;
	        return;
		}
		
		m_step = QueryingInventoryStep;
  		queryInventoryAsync();
	}
	
	
	protected void queryInventoryAsync(){
		log("queryInventoryAsync");
		m_Helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,Inventory inv) {
				GooglePayIAP2.this.onQueryInventoryFinished(result,inv);
			}
			
		});
	}
	
	protected void onQueryInventoryFinished(IabResult result,Inventory inv){
		// A failed query ends at QueryInventoryFinishStep, not FirstStep, so the next
		// startPurchase queries again without re-running setup.
		if(result.isFailure()){
			didIAPFailed(QueryInvectoryWithResultFailed, result.toString());
			m_step = QueryInventoryFinishStep;
			
			log("onQueryInventoryFinished result isFailure " + result);
		}else{
			m_step = VeriryingCosumeingAsyningInventoryPlayloadStep;
			// Step 5 marks that owned items are being worked through before any new purchase.
			m_listPurchase = inv.getAllPurchases();
			log("onQueryInventoryFinished succcess size " + (m_listPurchase == null ? 0 : m_listPurchase.size()));
			verifyNextDeveloperPayload();
		}
	}

	protected void verifyNextDeveloperPayload(){
		// End of the walk. Trace: during the inventory walk m_step is 5, the first test fails and
		// 5 <= 6 holds, so the new purchase launches at step 7. After that purchase is verified
		// and consumed, this is reached again with the list null and step 7: it becomes 8, success
		// is reported, and 8 <= 6 fails so nothing is relaunched.
		if(m_listPurchase == null || m_listPurchase.isEmpty() || m_purchaseIndex >= m_listPurchase.size()){
			m_listPurchase = null;
			m_purchaseIndex = 0;
			if(m_step == PurchaseingFlowStep){
				m_step = PurchaseFlowFinishStep;
				didIAPSuccess(m_jsonData);
				log("verifyNextDeveloperPayload PurchaseFlowFinishStep");
			}
			
			if(m_step <= VerifyCosumeAsynInventoryPlayloadFinishStep){
				m_step = PurchaseingFlowStep;
				log("verifyNextDeveloperPayload lauchPurchaseFlow");
				lauchPurchaseFlow();
			}
			return;
		}
		
		log("verifyNextDeveloperPayload verifyDeveloperPayload " + m_purchaseIndex);
		// The verification result comes back in didVerifyOrder, which consumes the item and in
		// time advances m_purchaseIndex and returns here.
		verifyDeveloperPayload(m_listPurchase.get(m_purchaseIndex));
	}
	
	protected void onIabPurchaseFinished (IabResult result, Purchase purchase){
		if(purchase == null){
			didIAPFailed(PurchaseWithPurchaseNullError, null);
			log("onIabPurchaseFinished purchase is null");
			return;
		}
		
		// purchase flow finished
		purchase.setState(10);
		if (result.isFailure()) {
			// A user cancel reports no failure and only hides the loading view; every failure,
			// cancel included, drops the queue entry and sends a cancel report with the response
			// code.
			if(result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED){
				didIAPFailed(PurchaseWithFail, result.toString());
			}else{
				RkLoadingView.getInstance().showLoading(false);	
			}
			m_iabTransQueue.remove(purchase.getSku());
			m_iabTransQueue.save();
			
			cancelOrder(purchase.getDeveloperPayload(),result.getResponse());
			
			log("onIabPurchaseFinished result.isFailure " + result);
			
			m_step = PurchaseFlowFinishStep;
			return;
		}
		// m_step stays at PurchaseingFlowStep here, so later failures use the 5xx codes and the
		// end of verifyNextDeveloperPayload reports success.
		verifyDeveloperPayload(purchase);
	}
	
	protected void asynConsume(Purchase purchase){
		// items whose sku starts with "NCS" are not consumed
		if (purchase.getSku().indexOf("NCS") != 0) {
			log("didVerifyOrder We have Purchase's object. Consuming it.");
			m_Helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					asynConsumeFinished(purchase, result);
				}
			});
		}else{
			// Non-consumed items skip the Play consume and the server report, leaving the queue
			// and moving straight to the next owned item.
			m_iabTransQueue.remove(purchase.getSku());
			m_iabTransQueue.save();
			log("didVerifyOrder We have Purchase's not Consuming object.");
			m_purchaseIndex++;
			verifyNextDeveloperPayload();
		}
	}
	
	protected void asynConsumeFinished(Purchase purchase, IabResult result){
		if(purchase == null){
			// The error code depends on the phase: the inventory walk uses the 3xx codes, the new
			// purchase the 5xx codes, and any other phase reports nothing.
			if(m_step == VeriryingCosumeingAsyningInventoryPlayloadStep){
				didIAPFailed(ConsumeInvetoryWithPurchaseNullError, null);
			}else if(m_step == PurchaseingFlowStep){
				didIAPFailed(ConsumeThisInvectoryWithPruchaseNullError, null);
			}
			log("asynConsumeFinished purchase is null");
			
			m_step = PurchaseFlowFinishStep;
			return;
		}
		// consumed
		purchase.setState(20);
		// The queue entry is dropped whether or not the consume succeeded.
		m_iabTransQueue.remove(purchase.getSku());
		m_iabTransQueue.save();
		
		if (result.isSuccess()) {
			log("onConsumeFinished Consumption successful. Provisioning.");
			// The server's answer to the consume report arrives in didConsume, which continues the
			// walk.
			consumeFinishedPlat(purchase);
		} else {
			cancelOrder(purchase.getDeveloperPayload(),result.getResponse());

			if(m_step == VeriryingCosumeingAsyningInventoryPlayloadStep){
				didIAPFailed(ComsumeInvetoryWithResultFaile, result.toString());
			}else if(m_step == PurchaseingFlowStep){
				didIAPFailed(ComsumeThisInvetoryWithResultFail, result.toString());
			}
			
			log("onConsumeFinished Consumption failed");
			m_step = PurchaseFlowFinishStep;
		}
	}
	/** Iab Succ */
	
	
	
	/* plat request */
	protected void cancelOrder(String sDeveloperPayload,int result){
		// Each request gets a fresh GooglePayRequest because an instance keeps the tag and
		// purchase of one call; the base URL comes from the platapi entry of getOtherInfo.
		String url = getOtherInfo("platapi");
		GooglePayRequest request = new GooglePayRequest();
		request.setBaseUrl(url);
		request.setDelegate(this);
		request.cancelOrder(sDeveloperPayload,result);
	}
	
	protected void verifyDeveloperPayload(Purchase purchase){
		log("verifyDeveloperPayload " + purchase.getDeveloperPayload());
		String url = getOtherInfo("platapi");
		GooglePayRequest request = new GooglePayRequest();
		request.setBaseUrl(url);
		request.setDelegate(this);
		// The app's package name is one of the signed parameters.
		request.verifyOrder(purchase,getCocos2dxActivity().getPackageName());
	}
	
	protected void consumeFinishedPlat(Purchase purchase){
		log("consumeFinishedPlat ");
		String url = getOtherInfo("platapi");
		GooglePayRequest request = new GooglePayRequest();
		request.setBaseUrl(url);
		request.setDelegate(this);
		request.consume(purchase);
	}

	@Override
	public void didCancelOrder() {
	}

	@Override
	public void didVerifyOrder(boolean bAuthed, int code, Purchase purchase) {
		log("didVerifyOrder " + bAuthed + " " + code + " " + purchase.getDeveloperPayload());
		// A failed verification still consumes the item when the server code is
		// OrderIsPurchaseSuccess (323) or OrderNotExisted (321); any other code stops the chain
		// with a phase-specific error.
		if(!bAuthed)
		{
			if(GooglePayRequest.OrderIsPurchaseSuccess == code){
				asynConsume(purchase);
			}
			else if(GooglePayRequest.OrderNotExisted == code){
				log("didVerifyOrder order not existed start lauchPurchaseFlow");
				asynConsume(purchase);
			}else{
				if(m_step == VeriryingCosumeingAsyningInventoryPlayloadStep){
					didIAPFailed(VerifyInvetoryError, Integer.toString(code));
				}else if(m_step == PurchaseingFlowStep){
					didIAPFailed(VerifyThisInvectoryError, Integer.toString(code));
				}
				m_step = PurchaseFlowFinishStep;
			}
			return;
		}
		
		asynConsume(purchase);
	}

	@Override
	public void didConsume(boolean bConsumed, int code,
			Purchase purchase,JSONObject json) {
		double riki = RkJsonTool.doubleAttribute(json, "riki", 0.0);
		// Kept for didIAPSuccess, which fires once the owned list is exhausted during the purchase
		// phase.
		m_jsonData = json.toString();
		
		log("didConsume " + bConsumed + " " + code + " " + riki + " " +m_jsonData);
		
		if (bConsumed) {
			// Consumed and reported, so move to the next owned item; in the purchase phase the
			// list is null and this ends in success.
			m_purchaseIndex++;
			verifyNextDeveloperPayload();
		}else{
			
			// A failed report abandons the rest of the owned list.
			m_listPurchase = null;
			m_purchaseIndex = 0;
			
			if(m_step == VeriryingCosumeingAsyningInventoryPlayloadStep){
				didIAPFailed(AsynInvetoryError, Integer.toString(code));
			}else if(m_step == PurchaseingFlowStep){
				didIAPFailed(AsynThisInvetoryError, Integer.toString(code));
			}			
			m_step = PurchaseFlowFinishStep;
		}
	}

	@Override
	public void didTaskFailed() {
	}

	
	
	protected String getPackageName(){
		// Falls back to an empty string if the package manager cannot find the app's own package.
		String packageName = "";
		try {
			packageName = getCocos2dxActivity().getPackageManager().getPackageInfo(getCocos2dxActivity().getPackageName(), 0).packageName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return packageName;
	}

	
    private boolean isAvilible(Context context, String packageName){   
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);   
        List<String> pName = new ArrayList<String>();   
        // A null package list counts as not installed.
        if(pinfo != null){   
            for(int i = 0; i < pinfo.size(); i++){   
                String pn = pinfo.get(i).packageName;   
                pName.add(pn);   
            }   
        }   
        return pName.contains(packageName);
    }
    
    private void log(String str){
    	Log.d("GooglePayIAP2","GooglePayIAP2 " + str);
    }
    
    /**
     * Phases in the order they are passed; verifyNextDeveloperPayload relies on every step up to
     * VerifyCosumeAsynInventoryPlayloadFinishStep (6) sorting below PurchaseingFlowStep (7) and
     * PurchaseFlowFinishStep (8).
     */
    public static final int FirstStep = 0;
    public static final int SetupingGooglePayStep = FirstStep + 1;
    public static final int SetupGooglePayFinishStep = FirstStep + 2;
    public static final int QueryingInventoryStep = FirstStep + 3;
    public static final int QueryInventoryFinishStep = FirstStep + 4;
    public static final int VeriryingCosumeingAsyningInventoryPlayloadStep = FirstStep + 5;
    public static final int VerifyCosumeAsynInventoryPlayloadFinishStep = FirstStep + 6;
    public static final int PurchaseingFlowStep = FirstStep + 7;
    public static final int PurchaseFlowFinishStep = FirstStep + 8;
    
    /* IAPSuccess 0 */
    public static final int IAPSuccess = 0;
    /* Setup Error 100 */
    public static final int SetupGooglePayWithNotAvilibleError = 100 + 1;
    public static final int SetupGooglePayWithIabPurchaseResultFailed = 100 + 2;
    /* Query Error 200 */
    public static final int QueryInvectoryWithResultFailed = 200 + 1;
    /* verifyAsyn Error 300 */
    public static final int VerifyInvetoryError = 300;
    public static final int ConsumeInvetoryWithPurchaseNullError = 300 + 1;
    public static final int ComsumeInvetoryWithResultFaile = 300 + 2;
    public static final int AsynInvetoryError = 300 + 3;
    /* purchase Error 400 */
    public static final int PurchaseWithPurchaseNullError = 400;
    public static final int PurchaseWithFail = 400 + 1;
    /* verify this Error 500 */
    public static final int VerifyThisInvectoryError = 500;
    public static final int ConsumeThisInvectoryWithPruchaseNullError = 500 + 1;
    public static final int ComsumeThisInvetoryWithResultFail = 500 + 2;
    public static final int AsynThisInvetoryError = 500 + 3;
    
    @Override
    public void didIAPFailed(int errCode, String msg){
    	super.didIAPFailed(errCode, msg);
    	// Hides the loading view shown by startPurchase whenever a failure is reported.
    	RkLoadingView.getInstance().showLoading(false);
    }
    
    @Override
    public void didIAPSuccess(String msg){
    	super.didIAPSuccess(msg);
    	RkLoadingView.getInstance().showLoading(false);
    }
}
