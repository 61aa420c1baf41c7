/*
 * Runs nine HTTP tasks at once, seven JSON tasks and two file downloads. They go against
 * GameServer and against a local HttpServer that echoes the form as JSON, or answers 'not json'
 * when the form is empty. Task records whether executeTask ran off the main looper and whether
 * didHttpTaskFinish then ran on it. Every finish is appended to m_finished, and the order of that
 * list shows that the tasks finish in the order they were queued.
 */
package com.rk.lib.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.teldevia.RikiPoker_GP_IT.Game;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RkHttpCenterTest {
	/**
	 * Every finish callback appends to this list, so its order is the finishing order.
	 */
	private final List<Object> m_finished = new ArrayList<Object>();

	private class Task extends RkHttpJsonTask {
		boolean m_offMain;
		String m_result;

		Task(String url, String param, boolean post) {
			setBaseUrl(url);
			addParam(post ? "seat" : "version", param);
			setTaskType(post ? RkHttpTaskType.RkPostTask : RkHttpTaskType.RkGetTask);
			executeAsyn();
		}

		public void executeTask() {
			// Recorded here and checked again in didHttpTaskFinish, so a result starting with true
			// means the request ran off the main thread and finished on it.
			m_offMain = Looper.myLooper() != Looper.getMainLooper();
			super.executeTask();
		}

		public void didHttpTaskFinish(boolean ok, int errorNo, JSONObject data) {
			// The result reads thread check, ok flag and errorNo, for example 'true true 0'.
			m_result = (m_offMain && Looper.myLooper() == Looper.getMainLooper()) + " " + ok + " " + errorNo;
			m_finished.add(this);
		}
	}

	@Test
	public void queuedTasksRunOffTheMainThreadAndFinishOnItInOrder() throws Exception {
		GameServer.start();
		HttpServer own = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		own.createContext("/", x -> {
			// Echoes the POST body or the raw GET query, so the assertions see exactly the
			// encoding the task used.
			String form = "POST".equals(x.getRequestMethod()) ? new String(x.getRequestBody().readAllBytes(), UTF_8) : x.getRequestURI().getRawQuery();
			// A null or empty form answers 'not json', which the text task and the first download
			// rely on.
			byte[] out = (form == null || form.isEmpty() ? "not json" : "{\"errorNo\":0,\"data\":{\"form\":\"" + form + "\"}}").getBytes(UTF_8);
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		own.start();
		String ownUrl = "http://localhost:" + own.getAddress().getPort() + "/", admin = GameServer.BASE + "/admin?type=client&name=version";
		Game.start();
		// The tasks cover a space in the URL, the admin version check with an old and a high
		// version, POST and GET params with special characters, no param at all, and a 404.
		Task badUrl = new Task(ownUrl + "a b", "1", false), old = new Task(admin, "1.0.0", false), upToDate = new Task(admin, "99", false),
				post = new Task(ownUrl, "3 \u724c", true), query = new Task(ownUrl, "1.0 & \u724c", false),
				text = new Task(ownUrl, null, false), missing = new Task(GameServer.BASE + "/nothing", "1", false);
		File file = File.createTempFile("download", ".txt"), notFound = new File(file.getPath() + ".404");
		RkHttpFileDownload download = download(ownUrl, file), failed = download(GameServer.BASE + "/nothing", notFound);
		// Nine finishes are expected: seven Task objects and two downloads.
		Game.waitFor(() -> m_finished.size() == 9, "nine finished tasks");
		own.stop(0);

		assertEquals(Arrays.asList(badUrl, old, upToDate, post, query, text, missing, download, failed), m_finished);
		assertEquals("true false -1", badUrl.m_result);
		assertEquals("true true 0", old.m_result);
		assertTrue(old.m_jsonObject.getString("verUrl").startsWith(GameServer.BASE));
		assertEquals("true false 1 {}", upToDate.m_result + " " + upToDate.m_jsonObject);
		// The POST body encodes the space as +, while the GET query below uses %20 and %26; the
		// non-ASCII character is UTF-8 percent-encoded in both.
		assertEquals("true true 0 {\"form\":\"seat=3+%E7%89%8C\"}", post.m_result + " " + post.m_jsonObject);
		assertEquals("true true 0 {\"form\":\"version=1.0%20%26%20%E7%89%8C\"}", query.m_result + " " + query.m_jsonObject);
		assertEquals("true false -3", text.m_result);
		assertEquals("true false 404", missing.m_result);
		assertEquals("not json", new String(Files.readAllBytes(file.toPath()), UTF_8));
		assertTrue(download.m_isTaskSuccess);
		// A failed download must report no success and leave no file behind.
		assertFalse(failed.m_isTaskSuccess || notFound.exists());
	}

	private RkHttpFileDownload download(String url, File file) {
		RkHttpFileDownload download = new RkHttpFileDownload() {
			public void didHttpTaskFinish() {
				m_finished.add(this);
			}
		};
		download.setBaseUrl(url);
		// The download writes to this path, which is set directly on the field.
		download.m_fileName = file.getPath();
		download.executeAsyn();
		return download;
	}
}
