/*
 * Keeps pending Play transactions in a map from request code to Purchase and mirrors it to a JSON
 * file in the app's files directory. The constructor loads the file if present; add and remove
 * change only memory and save rewrites the whole file, so callers pair each change with save.
 * getReqid hands out request codes above every code seen so far, including ones loaded from disk.
 */
package com.rk.iap.googlepay;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class IabTransQueue {
	String TAG = "Iab Store";
	/**
	 * Path of the Iab.TransQueue file under the app's internal files directory.
	 */
	String sfile = new File(Cocos2dxActivity.getContext().getFilesDir(), "Iab.TransQueue").getPath();
	
	/**
	 * Static, so shared by every queue in the process; getReqid only ever raises it.
	 */
	static int reqid = 10000;
	
	Map<Integer, Purchase> mPurchaseMap = null;
	
	public IabTransQueue(){
		reader();
	}
	
	public void reader(){
		File file = new File(sfile);
		
		if(file.exists()){
			Log.i(TAG,"reader " + "Iab.TransQueue");
			jsonReader(sfile);
		}else{
			mPurchaseMap = new HashMap<Integer, Purchase>();
		}
	}
	
	public int getReqid(){
		// Example: reqid is 10000 and the loaded map holds code 10005, so this returns 10006,
		// which is also stored for the next call.
		reqid = getMaxReqid() + 1;
		return reqid;
	}
	
	public int getMaxReqid(){
		int nReqid = reqid;
		try {
			for(Purchase p : mPurchaseMap.values()){
				if(p.getRequestCode() > nReqid){
					nReqid =  p.getRequestCode();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nReqid;
	}
	
	public void save(){
		Log.i(TAG,"save " + "Iab.TransQueue");
		jsonWrite(sfile);
	}
	
	public void add(Purchase purchase){
		Log.i(TAG,"add " + purchase.getRequestCode() + " " + purchase.getSku());
		// A purchase with an existing request code replaces the old entry.
		mPurchaseMap.put(purchase.getRequestCode(), purchase);
	}
	
	public void remove(int reqid){
		if(mPurchaseMap.containsKey(reqid)){
			Log.i(TAG,"remove " + reqid);
			mPurchaseMap.remove(reqid);
		}
	}
	
	public void remove(String sku){
		// Only the first entry with this SKU is removed; HashMap iteration order decides which one
		// when several share a SKU.
		Purchase p = get(sku);
		if(p != null && mPurchaseMap.containsKey(p.getRequestCode())){
			Log.i(TAG,"remove " + p.getRequestCode() + " " + p.getSku());
			mPurchaseMap.remove(p.getRequestCode());
		}
	}
	
	public Purchase get(int reqid){
		return mPurchaseMap.get(reqid);
	}
	
	public Purchase get(String sku){
		try {
			for(Purchase e : mPurchaseMap.values()){
				if(e.getSku().compareTo(sku) == 0){
					return e;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Writes type, gpkey, payload, reqid and state for each entry; the write replaces the old file
	 * contents.
	 */
	public void jsonWrite(String sfile){
		try {
			JSONArray jsonArray = new JSONArray();
			for(Purchase p : mPurchaseMap.values()){
				JSONObject json = new JSONObject();
				json.put("type", p.getItemType());
				json.put("gpkey", p.getSku());
				json.put("payload", p.getDeveloperPayload());
				json.put("reqid", p.getRequestCode());
				json.put("state", p.getState());
				jsonArray.put(json);
			}
			
			String str = jsonArray.toString();
			write(str,sfile);
			Log.e(TAG,"save json " + jsonArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void write(String s,String name){
		try (FileWriter fileWriter= new FileWriter(name)) {
			fileWriter.write(s);
			fileWriter.flush();
        } catch (IOException e) {   
            e.printStackTrace();   
        }
	}

	public void jsonReader(String sfile){
		try {
			String s = reader(sfile);
			Log.e(TAG,"read json" + s);
			// The map is created before parsing, so an empty or malformed file still leaves an
			// empty, usable map.
			mPurchaseMap = new HashMap<Integer, Purchase>();
			
			
			JSONArray jsonArray = new JSONArray(s);
			
			for(int i = 0; i < jsonArray.length(); i++) {
				// A broken entry is skipped alone, so the others are kept.
				try {
					JSONObject json = (JSONObject)jsonArray.get(i);
					Purchase p = new Purchase(json.getString("type"),
							json.getString("gpkey"), 
							json.getString("payload"), 
							json.getInt("reqid"));
					p.setState(json.getInt("state"));
					// Keyed by the stored reqid, matching add.
					mPurchaseMap.put(json.getInt("reqid"),p);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	public String reader(String name){
		String res = "";
        try (FileReader fileReader = new FileReader(name);
            BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            
            String line = "";
            while ((line = bufferedReader.readLine())!=null){
                // Lines are joined without separators; an I/O error yields an empty string.
                res += line;
            }
            
        } catch (IOException e) {   
            e.printStackTrace();
            res = "";
        }
		return res;
	}

	/**
	 * Java-serialization save of any object; errors are only printed.
	 */
	public void writeo(Object obj,String fileName){
		try {
			ObjectOutputStream   objOut   =   new   ObjectOutputStream(new FileOutputStream(fileName));
			objOut.writeObject(obj);
            objOut.flush();
            objOut.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be deserialized.
	 */
	public Object readero(String fileName){
		Object obj = null;
		try{
			ObjectInputStream   objIn   =   new   ObjectInputStream(new FileInputStream(fileName));
			obj  =   objIn.readObject();
			objIn.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return obj;
	}

	public void onDestory(){
		// Persists the queue when the activity is destroyed.
		save();
	}
}
