package com.rk.lib.http;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//http 文件下载
//下载指定 url 地址文件

public class RkHttpFileDownload extends RkHttpTask{
	protected String		m_fileName;				//下载文件保存地址
	
	/**
	 * Streams the GET response body into m_fileName in 4 KB chunks. Exceptions are only printed,
	 * so a failed download leaves no trace for didHttpTaskFinish.
	 */
	public void executeTask() {
		String url = toGetUrl();
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		
		try{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			FileOutputStream fileOutputStream = new FileOutputStream(m_fileName);
			InputStream inputStream = httpEntity.getContent();
			
			byte[] byteBuf = new byte[4 * 1024];
			int readRet = 0;
			while((readRet = inputStream.read(byteBuf))!= -1){
				fileOutputStream.write(byteBuf, 0, readRet);
			}
			fileOutputStream.flush();
			fileOutputStream.close();
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * No completion callback here; subclasses override it when they need to react to a finished
	 * download.
	 */
	public void didHttpTaskFinish() {
		
	}

}
