package com.cyledor.musp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: MyAVp starts, binds PlayerSer and lists the saved folder. */
public class StartTest extends AppTestBase {

	@Test
	public void startBindsServiceAndListsSavedFolder() throws Exception {
		File dir = folder("music", "b.mp3", 61, "a.mp3", 5);
		new File(dir, "sub").mkdir();

		MyAVp app = start(dir);

		assertTrue(MyAVp.serviceBound);
		assertEquals(dir.getPath(), app.playerService.lastFolder);
		assertEquals(3, app.getListView().getAdapter().getCount());
		assertEquals("sub", row(app, 0));
		assertEquals("Title a", row(app, 1));
		assertEquals("Title b", row(app, 2));
		assertEquals("Треков: 2", text(app, R.id.tv4));
	}

	@Test
	public void savedCardFolderWithStorageUnmountedOpensRoot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MyAVp app = start(new File("/mnt/sdcard/music"));

		assertEquals("/", text(app, R.id.tv3));
		assertEquals(str(R.string.notav), toast());
	}
}
