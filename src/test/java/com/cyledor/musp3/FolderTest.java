/*
 * Checks MyAVp's file browser: how a folder lists subfolders and tracks, the up and go-to
 * controls, the playlist view and the file actions on the spdoo spinner. Each test builds its
 * folders, starts the app on one of them and reads back the list rows and the latest toast or
 * dialog. It also reads the folder path in tv3, the track count in tv4 and the total time in tv5.
 * Expected texts are the app's Russian strings as shown on screen.
 */
package com.cyledor.musp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Folders, the playlist and files, driven from MyAVp. */
public class FolderTest extends AppTestBase {

	@Test
	public void tappingFolderRowListsFoldersThenSortedTracks() throws Exception {
		File lib = folder("lib");
		// b is made before a but sorts after it; notes.txt is not a track and gets no row.
		File music = folder("lib/music", "b.mp3", 61, "a.mp3", 5, "notes.txt", 0);
		new File(music, "zz").mkdir();
		new File(music, "aa").mkdir();
		MyAVp app = start(lib);

		// Row 0 of lib is the music folder, so tapping it opens music.
		tap(app, 0);

		// Folders come first, then tracks, each group in order: two folders and two tracks make 4
		// rows.
		assertEquals(4, app.getListView().getAdapter().getCount());
		assertEquals("aa", row(app, 0));
		assertEquals("zz", row(app, 1));
		assertEquals("Title a", row(app, 2));
		assertEquals("Title b", row(app, 3));
		android.view.View track = app.getListView().getAdapter().getView(3, null, app.getListView());
		assertEquals("Artist b  -  Album", text(track, R.id.tvcurdir1));
		// 61 seconds is shown as 1 minute 1 second.
		assertEquals("1 мин. 1 сек.", text(track, R.id.tvtime));
		assertEquals(music.getPath(), text(app, R.id.tv3));
		assertEquals("Треков: 2", text(app, R.id.tv4));
		// The total is 61 + 5 = 66 seconds, shown as 1 minute 6 seconds.
		assertEquals("Общее время: 1 мин. 6 сек.", text(app, R.id.tv5));
	}

	@Test
	public void trackWithNoLengthInItsTagsIsListed() throws Exception {
		File music = folder("music", "a.mp3", 5);
		// n.mp3 has no registered tags, so it has neither a length nor a title.
		new File(music, "n.mp3").createNewFile();
		new File(music, "sub").mkdir();
		MyAVp app = start(music);
		assertEquals("Треков: 2", text(app, R.id.tv4));

		// Opening sub and going back up relists music with sub, a and n.mp3, the tagless file
		// shown by its file name.
		tap(app, 0);
		press(app, R.id.bup);
		assertEquals("n.mp3", row(app, 2));
		assertEquals("0 сек.", text(app.getListView().getAdapter().getView(2, null, app.getListView()), R.id.tvtime));
		// The tagless file counts as a track but adds 0 seconds, so the total is only a's 5
		// seconds.
		assertEquals("Общее время: 5 сек.", text(app, R.id.tv5));
	}

	@Test
	public void upButtonOpensParentAndStopsAtRoot() throws Exception {
		File music = folder("music", "a.mp3", 5);
		MyAVp app = start(music);

		press(app, R.id.bup);
		assertEquals(tmp.getRoot().getPath(), text(app, R.id.tv3));
		assertEquals("music", row(app, 0));

		// Go-to row 2 opens /; bup there leaves the view at /.
		pick(app, R.id.spgoto, 2);
		press(app, R.id.bup);
		assertEquals("/", text(app, R.id.tv3));
	}

	@Test
	public void goToSpinnerOpensCardMemoryAndHome() throws Exception {
		File card = folder("card", "s.mp3", 3);
		MyAVp app = start(folder("music", "a.mp3", 5));

		// External storage is pointed at card and marked mounted, so go-to row 1 opens it.
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pick(app, R.id.spgoto, 1);
		assertEquals(card.getPath(), text(app, R.id.tv3));
		assertEquals("Title s", row(app, 0));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Row 2 is picked between the two row 1 picks, so the second row 1 pick is a new selection
		// and fires again.
		pick(app, R.id.spgoto, 2);
		pick(app, R.id.spgoto, 1);
		// With the card unmounted, the app shows a toast and the view stays at /.
		assertEquals(str(R.string.sdstate), toast());
		assertEquals("/", text(app, R.id.tv3));

		pick(app, R.id.spgoto, 4);
		// With no home folder set, row 4 only shows a toast.
		assertEquals(str(R.string.hdnot), toast());
	}

