/*
 * Robolectric tests drive the Hcd activity through its slider, options menu, custom-message dialog
 * and lifecycle. They check the background colour, the text, the media player and the background
 * fades that mark each tick. Every test begins from start(): the choreographer is paused, media
 * info is registered for the ping resource, and a fully set-up activity is created. idle() then
 * moves the clock on and counts ticks as new background animations. choose() and detect() wrap the
 * menu and slider steps that several tests repeat.
 */
package com.soldadex.hcd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each job of Hcd, driven as a user drives it, from the start that Robolectric gives it. */
@RunWith(RobolectricTestRunner.class)
public class HcdTest {
	private ActivityController<Hcd> controller;
	private Hcd hcd;
	/**
	 * Holds the background animation last seen, so idle counts a fade only when a different object
	 * appears. start seeds it with the launch fade, so that fade is never counted as a tick.
	 */
	private Animation lastFade;

	@Before
	public void start() {
		// Hcd animates without end: frames move only with the clock that the tests move on.
		ShadowChoreographer.setPaused(true);
		// Lets ShadowMediaPlayer prepare the ping resource, with a 200 ms duration and no
		// preparation delay. Without this the shadow player has no info for that data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.soldadex.hcd/" + R.raw.ping4),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		// setup() runs create, start, postCreate, resume and visible, so the first tick is already
		// scheduled when a test begins.
		controller = Robolectric.buildActivity(Hcd.class).setup();
		hcd = controller.get();
		lastFade = hcd.mBackground.getAnimation();
	}

	/**
	 * Moves the clock on a millisecond at a time, so that frames lift the layout barrier as they
	 * come, and counts the fades that ticks begin meanwhile.
	 */
	private int idle(long ms) {
		int fades = 0;
		for (long i = 0; i < ms; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
			Animation fade = hcd.mBackground.getAnimation();
			// The check compares identity, so a fade that stays attached across many milliseconds
			// is counted once.
			if (fade != null && fade != lastFade) {
				fades++;
				lastFade = fade;
			}
		}
		return fades;
	}

	private int backgroundColor() {
		// Assumes the background is a ColorDrawable, as Hcd sets a plain colour.
		return ((ColorDrawable) hcd.mBackground.getBackground()).getColor();
	}

