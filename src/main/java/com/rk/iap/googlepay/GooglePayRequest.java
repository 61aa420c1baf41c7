/*
 * Sends one HTTP GET to the payment server for a cancel, verify or consume report and hands the
 * reply to a Delegate. Each call adds its parameters plus an MD5 key over selected values and a
 * fixed string, sets a tag and starts the task; didHttpTaskFinish uses that tag to pick the
 * callback.
 */
package com.rk.iap.googlepay;

import com.rk.lib.http.RkHttpJsonTask;
import com.rk.lib.http.RkHttpTask;
import com.rk.update.StringUtils;

import org.json.JSONObject;

public class GooglePayRequest extends RkHttpJsonTask {
	public interface Delegate {
		void didCancelOrder();
		void didVerifyOrder(boolean bAuthed, int code, Purchase purchase);
		void didConsume(boolean bConsumed, int code, Purchase purchase,JSONObject jsonExtra);
		void didTaskFailed();
	}
	
	/**
	 * Server result codes checked by GooglePayIAP2.didVerifyOrder.
	 */
	public static final int OrderNotExisted = 321;
	public static final int OrderIsPurchaseSuccess = 323;
	
	protected Delegate m_delegate = null;
	/**
	 * Set by verifyOrder and consume so the callback can return the same purchase.
	 */
	protected Purchase m_purchase = null;
	
	public GooglePayRequest(){
		
	}
	
	public void startRequest(){
		setTaskType(RkHttpTask.RkHttpTaskType.RkGetTask);
		executeAsyn();
	}
	
	public void cancelOrder(String sDeveloperPayload,int result){
		String name = "cancel_order";
		
		// Example: payload "p1" with response 1 signs the text "p11" followed by the fixed string.
		String key = StringUtils.getMD5(sDeveloperPayload + result + "CANCEL_ORDER_SECRET_PLACEHOLDER");
		
		addParam("type", "google_play_payment");
		addParam("name", name);
		addParam("order_id", sDeveloperPayload);
		addParam("reason", result);
		addParam("key", key);
		
		setTag("cancelOrder");
		startRequest();
	}
	
	public void verifyOrder(Purchase purchase,String packageName){
		String sDeveloperPayload = purchase.getDeveloperPayload();
		String name = "order_success";
		
		// Values are joined with no separators, in this order, before the fixed string.
		String key = StringUtils.getMD5(sDeveloperPayload + purchase.getOrderId() + packageName + purchase.getToken() + "VERIFY_ORDER_SECRET_PLACEHOLDER");
		
		addParam("type", "google_play_payment");
		addParam("name", name);
		addParam("order_id", sDeveloperPayload);
		addParam("payment_channel_order_id", purchase.getOrderId());
		addParam("packageName", packageName);
		addParam("token", purchase.getToken());
		addParam("key", key);

		m_purchase = purchase;
		setTag("verifyOrder");
		
		startRequest();
	}
	
	public void consume(Purchase purchase){
		String sKey = "CONSUME_SECRET_PLACEHOLDER";
		
		String developerPayload = purchase.getDeveloperPayload();
		String key = StringUtils.getMD5(developerPayload + sKey);
		
		String name = "consume_success";
		
		addParam("type", "google_play_payment");
		addParam("name", name);
		addParam("order_id", developerPayload);
		addParam("key", key);
		
		setTag("consume");
		
		m_purchase = purchase;
		
		startRequest();
	}
	
	@Override
	public void didHttpTaskFinish(boolean bSucc,int nCode,JSONObject json){
		// A null delegate drops the reply; the JSON body is passed on only for consume.
		if(isCurrentTag("cancelOrder")){
			if(m_delegate != null){
				m_delegate.didCancelOrder();
			}
		}else if(isCurrentTag("verifyOrder")){
			if(m_delegate != null){
				m_delegate.didVerifyOrder(bSucc,nCode, m_purchase);
			}
		} else if (isCurrentTag("consume")){
			if(m_delegate != null){
				m_delegate.didConsume(bSucc,nCode,m_purchase,json);
			}
		}
	}

	public void setDelegate(Delegate delegate) {
		m_delegate = delegate;
	}
}
