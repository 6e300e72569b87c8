/*
 * Checks the track list that the storage controller reads from its bundled property lists. It also
 * checks that unlocking a track writes a .track file under the app's data directory that reads
 * back with the same fields.
 */
package com.obnotor.zplus.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.model.TrackVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZPlusStorageControllerTest {

	private final ZPlusStorageController _storage = ZPlusApplication.getZPlusApplication().getStorageController();

	@Test
	public void bundledPListsGiveTheTrackList() {
		ArrayList<TrackVO> tracks = _storage.getTrackArrayList();
		// There are 25 tracks, with the tutorial last at index 24. The signup track sits at index
		// 12 with id 13, so ids run one ahead of list indices. Only the free track starts out
		// downloaded, and 17 of the tracks are visible.
		assertEquals(25, tracks.size());
		assertSame(_storage.getTutorialTrack(), tracks.get(24));
		assertEquals("mosdts.12", _storage.getFreeTrack().getUniqueId());
		assertTrue(_storage.getFreeTrack().getUnlocked() && _storage.getFreeTrack().getDownloaded());
		assertSame(tracks.get(12), _storage.getSignUpTrack());
		assertEquals(13, _storage.getSignUpTrack().getId());
		assertEquals(17, _storage.getVisibleTrackArrayList().size());
		assertEquals(1, _storage.getDownloadedTrackArrayList().size());
		assertEquals("com.samplecomposer.zplus.mosdts.03", tracks.get(2).getPurchaseId());
	}

	@Test
	public void unlockedTrackIsWrittenBackAndReadAgain() throws Exception {
		// Track 20 is hidden before the unlock. unlockTrack returns the same object and, as the
		// re-read shows, marks it unlocked and visible.
		TrackVO track = _storage.getTrackArrayList().get(20);
		assertFalse(track.getVisible());
		assertSame(track, _storage.unlockTrack(track.getPurchaseId()));

		File stored = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "tracks/" + track.getFile() + ".track");
		TrackVO reread = _storage.trackVOFromFile(stored);
		assertTrue(reread.getUnlocked() && reread.getVisible());
		assertEquals(track.getId(), reread.getId());
		assertEquals(track.getTitle(), reread.getTitle());
		assertEquals(track.getLength(), reread.getLength());
	}
}
