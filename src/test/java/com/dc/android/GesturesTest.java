package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dc.android.media.AudioPlayer;
import com.dc.android.media.AudioPlayer.AudioPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

/** Job 14: a left fling on the main screen rewinds the message that plays, a right fling stops it and frees audio focus. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

	/** A quick horizontal swipe across the top of the screen, where no button is. */
	static void fling(View screen, boolean toTheLeft) {
		long down = SystemClock.uptimeMillis();
		float from = toTheLeft ? 300 : 20;
		float step = toTheLeft ? -70 : 70;
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 40, 0));
		for (int i = 1; i <= 3; i++) {
			screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, 40, 0));
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, from + step * 4, 40, 0));
	}

	private static int position() {
		MediaPlayer player = ReflectionHelpers.getField(AudioPlayer.getInstance(), "mediaPlayer");
		return player.getCurrentPosition();
	}

	@Test
	public void leftFlingRewindsRightFlingStops() throws Exception {
		VolumeTest.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		App app = App.launch(true);
		VolumeTest.volumeKeys(8);
		app.switchOn();
		View screen = app.view(R.id.topLayout);
		AudioPlayer player = AudioPlayer.getInstance();

		// nothing plays: a left fling does nothing
		Host.waitFor(() -> player.getState() == AudioPlayerState.STOPPED);
		fling(screen, true);
		Host.waitFor(() -> true);
		assertFalse(Host.played.contains(Host.source(R.raw.rewinding)));
		// a rewind that comes once the message has ended says so, and the player stays stopped
		player.rewind();
		Host.waitFor(() -> Host.played.contains(Host.source(R.raw.no_rewind)));
		assertEquals(AudioPlayerState.STOPPED, player.getState());

		Host.receiveSms("5550001", "a long message");
		Host.waitFor(() -> Host.played.contains(Host.source("lastMessage")) && position() >= 200);
		fling(screen, true);
		Host.waitFor(() -> Host.played.contains(Host.source(R.raw.rewinding)) && position() < 200);
		assertEquals(AudioPlayerState.PLAYING, player.getState());

		fling(screen, false);
		Host.waitFor(() -> player.getState() == AudioPlayerState.STOPPED);

		// a stopped message gives focus back: when the user leaves, the system's volume returns
		Host.receiveSms("5550002", "another long message");
		Host.waitFor(() -> player.getState() == AudioPlayerState.PLAYING);
		fling(screen, false);
		Host.waitFor(() -> player.getState() == AudioPlayerState.STOPPED);
		app.launched.pause().stop();
		Host.waitFor(() -> shadowOf(VolumeTest.audio()).getLastAbandonedAudioFocusListener() != null);
		assertEquals(3, VolumeTest.audio().getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
