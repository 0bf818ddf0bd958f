package com.cyledor.musp3;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared set-up of the job tests: folders of tracks that the device knows, and MyAVp started as AppStart starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void resetStatics() {
		MyAVp.inPlaylistMode = MyAVp.serviceStarted = MyAVp.serviceBound = MyAVp.shuffleOn = MyAVp.loopOn = false;
		Bbass.bassOn = Bbass.eqOn = false;
		Bbass.bassStrength = 0;
		PlayerSer.bassStrength = 0;
		PlayerSer.bandLevels.clear();
	}

	/** Makes folder name under the temporary folder with the given files; a track "x.mp3" lasts its given seconds, titled "Title x". */
	File folder(String name, Object... filesAndSeconds) throws IOException {
		File dir = new File(tmp.getRoot(), name);
		dir.mkdirs();
		for (int i = 0; i < filesAndSeconds.length; i += 2) {
			File f = new File(dir, (String) filesAndSeconds[i]);
			f.createNewFile();
			int ms = (Integer) filesAndSeconds[i + 1] * 1000;
			String path = f.getPath(), base = f.getName().replaceFirst("\\..*", "");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title " + base);
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + base);
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		}
		return dir;
	}

	/** Starts the app with dir saved as the last folder. */
	MyAVp start(File dir) {
		RuntimeEnvironment.getApplication().getSharedPreferences("bs", 0).edit().putString("cdir", dir.getPath()).commit();
		return AppStart.launch().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name text of list row i. */
	static String row(MyAVp app, int i) {
		return text(app.getListView().getAdapter().getView(i, null, app.getListView()), R.id.tvcurdir);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void tap(MyAVp app, int i) {
		ListView list = app.getListView();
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