	private void choose(int id) {
		hcd.openOptionsMenu();
		// As a tap on an item does: the item's action, then the menu closes.
		hcd.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	private void detect() {
		hcd.mSeekBar.setProgress(Hcd.DETECTION_CUTOFF);
		// A full second covers any tick period the slider allows below the cutoff, so the pending
		// tick runs and detection shows.
		idle(1000);
	}

	@Test
	public void launchShowsRedScreenPingsAndFadesEachTick() {
		assertTrue(hcd.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(Color.RED, backgroundColor());
		assertEquals(View.VISIBLE, hcd.mSeekBar.getVisibility());
		assertEquals(View.GONE, hcd.mText.getVisibility());
		assertTrue(hcd.mMediaPlayer.isPlaying());
		assertEquals(1000, hcd.mBackground.getAnimation().getDuration());
		// At launch the period is 1000 ms: no new fade through 999 ms, then exactly one at 1000
		// ms.
		assertEquals(0, idle(999));
		assertEquals(1, idle(1));
	}

	@Test
	public void sliderSetsTickLengthAndEachTickRestartsThePing() {
		hcd.mSeekBar.setProgress(50);
		idle(999);
		assertFalse(hcd.mMediaPlayer.isPlaying());
		// The tick scheduled before the slider moved still falls at 1000 ms; only later ticks use
		// the new 500 ms length.
		assertEquals(1, idle(1));
		assertEquals(500, hcd.mBackground.getAnimation().getDuration());
		assertTrue(hcd.mMediaPlayer.isPlaying());
		assertEquals(0, idle(499));
		assertEquals(1, idle(1));
	}

	@Test
	public void detectionAtCutoffShowsPulsingMessageAndStopsTicks() {
		// Progress one below the cutoff still ticks, with a 60 ms fade, and shows no message.
		hcd.mSeekBar.setProgress(Hcd.DETECTION_CUTOFF - 1);
		assertEquals(1, idle(1000));
		assertEquals(60, hcd.mBackground.getAnimation().getDuration());
		assertEquals(View.GONE, hcd.mText.getVisibility());

		hcd.mSeekBar.setProgress(Hcd.DETECTION_CUTOFF);
		// Waiting 60 ms lets the pending tick run, and that tick performs the detection.
		idle(60);
		assertEquals(View.GONE, hcd.mSeekBar.getVisibility());
		assertEquals(Color.BLACK, backgroundColor());
		assertEquals(View.VISIBLE, hcd.mText.getVisibility());
		assertEquals("Hot Chick Detected", hcd.mText.getText().toString());
		AnimationSet pulse = (AnimationSet) hcd.mText.getAnimation();
		assertEquals(2, pulse.getAnimations().size());
		assertEquals(Animation.INFINITE, pulse.getAnimations().get(0).getRepeatCount());
		assertTrue(hcd.mMediaPlayer.isLooping());
		assertEquals(0, idle(2000));
	}

	@Test
	public void presetMessageFromMenuIsStoredAndShown() {
		hcd.openOptionsMenu();
		Menu menu = shadowOf(hcd).getOptionsMenu();
		String[] titles = { "Hot Chick Detected", "Stud Found", "Bullshit Detected", "Custom" };
		for (int id = 0; id < titles.length; id++) {
			assertEquals(titles[id], menu.findItem(id).getTitle().toString());
		}
		// While the menu is open the screen turns black and no ticks run.
		assertEquals(Color.BLACK, backgroundColor());
		assertEquals(0, idle(2000));

		hcd.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		assertEquals("Stud Found", hcd.getPreferences(Hcd.MODE_PRIVATE).getString(Hcd.MESSAGE_PREFERENCE, null));
		assertEquals(Color.RED, backgroundColor());
		// After a preset is chosen, polling resumes and one tick arrives within 500 ms.
		assertEquals(1, idle(500));
		detect();
		assertEquals("Stud Found", hcd.mText.getText().toString());
	}

	@Test
	public void choiceMadeBeforeThePendingTickKeepsOneTickEachPeriod() {
		idle(500);
		choose(2);
		// Choosing 500 ms into a 1000 ms period: over the next 1100 ms there are exactly two
		// ticks, so the tick pending from before the choice is not added to the restarted
		// schedule.
		assertEquals(2, idle(1100));
	}

	@Test
	public void customMessageFromDialogIsStoredAndShown() {
		choose(3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("\"Detected\" Message", shadowOf(dialog).getTitle().toString());
		hcd.mCustomMessageEntry.setText("Typed");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Typed", hcd.getPreferences(Hcd.MODE_PRIVATE).getString(Hcd.MESSAGE_PREFERENCE, null));
		assertEquals(Color.RED, backgroundColor());
		detect();
		assertEquals("Typed", hcd.mText.getText().toString());
	}

	@Test
	public void closingTheMenuWithoutAChoiceTakesPollingUpAgain() {
		hcd.openOptionsMenu();
		hcd.closeOptionsMenu();
		assertEquals(Color.RED, backgroundColor());
		assertEquals(1, idle(100));
	}

	@Test
	public void customWaitsForItsDialogAndCancellingItTakesPollingUpAgain() {
		choose(3);
		// While the custom dialog is open polling stays stopped, even after a menu choice.
		assertEquals(0, idle(2000));
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(1, idle(100));
		assertEquals(Color.RED, backgroundColor());
	}

	@Test
	public void storedMessageIsReadByANewHcd() {
		choose(2);
		// A second activity reads the stored preference when it is created.
		assertEquals("Bullshit Detected", Robolectric.buildActivity(Hcd.class).setup().get().mMessage);
	}

	@Test
	public void leavingDropsThePendingTickAndReleasesThePlayerAndComingBackStartsAgain() {
		MediaPlayer player = hcd.mMediaPlayer;
		// Left with the menu open: stopping closes the menu.
		hcd.openOptionsMenu();
		controller.pause().stop();
		// What 0 is the tick message that the poller schedules; stopping must leave none queued.
		assertFalse(hcd.mPoller.hasMessages(0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		controller.restart().resume();
		// Restarting schedules a fresh tick and a new player, and the menu works again afterwards.
		assertEquals(1, idle(100));
		assertTrue(hcd.mMediaPlayer.isPlaying());
		choose(1);
		assertEquals(1, idle(100));
	}
}
