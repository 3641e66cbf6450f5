/*
 * Fragment for incoming-call flash settings that loads three seek bars and three checkboxes from
 * AppPreferences and writes each change straight back. initViews must run before initSettings and
 * the seek bar setup, because it fills context, startFlash and every view field they read. The
 * test button sets the test flag, shows a result dialog, stops all services and then starts
 * StartFlash after 500 ms. Either dialog button, and onPause, cancel that pending start, stop
 * StartFlash and clear the flag. Only the incoming-call toggle also broadcasts
 * INTENT_CHANGE_SETTINGS.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsCall extends Fragment implements SeekBar.OnSeekBarChangeListener {

	AppPreferences appPref = AppPreferences.getInstance();
	int timeBetweenFlicker, timeFlicker, timeFlash;
	TextView tvCountBetweenFlash;
	TextView tvTimeFlashOn;
	TextView tvTimeCall;
	TextView tvCallFlasOnTitle, tvCallTimeBetweenFlashTitle, tvCallFlashDurTitle, tvStatusFlash;
	CheckBox checkBoxCallOnOff, chbOutgoingCallFlash, chbEmergencyOff;
	SeekBar sbTimeFlash, sbTimeFlicker, sbTimeBetweenFlicker;
	Button testFlashOnCall;
	/**
	 * Taken from the inflated view in initViews, so it is null before onCreateView runs.
	 */
	Context context;
	Resources res;
	/**
	 * The same intent starts the test and is passed to stopService in onPause and in the dialog
	 * buttons, so each stop targets the same StartFlash component.
	 */
	Intent startFlash;
	/**
	 * Holds only the delayed test start, so removeCallbacksAndMessages(null) cancels exactly that
	 * pending start.
	 */
	Handler h = new Handler();
	ImageView ivInfoEmergency;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.call_settings, container, false);
		initViews(view);
		initSettings();

		// Stored values are raw seek bar positions; the two flicker values are shown times 25, so
		// a stored 4 is displayed as 100.
		timeBetweenFlicker = appPref.getIncomingCallTimeBetweenFlicker(context);
		sbTimeBetweenFlicker.setProgress(timeBetweenFlicker);
		tvCountBetweenFlash.setText("" + timeBetweenFlicker * 25);

		timeFlicker = appPref.getIncomingCallTimeFlicker(context);
		sbTimeFlicker.setProgress(timeFlicker);
		tvTimeFlashOn.setText(" " + timeFlicker * 25);

		timeFlash = appPref.getIncomingCallTimeFlash(context);
		sbTimeFlash.setProgress(timeFlash);
		tvTimeCall.setText("" + timeFlash);

		// Listeners are attached only after the saved progress is set, so loading the screen does
		// not write those values back; all three bars share onProgressChanged.
		sbTimeBetweenFlicker.setOnSeekBarChangeListener(this);
		sbTimeFlash.setOnSeekBarChangeListener(this);
		sbTimeFlicker.setOnSeekBarChangeListener(this);

		return view;
	}

	private void initSettings() {

		testFlashOnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The test flag is set before the dialog and the restart; both dialog buttons and
				// onPause clear it again.
				appPref.setTestFlashState(context, true);
				showDialogTestFlash();
				// Running services are stopped first, and StartFlash is restarted 500 ms later as
				// an incoming-call flash.
				appPref.stopAllServices(context);
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								// onPause and the dialog buttons drop this pending start, so
								// it cannot start the service after they stopped it.
								context.startService(startFlash);
							}
						}, 500);

			}
		});

		// Each checkbox gets its saved state before its listener is set, so restoring it does not
		// trigger a write.
		chbEmergencyOff.setChecked(appPref.isOverlayFlashShow(context));
		chbEmergencyOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appPref.setOverlayFlashIsShow(context, isChecked);
			}
		});

		chbOutgoingCallFlash.setChecked(appPref.isStateSwitchFlashCallOutgoing(context));
		chbOutgoingCallFlash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appPref.setStateSwitchFlashCallOutgoing(context, isChecked);
			}
		});

		checkBoxCallOnOff.setChecked(appPref.isStateSwitchFlashCallIncoming(context));
		checkBoxCallOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appPref.setStateSwitchFlashCallIncoming(context, isChecked);
				// Unlike the other two toggles, this one also notifies receivers of
				// INTENT_CHANGE_SETTINGS after storing the new state.
				Intent intent = new Intent(AppPreferences.INTENT_CHANGE_SETTINGS);
				context.sendBroadcast(intent);
			}
		});
	}

	private void initViews(View view) {
		context = view.getContext();
		res = context.getResources();

        // The font is read from the assets each time the view is created.
        Typeface tfRobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "RobotoMedium.ttf");

        startFlash = new Intent(context, StartFlash.class);
		startFlash.putExtra("type", AppPreferences.TYPE_INCOMING_CALL);

		testFlashOnCall = view.findViewById(R.id.testFlashOnCall);

        // Looked up in the hosting activity's layout, not in this fragment's view.
        tvStatusFlash = getActivity().findViewById(R.id.tvStatusFlash);
		tvCountBetweenFlash = view.findViewById(R.id.tvCountBetweenFlash);
		sbTimeFlash = view.findViewById(R.id.sbTimeFlash);
		tvTimeCall = view.findViewById(R.id.tvTimeCall);
		tvCallFlasOnTitle = view.findViewById(R.id.tvCallFlasOnTitle);
		tvCallTimeBetweenFlashTitle = view.findViewById(R.id.tvCallTimeBetweenFlashTitle);
        sbTimeFlicker = view.findViewById(R.id.sbTimeFlicker);
		tvTimeFlashOn = view.findViewById(R.id.tvTimeFlashOn);
        tvCallFlashDurTitle = view.findViewById(R.id.tvCallFlashDurTitle);
        chbOutgoingCallFlash = view.findViewById(R.id.chbOutgoingCallFlash);
        checkBoxCallOnOff = view.findViewById(R.id.checkBoxCallOnOff);
		chbEmergencyOff = view.findViewById(R.id.chbEmergencyOff);
		sbTimeBetweenFlicker = view.findViewById(R.id.sbTimeBetweenFlicker);

		ivInfoEmergency = view.findViewById(R.id.ivInfoEmergency);
		ivInfoEmergency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adbEmergencyInfo = new AlertDialog.Builder(getActivity());
				adbEmergencyInfo.setTitle(getString(R.string.emergency_off))
						.setMessage(getString(R.string.emergency_off_info))
						.setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				// The empty OK listener only closes the info dialog; nothing is stored.
				adbEmergencyInfo.create().show();
			}
		});

        chbEmergencyOff.setTypeface(tfRobotoMedium);
        checkBoxCallOnOff.setTypeface(tfRobotoMedium);
        chbOutgoingCallFlash.setTypeface(tfRobotoMedium);
		tvCallFlasOnTitle.setTypeface(tfRobotoMedium);
		tvCallFlashDurTitle.setTypeface(tfRobotoMedium);
		tvCallTimeBetweenFlashTitle.setTypeface(tfRobotoMedium);
    }


	@Override
	public void onProgressChanged(SeekBar seekBar, int position, boolean arg2) {
		// Position 0 is treated as 1, so no stored setting is ever 0; a bar dragged to 0 stores 1
		// and, for the flicker bars, shows 25.
		if (position == 0) {
			position = 1;
		}
		// The bar is identified by reference; the three checks are separate ifs, but only one can
		// match.
		if (seekBar == sbTimeBetweenFlicker) {
			// Only the displayed text is scaled; position 8 stores 8 and shows 200.
			tvCountBetweenFlash.setText(""+ position * 25);
			appPref.setIncomingCallTimeBetweenFlicker(context, position);
		}
		if (seekBar == sbTimeFlash) {
			// Flash time is shown unscaled, unlike the two flicker bars.
			tvTimeCall.setText(""+ position);
			appPref.setIncomingCallTimeFlash(context, position);
		}
		if (seekBar == sbTimeFlicker) {
			tvTimeFlashOn.setText(" "+ position * 25);
			appPref.setIncomingCallTimeFlicker(context, position);
		}
	}

	/**
	 * Required by SeekBar.OnSeekBarChangeListener; values are saved in onProgressChanged instead.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onPause() {
		// The pending start is dropped before the service is stopped, so the delayed runnable
		// cannot restart the flash after the fragment pauses.
		h.removeCallbacksAndMessages(null);
		context.stopService(startFlash);
		appPref.setTestFlashState(context, false);
		super.onPause();
	}

	/**
	 * Checks whether the flash can work. On success, it shows the incoming-call template's
	 * between-flicker and flicker times and the stored flash time. Otherwise, it shows the error
	 * description from CheckFlash. It is called after the test flag is set and before services are
	 * restarted.
	 */
	public void showDialogTestFlash() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		CheckFlash checkFlash = appPref.checkFlash(getActivity().getApplicationContext());
		if(checkFlash.isSuccessfull()) {
			FlashTemplate flashTemplate = appPref.getFlashTemplate(context, AppPreferences.TYPE_INCOMING_CALL, getActivity().getPackageName());
			adb.setTitle(getString(R.string.flash_active));
			adb.setMessage(getString(R.string.flash_test_info, ""+flashTemplate.getTimeBetweenFlicker(), ""+flashTemplate.getFlickerTime(), ""+appPref.getIncomingCallTimeFlash(context)));
			adb.setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Ends the test in the same order as onPause: cancel the pending start, stop
					// the service, then clear the flag.
					h.removeCallbacksAndMessages(null);
					context.stopService(startFlash);
					appPref.setTestFlashState(context, false);
				}
			});
		}else {
			adb.setTitle(getString(R.string.flash_will_not_work));
			adb.setMessage(getString(R.string.flash_not_work_because)+" " +checkFlash.generateErrorDescription());
			adb.setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs the same cleanup when the check failed, because the delayed start was
					// still scheduled.
					h.removeCallbacksAndMessages(null);
					context.stopService(startFlash);
					appPref.setTestFlashState(context, false);
				}
			});
		}
		adb.create().show();
	}
}