	@Test
	public void playlistViewShowsSavedEntriesSorted() throws Exception {
		File music = folder("music", "b.mp3", 61, "a.mp3", 5);
		MyAVp app = start(music);
		pick(app, R.id.spgoto, 3);
		assertEquals(str(R.string.plemp), toast());
		// The first screen is closed before the playlist file is written for the second start.
		app.finish();

		// gone.mp3 does not exist, and the toast names it by its file name as an entry that cannot
		// be reached.
		savePlaylist(music + "/b.mp3", "/mnt/sdcard/gone.mp3", music + "/a.mp3");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app = start(music);
		pick(app, R.id.spgoto, 3);

		assertEquals(str(R.string.plnoac1) + "\n\n gone.mp3,\n\n\n" + str(R.string.plnoac2), toast());
		// In playlist view tv3 shows " PLAYLIST", and the entries are sorted by title, not kept in
		// saved order.
		assertEquals(" PLAYLIST", text(app, R.id.tv3));
		assertEquals("Title a", row(app, 0));
		assertEquals("Title b", row(app, 1));
		assertEquals("5 сек.", text(app.getListView().getAdapter().getView(0, null, app.getListView()), R.id.tvtime));
		// Only the two files that exist count: 2 tracks and 66 seconds.
		assertEquals("Треков: 2", text(app, R.id.tv4));
		assertEquals("Общее время: 1 мин. 6 сек.", text(app, R.id.tv5));
	}

	@Test
	public void addToPlaylistTakesPlayingFileThenWholeFolder() throws Exception {
		File music = folder("music", "a.mp3", 5, "b.mp3", 6, "c.mp3", 7);
		new File(music, "sub").mkdir();
		MyAVp app = start(music);

		// With nothing playing, both add actions only show a toast.
		pick(app, R.id.spdoo, 1);
		assertEquals(str(R.string.bbfaddno1), toast());
		pick(app, R.id.spdoo, 2);
		assertEquals(str(R.string.bbfaddno), toast());

		// sub is row 0, so row 2 is b.
		tap(app, 2);
		pick(app, R.id.spdoo, 1);
		// The toast ends with the path of the file that was added.
		assertTrue(toast().endsWith(music + "/b.mp3"));
		// Row 2 adds every track of the open folder, so b ends up in the playlist twice.
		pick(app, R.id.spdoo, 2);
		assertEquals(str(R.string.bbfadd), toast());

		pick(app, R.id.spgoto, 3);
		// Four entries, b then a, b and c, sorted by title with the duplicate kept.
		assertEquals("Треков: 4", text(app, R.id.tv4));
		assertEquals("Title a", row(app, 0));
		assertEquals("Title b", row(app, 1));
		assertEquals("Title b", row(app, 2));
		assertEquals("Title c", row(app, 3));
	}

	@Test
	public void removePlayingTrackHidesRowOrDropsPlaylistEntry() throws Exception {
		File music = folder("music", "a.mp3", 5, "b.mp3", 6, "c.mp3", 7);
		new File(music, "sub").mkdir();
		savePlaylist(music + "/c.mp3", music + "/a.mp3");
		MyAVp app = start(music);

		// With nothing playing, remove only shows a toast.
		pick(app, R.id.spdoo, 3);
		assertEquals(str(R.string.spdelfl), toast());

		tap(app, 2);
		tap(app, 0);
		// b plays while sub is open; remove brings the view back to music with b's row hidden,
		// while its file stays on disk.
		pick(app, R.id.spdoo, 3);
		assertEquals(music.getPath(), text(app, R.id.tv3));
		assertEquals("Треков: 2", text(app, R.id.tv4));
		assertEquals("Title a", row(app, 1));
		assertEquals("Title c", row(app, 2));
		assertTrue(new File(music, "b.mp3").exists());

		pick(app, R.id.spgoto, 3);
		// Sorted, the playlist shows a first; removing it while it plays drops that entry and
		// leaves c.
		tap(app, 0);
		pick(app, R.id.spdoo, 3);
		assertEquals("Треков: 1", text(app, R.id.tv4));
		assertEquals("Title c", row(app, 0));
	}

