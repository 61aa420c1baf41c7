package com.rk.lib.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.teldevia.RikiPoker_GP_IT.Game;
import com.teldevia.RikiPoker_GP_IT.RikiPoker;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RkPhotoViewTest {
	/**
	 * The game log line for a photo result is "game: " followed by this prefix, then the outcome,
	 * a comma, the path and a closing parenthesis.
	 */
	private static final String DONE = "RkPhotoView.onPhotoFinished(";
	/**
	 * ISO-8859-1 turns each of these characters into one byte of the same value, so the array
	 * holds exactly the bytes written.
	 */
	private static final byte[] PICTURE = "\u00ff\u00d8 a jpeg".getBytes(StandardCharsets.ISO_8859_1);
	private RikiPoker activity;

	@Before
	public void startGame() {
		activity = Game.start().get();
	}

	/** The game asks from its own thread; the request comes back as an activity for a result. */
	private ShadowActivity.IntentForResult ask(boolean camera) throws InterruptedException {
		// The request runs on a thread of its own. Joining it before idle() ensures that anything
		// it posted to the main looper is queued before the looper runs.
		Thread game = new Thread(camera ? RkPhotoView.getInstance()::openCamera : RkPhotoView.getInstance()::openPictureAlbum);
		game.start();
		game.join();
		Game.idle();
		// Marking after the request means lines() and await() see only what the game is told from
		// here on, which the one-reply count in the cancel test relies on.
		Game.mark();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private void assertPictureReported() throws Exception {
		String line = Game.await(DONE);
		String prefix = "game: " + DONE + "true, ";
		assertTrue(line, line.startsWith(prefix));
		// The path lies between the prefix and the final ")". For "game:
		// RkPhotoView.onPhotoFinished(true, /tmp/p.jpg)" it is "/tmp/p.jpg", and that file must
		// hold PICTURE byte for byte.
		assertArrayEquals(PICTURE, Files.readAllBytes(Paths.get(line.substring(prefix.length(), line.length() - 1))));
	}

	@Test
	public void albumPictureReachesTheGame() throws Exception {
		ShadowActivity.IntentForResult pick = ask(false);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri image = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver hands these bytes to whoever opens this address, which
		// stands in for the album's stored picture.
		shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(PICTURE));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertPictureReported();
	}

	/** The device's media scanner: Android hands it a file:// camera output and gives the camera the content address. */
	public static class MediaScanner extends ContentProvider {
		static String scanned;
		@Override public Bundle call(String method, String path, Bundle extras) {
			scanned = path;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void cameraPictureReachesTheGame() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		ShadowActivity.IntentForResult capture = ask(true);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera must be handed the address the scanner returned, not the file path itself.
		assertEquals("content://media/external/images/media/8", capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// Writing to the recorded path plays the camera saving its picture where it was told.
		Files.write(Paths.get(MediaScanner.scanned), PICTURE);
		// The camera result carries no data intent, so the module has to find the picture through
		// what it prepared before the capture.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertPictureReported();
	}

	@Test
	public void otherModulesCodesAreLeftAloneAndACancelFails() throws Exception {
		ShadowActivity.IntentForResult pick = ask(false);
		// These results carry request codes other than the photo request's own, so they must
		// produce no onPhotoFinished line.
		activity.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("game: " + DONE + "false, )", Game.await(DONE));
		// Only the cancel may answer the game: exactly one result line since the mark.
		assertEquals(1, Game.lines().stream().filter(l -> l.contains(DONE)).count());
	}
}
