/*
 * Intro flow tests under Robolectric, screen by screen: intro video, fullscreen video, headphone
 * configuration, DTS demo and the store it leads to. Screens are built with
 * Robolectric.buildActivity, and each hand-off is read with nextScreen, which consumes the started
 * intent, so a following null proves a screen started only once. Delays run on the main looper
 * with idle. Sensors come from a shadow accelerometer, and acceptMedia makes MediaPlayer take any
 * source as a clip of fixed length.
 */
package com.obnotor.zplus.activities;

import static com.obnotor.zplus.TestHost.acceptMedia;
import static com.obnotor.zplus.TestHost.headphones;
import static com.obnotor.zplus.TestHost.idle;
import static com.obnotor.zplus.TestHost.nextScreen;
import static com.obnotor.zplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.ZPlusApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class IntroFlowTest {

	private final Context _app = RuntimeEnvironment.getApplication();

	@Test
	public void skipOpensConfigOnce() {
		Activity video = Robolectric.buildActivity(ZPlusIntroVideoActivity.class).setup().get();
		View skip = video.findViewById(R.id.buttonProceedIntroVideo);
		skip.performClick();
		// The second click must not start another screen.
		skip.performClick();
		assertEquals(ZPlusIntroConfigActivity.class.getName(), nextScreen(video));
		assertNull(nextScreen(video));
	}

	@Test
	public void landscapeOpensFullscreenVideoAfterTheDelay() {
		SensorManager sensors = (SensorManager) _app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Activity video = Robolectric.buildActivity(ZPlusIntroVideoActivity.class).setup().get();

		// Readings are sent only after two seconds of looper time, the delay the test name refers
		// to.
		idle(2000);
		// gravity along the device's x axis: held sideways, orientation 270
		for (int i = 0; i < 2; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {9.8f, 0f, 0f}).build());
		// Two identical readings still start the fullscreen video only once.
		assertEquals(ZPlusIntroVideoDisplayActivity.class.getName(), nextScreen(video));
		assertNull(nextScreen(video));
	}

	@Test
	public void landscapeNativeDeviceLyingFlatStaysAndTiltedPastZeroOpensTheVideo() {
		// a display whose natural orientation is landscape: landscape at rotation 0
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		SensorManager sensors = (SensorManager) _app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Activity video = Robolectric.buildActivity(ZPlusIntroVideoActivity.class).setup().get();
		idle(2000);
		// held upright (sensor 90, portrait on this device), then lying flat (orientation unknown)
		for (float[] gravity : new float[][] {{-9.8f, 0f, 0f}, {0f, 0f, 9.8f}})
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
		assertNull(nextScreen(video));
		// sensor 340: 250 on a landscape-native display
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {3.352f, 9.209f, 0f}).build());
		// The tilted reading keeps gravity at 9.8 (3.352² + 9.209² ≈ 96.04), so only its direction
		// changes the orientation.
		assertEquals(ZPlusIntroVideoDisplayActivity.class.getName(), nextScreen(video));
	}

	@Test
	public void fullscreenVideoShowsTheBarOnTapAndLeavesOnDoneOrAtTheEnd() {
		acceptMedia(2000);
		Activity display = Robolectric.buildActivity(ZPlusIntroVideoDisplayActivity.class).setup().get();
		View bar = display.findViewById(R.id.includedActionbarIntroVideo);
		// By 2.1 s the bar is hidden; a tap on the video shows it, and it hides again 2 s later.
		idle(2100);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		display.findViewById(R.id.videoSurfaceView1).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		idle(2000);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		idle(2000); // the clip has played to its end
		assertEquals(ZPlusIntroConfigActivity.class.getName(), nextScreen(display));

		// nextScreen already consumed the end-of-clip start, so the config screen returned after
		// Done comes from the button.
		display.findViewById(R.id.actionBarDoneButton).performClick();
		assertEquals(ZPlusIntroConfigActivity.class.getName(), nextScreen(display));
	}

	@Test
	public void fullscreenVideoPausedBeforeItStartsPlaysAgainOnReturn() {
		acceptMedia(2000);
		ActivityController<ZPlusIntroVideoDisplayActivity> controller = Robolectric.buildActivity(ZPlusIntroVideoDisplayActivity.class).setup();
		// Paused straight after setup: four seconds pass without the clip ending, so nothing plays
		// while paused.
		controller.pause();
		idle(4000);
		assertNull(nextScreen(controller.get()));
		// Resume restarts playback; the config screen after 4 s more shows the clip ran to its
		// end.
		controller.resume();
		idle(4000); // starts after a second and plays to its end
		assertEquals(ZPlusIntroConfigActivity.class.getName(), nextScreen(controller.get()));
	}

	@Test
	public void configPickStoresTheTypeAndOpensTheDemo() {
		Activity config = Robolectric.buildActivity(ZPlusIntroConfigActivity.class).setup().get();
		assertFalse(config.findViewById(R.id.buttonAudioOutOnEar).isEnabled());
		assertTrue(config.findViewById(R.id.buttonAudioOutPhone).isEnabled());

		// headphones() only sets the AudioManager flag, with no HEADSET_PLUG broadcast; half a
		// second of looper time is enough for the view to enable the over-ear button.
		headphones(true);
		idle(500);
		assertFalse(ZPlusApplication.getZPlusApplication().getHeadphonesController().getDTSAvailable()); // no type yet
		assertTrue(config.findViewById(R.id.buttonAudioOutOverEar).isEnabled());
		config.findViewById(R.id.buttonAudioOutOverEar).performClick();

		// The pick is stored under headphoneTpe with 2 for over-ear, and only then is DTS reported
		// available.
		assertEquals(2, ZPlusApplication.getZPlusApplication().getSettingsController().getSharedPreferences().getInt("headphoneTpe", -1));
		assertTrue(ZPlusApplication.getZPlusApplication().getHeadphonesController().getDTSAvailable());
		// The availability change also goes out as a broadcast with the dtsAvailability extra set.
		Intent dts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.obnotor.zplus.controller.BROADCAST_DTS_AVAILABILITY".equals(i.getAction())).findFirst().get();
		assertTrue(dts.getBooleanExtra("dtsAvailability", false));
		assertEquals(ZPlusIntroDemoActivity.class.getName(), nextScreen(config));
	}

	private static int shownImage(Activity demo) {
		return shadowOf(((ImageView) demo.findViewById(R.id.demoImageView)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void demoWithDtsFollowsTheChannelsAndLeavesForTheStoreAtTheEnd() throws Exception {
		headphones(true);
		// Type 1 with headphones in selects the DTS demo path, which plays and follows the
		// channels.
		ZPlusApplication.getZPlusApplication().getHeadphonesController().setHeadphoneType(1);
		Activity demo = Robolectric.buildActivity(ZPlusIntroDemoActivity.class).setup().get();
		assertTrue(ZPlusApplication.getZPlusApplication().getPlayerController().getIsPlaying());
		assertEquals(R.drawable.opening_screen, shownImage(demo));
		// Images change on the looper clock: front left by 1167 ms, front right by 1167 + 1845 =
		// 3012 ms.
		idle(1167);
		assertEquals(R.drawable.front_left, shownImage(demo));
		idle(1845);
		assertEquals(R.drawable.front_right, shownImage(demo));

		// One-slot array so the lambda can keep the started screen for the assertion below.
		String[] next = new String[1];
		// waitFor sleeps in real time between looper runs, giving the demo up to 6 s to end.
		assertTrue(waitFor(() -> (next[0] = nextScreen(demo)) != null, 6000));
		assertEquals(ZPlusStoreActivity.class.getName(), next[0]);
		assertTrue(demo.isFinishing());
	}

	@Test
	public void demoWithoutHeadphonesShowsTheEndingTitleAndBackOpensTheVideo() {
		acceptMedia(2000);
		// Without headphones the demo shows the ending title at once, and back returns to the
		// intro video.
		Activity demo = Robolectric.buildActivity(ZPlusIntroDemoActivity.class).setup().get();
		assertEquals(R.drawable.ending_title, shownImage(demo));
		demo.onBackPressed();
		assertEquals(ZPlusIntroVideoActivity.class.getName(), nextScreen(demo));
	}
}