	@Test
	public void deletePlayingFileAsksFirst() throws Exception {
		File music = folder("music", "a.mp3", 5, "b.mp3", 6);
		savePlaylist(music + "/b.mp3");
		MyAVp app = start(music);
		tap(app, 0);

		pick(app, R.id.spdoo, 4);
		// The negative answer leaves the file in place.
		answer(false);
		assertTrue(new File(music, "a.mp3").exists());

		pick(app, R.id.spdoo, 4);
		answer(true);
		assertFalse(new File(music, "a.mp3").exists());
		// After the delete, the list refreshes to the one track left.
		assertEquals("Треков: 1", text(app, R.id.tv4));
		assertEquals("Title b", row(app, 0));

		pick(app, R.id.spgoto, 3);
		// In playlist view, delete is refused with a toast.
		pick(app, R.id.spdoo, 4);
		assertEquals(str(R.string.spdelflb), toast());
	}

	@Test
	public void deleteFolderEmptiesOnlyCardFoldersAndClearsPlaylist() throws Exception {
		// The folder sits under /mnt/sdcard, where the app empties folders; nanoTime gives each
		// run its own name.
		File card = new File("/mnt/sdcard/musp3-test-" + System.nanoTime());
		try {
			new File(card, "sub").mkdirs();
			track(new File(card, "sub/x.mp3"), 3);
			track(new File(card, "y.mp3"), 4);
			File music = folder("music", "a.mp3", 5);
			savePlaylist(music + "/a.mp3");
			MyAVp app = start(music);

			// Deleting music, which is outside the card, removes nothing but still moves the view
			// up to its parent.
			pick(app, R.id.spdoo, 5);
			answer(true);
			assertTrue(new File(music, "a.mp3").exists());
			assertEquals(tmp.getRoot().getPath(), text(app, R.id.tv3));

			ShadowEnvironment.setExternalStorageDirectory(card.getParentFile().toPath());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			pick(app, R.id.spgoto, 1);
			// Finds the test folder's row among whatever else sits in /mnt/sdcard.
			int i = 0;
			while (!row(app, i).equals(card.getName())) i++;
			tap(app, i);
			pick(app, R.id.spdoo, 5);
			answer(true);
			// The folder is emptied down through sub, and the view moves to its parent.
			assertFalse(new File(card, "y.mp3").exists());
			assertFalse(new File(card, "sub/x.mp3").exists());
			assertEquals("/mnt/sdcard", text(app, R.id.tv3));

			// In playlist view, delete clears the playlist and sends the view to /, so the next
			// open shows the empty-playlist toast.
			pick(app, R.id.spgoto, 3);
			pick(app, R.id.spdoo, 5);
			answer(true);
			assertEquals("/", text(app, R.id.tv3));
			pick(app, R.id.spgoto, 3);
			assertEquals(str(R.string.plemp), toast());
		} finally {
			// Children are deleted first because File.delete does not remove a folder that still
			// has entries; the empty name stands for card itself.
			for (String f : new String[] {"sub/x.mp3", "sub", "y.mp3", ""}) new File(card, f).delete();
			card.getParentFile().delete();
		}
	}

	@Test
	public void homeFolderIsSetThenOpened() throws Exception {
		File music = folder("music", "a.mp3", 5);
		MyAVp app = start(music);

		// Row 6 stores the open folder as home; go-to row 2 leaves it so that row 4 has something
		// to return to.
		pick(app, R.id.spdoo, 6);
		assertEquals(str(R.string.hdiradd), toast());
		pick(app, R.id.spgoto, 2);
		pick(app, R.id.spgoto, 4);
		assertEquals(music.getPath(), text(app, R.id.tv3));
	}

	@Test
	public void trackInfoListsEighteenLabelledTags() throws Exception {
		File music = folder("music", "a.mp3", 5, "b.mp3", 6);
		folder("music/sub", "x.mp3", 3);
		MyAVp app = start(music);
		// b plays (rows are sub, a, b) and then sub is opened, so the info must describe the
		// playing track, not the open folder.
		tap(app, 2);
		tap(app, 0);

		pick(app, R.id.spopti, 1);

		CharSequence[] items = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// Each item is a label and its value; index 0 holds the title, 3 the artist and 11 the
		// length.
		assertEquals(18, items.length);
		assertEquals("Название: Title b", items[0].toString());
		assertEquals("Исполнитель: Artist b", items[3].toString());
		assertEquals("Длительность: 6 сек.", items[11].toString());
	}
}
