package com.rk.lib.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Process-wide singleton that lets the game pick a picture from the album or take one with the
 * camera. Requests from any thread go through the RkPhotoHandle made in init on the UI thread;
 * the picture's file path reaches the game through onPhotoFinished.
 */
public class RkPhotoView {
	protected static RkPhotoView s_instance = null;
	/**
	 * These must differ from every other module's request code, because all results arrive through
	 * the same activity.
	 */
	public static final int REQUEST_CODE_ALBUM = 20001;
	public static final int REQUEST_CODE_CAMERA = 20002;

	protected Cocos2dxActivity m_cocos2dxActivity = null;
	protected RkPhotoHandle m_handler = null;
	protected File m_cameraFile = null;

	protected RkPhotoView()
	{

	}

	public static RkPhotoView getInstance(){
		if ( s_instance == null )
			s_instance = new RkPhotoView();
		return s_instance;
	}

	/**
	 * Must run before openPictureAlbum or openCamera, which both go through m_handler.
	 */
	public void init()
	{
		m_cocos2dxActivity = Cocos2dxActivity.getActivity();
		m_handler = new RkPhotoHandle();
	}

	public void openPictureAlbum()
	{
		m_handler.sendPhotoMessage(RkPhotoHandle.PictureAlbumHandler);
	}

	public void openCamera()
	{
		m_handler.sendPhotoMessage(RkPhotoHandle.CameraHandler);
	}

	public void showPictureAlbum()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		m_cocos2dxActivity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
	}

	public void showCamera()
	{
		// The same name every time, so each shot overwrites the last one. The field is kept for
		// onActivityResult to report the path.
		m_cameraFile = new File(m_cocos2dxActivity.getExternalFilesDir(null), "camera.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_cameraFile));
		m_cocos2dxActivity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	/**
	 * Other modules' request codes are left alone. A chosen album picture is copied into an app
	 * file, so the game gets a readable path whatever provider holds it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode != REQUEST_CODE_ALBUM && requestCode != REQUEST_CODE_CAMERA )
			return;
		// A cancel or failure from either screen gives false with an empty path.
		if ( resultCode != Activity.RESULT_OK )
		{
			onPhotoFinished(false, "");
		}
		else if ( requestCode == REQUEST_CODE_CAMERA )
		{
			onPhotoFinished(true, m_cameraFile.getAbsolutePath());
		}
		else
		{
			// A fixed name in the cache directory, so each album pick overwrites the previous
			// copy.
			File file = new File(m_cocos2dxActivity.getCacheDir(), "album.jpg");
			try {
				InputStream in = m_cocos2dxActivity.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				// read blocks until it has at least one byte or returns -1 at the end, so the loop
				// stops only at the end of the stream.
				for ( int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				in.close();
				out.close();
				onPhotoFinished(true, file.getAbsolutePath());
			} catch (IOException e) {
				// Any copy failure is reported like a cancel: false with an empty path.
				e.printStackTrace();
				onPhotoFinished(false, "");
			}
		}
	}

	/**
	 * Implemented in native code.
	 */
	public static native void onPhotoFinished(boolean success, String path);
}
