/*
 * Checks the bass and equalizer screen Bbass, the way its result reaches both of PlayerSer's
 * players, the state saved on Back and restored by a fresh launch, and the interstitial ad
 * counter. Robolectric records startActivityForResult without running it, so Bbass is built by
 * hand from the recorded intent. back then hands Bbass's result code and intent to MyAVp. Ad
 * requests are counted by the log lines under the InterstitialAd tag.
 */
package com.cyledor.musp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The bass and EQ screen, saved state and the ad counter. */
public class BassAndStateTest extends AppTestBase {

	/**
	 * The intent of the latest bass request, kept so that back can return the result against it.
	 */
	private Intent bassRequest;

	/** Presses the bass button and starts the Bbass that MyAVp asked for. */
	private Bbass openBass(MyAVp app) {
		press(app, R.id.bbass);
		// getNextStartedActivityForResult also takes the entry off the shadow's queue, so each
		// press is read once.
		bassRequest = shadowOf(app).getNextStartedActivityForResult().intent;
		// setup runs create, start, postCreate, resume and visible, so bars and texts are filled
		// before the test touches them.
		return Robolectric.buildActivity(Bbass.class, bassRequest).setup().get();
	}

	/** Back on Bbass, its result handed to MyAVp as Android does. */
	private void back(MyAVp app, Bbass bass) {
		bass.onBackPressed();
		// receiveResult delivers the result to MyAVp's onActivityResult with the request code
		// recorded for bassRequest.
		shadowOf(app).receiveResult(bassRequest, shadowOf(bass).getResultCode(), shadowOf(bass).getResultIntent());
		idle();
	}

	/** Switches EQ and bass on in Bbass, sets the bass bar and one band bar, and goes back. */
	private void chooseBass(MyAVp app, int bassLevel, int bandBar, int bandProgress) {
		Bbass bass = openBass(app);
		// Both buttons toggle; one click from the off state left by resetStatics turns EQ and bass
		// on.
		bass.findViewById(R.id.bEQoff).performClick();
		bass.findViewById(R.id.bbasoff).performClick();
		((SeekBar) bass.findViewById(R.id.sbbass)).setProgress(bassLevel);
		((SeekBar) bass.findViewById(bandBar)).setProgress(bandProgress);
		back(app, bass);
	}

	private static int background(View v) {
		// Returns the drawable resource the background was inflated from, which tells the on and
		// off images apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void bassScreenShowsLevelsAndReturnsChoices() throws Exception {
		// The stored preference value must come back unchanged as the PRESNN extra of the request.
		RuntimeEnvironment.getApplication().getSharedPreferences("bs", 0).edit().putInt("presnn", -30062).commit();
		MyAVp app = start(folder("music", "a.mp3", 5));
		Bbass bass = openBass(app);

		assertEquals(-30062, bassRequest.getShortExtra("PRESNN", (short) 0));
		// Band 0's range comes from DeviceEqualizer.RANGES, shown in mHz.
		assertEquals("30000 mHz   -   120000 mHz", text(bass, R.id.tveq11));
		assertEquals("0 dB", text(bass, R.id.tveqf1N));
		bass.findViewById(R.id.bEQoff).performClick();
		assertTrue(Bbass.eqOn);
		assertEquals(R.drawable.eqon, background(bass.findViewById(R.id.bEQoff)));
		bass.findViewById(R.id.bbasoff).performClick();
		assertTrue(Bbass.bassOn);
		bass.findViewById(R.id.bbasoff).performClick();
		assertFalse(Bbass.bassOn);
		assertEquals(R.drawable.eqoff, background(bass.findViewById(R.id.bbasoff)));
		((SeekBar) bass.findViewById(R.id.sbbass)).setProgress(30);
		((SeekBar) bass.findViewById(R.id.sbeqf1)).setProgress(20);
		// The bar's middle, 15, is 0 dB and each step is 1 dB, so 20 reads 5 dB.
		assertEquals("5 dB", text(bass, R.id.tveqf1N));

		bass.onBackPressed();
		Intent result = shadowOf(bass).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(bass).getResultCode());
		assertEquals(30, result.getIntExtra("bass", 0));
		// EQ1 is band 0 in millibels: 5 dB times 100 gives 500.
		assertEquals(500, result.getShortExtra("EQ1", (short) 0));
		// The default of -1 shows that an untouched band is sent as an explicit 0 rather than left
		// out.
		assertEquals(0, result.getShortExtra("EQ5", (short) -1));
		assertFalse(result.hasExtra("PRESET"));

