package com.veldabex.bambinomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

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
}
