/*
 * Lets the user pick a sort order (hot, new, controversial or top) with a radio group, a post
 * count with that order's seek bar, a category from a spinner and an HD toggle, then starts
 * OfflineDownloadService with these choices and closes. onCheckedChanged shows only the chosen
 * order's layout and records its radio id and freshness index in checkedLayout and freshness. The
 * download click reads those two fields, and getProgress maps the id back to the matching bar.
 * onProgressChanged copies each bar's value into its label.
 */
package com.weldavan.memecomics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.weldavan.memecomics.service.OfflineDownloadService;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.holoeverywhere.widget.ToggleButton;

public class OfflineActivity extends org.holoeverywhere.app.Activity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private RadioGroup radioGroup;

	private LinearLayout hotLayout;
	private SeekBar hotSeek;
	private TextView hotText;

	private LinearLayout controvLayout;
	private SeekBar controvSeek;
	private TextView controvText;

	private LinearLayout newLayout;
	private SeekBar newSeek;
	private TextView newText;

	private LinearLayout topLayout;
	private SeekBar topSeek;
	private TextView topText;
	
	/**
	 * checkedLayout holds the radio id of the chosen sort order, and freshness holds its index
	 * from 0 to 3 (hot, new, controversial, top); the download click reads both.
	 */
	private int checkedLayout = 0;
	private int freshness = 0;
	private ToggleButton hdToggle;

	protected Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offline);
		mContext = this;
		
		hotSeek = (SeekBar) findViewById(R.id.hot_bar);
		hotLayout = (LinearLayout) findViewById(R.id.hot_layout);
		hotText = (TextView) findViewById(R.id.hot_text);

		controvSeek = (SeekBar) findViewById(R.id.controv_bar);
		controvLayout = (LinearLayout) findViewById(R.id.controv_layout);
		controvText = (TextView) findViewById(R.id.controv_text);

		newSeek = (SeekBar) findViewById(R.id.new_bar);
		newLayout = (LinearLayout) findViewById(R.id.new_layout);
		newText = (TextView) findViewById(R.id.new_text);

		topSeek = (SeekBar) findViewById(R.id.top_bar);
		topLayout = (LinearLayout) findViewById(R.id.top_layout);
		topText = (TextView) findViewById(R.id.top_text);
		// Starts at hot, matching freshness 0, so a download made before any radio change still
		// reads the hot bar.
		checkedLayout = R.id.hot_check;
		
		hotSeek.setOnSeekBarChangeListener(this);
		newSeek.setOnSeekBarChangeListener(this);
		controvSeek.setOnSeekBarChangeListener(this);
		topSeek.setOnSeekBarChangeListener(this);
		
		hdToggle = (ToggleButton) findViewById(R.id.offline_hd_switch);
		
		radioGroup = (RadioGroup) findViewById(R.id.offline_radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		final Spinner spinner = (Spinner) findViewById(R.id.offline_category);
				
		Button download = (Button) findViewById(R.id.offline_button);
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent serviceIntent = new Intent(mContext, OfflineDownloadService.class);
				// TOTAL is the visible bar's progress; getProgress gives -1 if checkedLayout
				// matches none of the four ids.
				serviceIntent.putExtra("TOTAL", getProgress(checkedLayout));
				serviceIntent.putExtra("IS_HD", hdToggle.isChecked());
				// Four freshness options per category
				serviceIntent.putExtra("CHOICE", (MemeComicsActivity.REDDIT_NUMBERS*spinner.getSelectedItemPosition())+ freshness);
				// CHOICE above is the spinner position times REDDIT_NUMBERS plus freshness; e.g.
				// category position 2 with top (3) gives 2 × REDDIT_NUMBERS + 3.
				Toast.makeText(mContext, R.string.offline_toast_start, Toast.LENGTH_LONG).show();
				startService(serviceIntent);
				// The download runs in the service, so this screen closes straight after starting
				// it.
				finish();
			}
		});
	}
	
	/**
	 * Maps a radio id to its seek bar's current value, or returns -1 for an unknown id.
	 */
	private int getProgress(int layout) {
		int progress = -1;
		switch (layout) {
		case R.id.hot_check:
			progress = hotSeek.getProgress();
			break;
		case R.id.new_check:
			progress = newSeek.getProgress();
			break;
		case R.id.controv_check:
			progress = controvSeek.getProgress();
			break;
		case R.id.top_check:
			progress = topSeek.getProgress();
			break;
		}
		return progress;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each case hides the other three layouts, so only one bar is ever shown, and keeps
		// checkedLayout and freshness in step for the download click.
		switch (checkedId) {
		case R.id.hot_check:
			hotLayout.setVisibility(View.VISIBLE);
			controvLayout.setVisibility(View.GONE);
			newLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			checkedLayout = R.id.hot_check;
			freshness = 0;
			break;
		case R.id.new_check:
			hotLayout.setVisibility(View.GONE);
			controvLayout.setVisibility(View.GONE);
			newLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.GONE);
			checkedLayout = R.id.new_check;
			freshness = 1;
			break;
		case R.id.controv_check:
			hotLayout.setVisibility(View.GONE);
			controvLayout.setVisibility(View.VISIBLE);
			newLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			checkedLayout = R.id.controv_check;
			freshness = 2;
			break;
		case R.id.top_check:
			hotLayout.setVisibility(View.GONE);
			controvLayout.setVisibility(View.GONE);
			newLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.VISIBLE);
			checkedLayout = R.id.top_check;
			freshness = 3;
			break;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for user drags and for code changes alike, so each label always shows its own bar's
		// value; other ids are ignored.
		switch (seekBar.getId()) {
		case R.id.hot_bar:
			hotText.setText(Integer.toString(progress));
			break;
		case R.id.new_bar:
			newText.setText(Integer.toString(progress));
			break;
		case R.id.controv_bar:
			controvText.setText(Integer.toString(progress));
			break;
		case R.id.top_bar:
			topText.setText(Integer.toString(progress));
			break;
		}
	}

	/**
	 * Required by the listener interface; the labels are already updated in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
