package com.veldabex.bambinomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final int DURATION = 1000;

	MainActivity activity;

	@Before
	public void setUp() {
		// the host's part: ShadowMediaPlayer stands in for the decoder and needs each track's duration
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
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
		assertEquals(92, activity.pix.length);
	}

	@Test
	public void audioFocusLossPausesAtHalfVolumeAndGainResumes() {
		activity.bPlay.performClick();
		OnAudioFocusChangeListener listener = shadowOf(activity.audioManager).getLastAudioFocusRequest().listener;
		ShadowMediaPlayer player = shadowOf(activity.player);

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(State.PAUSED, player.getState());
		assertEquals(0.5f, player.getLeftVolume(), 0);

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.STARTED, player.getState());
		assertEquals(1.0f, player.getLeftVolume(), 0);
	}
}
