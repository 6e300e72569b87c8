/*
 * Track purchases and restores run through one OpenIabHelper held in mHelper, which subclasses
 * point at the Amazon or the default store through shouldUseAmazonIPA. Setup runs at creation when
 * online, or on demand from purchaseTrack, and setupDone records its result. A finished purchase
 * unlocks its SKU in the storage controller, downloads that track and refreshes the rows. A
 * finished inventory query tries to unlock each purchased SKU and, if any unlocked, downloads all
 * unlocked tracks. Results reach the user through complain dialogs.
 */
package com.obnotor.zplus.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusConnectionController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.views.TrackListItem;

import org.onepf.oms.OpenIabHelper;

import java.util.ArrayList;

/**
 * In-app purchases of tracks and their restore. Bought or restored tracks are unlocked, downloaded
 * and their rows refreshed.
 */
public abstract class AbstractBillingActivity extends AppBaseActivity {

	private static final String DEBUG_TAG = "AbstractBillingActivity";
	/**
	 * Request code handed to launchPurchaseFlow for each purchase.
	 */
	private static final int RC_REQUEST = 10001;

	public interface OpenIABSetupListener {
		void onSetupError();
		void onSetupSuccess();
	}

	protected ZPlusConnectionController _connectionController;
	private ZPlusStorageController _billingStorageController;
	/**
	 * Rows refreshed after a purchase or restore; subclasses fill it, and while it is null the
	 * refresh is skipped.
	 */
	protected ArrayList<TrackListItem> _trackListArrayList;
	protected OpenIabHelper mHelper;
	/**
	 * Set only in the setup callback, so it is false before the first setup finishes, and
	 * purchaseTrack then starts another setup.
	 */
	protected boolean setupDone = false;

	public abstract boolean shouldUseAmazonIPA();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_connectionController = ((IZPlusApplication) getApplication()).getConnectionController();
		_billingStorageController = ((IZPlusApplication) getApplication()).getStorageController();
		// Offline at creation, mHelper stays null until purchaseTrack sets it up.
		if (_connectionController.isConnected()) {
			setupOpenIABHelper(false, null);
		}
	}

	/**
	 * Each call replaces mHelper with a fresh helper. A null listener is skipped, and
	 * queryInventory true chains the inventory query into mGotInventoryListener, but only after a
	 * successful setup.
	 */
	protected void setupOpenIABHelper(final boolean queryInventory, final OpenIABSetupListener listener) {
		mHelper = new OpenIabHelper(this, shouldUseAmazonIPA());
		mHelper.startSetup(new OpenIabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(OpenIabHelper.IabResult result) {
				// Overwritten on every finish, so a failed re-setup clears an earlier success.
				setupDone = result.isSuccess();
				if (!setupDone) {
					Log.d(DEBUG_TAG, "setup failed: " + result.getMessage());
					if (listener != null)
						listener.onSetupError();
					return;
				}
				if (listener != null)
					listener.onSetupSuccess();
				if (queryInventory)
					mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	protected OpenIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new OpenIabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(OpenIabHelper.IabResult result, OpenIabHelper.Inventory inventory) {
			if (result.isFailure()) {
				complain(getString(R.string.activity_zplus_store_restore_not_supported));
				return;
			}
			// Counts purchases whose SKU unlockTrack returned a track for; two purchases with one
			// null result give 1, which still counts as a restore.
			int restored = 0;
			for (OpenIabHelper.Purchase purchase : inventory.getAllPurchases()) {
				if (_billingStorageController.unlockTrack(purchase.getSku()) != null)
					restored++;
			}
			if (restored > 0) {
				// Downloads every unlocked track, not only the ones just restored.
				_billingStorageController.downloadAllUnlockedTracks();
				refreshTrackList();
				complain(getString(R.string.activity_zplus_store_restored_purchases));
			} else {
				complain(getString(R.string.activity_zplus_store_restored_nothing));
			}
		}
	};

	private OpenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OpenIabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(OpenIabHelper.IabResult result, OpenIabHelper.Purchase purchase) {
			if (result.isFailure()) {
				complain(result.getMessage());
				return;
			}
			// A null result ends here with no download, refresh or message.
			TrackVO trackVO = _billingStorageController.unlockTrack(purchase.getSku());
			if (trackVO != null) {
				_billingStorageController.downloadTrack(trackVO, trackVO.getTrackStateListener());
				refreshTrackList();
			}
		}
	};

	public void purchaseTrack(final TrackVO trackVO) {
		// Connectivity is checked first, so offline always complains, even after a successful
		// setup.
		if (!_connectionController.isConnected()) {
			complain(getString(R.string.dialog_no_internet_connection_text));
		} else if (setupDone) {
			mHelper.launchPurchaseFlow(this, trackVO.getPurchaseId(), RC_REQUEST, mPurchaseFinishedListener);
		} else {
			setupOpenIABHelper(false, new OpenIABSetupListener() {
				@Override
				public void onSetupError() {
					complain(getString(R.string.activity_zplus_store_purchase_not_supported));
				}

				@Override
				public void onSetupSuccess() {
					mHelper.launchPurchaseFlow(AbstractBillingActivity.this, trackVO.getPurchaseId(), RC_REQUEST, mPurchaseFinishedListener);
				}
			});
		}
	}

	private void refreshTrackList() {
		if (_trackListArrayList != null) {
			for (TrackListItem trackListItem : _trackListArrayList)
				trackListItem.adjustState();
		}
	}

	protected void complain(String message) {
		Log.d(DEBUG_TAG, "complain: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.ok, null);
		builder.create().show();
	}
}
