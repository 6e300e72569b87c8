/*
 * Runs the player controller in DTS mode until a track ends and it moves on to the next downloaded
 * one, and checks that the ogg controller refuses a file that is not there. The first test relies
 * on TestHost.downloaded marking a track downloaded with a short test file, so the end is reached
 * within the 5000 ms wait.
 */
package com.obnotor.zplus.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnotor.zplus.TestHost;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.model.TrackVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The native player behind ZPlusPlayerController's DTS mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPlusOggPlayerTest {

	@Test
	public void playsToTheEndAndGoesOnWithTheNextDownloadedTrack() throws Exception {
		ZPlusApplication app = (ZPlusApplication) ZPlusApplication.getZPlusApplication();
		ZPlusStorageController storage = app.getStorageController();
		ZPlusPlayerController player = app.getPlayerController();

		// a second downloaded track ahead of the free track, with the tiny test file as its audio
		TrackVO first = TestHost.downloaded(storage.getTrackArrayList().get(0));

		player.setDTSActive(true);
		player.setTrackVO(first);
		player.play();
		assertTrue(player.getIsPlaying());
		// Playback runs on its own thread, so the test sleeps 300 ms of real time before progress
		// can be above zero.
		Thread.sleep(300);
		assertTrue(player.getProgress() > 0);

		// When the first track ends, the next downloaded track is the free track; it plays on
		// while the first is left STOPPED.
		assertTrue(TestHost.waitFor(() -> player.getTrackVO() == storage.getFreeTrack(), 5000));
		assertSame(storage.getFreeTrack(), player.getTrackVO());
		assertTrue(player.getIsPlaying());
		assertEquals(TrackVO.PlayingStatus.STOPPED, first.getPlayingStatus());
	}

	@Test
	public void missingFileFailsToLoad() {
		ZPlusOggPlayerController ogg = new ZPlusOggPlayerController((ZPlusApplication) ZPlusApplication.getZPlusApplication(), "OnEar");
		// A nonzero result from loadOggFile means the load failed, and play afterwards leaves the
		// controller not playing.
		assertNotEquals(0, ogg.loadOggFile("/nonexistent/track.ogg"));
		ogg.play();
		assertFalse(ogg.isPlaying());
	}
}
