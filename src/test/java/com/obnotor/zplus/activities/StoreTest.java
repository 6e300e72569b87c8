/*
 * Exercises the store screen through the shared storage and player controllers. It checks the
 * track rows and their colors, the background parallax, and each navigation button. It also covers
 * the free-track button with the now-playing button, the first headphone plug, and the
 * large-screen layout that embeds the player. The store starts one screen per visit, so each
 * navigation check after the first is preceded by a pause and resume of the controller.
 */
package com.obnotor.zplus.activities;

import static com.obnotor.zplus.TestHost.app;
import static com.obnotor.zplus.TestHost.idle;
import static com.obnotor.zplus.TestHost.nextScreen;
import static com.obnotor.zplus.TestHost.plug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.views.TrackListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private final ZPlusStorageController _storage = ZPlusApplication.getZPlusApplication().getStorageController();
	private final ZPlusPlayerController _player = ZPlusApplication.getZPlusApplication().getPlayerController();

	/**
	 * Assumes the view's background is a ColorDrawable; any other drawable throws a
	 * ClassCastException here.
	 */
	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void storeListsTheVisibleTracksAndItsButtonsLead() {
		ActivityController<ZPlusStoreActivity> controller = Robolectric.buildActivity(ZPlusStoreActivity.class).setup();
		ZPlusStoreActivity store = controller.get();

		LinearLayout rows = (LinearLayout) store.findViewById(R.id.trackListLinearLayout);
		// The 17 rows match the storage's visible track list. Row colors alternate, with index 0
		// getting color 1 and index 1 getting color 2. Now playing stays invisible because no
		// track is loaded in the player.
		assertEquals(17, rows.getChildCount());
		assertEquals("Disc 1 Track 01", ((TextView) rows.getChildAt(0).findViewById(R.id.rowTrackNameTextView)).getText().toString());
		assertEquals(store.getResources().getColor(R.color.listViewRowAlternateColor1), color(rows.getChildAt(0)));
		assertEquals(store.getResources().getColor(R.color.listViewRowAlternateColor2), color(rows.getChildAt(1)));
		assertEquals(View.INVISIBLE, store.findViewById(R.id.actionBarNowPlayingButton).getVisibility());

		// parallax: the background moves 0.7 px for every px the list scrolls
		View background = store.findViewById(R.id.storeBackgroundImage);
		// Scrolling by 100 should move the background up by 0.7 × 100 = 70 px, so its y becomes
		// top − 70, within 0.01.
		float top = background.getY();
		store.findViewById(R.id.trackListScrollView).scrollTo(0, 100);
		assertEquals(top - 70, background.getY(), 0.01);
		// without an image of its own width (none, or a color) the background keeps its frame
		ImageView backgroundImage = (ImageView) background;
		// Layout runs once with no drawable and once with a color drawable. Both must succeed and
		// leave the height given to layout, 50.
		backgroundImage.setImageDrawable(null);
		backgroundImage.layout(0, 0, 100, 50);
		backgroundImage.setImageDrawable(new ColorDrawable(0xff000000));
		backgroundImage.layout(0, 0, 100, 50);
		assertEquals(50, backgroundImage.getHeight());

		// Of the two clicks only More starts a screen, so the second nextScreen returns null.
		store.findViewById(R.id.actionBarMoreButton).performClick();
		store.findViewById(R.id.amazonLinkButton).performClick();
		assertEquals(ZPlusMoreActivity.class.getName(), nextScreen(store));
		assertNull(nextScreen(store));

		controller.pause().resume();
		store.findViewById(R.id.amazonLinkButton).performClick();
		Intent buy = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(store.getString(R.string.url_buy_album), buy.getDataString());

		controller.pause().resume();
		store.findViewById(R.id.signupButton).performClick();
		assertEquals(ZPlusSignupActivity.class.getName(), nextScreen(store));

		controller.pause().resume();
		// Demo opens the intro config and finishes the store as well.
		store.findViewById(R.id.demoButton).performClick();
		assertEquals(ZPlusIntroConfigActivity.class.getName(), nextScreen(store));
		assertTrue(store.isFinishing());
	}

	@Test
	public void freeTrackPlaysInThePlayerAndNowPlayingShowsIt() {
		ActivityController<ZPlusStoreActivity> controller = Robolectric.buildActivity(ZPlusStoreActivity.class).setup();
		ZPlusStoreActivity store = controller.get();
		// The free-track button loads that same track object into the player, starts it, and opens
		// the audio player activity.
		store.findViewById(R.id.freeTrackButton).performClick();
		assertSame(_storage.getFreeTrack(), _player.getTrackVO());
		assertTrue(_player.getIsPlaying());
		assertEquals(ZPlusAudioPlayerActivity.class.getName(), nextScreen(store));

		controller.pause().resume();
		// On return a track is loaded, so now playing is visible and reopens the audio player.
		assertEquals(View.VISIBLE, store.findViewById(R.id.actionBarNowPlayingButton).getVisibility());
		store.findViewById(R.id.actionBarNowPlayingButton).performClick();
		assertEquals(ZPlusAudioPlayerActivity.class.getName(), nextScreen(store));

		// a second downloaded track hides the free-track button
		_storage.getTrackArrayList().get(0).setDownloaded(true);
		controller.pause().resume();
		assertEquals(View.GONE, store.findViewById(R.id.freeTrackButton).getVisibility());
	}

	@Test
	public void firstHeadphonePlugOpensTheConfig() {
		// the sticky HEADSET_PLUG that registration brings
		plug(false);
		ZPlusStoreActivity store = Robolectric.buildActivity(ZPlusStoreActivity.class).setup().get();
		plug(true);
		assertEquals(ZPlusIntroConfigActivity.class.getName(), nextScreen(store));
	}

	@Test
	public void largeScreenEmbedsThePlayerWithTheFirstDownloadedTrack() {
		// The "+large" qualifier selects the layout with an embedded player, and idling lets it
		// attach. That player gets the free track, the first downloaded one, and now playing stays
		// hidden since the player is on screen.
		RuntimeEnvironment.setQualifiers("+large");
		ZPlusStoreActivity store = Robolectric.buildActivity(ZPlusStoreActivity.class).setup().get();
		idle(0);
		assertNotNull(store.findViewById(R.id.player));
		assertSame(_storage.getFreeTrack(), _player.getTrackVO());
		assertEquals(View.INVISIBLE, store.findViewById(R.id.actionBarNowPlayingButton).getVisibility());
		assertEquals(_storage.getFreeTrack().getTitle(), ((TextView) store.findViewById(R.id.textViewTrackTitle)).getText().toString());

		// a ready row plays in the embedded player and the store stays
		TrackListItem free = (TrackListItem) ((LinearLayout) store.findViewById(R.id.trackListLinearLayout)).getChildAt(11);
		// Clicking the row at index 11, which the test treats as the free track, plays it in the
		// embedded player and starts no other screen.
		free.findViewById(R.id.trackListItemLayout).performClick();
		assertTrue(_player.getIsPlaying());
		assertNull(nextScreen(store));
	}
}
