/*
 * Drives the store screen's track rows through downloads, failures, WLAN loss and previews,
 * asserting on both the rows' visible views and the track objects in the shared storage
 * controller. Each test unlocks tracks in storage first and then builds the activity, so the rows
 * come up in the matching state. Row i is expected to show track i of getTrackArrayList(). Network
 * state is switched with network(...) before or during a test, and the web rule serves only the
 * track files registered on it.
 */
package com.obnotor.zplus.views;

import static com.obnotor.zplus.TestHost.acceptMedia;
import static com.obnotor.zplus.TestHost.idle;
import static com.obnotor.zplus.TestHost.mediaSources;
import static com.obnotor.zplus.TestHost.network;
import static com.obnotor.zplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.TestHost;
import com.obnotor.zplus.activities.ZPlusStoreActivity;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.model.TrackVO.DownloadStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackRowTest {

	@Rule
	public TestHost.WebService web = new TestHost.WebService();

	/**
	 * The same controller the activity reads its tracks from, so unlocking a track here changes
	 * what its row offers.
	 */
	private final ZPlusStorageController _storage = ZPlusApplication.getZPlusApplication().getStorageController();
	private TrackListItem row(ZPlusStoreActivity store, int index) {
		return (TrackListItem) ((LinearLayout) store.findViewById(R.id.trackListLinearLayout)).getChildAt(index);
	}

	/**
	 * Unlocks run before the activity is built, so the rows are created from the unlocked state;
	 * with no indices every track stays locked.
	 */
	private ZPlusStoreActivity storeWithUnlocked(int... indices) {
		for (int index : indices)
			_storage.unlockTrack(_storage.getTrackArrayList().get(index));
		return Robolectric.buildActivity(ZPlusStoreActivity.class).setup().get();
	}

	private static boolean shown(TrackListItem row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadsOverWlanQueueAndEndReady() throws Exception {
		web.track("mosdts-Disc-1-Track-01");
		web.track("mosdts-Disc-1-Track-02");
		web.start();
		network(true, false);
		ZPlusStoreActivity store = storeWithUnlocked(0, 1);
		TrackVO first = _storage.getTrackArrayList().get(0);
		TrackVO second = _storage.getTrackArrayList().get(1);
		assertTrue(shown(row(store, 0), R.id.rowStartDownloadButton));

		row(store, 0).findViewById(R.id.rowStartDownloadButton).performClick();
		row(store, 1).findViewById(R.id.rowStartDownloadButton).performClick();
		// The second click comes while the first download holds the slot, so the second track is
		// queued at once rather than started.
		assertEquals(DownloadStatus.ENCUEUED, second.getDownloadStatus());
		idle(0);
		assertTrue(shown(row(store, 1), R.id.rowTrackStatusTextView));

		// Downloads finish off the main thread, so the test polls both flags instead of only
		// idling the looper.
		assertTrue(waitFor(() -> first.getDownloaded() && second.getDownloaded(), 10000));
		idle(0);
		assertTrue(shown(row(store, 0), R.id.rowProceedIcon));
		assertFalse(shown(row(store, 1), R.id.rowStartDownloadButton));
		// A finished track leaves the .ogg file in the app data folder, no .zplus file, and a
		// .track record under tracks/ that reads back as downloaded.
		File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		assertTrue(new File(dataDir, "mosdts-Disc-1-Track-02.ogg").isFile());
		assertFalse(new File(dataDir, "mosdts-Disc-1-Track-02.zplus").exists());
		assertTrue(_storage.trackVOFromFile(new File(dataDir, "tracks/mosdts-Disc-1-Track-02.track")).getDownloaded());
	}

	@Test
	public void failedDownloadPutsTheRowBackAndNoWlanAlerts() throws Exception {
		// No track file is registered and network(...) has not been called yet, so the first click
		// is expected to raise the WLAN alert instead of starting a download.
		web.start();
		ZPlusStoreActivity store = storeWithUnlocked(3);
		row(store, 3).findViewById(R.id.rowStartDownloadButton).performClick();
		assertEquals(store.getString(R.string.wlan_connection_lost_msg), latestAlert());

		network(true, false);
		// With WLAN on, the download fails because the web rule has no file for track 3; the row
		// must return to NOT_DOWNLOADED and show its download button again.
		row(store, 3).findViewById(R.id.rowStartDownloadButton).performClick();
		TrackVO track = _storage.getTrackArrayList().get(3);
		assertTrue(waitFor(() -> track.getDownloadStatus() == DownloadStatus.NOT_DOWNLOADED && shown(row(store, 3), R.id.rowStartDownloadButton), 5000));
		assertFalse(track.getDownloaded());
	}

	@Test
	public void lostWlanStopsTheDownloadAndEmptiesTheQueue() throws Exception {
		// a server that takes the connection and never answers keeps the first download running
		try (ServerSocket silent = new ServerSocket(18080)) {
			// Nothing else is listening on 18080, so the first track stays DOWNLOADING and the
			// second stays ENCUEUED until WLAN drops.
			network(true, false);
			ZPlusStoreActivity store = storeWithUnlocked(0, 1);
			row(store, 0).findViewById(R.id.rowStartDownloadButton).performClick();
			row(store, 1).findViewById(R.id.rowStartDownloadButton).performClick();
			idle(0);
			assertEquals(DownloadStatus.DOWNLOADING, _storage.getTrackArrayList().get(0).getDownloadStatus());
			assertEquals(DownloadStatus.ENCUEUED, _storage.getTrackArrayList().get(1).getDownloadStatus());

			// Dropping WLAN must stop the running download, empty the queue and put both rows back
			// to their download buttons.
			network(false, true);
			assertEquals(store.getString(R.string.wlan_connection_lost_msg), latestAlert());
			for (int i = 0; i < 2; i++) {
				assertEquals(DownloadStatus.NOT_DOWNLOADED, _storage.getTrackArrayList().get(i).getDownloadStatus());
				assertTrue(shown(row(store, i), R.id.rowStartDownloadButton));
			}
		}
	}

	@Test
	public void lockedRowPreviewsOverWlanOnly() {
		acceptMedia(30000);
		ZPlusStoreActivity store = storeWithUnlocked();
		// Track 4 is never unlocked, so its row offers a purchase button rather than a download.
		TrackListItem locked = row(store, 4);
		assertTrue(shown(locked, R.id.rowPurchaseButton));

		// Without WLAN, tapping the row only shows the alert and no preview starts.
		locked.findViewById(R.id.trackListItemLayout).performClick();
		assertEquals(store.getString(R.string.preview_no_wlan_connection), latestAlert());
		assertFalse(locked.getPreviewActive());

		network(true, false);
		locked.findViewById(R.id.trackListItemPreviewOverlay).performClick();
		idle(100);
		assertTrue(locked.getPreviewActive());
		assertTrue(ZPlusApplication.getZPlusApplication().getPlayerController().getIsPreviewing());
		// The preview source is url_track_preview followed by the track's preview file name.
		assertTrue(mediaSources.contains(DataSource.toDataSource(store.getString(R.string.url_track_preview) + "mosdts-Disc-1-Preview-05.m4a")));

		// A second tap on the overlay ends the preview that the first tap started.
		locked.findViewById(R.id.trackListItemPreviewOverlay).performClick();
		assertFalse(locked.getPreviewActive());
	}
}
