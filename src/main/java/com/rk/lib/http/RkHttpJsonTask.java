/*
 * Runs a GET or POST request on the worker thread and decodes a JSON reply. It keeps a success
 * flag, a result code and the "data" object until didHttpTaskFinish hands them to the subclass's
 * three-argument callback. executeTask picks the request by m_type, and both paths end in
 * executeRequest, which records a result through setHttpResultParams on each path it handles.
 * Result codes are errorNo from the reply on status 200, the HTTP status otherwise, -1 for a
 * protocol error, -2 for an I/O error, and -3 when the JSON fails to parse.
 */
package com.rk.lib.http;

import com.rk.lib.json.RkJsonTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

//项目中的所有的http请求
//大部分情况都是json 以及访问和返回

public abstract class RkHttpJsonTask extends RkHttpTask{
	protected boolean		 m_isTaskSuccess;			//访问是否成功
	protected int			 m_nResultCode;				//返回错误码
	protected JSONObject	 m_jsonObject;				//Json 内容。值为Data 对应的数据
	
	/**
	 * Until a request records a result, the callback gets failure, code -1 and no data.
	 */
	public RkHttpJsonTask(){
		m_isTaskSuccess = false;
		m_nResultCode = -1;
		m_jsonObject = null;
	}
	
	//访问结束
	public abstract void didHttpTaskFinish(boolean isTaskSuccess, int nResultCode, JSONObject jsonObject);
	
	//根据类型判断执行的不同的访问
	public void executeTask(){
		// Any type other than RkGetTask takes the POST path.
		if(m_type == RkHttpTaskType.RkGetTask){
			executeGetTask();
		}else{
			exexcutePostTask();
		}
	}
	
	//执行任务结束
	public void didHttpTaskFinish(){
		didHttpTaskFinish(m_isTaskSuccess, m_nResultCode, m_jsonObject);
	}
	
		
	//执行 get 访问
	public void executeGetTask(){
		// Parameters travel in the query string built by toGetUrl, not in a body.
		String strUrl = toGetUrl();
		HttpGet hg = new HttpGet(strUrl);		
		executeRequest(hg);
	}
	
	//执行post 访问
	public void exexcutePostTask(){
		// The body is built from m_mapParams as UTF-8 form fields. With no params the body is empty.
		HttpPost hp = new HttpPost(m_baseUrl);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for(String key : m_mapParams.keySet()){
			String value = m_mapParams.get(key);
			params.add(new BasicNameValuePair(key, value));
		}
		
		try {
			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, "UTF-8");
			hp.setEntity(uefe);
			executeRequest(hp);
		} catch (UnsupportedEncodingException e) {
			// When UTF-8 is refused nothing is sent, and the callback sees the constructor
			// defaults or an earlier result.
			e.printStackTrace();
		}
	}
	
	
	//get 和 post都执行的操作
	protected void executeRequest(HttpUriRequest hur){
		// A new client is made per request, and its connection manager is shut down in finally
		// whatever the outcome.
		HttpClient httpClient = new DefaultHttpClient();		
		try{
			HttpResponse httpResponse = httpClient.execute(hur);
		
			int nStatusCode = httpResponse.getStatusLine().getStatusCode();
			if(nStatusCode == HttpStatus.SC_OK){
				String jsonStr = EntityUtils.toString(httpResponse.getEntity());
				//按照json类型的解析返回
				RkJsonTool jsonTool = new RkJsonTool(); 
				
				/*
				Json 的解析返回数据。定义返回值 －3 为解析失败
				*/
				boolean bRet = jsonTool.parse(jsonStr);
				if(!bRet){
					setHttpResultParams(false, -3, null);
					return;
				}
				
				JSONObject jsonObject = jsonTool.getRoot();
				// -3 is the default handed to intAttribute; success means errorNo is exactly 0,
				// e.g. errorNo 5 gives (false, 5, whatever getObject returns for "data").
				int nErrNo = RkJsonTool.intAttribute(jsonObject, "errorNo", -3);
				setHttpResultParams(nErrNo==0, nErrNo, RkJsonTool.getObject(jsonObject, "data"));
			}else{
				// A non-200 status becomes the result code itself, e.g. 404 gives (false, 404,
				// null).
				setHttpResultParams(false, nStatusCode, null);
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
			setHttpResultParams(false, -1, null);
		}catch (IOException e) {
			e.printStackTrace();
			setHttpResultParams(false, -2, null);
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	//通过访问结果设置结果值
	public void setHttpResultParams(boolean isTaskSuccess, int nResultCode, JSONObject jsonObject){
		m_isTaskSuccess = isTaskSuccess;
		m_nResultCode = nResultCode;
		m_jsonObject = jsonObject;
	}
	
	
}
