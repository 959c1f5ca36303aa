/*
 * Runs a detector screen: a sound pings and the background fades on a loop whose pace follows the
 * slider, and at the cutoff the screen turns black with a pulsing message and a looping sound. A
 * Handler posts message 0 to itself, and each tick reads sliderPosition, written by
 * onProgressChanged, and pollerIsPaused, shared with the menu and dialog code. myPause sets the
 * flag and drops pending ticks, and myRestart clears it and posts one fresh tick, so each pause
 * waits for a restart from the menu, an item or the dialog. The chosen message is kept in private
 * preferences and read back in onCreate.
 */
package com.soldadex.hcd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class Hcd extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static final int DIALOG_CUSTOM = 1;
	/**
	 * Slider positions of 95 and above end the ping loop and run detected.
	 */
	static final int DETECTION_CUTOFF = 95;
	static final String DEFAULT_MESSAGE = "Hot Chick Detected";
	static final String MESSAGE_PREFERENCE = "message";
	RelativeLayout mBackground;
	SeekBar mSeekBar;
	TextView mText;
	String mMessage;
	Handler mPoller;
	boolean pollerIsPaused;
	/**
	 * Starts at 0, so the first interval is 1000 ms until the slider moves.
	 */
	int sliderPosition;
	MediaPlayer mMediaPlayer;
	EditText mCustomMessageEntry;
	Dialog mCustomDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mMessage = getPreferences(MODE_PRIVATE).getString(MESSAGE_PREFERENCE, DEFAULT_MESSAGE);

		mBackground = findViewById(R.id.background);
		mSeekBar = findViewById(R.id.seek);
		mSeekBar.setOnSeekBarChangeListener(this);
		mText = findViewById(R.id.text);
		mText.setVisibility(View.GONE);

		mCustomMessageEntry = new EditText(this);

		mMediaPlayer = MediaPlayer.create(this, R.raw.ping4);
		mMediaPlayer.start();

		// Pings and fades the background at a rate set by the slider until the cutoff is reached
		mPoller = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!pollerIsPaused) {
					if (sliderPosition < DETECTION_CUTOFF) {
						// Position 0 gives 1000 ms, 50 gives 500 ms and 94 gives 60 ms; the same
						// value is the fade length and the wait before the next tick, so each fade
						// ends as the next one starts.
						int delay = 1000 - sliderPosition * 10;
						AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
						fadeOutAnim.setDuration(delay);
						for (int i = 0; i < 2; i++) {
							// start is called only when the player is idle, so a ping still
							// sounding is not cut off.
							if (!mMediaPlayer.isPlaying()) {
								mMediaPlayer.start();
							}
						}
						mBackground.startAnimation(fadeOutAnim);
						// Tell me to do this again after delay time:
						mPoller.sendEmptyMessageDelayed(0, delay);
					} else {
						// No tick is posted here, so the loop stops; a later myRestart sends one
						// tick, which runs detected again while the slider stays at the cutoff.
						detected();
						mMediaPlayer.setLooping(true);
						for (int i = 0; i < 2; i++) {
							if (!mMediaPlayer.isPlaying()) {
								mMediaPlayer.start();
							}
						}
					}
				}
			}
		};
		mPoller.sendEmptyMessage(0);
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		super.onPause();
		// Pending ticks go first, since a tick after this would use the player that is nulled
		// below.
		mPoller.removeMessages(0);
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	/** Stopping closes an open menu, which restarts polling: its tick is dropped too */
	@Override
	protected void onStop() {
		super.onStop();
		mPoller.removeMessages(0);
	}

	/** Coming back after onPause: a new player, and polling takes up where it stopped */
	@Override
	protected void onResume() {
		super.onResume();
		// Null only after onPause, so the resume that follows onCreate does not post a second tick
		// beside the one onCreate sent.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(this, R.raw.ping4);
			mPoller.sendEmptyMessage(0);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		sliderPosition = progress;
	}

	protected void detected() {
		// Hiding the slider keeps sliderPosition at the cutoff from here on.
		mSeekBar.setVisibility(View.GONE);
		mBackground.setBackgroundColor(Color.BLACK);
		mText.setVisibility(View.VISIBLE);
		mText.setText(mMessage);

		// Both parts run 300 ms, repeat forever and reverse, so the text grows to 120% about its
		// centre while fading in, then shrinks and fades back.
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new CycleInterpolator(0.5f));

		Animation anim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(300);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		animSet.addAnimation(anim);

		anim = new AlphaAnimation(0, 1);
		anim.setDuration(300);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		animSet.addAnimation(anim);

		mText.startAnimation(animSet);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// Handle menu:
	public boolean onCreateOptionsMenu(Menu mainMenu) {
		super.onCreateOptionsMenu(mainMenu);
		// Ids 0 to 2 use their titles as the message; id 3 opens the custom dialog.
		mainMenu.add(0, 0, 0, "Hot Chick Detected");
		mainMenu.add(0, 1, 0, "Stud Found");
		mainMenu.add(0, 2, 0, "Bullshit Detected");
		mainMenu.add(0, 3, 0, "Custom");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the menu stops polling; it resumes through myRestart, which for Custom waits
		// for the dialog's OK or cancel.
		myPause();
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Closed with no choice: polling takes up again, unless Custom's dialog is open.
		if (pollerIsPaused && !(mCustomDialog != null && mCustomDialog.isShowing())) {
			myRestart();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other id still restarts polling, since onPrepareOptionsMenu paused it, and returns
		// false.
		if (item.getItemId() >= 0 && item.getItemId() <= 3) {
			if (item.getItemId() == 3) {
				showDialog(DIALOG_CUSTOM);
			} else {
				mMessage = item.getTitle().toString();
				savePrefs();
				myRestart();
			}
			return true;
		} else {
			myRestart();
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CUSTOM: {
			// The dialog is kept in mCustomDialog so onOptionsMenuClosed can tell it is open; OK
			// stores the typed text, and cancelling only resumes polling with the old message.
			return mCustomDialog = new AlertDialog.Builder(this).setTitle("\"Detected\" Message")
					.setView(mCustomMessageEntry).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mMessage = mCustomMessageEntry.getText().toString();
							savePrefs();
							myRestart();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							myRestart();
						}
					}).create();
		}
		}
		return null;
	}

	// When the user selects a new message, save it:
	protected void savePrefs() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(MESSAGE_PREFERENCE, mMessage);
		// Written under the key onCreate reads, so the message survives a restart.
		editor.commit();
	}

	protected void myPause() {
		pollerIsPaused = true;
		// A tick still pending would run on after myRestart beside the one that it posts.
		mPoller.removeMessages(0);
		// Black while paused; myRestart turns it red again.
		mBackground.setBackgroundColor(Color.BLACK);
	}

	protected void myRestart() {
		pollerIsPaused = false;
		mBackground.setBackgroundColor(Color.RED);
		// Paired with the removeMessages in myPause, this leaves a single chain of ticks running.
		mPoller.sendEmptyMessage(0);
	}
}
