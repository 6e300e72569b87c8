/*
 * Covers the signup flow end to end. It checks the signup form's validation order, a signup that a
 * local web service answers, redeeming from the privacy policy without an email, and the
 * confirmation deep link. The WebService rule serves a track file only in tests that call start();
 * network() sets the connectivity the app sees. Results are read from the latest dialog after the
 * main looper idles, and from the shared storage controller and settings preferences, where a
 * signup leaves the "hash" and "signupConfirmed" values.
 */
package com.obnotor.zplus.activities;

import static com.obnotor.zplus.TestHost.idle;
import static com.obnotor.zplus.TestHost.network;
import static com.obnotor.zplus.TestHost.nextScreen;
import static com.obnotor.zplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.TestHost;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	/**
	 * The rule is created for every test, but a test that never calls start() gets no server
	 * answer, which the first test uses for its web service error.
	 */
	@Rule
	public TestHost.WebService web = new TestHost.WebService();

	private final ZPlusStorageController _storage = ZPlusApplication.getZPlusApplication().getStorageController();
	/**
	 * Idles the main looper first, so a dialog posted there is shown before it is read. Returns
	 * null when there is no dialog or the latest one is dismissed, so a null result means nothing
	 * is on screen.
	 */
	private static String dialogTitle() {
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.simpleDialogTitleTextView)).getText().toString();
	}

	/**
	 * Unlike dialogTitle, this assumes a dialog exists. It trims the text, so padding in the
	 * string resource doesn't affect the comparison.
	 */
	private static String dialogText() {
		idle(0);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.simpleDialogTextView)).getText().toString().trim();
	}

	private static void send(Activity signup, String name, String email) {
		((EditText) signup.findViewById(R.id.signupNameEditText)).setText(name);
		((EditText) signup.findViewById(R.id.signUpEmailEditText)).setText(email);
		signup.findViewById(R.id.sendButton).performClick();
	}

	@Test
	public void signupChecksTheFormThenTheConnectionThenTheServer() throws Exception {
		ActivityController<ZPlusSignupActivity> controller = Robolectric.buildActivity(ZPlusSignupActivity.class).setup();
		Activity signup = controller.get();
		// An empty name gives the values-missing error even with a bad email. Only with a name
		// present does the email format fail, and only a valid form goes on to the connection
		// check and then the server.
		send(signup, "", "not an email");
		assertEquals(signup.getString(R.string.activity_signup_error_dialog_values_missing), dialogText());
		send(signup, "Ann", "not an email");
		assertEquals(signup.getString(R.string.activity_signup_error_dialog_email_wrong), dialogText());

		// Offline, the valid form stops at the no-internet dialog and the server is never asked.
		network(false, false);
		send(signup, "Ann", "ann@mail.example");
		assertEquals(signup.getString(R.string.dialog_no_internet_connection_title), dialogTitle());

		// no web service answers
		network(true, false);
		send(signup, "Ann", "ann@mail.example");
		// The request runs off the main thread, so this polls for up to 5000 ms. With no answer
		// the signup track stays locked.
		assertTrue(waitFor(() -> signup.getString(R.string.activity_signup_error_dialog_webservice_title).equals(dialogTitle()), 5000));
		assertFalse(_storage.getSignUpTrack().getUnlocked());

		// turned: the dialog comes back with its texts
		controller.recreate();
		assertEquals(signup.getString(R.string.activity_signup_error_dialog_webservice_title), dialogTitle());
	}

	@Test
	public void signupAtTheServerUnlocksAndDownloadsTheSignupTrack() throws Exception {
		// The rule is told which track to serve and is started before the activity, so the signup
		// request and the track download that follows can both be answered.
		web.track("mosdts-Disc-1-Track-13");
		web.start();
		network(true, false);
		ActivityController<ZPlusSignupActivity> controller = Robolectric.buildActivity(ZPlusSignupActivity.class).setup();
		Activity signup = controller.get();
		// Two clicks in one visit open the privacy policy once; the second nextScreen finds
		// nothing started.
		signup.findViewById(R.id.privacyPolicyButton).performClick();
		signup.findViewById(R.id.privacyPolicyButton).performClick();
		assertEquals(ZPlusPrivacyPolicyActivity.class.getName(), nextScreen(signup));
		assertNull(nextScreen(signup));

		send(signup, "Ann", "ann@mail.example");
		assertTrue(waitFor(() -> signup.getString(R.string.activity_signup_success_dialog_title).equals(dialogTitle()), 5000));
		TrackVO track = _storage.getSignUpTrack();
		assertTrue(track.getUnlocked());
		// The unlock is already set when the success dialog shows, but the download completes
		// later, so it gets its own wait of up to 10000 ms.
		assertTrue(waitFor(track::getDownloaded, 10000));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSimpleDialogOK).performClick();
		assertTrue(signup.isFinishing());

		// signup closes at once once its track is unlocked
		assertTrue(Robolectric.buildActivity(ZPlusSignupActivity.class).setup().get().isFinishing());
	}

	@Test
	public void privacyPolicyShowsThePageAndRedeemsWithoutEmail() throws Exception {
		web.track("mosdts-Disc-1-Track-13");
		web.start();
		network(true, false);
		Activity policy = Robolectric.buildActivity(ZPlusPrivacyPolicyActivity.class).setup().get();
		assertEquals(policy.getString(R.string.url_privacy_policy),
				shadowOf((WebView) policy.findViewById(R.id.privacyPolicyWebView)).getLastLoadedUrl());

		((ZPlusPrivacyPolicyActivity) policy).redeemWithoutEmailHandler(null);
		TrackVO track = _storage.getSignUpTrack();
		assertTrue(track.getUnlocked());
		assertEquals(policy.getString(R.string.activity_signupconfirm_dialog_success_title), dialogTitle());
		assertTrue(waitFor(track::getDownloaded, 10000));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSimpleDialogOK).performClick();
		assertTrue(policy.isFinishing());
	}

	/**
	 * Opens the confirm activity as a deep link would, with an ACTION_VIEW intent carrying the
	 * given URI.
	 */
	private Activity confirm(String link) {
		return Robolectric.buildActivity(ZPlusSignupConfirmActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
	}

	@Test
	public void confirmationLinkChecksTheStoredHash() throws Exception {
		// Before any signup no hash is stored, so any hash in the link gives the error dialog.
		Activity confirm = confirm("zplus://signup/confirm/1/anything");
		assertEquals(confirm.getString(R.string.activity_signupconfirm_dialog_error_title), dialogTitle());

		web.start();
		network(true, false);
		// Signs up through the controller directly; once the track is unlocked, the hash to
		// confirm against is read from the "hash" preference.
		ZPlusApplication.getZPlusApplication().getSignupController().signup("Ann", "ann@mail.example");
		assertTrue(waitFor(_storage.getSignUpTrack()::getUnlocked, 5000));
		String hash = ZPlusApplication.getZPlusApplication().getSettingsController().getSharedPreferences().getString("hash", null);

		ActivityController<ZPlusSignupConfirmActivity> controller = Robolectric.buildActivity(ZPlusSignupConfirmActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("zplus://signup/confirm/1/" + hash))).setup();
		confirm = controller.get();
		// A link ending in the stored hash gives the success dialog and sets signupConfirmed, and
		// its OK button leads to the store.
		assertEquals(confirm.getString(R.string.activity_signupconfirm_dialog_success_title), dialogTitle());
		assertTrue(ZPlusApplication.getZPlusApplication().getSettingsController().getSharedPreferences().getBoolean("signupConfirmed", false));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSimpleDialogOK).performClick();
		assertEquals(ZPlusStoreActivity.class.getName(), nextScreen(confirm));
		// back from the store: the link is not sent again
		controller.pause().resume();
		assertNull(dialogTitle());

		// One extra character makes the hash differ, so the error dialog shows; its OK button
		// still leads to the store.
		confirm = confirm("zplus://signup/confirm/1/" + hash + "x");
		assertEquals(confirm.getString(R.string.activity_signupconfirm_dialog_error_title), dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSimpleDialogOK).performClick();
		assertEquals(ZPlusStoreActivity.class.getName(), nextScreen(confirm));

		// The reset clears earlier dialogs so the null check below is not fooled by one of them. A
		// non-numeric segment ("one") makes the confirm activity show no dialog at all.
		ShadowDialog.reset();
		confirm("zplus://signup/confirm/one/" + hash);
		assertNull(dialogTitle());

		network(false, false);
		// Even with the correct hash, offline gives the no-internet dialog. The old confirm
		// reference is only used here to look up the string.
		confirm("zplus://signup/confirm/1/" + hash);
		assertEquals(confirm.getString(R.string.dialog_no_internet_connection_title), dialogTitle());
	}
}
