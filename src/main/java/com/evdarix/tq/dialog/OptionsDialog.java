/*
 * Shows a full-screen options panel whose controls edit the music and sound volume, vibration,
 * music and sound muting, and two map display settings. The constructor fills the controls from
 * MediaManager and GameFrameView and wires their listeners. Audio and vibration changes go
 * straight to MediaManager, while the tool-tip and action-radius choices are only kept in this
 * dialog's fields. When the dialog stops, onStop releases the background and buttons, writes all
 * seven settings to DatabaseManager on a new thread, and passes the two display flags to
 * GameFrameView. Each change is also logged to Flurry unless the tutorial is running.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.SeekBar;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.DatabaseManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;

import java.util.Map;

public class OptionsDialog extends Dialog {

	private GameFrameView m_gameFrameView;
	private MediaManager m_mediaManager;

	private View m_layout;

	private ButtonView m_vibrationCheckBox;
	private ButtonView m_closeButton;
	private ButtonView m_showToolTipCheckBox;
	private ButtonView m_showActionRadiusCheckBox;
	private ButtonView m_muteMusicCheckBox;
	private ButtonView m_muteSoundsCheckBox;
	private ButtonView m_helpButton;

	/**
	 * Pending display choices. They start from GameFrameView and reach it only in onStop, so
	 * toggling them has no visible effect while the dialog is open.
	 */
	private boolean m_showToolTip;
	private boolean m_showActionRadius;

	public OptionsDialog(Context context, GameFrameView gameFrameView) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setContentView(R.layout.options_layout);

		m_layout = findViewById(R.id.options_buttons_layout);
		Bitmap background = null;
		// The registration state picks which of the two background images is loaded.
		boolean needToRegister = gameFrameView.NeedToRegister(context);
		if (needToRegister) {
			background = ResourceManager.GetInstance().LoadImage(R.drawable.options_register_background, false);
		} else {
			background = ResourceManager.GetInstance().LoadImage(R.drawable.options_background, false);
		}

		// If the image can't be loaded, a solid default color is used as the panel background.
		if (background == null) {
			m_layout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(background);
			// The target density makes the bitmap scale to the screen's density rather than draw
			// at its raw pixel size.
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
			m_layout.setBackgroundDrawable(drawable);
		}

		m_gameFrameView = gameFrameView;
		m_mediaManager = MediaManager.GetInstance();

		int musicVolume = m_mediaManager.GetMusicVolume();
		int soundVolume = m_mediaManager.GetSoundVolume();
		boolean vibration = m_mediaManager.GetVibration();

		SeekBar musicSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		musicSeekBar.setProgress(musicVolume);
		musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// The volume is applied only when the finger lifts, which is why onProgressChanged
				// below is empty. Dragging the bar does not change the volume at each step.
				int val = seekbar.getProgress();
				m_mediaManager.SetMusicVolume(val);
				// Analytics are skipped while the tutorial runs, so changes made during the
				// tutorial are not logged.
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("Volume", String.valueOf(val));
					FlurryUtil.LogEvent("Set music volume.", params);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
			}
		});

		SeekBar soundSeekBar = (SeekBar) findViewById(R.id.soundSeekBar);
		soundSeekBar.setProgress(soundVolume);
		soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// The same release-only rule as the music bar, applied to the sound volume.
				int val = seekbar.getProgress();
				m_mediaManager.SetSoundVolume(val);
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("Volume", String.valueOf(val));
					FlurryUtil.LogEvent("Set sound volume.", params);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
			}
		});

		m_vibrationCheckBox = (ButtonView) findViewById(R.id.vibrationCheckBox);
		m_vibrationCheckBox.setSelected(vibration);
		m_vibrationCheckBox
				.SetButtonSound(R.raw.buttoncheckbox);
		m_vibrationCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checkbox state lives in the view's selected flag. Flipping it first gives
				// the new value that goes to both MediaManager and the log.
				boolean status = !view.isSelected();
				view.setSelected(status);
				m_mediaManager.SetVibraion(status); 

				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("On/Off", status ? "On" : "Off");
					FlurryUtil.LogEvent("Set vibration on/off.", params);
				}
			}
		});

		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		m_helpButton = (ButtonView) findViewById(R.id.questionButton);
		m_helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HelpDialog.ShowHelpDialog(11);
			}
		});

		// A snapshot of the game view's flags. The listeners below change only these copies.
		m_showToolTip = m_gameFrameView.IsShowingToolTip();
		m_showActionRadius = m_gameFrameView.IsShowingActionRadius();

		m_showToolTipCheckBox = (ButtonView) findViewById(R.id.toolTipCheckBox);
		m_showToolTipCheckBox.setSelected(m_showToolTip);
		m_showToolTipCheckBox
				.SetButtonSound(R.raw.buttoncheckbox);
		m_showToolTipCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean status = !view.isSelected();
				view.setSelected(status);
				m_showToolTip = status;
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("On/Off", status ? "On" : "Off");
					FlurryUtil.LogEvent("Set tool tip on/off.", params);
				}
			}
		});

		m_showActionRadiusCheckBox = (ButtonView) findViewById(R.id.actionRadiusCheckBox);
		m_showActionRadiusCheckBox.setSelected(m_showActionRadius);
		m_showActionRadiusCheckBox
				.SetButtonSound(R.raw.buttoncheckbox);
		m_showActionRadiusCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean status = !view.isSelected();
				view.setSelected(status);
				m_showActionRadius = status;
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("On/Off", status ? "On" : "Off");
					FlurryUtil.LogEvent("Set action radius on/off.", params);
				}
			}
		});
		m_muteMusicCheckBox = (ButtonView) findViewById(R.id.muteMusicCheckBox);
		m_muteMusicCheckBox.setSelected(MediaManager.GetInstance().GetMuteMusic());
		m_muteMusicCheckBox
				.SetButtonSound(R.raw.buttoncheckbox);
		m_muteMusicCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean status = !view.isSelected();
				view.setSelected(status);
				// This toggles rather than sets: MediaManager flips its own mute flag. It stays in
				// step with the checkbox only because both started from GetMuteMusic.
				MediaManager.GetInstance().changeMuteMusicMode();
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					// A selected box means muted, so the logged value is inverted: a selected box
					// logs Off for music.
					params.put("On/Off", status ? "Off" : "On");
					FlurryUtil.LogEvent("Set music on/off.", params);
				}
			}
		});
		
		m_muteSoundsCheckBox = (ButtonView) findViewById(R.id.muteSoundsCheckBox);
		m_muteSoundsCheckBox.setSelected(MediaManager.GetInstance().GetMuteSounds());
		m_muteSoundsCheckBox
				.SetButtonSound(R.raw.buttoncheckbox);
		m_muteSoundsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean status = !view.isSelected();
				view.setSelected(status);
				// The same toggle-based sync and inverted log value as the music mute box.
				MediaManager.GetInstance().changeMuteSoundsMode();
				if (!TutorialManager.GetInstance().IsRunning()) {
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("On/Off", status ? "Off" : "On");
					FlurryUtil.LogEvent("Set sound on/off.", params);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		// Releases the background bitmap and then each button's resources, dropping the references
		// to them.
		Recycler.RecycleViewBackground(m_layout);
		m_layout = null;

		m_vibrationCheckBox.Recycle();
		m_vibrationCheckBox = null;
		m_closeButton.Recycle();
		m_closeButton = null;
		m_showToolTipCheckBox.Recycle();
		m_showToolTipCheckBox = null;
		m_showActionRadiusCheckBox.Recycle();
		m_showActionRadiusCheckBox = null;
		m_muteMusicCheckBox.Recycle();
		m_muteMusicCheckBox = null;
		m_muteSoundsCheckBox.Recycle();
		m_muteSoundsCheckBox = null;
		m_helpButton.Recycle();
		m_helpButton = null;
		
		// Persist the settings off the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each setting is stored as its string form: a volume of 75 becomes "75", and a
				// flag becomes "true" or "false". Replace is called once per key, seven keys in
				// all.
				DatabaseManager databaseManager = DatabaseManager.GetInstance();
				databaseManager.Replace("music",
						String.valueOf(m_mediaManager.GetMusicVolume()));
				databaseManager.Replace("sound",
						String.valueOf(m_mediaManager.GetSoundVolume()));
				databaseManager.Replace("vibrate",
						String.valueOf(m_mediaManager.GetVibration()));
				databaseManager.Replace("show_tool_tip",
						String.valueOf(m_showToolTip));
				databaseManager.Replace("show_action_radius",
						String.valueOf(m_showActionRadius));
				databaseManager.Replace("mute_music",
						String.valueOf(m_mediaManager.GetMuteMusic()));
				databaseManager.Replace("mute_sounds",
						String.valueOf(m_mediaManager.GetMuteSounds()));
			}
		}).start();

		// The display choices reach the game view here, once the dialog has stopped.
		m_gameFrameView.ShowActionRadius(m_showActionRadius);
		m_gameFrameView.ShowToolTip(m_showToolTip);

		super.onStop();
	}
}