		// With the shared levels cleared, the reopened screen falls back to the device's 0 mB,
		// which puts every bar at its middle, 15.
		PlayerSer.bandLevels.clear();
		bass = openBass(app);
		for (int bar : new int[] {R.id.sbeqf1, R.id.sbeqf2, R.id.sbeqf3, R.id.sbeqf4, R.id.sbeqf5}) {
			assertEquals(15, ((SeekBar) bass.findViewById(bar)).getProgress());
		}
	}

	@Test
	public void resultAppliesToBothPlayersEffects() throws Exception {
		MyAVp app = start(folder("music", "a.mp3", 5));
		PlayerSer ser = app.playerService;
		// Band bar 2 at 25 is 25 - 15 = 10 dB, which becomes 1000 mB on band index 1.
		chooseBass(app, 40, R.id.sbeqf2, 25);

		// Bass strength is the bar value times 10, so 40 gives 400, and it is set on the BassBoost
		// of both players.
		assertEquals(400, ser.bassBoostA.getRoundedStrength());
		assertEquals(400, ser.bassBoostB.getRoundedStrength());
		assertTrue(ser.bassBoostA.getEnabled() && ser.bassBoostB.getEnabled());
		assertTrue(ser.equalizerA.getEnabled() && ser.equalizerB.getEnabled());
		assertEquals(1000, ser.equalizerA.getBandLevel((short) 1));
		assertEquals(1000, ser.equalizerB.getBandLevel((short) 1));
		// bandLevels keeps one entry per band in band order, with the changed band at index 1.
		assertArrayEquals(new Short[] {0, 1000, 0, 0, 0}, PlayerSer.bandLevels.toArray());
		assertEquals(R.drawable.pbbass11, background(app.findViewById(R.id.bbass)));

		Bbass bass = openBass(app);
		bass.findViewById(R.id.bEQoff).performClick();
		back(app, bass);
		// Turning EQ off leaves the bass boost strength as it was and changes the button image.
		assertEquals(400, ser.bassBoostA.getRoundedStrength());
		assertFalse(ser.equalizerA.getEnabled() || ser.equalizerB.getEnabled());
		assertEquals(R.drawable.pbbass10, background(app.findViewById(R.id.bbass)));
	}

	@Test
	public void backSavesStateThatNextStartRestores() throws Exception {
		File music = folder("music", "a.mp3", 5, "b.mp3", 6);
		MyAVp app = start(music);
		chooseBass(app, 30, R.id.sbeqf1, 20);
		// spopti rows 2 and 3 turn shuffle and loop on; spdoo row 1 adds the playing track to the
		// playlist and row 6 sets the home folder.
		pick(app, R.id.spopti, 2);
		pick(app, R.id.spopti, 3);
		tap(app, 0);
		pick(app, R.id.spdoo, 1);
		pick(app, R.id.spdoo, 6);
		press(app, R.id.bstop);
		// bup moves to the parent, so the folder saved on Back is tmp's root, not music.
		press(app, R.id.bup);

		app.onBackPressed();
		// Back must have stopped the service; getNextStoppedService returns null when no stop was
		// recorded.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		PlayerSer stopped = app.playerService;
		// onDestroy is called by hand, and it must release both players and leave no call-state
		// listener registered.
		stopped.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped.playerA).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped.playerB).getState());
		Object phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		// The shadow's getListenersForFlags is reached by reflection; an empty result means no
		// call-state listener is left.
		assertFalse(((Iterable<?>) ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE))).iterator().hasNext());

		// With the statics reset, the next launch can only get these settings from what Back
		// saved.
		resetStatics();
		app = AppStart.launch().get();
		assertTrue(Bbass.bassOn && Bbass.eqOn && MyAVp.shuffleOn && MyAVp.loopOn);
		assertTrue(app.playerService.equalizerA.getEnabled());
		assertEquals(300, app.playerService.bassBoostA.getRoundedStrength());
		assertEquals(500, app.playerService.equalizerB.getBandLevel((short) 0));
		Spinner options = app.findViewById(R.id.spopti);
		assertEquals(str(R.string.shon) + "\n" + str(R.string.shonon), options.getAdapter().getItem(2));
		assertEquals(str(R.string.loop) + "\n" + str(R.string.loopon), options.getAdapter().getItem(3));
		assertEquals("Title a", text(app, R.id.tvtrack));
		assertEquals(tmp.getRoot().getPath(), text(app, R.id.tv3));
		Bbass bass = openBass(app);
		assertEquals(-30062, bassRequest.getShortExtra("PRESNN", (short) 0));
		// Band 0 reads 5 dB again, restored from the level saved before Back.
		assertEquals("5 dB", text(bass, R.id.tveqf1N));
		pick(app, R.id.spgoto, 3);
		// The saved playlist holds track a, which spdoo row 1 added while it played.
		assertEquals("Title a", row(app, 0));
		pick(app, R.id.spgoto, 4);
		// Row 4 opens the home folder that spdoo row 6 set while music was open.
		assertEquals(music.getPath(), text(app, R.id.tv3));
	}

	@Test
	public void adIsRequestedAtTwelveActionsAndCountSurvivesRestart() throws Exception {
		MyAVp app = start(folder("music", "a.mp3", 5));
		// Each press counts as one action; eleven presses stay below the first request at twelve.
		for (int i = 1; i <= 11; i++) press(app, R.id.bstop);
		assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
		press(app, R.id.bstop);
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

		// Presses 13 to 25 bring no request, and the 26th makes the second, so after the first
		// request the next needs 14 more actions.
		for (int i = 13; i <= 14 + 11; i++) press(app, R.id.bstop);
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		press(app, R.id.bstop);
		assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());

		press(app, R.id.bstop);
		app.onBackPressed();
		AppStart.launch();
		// One more press, then Back and a new launch, gives a third request, so the count is not
		// reset to zero by the restart.
		assertEquals(3, ShadowLog.getLogsForTag("InterstitialAd").size());
	}
}
