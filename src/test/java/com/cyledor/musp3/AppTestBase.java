/*
 * Shared base for the app's screen tests. Each test builds folders of empty files whose length and
 * tags exist only in Robolectric's media shadows, stores a folder in the preferences and launches
 * MyAVp through AppStart.launch. Static fields in MyAVp, Bbass and PlayerSer outlive a test, so
 * resetStatics clears them before each one. The helpers drive the screen with list taps, spinner
 * picks, button presses and dialog answers. Each ends by idling the main looper, so posted work
 * has run before a test reads a text, row or toast.
 */
package com.cyledor.musp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Shared set-up of the tests: folders of tracks that the device knows, and MyAVp started as AppStart starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Files made by folder live here and are removed after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void resetStatics() {
		// Static flags carry over between tests; without this reset, a test could start with
		// shuffle, loop or playlist mode left on by an earlier one.
		MyAVp.inPlaylistMode = MyAVp.serviceStarted = MyAVp.serviceBound = MyAVp.shuffleOn = MyAVp.loopOn = false;
		Bbass.bassOn = Bbass.eqOn = false;
		Bbass.bassStrength = 0;
		PlayerSer.bassStrength = 0;
		// Emptying the shared band list keeps levels set in one test from being read back in the
		// next.
		PlayerSer.bandLevels.clear();
	}

	/** Makes folder name under the temporary folder with the given files; a track "x.mp3" lasts its given seconds, titled "Title x". */
	File folder(String name, Object... filesAndSeconds) throws IOException {
		File dir = new File(tmp.getRoot(), name);
		dir.mkdirs();
		// Arguments come in name and seconds pairs: ("a.mp3", 5, "b.mp3", 61) makes two tracks. An
		// odd count throws ArrayIndexOutOfBoundsException on the missing seconds.
		for (int i = 0; i < filesAndSeconds.length; i += 2) {
			track(new File(dir, (String) filesAndSeconds[i]), (Integer) filesAndSeconds[i + 1]);
		}
		return dir;
	}

	/** Makes file f, a track of the given seconds titled "Title" and its base name, as the device would read it. */
	static void track(File f, int seconds) throws IOException {
		// The file itself stays empty; its duration and tags live only in the shadows, keyed by
		// this path.
		f.createNewFile();
		int ms = seconds * 1000;
		// base drops everything from the first dot: "x.mp3" gives "x", so the title is "Title x";
		// "a.b.mp3" would give "a".
		String path = f.getPath(), base = f.getName().replaceFirst("\\..*", "");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title " + base);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + base);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		// The player shadow needs its own entry so that this path can be played and reports ms as
		// its length; the 0 is the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** The main screen that start launched. */
	ActivityController<MyAVp> screen;

	/** Starts the app with dir saved as the last folder. */
	MyAVp start(File dir) {
		// commit returns only after the write, so the folder is stored before launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("bs", 0).edit().putString("cdir", dir.getPath()).commit();
		// The controller is kept in screen so a test can reach it later.
		return (screen = AppStart.launch()).get();
	}

	/** Saves a playlist cache as Back on the main screen leaves it, for the next start to read. */
	static void savePlaylist(String... entries) throws IOException {
		Playlist playlist = new Playlist();
		playlist.entries.addAll(Arrays.asList(entries));
		// The playlist is written with Java serialization to the cache file "plub"; only a launch
		// made after this call will read it.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(RuntimeEnvironment.getApplication().getCacheDir(), "plub")))) {
			out.writeObject(playlist);
		}
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the latest dialog with its positive or negative button. */
	static void answer(boolean yes) {
		// getLatestAlertDialog gives the most recent dialog shown; with none, this throws
		// NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Lets the device's clock run on by ms milliseconds. */
	static void advance(int ms) {
		// idleFor moves the looper's clock forward and runs every message due in that span, so
		// timed updates and track completions happen as they would after ms of playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name text of list row i. */
	static String row(MyAVp app, int i) {
		// getView with no recycled view inflates a fresh row, so the text can be read for any
		// index, even rows off screen.
		return text(app.getListView().getAdapter().getView(i, null, app.getListView()), R.id.tvcurdir);
	}

	/** A text shown on a screen. */
	static String text(Activity app, int id) {
		return text(app.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void tap(MyAVp app, int i) {
		ListView list = app.getListView();
		// No row view is passed; the click listener gets i as both position and id.
		list.performItemClick(null, i, i);
		idle();
	}

	static void pick(MyAVp app, int spinnerId, int row) {
		((Spinner) app.findViewById(spinnerId)).setSelection(row);
		idle();
	}

	static void press(MyAVp app, int buttonId) {
		app.findViewById(buttonId).performClick();
		idle();
	}
}
