/*
 * Checks playback through PlayerSer's two MediaPlayers, playerA and playerB. In the sequences
 * shown they alternate: a first tap plays on playerB, the next track starts on playerA and the
 * first stops, and lastPath names the file last started. Tests drive MyAVp with taps, presses and
 * spinner picks, and move the device clock with advance, which is what lets tracks reach
 * completion. Shuffle and loop are spopti rows 2 and 3, and each pick toggles its setting.
 */
package com.cyledor.musp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Playback through PlayerSer, driven from MyAVp. */
public class PlaybackTest extends AppTestBase {

	private File music;
	private MyAVp app;

	private PlayerSer player() {
		return app.playerService;
	}

	private MyAVp startWith(Object... tracks) throws Exception {
		music = folder("music", tracks);
		return app = start(music);
	}

	private String option(int row) {
		return ((Spinner) app.findViewById(R.id.spopti)).getAdapter().getItem(row).toString();
	}

	@Test
	public void tapPlaysOnIdlePlayerAndShowsTitleLengthAndPosition() throws Exception {
		startWith("a.mp3", 5, "b.mp3", 65);
		SeekBar bar = app.findViewById(R.id.sbseek);

		tap(app, 0);
		assertTrue(player().playerB.isPlaying());
		assertEquals(music + "/a.mp3", player().lastPath);
		assertEquals("Title a", text(app, R.id.tvtrack));
		// Before any position is shown, the time text gives only the length: 5 seconds as 00 : 05.
		// The seek bar's max is the length in ms.
		assertEquals("00 : 05", text(app, R.id.tvtime));
		assertEquals(5000, bar.getMax());

		advance(2000);
		// Real time is let pass as well as device time before idling and reading the position.
		Thread.sleep(1800);
		idle();
		// The text reads length / position: 00 : 05 / 00 : 02 after 2000 ms, with the bar at 2000.
		assertEquals("00 : 05 / 00 : 02", text(app, R.id.tvtime));
		assertEquals(2000, bar.getProgress());

		// The next track starts on the other player and the first one stops.
		tap(app, 1);
		assertTrue(player().playerA.isPlaying());
		assertFalse(player().playerB.isPlaying());
		assertEquals(music + "/b.mp3", player().lastPath);
		// 65 seconds is shown as 01 : 05.
		assertEquals("01 : 05", text(app, R.id.tvtime));
	}

	@Test
	public void pauseResumesStopResetsAndPlayReplays() throws Exception {
		startWith("a.mp3", 5, "b.mp3", 6);
		tap(app, 0);

		press(app, R.id.bplay);
		assertTrue(player().playerB.isPlaying());
		// bpause toggles: the first press pauses, the second resumes.
		press(app, R.id.bpause);
		assertFalse(player().playerB.isPlaying());
		press(app, R.id.bpause);
		assertTrue(player().playerB.isPlaying());

		advance(2000);
		press(app, R.id.bstop);
		assertFalse(player().playerB.isPlaying());
		// Stop also resets the seek bar to 0.
		assertEquals(0, ((SeekBar) app.findViewById(R.id.sbseek)).getProgress());

		press(app, R.id.bplay);
		// Play after stop replays the last track, this time on playerA.
		assertTrue(player().playerA.isPlaying());
		assertEquals(music + "/a.mp3", player().lastPath);
	}

	@Test
	public void previousAndNextMoveOneTrackAndWrap() throws Exception {
		music = folder("music", "a.mp3", 5, "b.mp3", 6, "c.mp3", 7);
		new File(music, "sub").mkdir();
		app = start(music);
		// sub is row 0, so row 1 is a.
		tap(app, 1);

		press(app, R.id.bnextt);
		assertEquals(music + "/b.mp3", player().lastPath);
		press(app, R.id.bprevt);
		assertEquals(music + "/a.mp3", player().lastPath);
		// Previous from the first track wraps to the last.
		press(app, R.id.bprevt);
		assertEquals(music + "/c.mp3", player().lastPath);

		// Without loop, next on the last track stays on c; once loop is on, it wraps to a.
		press(app, R.id.bnextt);
		assertEquals(music + "/c.mp3", player().lastPath);
		pick(app, R.id.spopti, 3);
		press(app, R.id.bnextt);
		assertEquals(music + "/a.mp3", player().lastPath);
	}

	@Test
	public void completedTrackAdvancesAndLoopsOnlyWhenLoopIsOn() throws Exception {
		startWith("a.mp3", 5, "b.mp3", 6);
		pick(app, R.id.spopti, 3);
		tap(app, 0);

		// 5100 ms runs past a's 5000 ms, so completion starts b on playerA.
		advance(5100);
		assertEquals(music + "/b.mp3", player().lastPath);
		assertTrue(player().playerA.isPlaying());
		advance(6100);
		assertEquals(music + "/a.mp3", player().lastPath);

		// This pick turns loop off; a and b then complete in turn and nothing plays, with lastPath
		// left on b.
		pick(app, R.id.spopti, 3);
		advance(5100);
		advance(6100);
		assertEquals(music + "/b.mp3", player().lastPath);
		assertFalse(player().playerA.isPlaying() || player().playerB.isPlaying());
	}

