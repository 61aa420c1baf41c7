/*
 * Stand-in for Android's HttpURLConnection over https (the host's HTTP stack) in a plain JVM. The
 * Facebook SDK sets a chunked streaming mode on every Graph request; Android sends a GET as it is,
 * but the JDK's connection then asks for a request body and fails ("cannot write to a
 * URLConnection if doOutput=false"). Installed once per JVM with AndroidHttps.install(), it opens
 * the JDK's own https connection and hands it the streaming mode only when a body is written.
 * Only the members that the SDK calls are passed on.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class AndroidHttps extends URLStreamHandler implements URLStreamHandlerFactory {
	/** Made before the factory is set, so it keeps the JDK's https handler for the URLs made from it. */
	private static URL s_jdk;

	private AndroidHttps() {
	}

	public static synchronized void install() throws IOException {
		if (s_jdk == null) {
			s_jdk = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(new AndroidHttps());
		}
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return "https".equals(protocol) ? this : null;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new Connection(url, (HttpURLConnection) new URL(s_jdk, url.toString()).openConnection());
	}

	private static final class Connection extends HttpURLConnection {
		private final HttpURLConnection m_jdk;

		Connection(URL url, HttpURLConnection jdk) {
			super(url);
			m_jdk = jdk;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (chunkLength != -1) {
				m_jdk.setChunkedStreamingMode(chunkLength);
			}
			return m_jdk.getOutputStream();
		}

		@Override
		public void setRequestMethod(String method) throws java.net.ProtocolException {
			m_jdk.setRequestMethod(method);
		}

		@Override
		public String getRequestMethod() {
			return m_jdk.getRequestMethod();
		}

		@Override
		public void setRequestProperty(String key, String value) {
			m_jdk.setRequestProperty(key, value);
		}

		@Override
		public String getRequestProperty(String key) {
			return m_jdk.getRequestProperty(key);
		}

		@Override
		public void setConnectTimeout(int timeout) {
			m_jdk.setConnectTimeout(timeout);
		}

		@Override
		public void setReadTimeout(int timeout) {
			m_jdk.setReadTimeout(timeout);
		}

		@Override
		public void setDoOutput(boolean output) {
			m_jdk.setDoOutput(output);
		}

		@Override
		public int getResponseCode() throws IOException {
			return m_jdk.getResponseCode();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return m_jdk.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return m_jdk.getErrorStream();
		}

		@Override
		public void connect() throws IOException {
			m_jdk.connect();
		}

		@Override
		public void disconnect() {
			m_jdk.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return m_jdk.usingProxy();
		}
	}
}
