/*
 * Turns IAP requests into Android messages, so the current channel's startPurchase and
 * callOtherFunction run on this handler's thread. The send methods pack a tag and optional string
 * data into a Bundle. handleMessage reads tag 1 or 2 back and calls into RkIAPCenter's current
 * channel.
 */
package com.rk.lib.iap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/*
android 端的 handler 类
*/

public class RkIAPHandler extends Handler{
	public static final int StartPurchasetHandler = 1;		//开始购买
	public static final int CallOtherFunctionHandler = 2;	//调用其他方法
	

	
	public void sendIAPMessage(int nTag, HashMap<String, String> mapInfo){
		Message msg = new Message();
		msg.what = nTag;
		
		// A null map sends the tag with no data bundle.
		if(mapInfo != null){
			Bundle data = new Bundle();
			for(String strKey : mapInfo.keySet()){
				String value = mapInfo.get(strKey);
				data.putString(strKey, value);
			}
			msg.setData(data);
		}
		
		sendMessage(msg);
	}
	
	public void sendIAPMessage(int nTag){
		Message msg = new Message();
		msg.what = nTag;
		
		sendMessage(msg);
	}
	
	/**
	 * Puts a single key-value pair in the bundle; handleMessage acts only on tags 1 and 2.
	 */
	public void sendAccountMessage(int nTag, String strKey, String strValue){
		Message msg = new Message();
		msg.what = nTag;
		
		Bundle data = new Bundle();
		data.putString(strKey, strValue);
		msg.setData(data);
		
		sendMessage(msg);
	}
	
	public void sendOtherFunctionMessage(String function){
		Message msg = new Message();
		msg.what = CallOtherFunctionHandler;
		Bundle data = new Bundle();
		data.putString("function", function);
		msg.setData(data);
		
		sendMessage(msg);
	}

	
	@Override
    public void handleMessage(Message msg) {
		if(StartPurchasetHandler == msg.what){
			RkIAPCenter iapCenter = RkIAPCenter.getInstance();
			iapCenter.getCurIAP().startPurchase();
		}else if(CallOtherFunctionHandler == msg.what){
			Bundle d = msg.getData();
			// The name travels under the fixed key "function" that sendOtherFunctionMessage uses.
			String function = (String)d.get("function");
			RkIAPCenter iapCenter = RkIAPCenter.getInstance();
			iapCenter.getCurIAP().callOtherFunction(function);
		}  
	}
}
