/*
 * Drives MainActivity under Robolectric through its buttons, options menu, seek bar, picture taps
 * and audio-focus callbacks, then checks the player's state, which controls show, the track title
 * and the slideshow pictures. Before each test, setUp tells the shadow media player that every
 * source lasts DURATION ms and builds a fresh activity. Time advanced on the shared main-looper
 * shadow then drives progress, track completion and the timers. The helpers compare what is on
 * screen with the track's assets and hide-state.
 */
package com.veldabex.bambinomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every source reports this length of 60000 ms, so the seek bar's maximum is 60000, a tap at
	 * half width seeks to 30000, and idling this long completes a track.
	 */
	static final int DURATION = 60000;

	MainActivity activity;
	/**
	 * idle and idleFor run posted main-thread work and move the clock that the shadow players and
	 * the activity's timers follow.
	 */
	ShadowLooper looper = shadowOf(Looper.getMainLooper());

	@Before
	public void setUp() {
		// the host's part: ShadowMediaPlayer stands in for the decoder and needs each track's duration;
		// a raw track opened as a file descriptor is known by its offset in the package
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
		// Raw resources are opened as descriptors, so each one is keyed by its offset in the
		// package and two descriptors for the same resource give equal sources.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw at " + offset);
		// setup() runs the activity's lifecycle through resume, so each test starts from the
		// shown, idle screen.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsPlaceholderAndControls() {
		assertEquals(View.VISIBLE, activity.firstImage.getVisibility());
		for (Button button : new Button[] { activity.bPrv, activity.bPlay, activity.bPause, activity.bFwd }) {
			assertTrue(button.isShown() && button.isEnabled());
		}
		assertEquals(View.GONE, activity.seek_bar.getVisibility());
		assertNull(activity.player);
		// 23 tracks with four pictures each give 92.
		assertEquals(92, activity.pix.length);
	}

	@Test
	public void playStartsFirstTrackWithItsShow() throws IOException {
		// With no player yet, Play creates one for track 1.
		activity.bPlay.performClick();

		assertEquals(R.raw.mp1f1, shadowOf(activity.player).getSourceResId());
		assertTrack(1, "Песенка кота Леопольда");
		assertEquals(View.VISIBLE, activity.seek_bar.getVisibility());
		assertEquals(DURATION, activity.seek_bar.getMax());
		assertEquals(View.INVISIBLE, activity.firstImage.getVisibility());
		assertControlsHidden();
	}

	@Test
	public void pauseStopsAndPlayResumesTheSamePlayer() {
		// Pause before anything plays leaves the player null and the placeholder shown.
		activity.bPause.performClick();
		assertNull(activity.player);
		assertEquals(View.VISIBLE, activity.firstImage.getVisibility());

		activity.bPlay.performClick();
		MediaPlayer player = activity.player;
		activity.bPause.performClick();
		assertEquals(State.PAUSED, shadowOf(player).getState());
		// Play after Pause resumes the paused player rather than creating a new one.
		activity.bPlay.performClick();
		assertSame(player, activity.player);
		assertEquals(State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void nextStepsForwardAndWrapsFromTheLastTrack() throws IOException {
		activity.bPlay.performClick();
		MediaPlayer first = activity.player;
		// Next releases the old player (END) and creates a new one for the following track.
		activity.bFwd.performClick();
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(R.raw.mp1f2, shadowOf(activity.player).getSourceResId());
		assertTrack(2, "Антошка");

		// These 21 clicks take track 2 to track 23, and the next click wraps to track 1.
		for (int track = 3; track <= 23; track++) {
			activity.bFwd.performClick();
		}
		assertEquals(R.raw.mp1f23, shadowOf(activity.player).getSourceResId());
		activity.bFwd.performClick();
		assertEquals(R.raw.mp1f1, shadowOf(activity.player).getSourceResId());
		assertTrack(1, "Песенка кота Леопольда");
	}

	@Test
	public void previousStepsBackAndWrapsFromTheFirstTrack() throws IOException {
		// From the idle start, Next opens track 2, so Previous returns to 1 and then wraps to 23.
		activity.bFwd.performClick();
		MediaPlayer second = activity.player;
		activity.bPrv.performClick();
		assertEquals(State.END, shadowOf(second).getState());
		assertEquals(R.raw.mp1f1, shadowOf(activity.player).getSourceResId());
		assertTrack(1, "Песенка кота Леопольда");

		activity.bPrv.performClick();
		assertEquals(R.raw.mp1f23, shadowOf(activity.player).getSourceResId());
		assertTrack(23, "Чунга-чанга");
	}

	@Test
	public void completedTrackAdvancesToTheNextAndWrapsAfterTheLast() throws IOException {
		// From the idle start, Previous wraps to track 23. Each completion then loads the next
		// source into the same player instead of replacing it.
		activity.bPrv.performClick();
		MediaPlayer player = activity.player;

		looper.idleFor(Duration.ofMillis(DURATION));
		assertSame(player, activity.player);
		// After a completion the source is a raw descriptor, so it is compared by offset through
		// the transform set in setUp.
		assertEquals(rawSource(R.raw.mp1f1), shadowOf(player).getDataSource());
		assertTrack(1, "Песенка кота Леопольда");

		looper.idleFor(Duration.ofMillis(DURATION));
		assertEquals(rawSource(R.raw.mp1f2), shadowOf(player).getDataSource());
		assertTrack(2, "Антошка");
	}

	@Test
	public void userDragSeeksAndProgressFollowsThePlayer() {
		activity.bPlay.performClick();
		// Runs pending main-thread work before the bar's width is read.
		looper.idle();
		float middle = activity.seek_bar.getWidth() / 2f;
		// A down and up at half width seek to 60000 / 2 = 30000.
		activity.seek_bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 10, 0));
		activity.seek_bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 10, 0));
		looper.idle();
		assertEquals(DURATION / 2, activity.player.getCurrentPosition());

		// A change made in code and not by the user must not seek, so the position stays at 30000.
		activity.seek_bar.setProgress(1000);
		looper.idle();
		assertEquals(DURATION / 2, activity.player.getCurrentPosition());

		// After 500 ms the position is 30500, and the bar has followed it.
		looper.idleFor(Duration.ofMillis(500));
		assertEquals(DURATION / 2 + 500, activity.player.getCurrentPosition());
		assertEquals(DURATION / 2 + 500, activity.seek_bar.getProgress());
	}

	@Test
	public void tapOnThePictureShowsTheControlsForThreeSeconds() {
		activity.bPlay.performClick();
		// A tap on the picture shows the buttons and title, and they hide after 3000 ms: still
		// shown at 2900, gone at 3000.
		activity.image.performClick();
		assertEquals(View.VISIBLE, activity.buttonsLayout.getVisibility());
		assertEquals(View.VISIBLE, activity.title.getVisibility());

		looper.idleFor(Duration.ofMillis(2900));
		assertEquals(View.VISIBLE, activity.buttonsLayout.getVisibility());
		looper.idleFor(Duration.ofMillis(100));
		assertControlsHidden();
	}

	@Test
	public void slideshowShowsTheNextPictureEveryFourSecondsFadingOut() {
		activity.bPlay.performClick();
		looper.idle();
		// Once playing, the flipper shows child 1. It stays there for 3999 ms, moves to child 2 at
		// 4000 ms and fades the old picture out over 1000 ms.
		assertEquals(1, activity.image.getDisplayedChild());

		looper.idleFor(Duration.ofMillis(3999));
		assertEquals(1, activity.image.getDisplayedChild());
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(2, activity.image.getDisplayedChild());
		Animation out = activity.image.getOutAnimation();
		assertTrue(out instanceof AlphaAnimation);
		assertEquals(1000, out.getDuration());
	}

	@Test
	public void exitInTheMenuReleasesThePlayerAndFinishes() {
		activity.bPlay.performClick();
		MediaPlayer player = activity.player;
		// Opening the menu lets the shadow hand it back for the title lookup.
		activity.openOptionsMenu();
		assertEquals("Exit", shadowOf(activity).getOptionsMenu().findItem(R.id.option_exit).getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.option_exit);
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(activity.isFinishing());
		// A full 4000 ms slideshow interval passes with no change, so Exit also stops the
		// slideshow timer.
		int shown = activity.image.getDisplayedChild();
		looper.idleFor(Duration.ofMillis(4000));
		assertEquals(shown, activity.image.getDisplayedChild());
	}

	@Test
	public void audioFocusLossPausesAtHalfVolumeAndGainResumes() {
		activity.bPlay.performClick();
		// This is the listener passed with the activity's last audio-focus request.
		OnAudioFocusChangeListener listener = shadowOf(activity.audioManager).getLastAudioFocusRequest().listener;
		ShadowMediaPlayer player = shadowOf(activity.player);

		// A transient loss pauses at volume 0.5, and a gain restarts at 1.0.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(State.PAUSED, player.getState());
		assertEquals(0.5f, player.getLeftVolume(), 0);

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.STARTED, player.getState());
		assertEquals(1.0f, player.getLeftVolume(), 0);
	}

	// the player plays, and the title and the flipper's pictures are the track's
	private void assertTrack(int track, String title) throws IOException {
		assertEquals(State.STARTED, shadowOf(activity.player).getState());
		assertEquals(title, activity.title.getText().toString());
		List<Integer> shown = new ArrayList<>(), expected = new ArrayList<>();
		for (int i = 0; i < activity.image.getChildCount(); i++) {
			ImageView picture = (ImageView) activity.image.getChildAt(i);
			// Each picture is identified by its top-left pixel, in child order.
			shown.add(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
		}
		for (int n = 1; n <= 4; n++) {
			// Track and picture number are joined, so track 12, picture 3 is imgs/123.png.
			try (InputStream in = activity.getAssets().open("imgs/" + track + n + ".png")) {
				expected.add(BitmapFactory.decodeStream(in).getPixel(0, 0));
			}
		}
		// List equality needs the same count and order, so the flipper must hold exactly the
		// track's four pictures.
		assertEquals(expected, shown);
	}

	private void assertControlsHidden() {
		assertEquals(View.GONE, activity.buttonsLayout.getVisibility());
		assertEquals(View.GONE, activity.title.getVisibility());
	}

	/**
	 * Builds the source the player gets for a raw resource: its descriptor, its offset in the
	 * package and its length.
	 */
	private DataSource rawSource(int id) {
		AssetFileDescriptor afd = activity.getResources().openRawResourceFd(id);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
}
