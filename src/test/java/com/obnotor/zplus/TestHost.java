package com.obnotor.zplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.server.ZPlusServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The device's part in tests: network, headphones, media, time, and the web service replacement.
 */
public class TestHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Sets WLAN and mobile data, then broadcasts the change as the system does. */
	public static void network(boolean wlan, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wlan));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
	}

	public static void headphones(boolean plugged) {
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
	}

	/** Plugs headphones in or out and sends HEADSET_PLUG as the system does, then waits out the debounce. */
	public static void plug(boolean plugged) {
		headphones(plugged);
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
		idle(1000);
	}

	public static final List<DataSource> mediaSources = new ArrayList<DataSource>();

	/** Lets the host's MediaPlayer accept any data source, as a clip of the given length; notes each source. */
	public static void acceptMedia(int durationMs) {
		mediaSources.clear();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			mediaSources.add(source);
			return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		});
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Real time for background threads, with the main looper run in between. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	public static String nextScreen(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * The web service replacement as a test rule: a content folder of its own, tracks put there with
	 * track(), started on the port the app's url_* strings name with start(), stopped after the test.
	 */
	public static class WebService extends TemporaryFolder {
		private ZPlusServer _server;

		/** A track download as the server holds it: a zip of <file>.ogg and <file>.m4a. */
		public WebService track(String file) throws Exception {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(getRoot(), file + ".zplus")))) {
				zip.putNextEntry(new ZipEntry(file + ".ogg"));
				zip.write(TestHost.class.getResourceAsStream("/tiny.ogg").readAllBytes());
				zip.putNextEntry(new ZipEntry(file + ".m4a"));
				zip.write(new byte[64 * 1024]);
				zip.closeEntry();
			}
			return this;
		}

		public void start(String... vouchers) throws Exception {
			Path voucherFile = newFile("vouchers.txt").toPath();
			Files.write(voucherFile, String.join("\n", vouchers).getBytes());
			_server = new ZPlusServer(18080, getRoot().toPath(), voucherFile);
			_server.start();
		}

		@Override
		protected void after() {
			if (_server != null)
				_server.stop();
			super.after();
		}
	}

	/** Marks a track as downloaded, with the tiny test file as its audio in the data folder. */
	public static TrackVO downloaded(TrackVO track) throws Exception {
		File dataDir = new File(app().getApplicationInfo().dataDir);
		Files.copy(TestHost.class.getResourceAsStream("/tiny.ogg"), new File(dataDir, track.getFile() + ".ogg").toPath());
		Files.write(new File(dataDir, track.getFile() + ".m4a").toPath(), new byte[16]);
		track.setUnlocked(true);
		track.setDownloaded(true);
		return track;
	}
}
