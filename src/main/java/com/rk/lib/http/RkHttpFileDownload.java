package com.rk.lib.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//http 文件下载
//下载指定 url 地址文件

public class RkHttpFileDownload extends RkHttpTask{
	protected String		m_fileName;				//下载文件保存地址
	protected boolean		m_isTaskSuccess = false;	//文件是否完整保存
	
	/**
	 * Streams the body of a 200 answer into m_fileName in 4 KB chunks. Any other answer saves
	 * nothing, and a failed transfer deletes the partial file; m_isTaskSuccess tells
	 * didHttpTaskFinish whether the file was saved whole.
	 */
	public void executeTask() {
		String url = toGetUrl();
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		FileOutputStream fileOutputStream = null;
		
		try{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			fileOutputStream = new FileOutputStream(m_fileName);
			InputStream inputStream = httpEntity.getContent();
			
			byte[] byteBuf = new byte[4 * 1024];
			int readRet = 0;
			while((readRet = inputStream.read(byteBuf))!= -1){
				fileOutputStream.write(byteBuf, 0, readRet);
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			m_isTaskSuccess = true;
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
			if(fileOutputStream != null){
				try{
					fileOutputStream.close();
				}catch(IOException closeError){
					closeError.printStackTrace();
				}
				new File(m_fileName).delete();
			}
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * No completion callback here; subclasses override it when they need to react to a finished
	 * download.
	 */
	public void didHttpTaskFinish() {
		
	}

}
