/*
 * Store tests under Robolectric: purchase and restore through the billing helper, with mHelper
 * swapped for inline stubs where a store answer is needed, and voucher entry against the local web
 * service started on the rule's folder. The storage controller comes from the application, so
 * unlocks and downloads are read back from the same track objects the screens use. Background
 * downloads are awaited in real time with waitFor, while dialogs and delays advance the main
 * looper with idle.
 */
package com.obnotor.zplus.activities;

import static com.obnotor.zplus.TestHost.idle;
import static com.obnotor.zplus.TestHost.network;
import static com.obnotor.zplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.TestHost;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingAndVoucherTest {

	@Rule
	public TestHost.WebService web = new TestHost.WebService();

	private final ZPlusStorageController _storage = ZPlusApplication.getZPlusApplication().getStorageController();
	/**
	 * Message of the latest alert dialog, which is where complain puts its text.
	 */
	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private ZPlusStoreActivity store() {
		return Robolectric.buildActivity(ZPlusStoreActivity.class).setup().get();
	}

	@Test
	public void purchaseIsRefusedAndOfflineComplains() {
		ZPlusStoreActivity store = store();
		// Row 4 of the list is clicked for track 4; the assertion on that track's purchase id ties
		// the two together.
		TrackVO track = _storage.getTrackArrayList().get(4);
		((LinearLayout) store.findViewById(R.id.trackListLinearLayout)).getChildAt(4).findViewById(R.id.rowPurchaseButton).performClick();
		// Without a stub, the helper refuses the purchase and the failure message goes straight to
		// complain, leaving the track locked.
		assertTrue(latestAlert().startsWith("Purchase of " + track.getPurchaseId() + " refused"));
		assertFalse(track.getUnlocked());

		// Offline, both purchase and restore stop at the connectivity check with the same message.
		network(false, false);
		store.purchaseTrack(track);
		assertEquals(store.getString(R.string.dialog_no_internet_connection_text), latestAlert());
		store.findViewById(R.id.restoreButton).performClick();
		assertEquals(store.getString(R.string.dialog_no_internet_connection_text), latestAlert());
	}

	@Test
	public void restoreFindsNothingThenUnlocksAndDownloadsAnOwnedPurchase() throws Exception {
		web.track("mosdts-Disc-1-Track-05");
		web.start();
		network(true, false);
		ZPlusStoreActivity store = store();
		// With the activity's own helper, the restore finds no purchases.
		store.findViewById(R.id.restoreButton).performClick();
		assertEquals(store.getString(R.string.activity_zplus_store_restored_nothing), latestAlert());

		final TrackVO track = _storage.getTrackArrayList().get(4);
		// test-only: a store account that owns this track
		store.mHelper = new OpenIabHelper(store, false) {
			// Answers synchronously with one purchase of the track's id, so the unlock is done
			// when the click returns; only the download needs waitFor.
			@Override
			public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, ""), new Inventory() {
					@Override
					public List<Purchase> getAllPurchases() {
						return Collections.singletonList(new Purchase(track.getPurchaseId()));
					}
				});
			}
		};
		store.findViewById(R.id.restoreButton).performClick();
		assertEquals(store.getString(R.string.activity_zplus_store_restored_purchases), latestAlert());
		assertTrue(track.getUnlocked());
		assertTrue(waitFor(track::getDownloaded, 10000));
	}

	@Test
	public void acceptedPurchaseUnlocksAndDownloadsTheTrack() throws Exception {
		web.track("mosdts-Disc-1-Track-05");
		web.start();
		network(true, false);
		ZPlusStoreActivity store = store();
		TrackVO track = _storage.getTrackArrayList().get(4);
		// test-only: a store that accepts the purchase
		store.mHelper = new OpenIabHelper(store, false) {
			@Override
			public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, ""), new Purchase(sku));
			}
		};
		((LinearLayout) store.findViewById(R.id.trackListLinearLayout)).getChildAt(4).findViewById(R.id.rowPurchaseButton).performClick();
		assertTrue(track.getUnlocked());
		assertTrue(waitFor(track::getDownloaded, 10000));
		// Runs queued main-looper work before checking that the row now shows its proceed icon.
		idle(0);
		assertTrue(((LinearLayout) store.findViewById(R.id.trackListLinearLayout)).getChildAt(4).findViewById(R.id.rowProceedIcon).isShown());
	}

	/**
	 * Gives the voucher prompt a second of looper time to appear, then returns the latest dialog.
	 */
	private Dialog voucherDialog(ZPlusStoreActivity store) {
		idle(1000);
		return ShadowDialog.getLatestDialog();
	}

	private static void enter(Dialog dialog, String code) {
		((EditText) dialog.findViewById(R.id.voucherEditText)).setText(code);
		dialog.findViewById(R.id.voucherVerifyButton).performClick();
	}

	/**
	 * Flipper pages as these tests use them: 0 entry, 1 verifying, 2 error, 3 success.
	 */
	private static int page(Dialog dialog) {
		return ((ViewFlipper) dialog.findViewById(R.id.voucherViewFlipper)).getDisplayedChild();
	}

	@Test
	public void voucherLinkWithAListedCodeUnlocksAllTracks() throws Exception {
		web.track("mosdts-Disc-2-Track-01");
		web.start("ZPLUS-2024");
		network(true, false);
		// Opening the voucher link makes the main screen start the store; waitFor lets that start
		// arrive in real time.
		Activity main = Robolectric.buildActivity(ZPlusMainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("zplus://voucher/open"))).setup().get();
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(main).getNextStartedActivity();
		ZPlusStoreActivity store = Robolectric.buildActivity(ZPlusStoreActivity.class, next).setup().get();

		Dialog dialog = voucherDialog(store);
		enter(dialog, "ZPLUS-2024");
		// Verification shows page 1 at once and reaches success only after the server answers.
		assertEquals(1, page(dialog));
		assertTrue(waitFor(() -> page(dialog) == 3, 5000));
		assertEquals(store.getString(R.string.activity_zplus_voucher_success), ((TextView) dialog.findViewById(R.id.voucherVerifySuccessTextView)).getText().toString());
		assertEquals(24, _storage.getUnlockedTrackArrayList().size());
		assertEquals(24, ((LinearLayout) store.findViewById(R.id.trackListLinearLayout)).getChildCount());
		// Downloads start after unlocking, so track 17's download is awaited in real time.
		assertTrue(waitFor(_storage.getTrackArrayList().get(17)::getDownloaded, 10000));
	}

	@Test
	public void unlistedVoucherShowsTheErrorAndRetryReturnsAndOfflineWarns() throws Exception {
		web.start("ZPLUS-2024");
		ZPlusApplication.getZPlusApplication().getVoucherController().setVoucherValidation(true);
		// left within the second: the prompt waits for the store's return
		ActivityController<ZPlusStoreActivity> controller = Robolectric.buildActivity(ZPlusStoreActivity.class).setup();
		controller.pause().stop().saveInstanceState(new Bundle());
		idle(1000);
		ZPlusStoreActivity store = controller.restart().resume().get();
		Dialog dialog = voucherDialog(store);
		enter(dialog, "WRONG");
		// WRONG is not in the vouchers file, so the server's refusal leads to page 2 and track 0
		// stays locked.
		assertTrue(waitFor(() -> page(dialog) == 2, 5000));
		assertFalse(_storage.getTrackArrayList().get(0).getUnlocked());
		// Retry goes back to the entry page with the dialog still open.
		dialog.findViewById(R.id.voucherVerifyRetryButton).performClick();
		assertEquals(0, page(dialog));

		// Offline, entering a listed code shows the no-connection dialog instead of verifying it.
		network(false, false);
		enter(dialog, "ZPLUS-2024");
		idle(0);
		Dialog noConnection = ShadowDialog.getLatestDialog();
		assertEquals(store.getString(R.string.dialog_no_internet_connection_title),
				((TextView) noConnection.findViewById(R.id.simpleDialogTitleTextView)).getText().toString());
	}
}
