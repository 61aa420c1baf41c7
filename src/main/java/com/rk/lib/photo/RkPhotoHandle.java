/*
 * Moves photo requests onto the thread this Handler was created on. sendPhotoMessage wraps a
 * request code, and optionally string extras as a Bundle, in a Message. handleMessage sends code 1
 * to the album picker and code 2 to the camera on RkPhotoView's shared instance, and ignores any
 * other code.
 */
package com.rk.lib.photo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class RkPhotoHandle extends Handler
{
	public static final int PictureAlbumHandler = 1;
	public static final int CameraHandler = PictureAlbumHandler+1;
	
	public RkPhotoHandle()
	{
	
	}
	
	public void sendPhotoMessage(int what, HashMap<String, String> map)
	{
		Message msg = new Message();
		msg.what = what;
		if(map != null)
		{
			Bundle bundle = new Bundle();
			for(String key : map.keySet())
			{
				bundle.putString(key, map.get(key));
			}
			
			msg.setData(bundle);
		}
		
		sendMessage(msg);
	}
	
	public void sendPhotoMessage(int what)
	{
		Message msg = new Message();
		msg.what = what;
		sendMessage(msg);
	}
	@Override
	public void handleMessage(Message msg)
	{
		if(PictureAlbumHandler == msg.what)
		{
			RkPhotoView.getInstance().showPictureAlbum();
		}
		else if(CameraHandler == msg.what)
		{
			RkPhotoView.getInstance().showCamera();
		}
	}
}
