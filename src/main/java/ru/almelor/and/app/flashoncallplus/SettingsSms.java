/*
 * Fragment for SMS flash settings that reads an on/off checkbox and a flash-count seek bar from
 * AppPreferences when the view is created and writes each change straight back. initViews must run
 * before initSettings, because initSettings uses the views it finds.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsSms extends Fragment {
	SeekBar seekBarFlashSms;
    TextView textViewFlashSms;
	CheckBox checkBoxSmsOnOff;
	Context context;
	AppPreferences appPref = AppPreferences.getInstance();
	/**
	 * Holds the last count shown and saved; it is unboxed when passed to setProgress.
	 */
	Integer countFlashSms;
	TextView tvFlashOnSmsTitle;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sms_settings, container, false);
		// Uses the application context for every preference read and write in this fragment.
		context = getActivity().getApplicationContext();
        initViews(view);
		initSettings();
		return view;
	}

	private void initViews(View view) {
        Typeface tfRobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "RobotoMedium.ttf");

		checkBoxSmsOnOff = view.findViewById(R.id.checkBoxSmsOnOff);
		seekBarFlashSms = view.findViewById(R.id.seekBarFlashSms);
		textViewFlashSms = view.findViewById(R.id.textViewFlashSms);

        tvFlashOnSmsTitle = view.findViewById(R.id.tvFlashOnSmsTitle);

        checkBoxSmsOnOff.setTypeface(tfRobotoMedium);
        tvFlashOnSmsTitle.setTypeface(tfRobotoMedium);
        textViewFlashSms.setTypeface(tfRobotoMedium);

    }
	private void initSettings() {

        // The saved state is set before the listener is attached, so restoring it causes no write.
        checkBoxSmsOnOff.setChecked(appPref.isStateSwitchFlashSms(context));
		checkBoxSmsOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appPref.setStateSwitchFlashSms(context, isChecked);
			}
		});

		countFlashSms = appPref.getSmsCountFlash(context);
        // Progress is set before the listener is attached, so loading does not save the value
        // again.
        seekBarFlashSms.setProgress(countFlashSms);
        textViewFlashSms.setText(""+countFlashSms);
		seekBarFlashSms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 is stored and shown as 1, so the count is never 0; progress 5 stores
				// 5, with no scaling, unlike the call settings.
				if (progress == 0) {
					countFlashSms = 1;
				} else {
					countFlashSms = progress;
				}

                textViewFlashSms.setText(""+countFlashSms);
				appPref.setSmsCountFlash(context, countFlashSms);
			}

			// Required by the listener interface; saving happens in onProgressChanged.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});
	}

}
