/*
 * Robolectric tests that start MyAVp over folders built by the base class and check four things:
 * the binding to PlayerSer, the folder listing, a single unbind at teardown, and the fallbacks for
 * settings and storage.
 */
package com.cyledor.musp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** MyAVp starts, binds PlayerSer and lists the saved folder; its binding ends with it. */
public class StartTest extends AppTestBase {

	@Test
	public void startBindsServiceAndListsSavedFolder() throws Exception {
		File dir = folder("music", "b.mp3", 61, "a.mp3", 5);
		// The empty subfolder makes the listing hold a directory as well as tracks.
		new File(dir, "sub").mkdir();

		MyAVp app = start(dir);

		assertTrue(MyAVp.serviceBound);
		assertEquals(dir.getPath(), app.playerService.lastFolder);
		// The subfolder comes first, then the tracks sorted by title; b.mp3 was created before
		// a.mp3, yet it is listed last.
		assertEquals(3, app.getListView().getAdapter().getCount());
		assertEquals("sub", row(app, 0));
		assertEquals("Title a", row(app, 1));
		assertEquals("Title b", row(app, 2));
		// The count in tv4 leaves out the subfolder, so it is 2, not 3.
		assertEquals("Треков: 2", text(app, R.id.tv4));
	}

	@Test
	public void screenUnbindsOnceWhetherItEndsByBackOrNot() throws Exception {
		MyAVp first = start(folder("music", "a.mp3", 5));
		// The test reads this list again below without fetching it anew, and the activity itself
		// is the connection it expects to find there.
		List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
		screen.pause().stop().destroy();
		assertEquals(Arrays.asList(first), unbound);

		screen = AppStart.launch();
		// Back is pressed before teardown, yet the list grows by only one entry.
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		assertEquals(Arrays.asList(first, screen.get()), unbound);
	}

	@Test
	public void backBeforeServiceConnectsSavesSettingsAndKeepsFolder() {
		Application a = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor saved = a.getSharedPreferences("bs", 0).edit().putString("cdir", "/music");
		for (int i = 1; i <= 5; i++) saved.putInt("eeq" + i, 0);
		saved.commit();
		// Binding now fails, so the service never connects before back is pressed.
		shadowOf(a).declareComponentUnbindable(new ComponentName(a, PlayerSer.class));

		Robolectric.buildActivity(MyAVp.class).setup().get().onBackPressed();
		assertTrue(a.getSharedPreferences("bs", 0).contains("bs"));
		assertEquals("/music", a.getSharedPreferences("bs", 0).getString("cdir", null));
	}

	@Test
	public void savedCardFolderWithStorageUnmountedOpensRoot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MyAVp app = start(new File("/mnt/sdcard/music"));

		// With the card unmounted, the saved folder is not opened and the listing falls back to
		// the root.
		assertEquals("/", text(app, R.id.tv3));
		assertEquals(str(R.string.notav), toast());
	}
}
