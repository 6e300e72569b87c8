/*
 * Checks where the launch activity leads once its splash ends: the intro video on a first start,
 * and the store after the application has recorded the first start as done. Both checks run in one
 * test against the same application object, so the flag set between them carries over to the
 * second launch.
 */
package com.obnotor.zplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.obnotor.zplus.TestHost;
import com.obnotor.zplus.application.ZPlusApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The started intent appears only when the splash timer fires, so this polls for up to 5000 ms
	 * instead of reading at once. Peek leaves the intent queued, so the get that follows consumes
	 * it and returns its target class name.
	 */
	private String screenAfterSplash() throws InterruptedException {
		Activity main = Robolectric.buildActivity(ZPlusMainActivity.class).setup().get();
		// the splash timer runs on its own thread
		assertTrue(TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartOpensIntroVideoAndLaterStartsOpenTheStore() throws Exception {
		assertEquals(ZPlusIntroVideoActivity.class.getName(), screenAfterSplash());

		// what the store leaves behind on an earlier start
		ZPlusApplication.getZPlusApplication().setFirstAppStartDone();
		assertEquals(ZPlusStoreActivity.class.getName(), screenAfterSplash());
	}
}
