/*
 * Drives the "more" screen, which has three tab buttons and a row of link buttons. Each tab loads
 * a URL from the string resources into the screen's web view and leaves itself as the only
 * selected tab. The links start outside activities, which are checked through Robolectric's record
 * of started intents. Only one outside screen starts per visit, so the test pauses and resumes the
 * activity before each further link.
 */
package com.obnotor.zplus.activities;

import static com.obnotor.zplus.TestHost.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.alletra.ZPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Returns the URL the shadow WebView was last asked to load, so a tab's request is checked
	 * without rendering anything.
	 */
	private static String loaded(ZPlusMoreActivity more) {
		return shadowOf((WebView) more.findViewById(R.id.moreWebView)).getLastLoadedUrl();
	}

	private static boolean selected(ZPlusMoreActivity more, int id) {
		return more.findViewById(id).isSelected();
	}

	@Test
	public void tabsSelectThemselvesAloneAndLoadTheirPage() {
		// About is the tab selected and loaded right after setup.
		ZPlusMoreActivity more = Robolectric.buildActivity(ZPlusMoreActivity.class).setup().get();
		assertTrue(selected(more, R.id.buttonAbout));
		assertEquals(more.getString(R.string.url_about), loaded(more));

		more.findViewById(R.id.buttonCredits).performClick();
		assertEquals(more.getString(R.string.url_credits), loaded(more));
		more.findViewById(R.id.buttonMoreApps).performClick();
		assertEquals(more.getString(R.string.url_more_apps), loaded(more));
		assertTrue(selected(more, R.id.buttonMoreApps));
		assertFalse(selected(more, R.id.buttonAbout) || selected(more, R.id.buttonCredits));
		more.findViewById(R.id.buttonAbout).performClick();
		assertTrue(selected(more, R.id.buttonAbout) && !selected(more, R.id.buttonMoreApps));
	}

	@Test
	public void linksOpenOneOutsideScreenPerVisit() {
		ActivityController<ZPlusMoreActivity> controller = Robolectric.buildActivity(ZPlusMoreActivity.class).setup();
		ZPlusMoreActivity more = controller.get();
		// Two link clicks in one visit start one activity, the Twitter view intent; the Facebook
		// click adds nothing, which the null check below confirms.
		more.findViewById(R.id.buttonTwitter).performClick();
		more.findViewById(R.id.buttonFacebook).performClick();
		Intent twitter = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals(more.getString(R.string.url_twitter), twitter.getDataString());
		assertNull(shadowOf(more).getNextStartedActivity());

		// with the Facebook app installed its own link is used
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Installing the package in the shadow package manager makes the Facebook app appear
		// installed, so the Facebook link then uses the app's own URL. The pause and resume that
		// follow open a new visit, so the click can start a screen.
		shadowOf(more.getPackageManager()).installPackage(facebook);
		controller.pause().resume();
		more.findViewById(R.id.buttonFacebook).performClick();
		assertEquals(more.getString(R.string.url_app_facebook), shadowOf(more).getNextStartedActivity().getDataString());

		controller.pause().resume();
		more.findViewById(R.id.buttonFeedback).performClick();
		// Feedback wraps an ACTION_SEND in a chooser, so the mail intent is read from the
		// chooser's EXTRA_INTENT. Its text ends with the device model, the platform release and
		// the app version, which reads as 1.0 under the test.
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(Build.MODEL + ", Android Version " + Build.VERSION.RELEASE + "\nApp Version 1.0"));

		controller.pause().resume();
		// The tutorial button opens the intro video, and the close button finishes the more screen
		// itself.
		more.findViewById(R.id.actionBarTutorialButton).performClick();
		assertEquals(ZPlusIntroVideoActivity.class.getName(), nextScreen(more));
		more.findViewById(R.id.actionBarCloseButton).performClick();
		assertTrue(more.isFinishing());
	}
}
