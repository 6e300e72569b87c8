/*
 * Exercises the audio player activity together with the shared player, storage and headphones
 * controllers. It covers play, pause, seek and skip, the skip order over downloaded tracks, and
 * the mode cover fragment switching between DTS and stereo. It also covers the configuration
 * dialog shown once, the delayed switch to DTS after a plug-in, and pausing for phone calls.
 * TestHost helpers set whether headphones are present, send HEADSET_PLUG broadcasts and advance
 * the main looper, so the order of these calls before open() decides what the player shows.
 */
package com.obnotor.zplus.fragments;

import static com.obnotor.zplus.TestHost.acceptMedia;
import static com.obnotor.zplus.TestHost.app;
import static com.obnotor.zplus.TestHost.downloaded;
import static com.obnotor.zplus.TestHost.headphones;
import static com.obnotor.zplus.TestHost.idle;
import static com.obnotor.zplus.TestHost.plug;
import static com.obnotor.zplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.activities.ZPlusAudioPlayerActivity;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.receiver.HeadphoneBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private final ZPlusStorageController _storage = ZPlusApplication.getZPlusApplication().getStorageController();
	private final ZPlusPlayerController _player = ZPlusApplication.getZPlusApplication().getPlayerController();
	private final ZPlusHeadphonesController _headphones = ZPlusApplication.getZPlusApplication().getHeadphonesController();

	/**
	 * DTS needs both headphones present and a known headphone type; idling applies any changes
	 * posted to the main looper before the player opens.
	 */
	private void dtsAvailable() {
		headphones(true);
		_headphones.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_ONEAR);
		idle(0);
	}

	/**
	 * Idles after setup so the player's fragments and posted view updates are in place before the
	 * test reads them.
	 */
	private static FragmentActivity open() {
		FragmentActivity player = Robolectric.buildActivity(ZPlusAudioPlayerActivity.class).setup().get();
		idle(0);
		return player;
	}

	private static boolean enabled(FragmentActivity player, int id) {
		return player.findViewById(id).isEnabled();
	}

	/**
	 * The fragment in the mode display frame shows the current mode; its class, DTS or stereo, is
	 * what the tests check.
	 */
	private static Object cover(FragmentActivity player) {
		return player.getSupportFragmentManager().findFragmentById(R.id.frameAudioModeDisplay);
	}

	@Test
	public void playerPlaysPausesSeeksSkipsAndClosesAfterTheLastTrack() throws Exception {
		TrackVO first = downloaded(_storage.getTrackArrayList().get(0));
		TrackVO second = downloaded(_storage.getTrackArrayList().get(1));
		dtsAvailable();
		// The downloaded order is first, second, then the free track. Starting from second leaves
		// both skip buttons enabled.
		_player.setTrackVO(second);
		FragmentActivity player = open();

		assertEquals(second.getTitle(), ((TextView) player.findViewById(R.id.textViewTrackTitle)).getText().toString());
		assertTrue(enabled(player, R.id.buttonAudioPlayerBwd) && enabled(player, R.id.buttonAudioPlayerFwd));
		player.findViewById(R.id.buttonAudioPlayerPlay).performClick();
		assertTrue(_player.getIsPlaying() && player.findViewById(R.id.buttonAudioPlayerPlay).isSelected());
		// Progress is posted on the main looper, so after 300 ms of real playback the looper is
		// advanced 250 ms before the seek bar is read.
		Thread.sleep(300);
		idle(250);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.trackProgressBar);
		assertTrue(seekBar.getProgress() > 0);
		player.findViewById(R.id.buttonAudioPlayerPlay).performClick();
		assertFalse(_player.getIsPlaying());

		// Releasing the bar at 500 seeks the player to half the track, within 0.05.
		seekBar.setProgress(500);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(0.5f, _player.getProgress(), 0.05f);

		// Forward from second reaches the free track, the last one, so forward is disabled. Two
		// steps back land on first, so backward is disabled.
		player.findViewById(R.id.buttonAudioPlayerFwd).performClick();
		assertSame(_storage.getFreeTrack(), _player.getTrackVO());
		assertFalse(enabled(player, R.id.buttonAudioPlayerFwd));
		player.findViewById(R.id.buttonAudioPlayerBwd).performClick();
		player.findViewById(R.id.buttonAudioPlayerBwd).performClick();
		assertSame(first, _player.getTrackVO());
		assertFalse(enabled(player, R.id.buttonAudioPlayerBwd));

		// plays on through the downloaded tracks and closes after the last
		assertTrue(waitFor(() -> _player.getTrackVO() == second, 3000));
		assertTrue(waitFor(player::isFinishing, 6000));
	}

	@Test
	public void skipWrapsAroundTheDownloadedList() throws Exception {
		TrackVO first = downloaded(_storage.getTrackArrayList().get(0));
		// The free track is the last downloaded track, so it has no next; skipping forward wraps
		// to first. First has no previous, and skipping back wraps to the free track.
		_player.setTrackVO(_storage.getFreeTrack());
		assertFalse(_player.hasNextTrack());
		_player.skipForward();
		assertSame(first, _player.getTrackVO());
		assertFalse(_player.hasPreviousTrack());
		_player.skipBackward();
		assertSame(_storage.getFreeTrack(), _player.getTrackVO());
	}

	@Test
	public void playerClosesWithoutTrackAndOnBack() {
		// With no track in the player, the activity finishes as soon as it opens.
		assertTrue(open().isFinishing());
		_player.setTrackVO(_storage.getFreeTrack());
		FragmentActivity player = open();
		assertFalse(player.isFinishing());
		player.findViewById(R.id.actionBarBackButton).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void modeCoverTogglesWithDtsAndAsksForHeadphonesOrConfig() {
		acceptMedia(10000);
		dtsAvailable();
		_player.setTrackVO(_storage.getFreeTrack());
		FragmentActivity player = open();
		assertTrue(cover(player) instanceof AudioPlayerModeDTSFragment);

		// Each tap on the cover toggles DTS and shows a toast naming the new mode.
		player.findViewById(R.id.frameAudioModeDisplay).performClick();
		idle(0);
		assertFalse(_player.getDTSActive());
		assertEquals("Stereo Mode", ShadowToast.getTextOfLatestToast());
		assertTrue(cover(player) instanceof AudioPlayerModeStereoFragment);
		player.findViewById(R.id.frameAudioModeDisplay).performClick();
		idle(0);
		assertEquals("DTS Mode", ShadowToast.getTextOfLatestToast());
		assertTrue(cover(player) instanceof AudioPlayerModeDTSFragment);

		// Without headphones a tap asks to connect them and the cover stays stereo. With
		// headphones but type NONE, a tap opens the configuration dialog instead.
		headphones(false);
		player.findViewById(R.id.frameAudioModeDisplay).performClick();
		idle(0);
		assertEquals(player.getString(R.string.dialog_connect_headphones_title),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.simpleDialogTitleTextView)).getText().toString());
		assertTrue(cover(player) instanceof AudioPlayerModeStereoFragment);

		headphones(true);
		_headphones.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_NONE);
		player.findViewById(R.id.frameAudioModeDisplay).performClick();
		idle(0);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.configMainLayout) != null);
	}

	@Test
	public void configurationDialogShowsOnceWithoutDtsAndStoresThePick() {
		acceptMedia(10000);
		_player.setTrackVO(_storage.getFreeTrack());
		FragmentActivity player = open();
		// No DTS is set up, so opening the player shows the configuration dialog. Without
		// headphones, its info line says so and the on-ear choice is disabled.
		Dialog config = ShadowDialog.getLatestDialog();
		TextView info = (TextView) config.findViewById(R.id.textViewHeadphoneInformation);
		assertEquals(player.getString(R.string.fragment_soundoutput_textview_subheader_noheadphones), info.getText().toString());
		assertFalse(config.findViewById(R.id.buttonAudioOutOnEar).isEnabled());

		headphones(true);
		idle(500);
		// Once headphones are present, picking earbuds closes the dialog, stores the type, turns
		// DTS on and swaps the cover to DTS.
		config.findViewById(R.id.buttonAudioOutEarBuds).performClick();
		idle(0);
		assertFalse(config.isShowing());
		assertEquals(ZPlusHeadphonesController.HEADPHONE_TYPE_EARBUDS, _headphones.getHeadphoneType());
		assertTrue(_player.getDTSActive());
		assertTrue(cover(player) instanceof AudioPlayerModeDTSFragment);

		// once only: a second player does not show it again; its config button does
		player.finish();
		FragmentActivity again = open();
		// The second player adds no dialog, so the latest dialog is still the first one; only its
		// config button opens a new one.
		assertSame(config, ShadowDialog.getLatestDialog());
		again.findViewById(R.id.actionBarConfigButton).performClick();
		idle(0);
		Dialog second = ShadowDialog.getLatestDialog();
		assertTrue(second != config && second.isShowing());
		// A cancelled dialog is not reused: the next button click creates a different instance.
		second.cancel();
		idle(0);
		assertFalse(second.isShowing());
		again.findViewById(R.id.actionBarConfigButton).performClick();
		idle(0);
		assertTrue(ShadowDialog.getLatestDialog() != second);
	}

	@Test
	public void headphonePlugSwitchesBetweenStereoAndDtsAtTheSameProgress() {
		acceptMedia(10000);
		// The sticky unplugged broadcast at registration leaves DTS off. One second of looper time
		// then gives progress 0.1, so the track spans about ten seconds as played here.
		_headphones.setHeadphoneType(ZPlusHeadphonesController.HEADPHONE_TYPE_OVEREAR);
		plug(false); // the sticky HEADSET_PLUG at registration
		assertFalse(_player.getDTSActive());
		_player.setTrackVO(_storage.getFreeTrack());
		_player.play();
		idle(1000);
		assertEquals(0.1f, _player.getProgress(), 0.02f);

		headphones(true);
		// After plug-in the switch to DTS waits about a second: it is still off at 900 ms and on
		// at 1000 ms. Playback keeps going, so two seconds in total give progress 0.2, within
		// 0.03.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle(900);
		assertFalse(_player.getDTSActive());
		idle(100);
		assertTrue(_player.getDTSActive());
		assertTrue(_player.getIsPlaying());
		assertEquals(0.2f, _player.getProgress(), 0.03f);

		// Unplugging returns to stereo at once, and playback goes on.
		plug(false);
		assertFalse(_player.getDTSActive());
		assertTrue(_player.getIsPlaying());
	}

	/**
	 * Counts every app-wide broadcast sent with the app's own headphone action, so the test can
	 * compare counts before and after a plug event.
	 */
	private static long headphoneBroadcasts() {
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION.equals(i.getAction())).count();
	}

	@Test
	public void aPlugBouncingBackWithinTheSecondEndsItsWindow() {
		plug(false); // the sticky HEADSET_PLUG at registration
		headphones(true);
		// An unplug 500 ms after plugging in, inside the one-second window, ends that window. A
		// repeated unplug then opens a window of its own and sends exactly one more headphone
		// broadcast.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle(500);
		plug(false);
		long sent = headphoneBroadcasts();
		plug(false); // unplugged reported again: a window of its own
		assertEquals(sent + 1, headphoneBroadcasts());
	}

	@Test
	public void ringingPausesAndIdleResumesOnlyWhatWasPlaying() {
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		_player.setTrackVO(_storage.getFreeTrack());
		_player.play();
		// A ringing call pauses playback and the return to idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(_player.getIsPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(_player.getIsPlaying());

		// Once the user has paused, neither an outgoing call nor a ringing one resumes playback
		// when the phone goes idle.
		_player.pause();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); // a call of the user's own
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(_player.getIsPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(_player.getIsPlaying());
	}
}
