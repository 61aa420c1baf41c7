package com.rk.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTool {

	/**
	 * GETs the url and returns the response body as UTF-8 text. A failed connection or an error
	 * status throws.
	 */
	public static String connServerForResult(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			// For an HTTP status of 400 or higher, getInputStream throws an IOException. This is
			// how an error status reaches the caller.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// In finally, so the connection is released even when reading throws.
			conn.disconnect();
		}
	}
}
