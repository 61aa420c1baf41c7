/*
 * Base class for one payment channel. It holds the purchase details (sign, payload, pay type,
 * price, extra string info) and the running activity. Its lifecycle, startPurchase and
 * callOtherFunction hooks are empty here for a channel subclass to override. Outcomes go back
 * through didIAPFailed and didIAPSuccess, which forward to the native methods on RkIAPCenter.
 */
package com.rk.lib.iap;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
iap 内购的接口类
*/

public class RkIAP {
	protected Cocos2dxActivity m_cocos2dxActivity;		//程序运行 activity
	protected String		   m_sign;					//签名
	protected String		   m_playload;				//playload
	protected String		   m_payType;				//支付类型
	protected float 		   m_price;					//价格
	protected HashMap<String, String> m_otherInfo;		//其他信息
	
	public RkIAP(){
		m_sign = "";
		m_playload = "";
		m_payType = "";
		// The price starts at 1, not 0.
		m_price = 1;
		m_otherInfo = new HashMap<String, String>();
	}

	/**
	 * RkIAPCenter sets this right after building the instance through reflection.
	 */
	public void setCocos2dxActivity(Cocos2dxActivity cocos2dxActivity){
		m_cocos2dxActivity = cocos2dxActivity;
	}
	public Cocos2dxActivity getCocos2dxActivity(){
		return m_cocos2dxActivity;
	}
	 
	
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		
	}
	public void onActivityCreate (Bundle savedInstanceState) {}
	public void onActivityResume(){}
	public void onActivityPause(){}
	public void onActivityDestroy(){}
	public void onActivityStart(){}
	public void onActivityStop(){}

	//开始内购
	public void startPurchase(){}
	
	public void setOtherInfo(String strKey, String value){
		m_otherInfo.put(strKey, value);
	}
	
	public void setSign(String sign){
		m_sign = sign;
	}
	
	public void setPlayload(String playload){
		m_playload = playload;
	}
	
	public String getSign(){
		return m_sign;
	}
	public String getPlayload(){
		return m_playload;
	}
	
	/**
	 * Returns null for a key that was never set.
	 */
	public String getOtherInfo(String strKey){
		return m_otherInfo.get(strKey);
	}
	
	//设置付费类型
	public void setPayType(String payType){
		m_payType = payType;
	}
	
	//获取付费类型
	public String getPayType(){
		return m_payType;
	}
	
	//设置价格
	public void setPrice(float price){
		m_price = price;
	}
	
	//获取价格
	public float getPrice(){
		return m_price;
	}

	/**
	 * Resolves an Android string resource through the activity; it throws NullPointerException if
	 * no activity was set.
	 */
	public String getString(int nResId){
		return m_cocos2dxActivity.getString(nResId);
	}
	
	public void callOtherFunction(String function){
		
	}
	
	//购买失败。在 c++ 层弹出提示
	public void didIAPFailed(int nErrorCode, String strErr){
		RkIAPCenter.didIAPFailed(nErrorCode, strErr);
	}
	
	//购买成功。返回数据，验证 sign
	public void didIAPSuccess(String jsonMsg){
		RkIAPCenter.didIAPSuccess(jsonMsg);
	}
}