	@Test
	public void shuffleDrawsEachTrackOnceARound() throws Exception {
		startWith("a.mp3", 5, "b.mp3", 5, "c.mp3", 5, "d.mp3", 5);
		pick(app, R.id.spopti, 2);
		assertTrue(MyAVp.shuffleOn);
		assertEquals(str(R.string.shon) + "\n" + str(R.string.shonon), option(2));
		pick(app, R.id.spopti, 3);
		tap(app, 0);

		Set<String> played = new HashSet<>();
		// Each round records the current track and then runs past its 5000 ms; four distinct paths
		// mean no track repeats within a round.
		for (int i = 0; i < 4; i++) {
			played.add(player().lastPath);
			advance(5100);
		}
		assertEquals(4, played.size());

		pick(app, R.id.spopti, 2);
		assertEquals(str(R.string.shon) + "\n" + str(R.string.shonoff), option(2));
	}

	@Test
	public void shuffleWithoutLoopPlaysEachTrackOnceThenStops() throws Exception {
		music = folder("music", "a.mp3", 5, "b.mp3", 5, "c.mp3", 5);
		for (String sub : new String[] {"s1", "s2", "s3"}) new File(music, sub).mkdir();
		app = start(music);
		pick(app, R.id.spopti, 2);
		// Rows 0 to 2 are s1 to s3 and rows 3 to 5 are the tracks, so row 5 plays c; tapping row 0
		// then opens s1 while playback goes on with music's tracks.
		tap(app, 5);
		tap(app, 0);

		Set<String> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			assertTrue(player().playerA.isPlaying() || player().playerB.isPlaying());
			played.add(player().lastPath);
			advance(5100);
		}
		// Three distinct tracks, then nothing plays, because loop is off.
		assertEquals(3, played.size());
		assertFalse(player().playerA.isPlaying() || player().playerB.isPlaying());
	}

	@Test
	public void shuffleWithLoopRepeatsALoneTrack() throws Exception {
		startWith("a.mp3", 5);
		pick(app, R.id.spopti, 2);
		pick(app, R.id.spopti, 3);
		tap(app, 0);

		// With a single track, shuffle plus loop starts it again on the other player.
		advance(5100);
		assertTrue(player().playerA.isPlaying());
		assertEquals(music + "/a.mp3", player().lastPath);
	}

	@Test
	public void loopOptionFlipsLabelAndSetting() throws Exception {
		startWith("a.mp3", 5);
		pick(app, R.id.spopti, 3);
		assertTrue(MyAVp.loopOn);
		assertEquals(str(R.string.loop) + "\n" + str(R.string.loopon), option(3));
		pick(app, R.id.spopti, 3);
		assertFalse(MyAVp.loopOn);
		assertEquals(str(R.string.loop) + "\n" + str(R.string.loopoff), option(3));
	}

	@Test
	public void droppingSeekBarThumbSeeksPlayingPlayer() throws Exception {
		startWith("a.mp3", 9);
		tap(app, 0);
		SeekBar bar = app.findViewById(R.id.sbseek);

		bar.setProgress(3000);
		// setProgress alone does not seek; the seek happens when the listener's
		// onStopTrackingTouch runs, as when the thumb is let go.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();

		assertEquals(3000, player().playerB.getCurrentPosition());
	}

	@Test
	public void ringingPausesPlaybackAndPauseButtonResumes() throws Exception {
		startWith("a.mp3", 9);
		tap(app, 0);

		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call state reaches the service's call-state listener, which pauses the player
		// and sets paused.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle();
		assertFalse(player().playerB.isPlaying());
		assertTrue(player().paused);

		// The pause button resumes playback after a call pause.
		press(app, R.id.bpause);
		assertTrue(player().playerB.isPlaying());
	}

	@Test
	public void backWhilePlayingLeavesTheClosedScreenOutOfTheService() throws Exception {
		startWith("a.mp3", 9);
		tap(app, 0);

		app.onBackPressed();
		assertTrue(player().playerB.isPlaying());
		// A handler message is sent after Back; the closed screen's title must stay "Title a"
		// rather than take its text.
		player().handler.obtainMessage(1, 3000, 0, "next").sendToTarget();
		idle();
		assertEquals("Title a", text(app, R.id.tvtrack));
	}

	@Test
	public void infoShowsItsTextAndErrorSetsTheTexts() throws Exception {
		startWith("a.mp3", 9);
		tap(app, 0);

		// The info toast names the info code and ends with the extra, 7, on a new line.
		shadowOf(player().playerB).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 7);
		assertTrue(toast().startsWith("Информация: MEDIA_INFO_BUFFERING_START - "));
		assertTrue(toast().endsWith("\n 7"));

		shadowOf(player().playerB).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// After the error, the toast for an unknown info code starts with the error's name.
		shadowOf(player().playerB).invokeInfoListener(12345, 0);
		assertTrue(toast().startsWith("Информация: MEDIA_ERROR_UNKNOWN - "));
	}
}
