/*
 * Builds the main settings screen as a Fragment that reads every value from the shared
 * AppPreferences singleton, shows it in summary rows, and lets the user change it through
 * checkboxes, dialogs or separate activities. onCreateView inflates the layout, stores the view's
 * Context, binds the views in initViews and only then runs the set* helpers, since they all use
 * the bound fields. Most edits write the preference at once, refresh the matching summary text and
 * call updateIntent to broadcast INTENT_CHANGE_SETTINGS. The flash module is changed in another
 * activity, so onResume re-reads it when the user returns.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.custom_adapters.AdapterFlashSide;
import ru.almelor.and.app.flashoncallplus.objects.DeviceInfo;
import ru.almelor.and.app.flashoncallplus.objects.FlashSide;
import ru.almelor.and.app.flashoncallplus.objects.InstructionYoutube;

public class SettingsMain extends Fragment
		implements OnCheckedChangeListener {

	/**
	 * Process-wide preference holder; every read and write below passes the fragment's context to
	 * it.
	 */
	AppPreferences appPref = AppPreferences.getInstance();

	Context context;
	Resources res;
	Typeface tfRobotoMedium;

	TextView tvUseRingerModesTitle,
			tvChangeFlashModeTitle,
			tvTitleTimeNotFlash,
			tvInfoTimeNotFlash,
			tvClickToSetMinLevel,
			tvDisableFlashIfLevel,
			tvFlashSoundMode,
			tvFlashFacing,
			tvFlashBackground;

	LinearLayout llSetTimeWorkFlash,
			llSetMinLevelBattery,
			llItemFlashSide,
			llItemFlashSoundMode,
			llItemFlashBackground,
			llItemFlashModule;

	CheckBox chbTimeWorkFlash, chbLevelBattery;

	/**
	 * Held as fields so that listeners created before the dialog object exists can still close it.
	 * They are assigned right after the listeners are set, and before any click can arrive.
	 */
	Dialog dialogSelectSide, dialoglevelBattery;

	ImageView ivFlashFacing;
	/**
	 * Pending seek bar value for the low-battery dialog. It lives between onProgressChanged and
	 * the Save click and is only stored when Save is pressed.
	 */
	int newLevelBattery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_settings, container,
				false);
		// Taken from the inflated view and reused by every helper and listener for preferences,
		// resources and broadcasts.
		context = v.getContext();
		res = context.getResources();
		// Must run before the set* calls below, which dereference the view fields that initViews
		// fills in.
		initViews(v);
		setFlashSide();
		setRingerMode();
		setModuleTitle();
		setMinLevelInfo();
		setTimeWorkFlash();
		return v;
	}

	/**
	 * The checked state is set before the listener is attached, so showing the saved value does
	 * not fire onCheckedChanged, write the preference back or send a broadcast.
	 */
	private void setTimeWorkFlash() {
		chbTimeWorkFlash.setChecked(appPref.isStateSwitchTimeNotFlash(context));
		chbTimeWorkFlash.setOnCheckedChangeListener(this);
	}

	private void setMinLevelInfo() {
		// The stored level is turned into a string and passed as the format argument of the
		// resource text.
		tvDisableFlashIfLevel.setText(getString(R.string.off_flash_if_battery_level,
				"" + appPref.getMinLevelBatteryForFlash(context)));
		chbLevelBattery.setChecked(appPref.isStateSwitchLowBattery(context));
		chbLevelBattery.setOnCheckedChangeListener(this);		
	}

	private void setModuleTitle() {
		// A stored code that matches none of the three cases leaves moduleDescr empty, so the
		// title is formatted with a blank module name.
		int moduleCode = appPref.getFlashMode(context);
		String moduleDescr = "";
		switch (moduleCode) {
			case AppPreferences.MODE_STANDARD:
				moduleDescr = getString(R.string.module_flash_std1);
				break;
			case AppPreferences.MODE_ALTERNATIVE2:
				moduleDescr = getString(R.string.module_flash_alt2);
				break;
			case AppPreferences.MODE_CAMERA2_MODULE:
				moduleDescr = getString(R.string.module_flash_cam2);
				break;
		}
		tvChangeFlashModeTitle.setText(String.format(getString(R.string.selected_module_flash_info), moduleDescr));
	}

	private void setRingerMode() {
		tvFlashSoundMode.setText(getSoundModeInfo());
	}

	private void setFlashSide() {
		// The FlashSide object supplies both the string resource id for the side name and the icon
		// resource for the image.
		FlashSide side = appPref.getFlashFacing(context);
		tvFlashFacing.setText(getString(R.string.flash_camera)+" "
                +getString(side.getItemTitleId()));
		ivFlashFacing.setImageResource(side.getResIcon());
	}

	private void initViews(View v) {
		// A new Typeface is loaded from the activity's assets on each onCreateView. It is reused
		// for the titles here and in the dialogs.
		tfRobotoMedium = Typeface.createFromAsset(getActivity().getAssets(),
				"RobotoMedium.ttf");
		
		tvUseRingerModesTitle = v.findViewById(R.id.tvUseRingerModesTitle);
		tvChangeFlashModeTitle = v.findViewById(R.id.tvChangeFlashModeTitle);
		tvTitleTimeNotFlash = v.findViewById(R.id.tvTitleTimeNotFlash);
		tvInfoTimeNotFlash = v.findViewById(R.id.tvInfoTimeNotFlash);
		tvClickToSetMinLevel = v.findViewById(R.id.tvClickToSetMinLevel);
		tvDisableFlashIfLevel = v.findViewById(R.id.tvDisableFlashIfLevel);
		tvFlashFacing = v.findViewById(R.id.tvFlashFacing);
		tvFlashSoundMode =v.findViewById(R.id.tvFlashSoundMode);
		tvFlashBackground = v.findViewById(R.id.tvFlashBackground);

		chbTimeWorkFlash = v.findViewById(R.id.chbTimeWorkFlash);
		chbLevelBattery = v.findViewById(R.id.chbLevelBattery);
		

		llSetTimeWorkFlash = v.findViewById(R.id.llSetTimeWorkFlash);
		llSetMinLevelBattery = v.findViewById(R.id.llSetMinLevelBattery);
		llItemFlashSide = v.findViewById(R.id.llItemFlashSide);
		llItemFlashSoundMode = v.findViewById(R.id.llItemFlashSoundMode);
		llItemFlashBackground = v.findViewById(R.id.llItemFlashBackground);
		llItemFlashModule = v.findViewById(R.id.llItemFlashModule);

		ivFlashFacing = v.findViewById(R.id.ivFlashFacing);

		tvUseRingerModesTitle.setTypeface(tfRobotoMedium);
		tvChangeFlashModeTitle.setTypeface(tfRobotoMedium);
		tvTitleTimeNotFlash.setTypeface(tfRobotoMedium);
		tvDisableFlashIfLevel.setTypeface(tfRobotoMedium);
		tvFlashFacing.setTypeface(tfRobotoMedium);
		tvFlashBackground.setTypeface(tfRobotoMedium);
		

		// All six rows share one listener, which picks the action from the clicked view's id.
		llSetTimeWorkFlash.setOnClickListener(listenerLL);
		llSetMinLevelBattery.setOnClickListener(listenerLL);
		llItemFlashModule.setOnClickListener(listenerLL);
		llItemFlashSide.setOnClickListener(listenerLL);
		llItemFlashSoundMode.setOnClickListener(listenerLL);
		llItemFlashBackground.setOnClickListener(listenerLL);

	}

	/**
 ********************************************************************************
 * Listeners & Dialogs
 ********************************************************************************
 */

	OnClickListener listenerLL = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dialog rows open in place. The module and working-time rows start separate
			// activities. Any other id does nothing.
			switch (v.getId()) {
			case R.id.llItemFlashSoundMode:
				openDialogRingerMode();
				break;
			case R.id.llItemFlashSide:
				openDialogSelectFlashSide();
				break;
			case R.id.llSetMinLevelBattery:				
				openDialogSetMinValue();
				break;
			case R.id.llItemFlashBackground:
				openDialogFlashBackgroundMode();
				break;
			case R.id.llItemFlashModule:
                // The summary for this row is refreshed in onResume when the user comes back from
                // this activity.
                startActivity(new Intent(getActivity(), ActivityFlashModule.class));
                break;
			case R.id.llSetTimeWorkFlash:
				Intent i = new Intent(getActivity(), TimeWorkFlashActivity.class);
				startActivity(i);
				break;
			}
		}
	};

	private void openDialogSetMinValue() {
		AlertDialog.Builder dialogLowBatterySet = new AlertDialog.Builder(getActivity());

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_low_battery, null);

		SeekBar sbLevelBattery = v.findViewById(R.id.sbLevelBattery);
		Button btnSaveNewLevelBattery = v.findViewById(R.id.btnSaveNewLevelBattery);
		final TextView tvTitleLowBatterySet = v.findViewById(R.id.tvTitleLowBatterySet);

		tvTitleLowBatterySet.setTypeface(tfRobotoMedium);

		int minLevelBattery = appPref.getMinLevelBatteryForFlash(context);

		// The dialog never shows a level below 1. For example, a stored 0 is displayed as 1, and
		// saving without moving the bar then stores 1.
		if (minLevelBattery<1) {
			minLevelBattery = 1;
		}
		sbLevelBattery.setProgress(minLevelBattery);
		tvTitleLowBatterySet.setText(String.format(getString(R.string.not_flash_on_if_charger_less),
				"" + minLevelBattery));
		// Seeded with the shown value so that pressing Save without dragging stores it, and not a
		// value left over from an earlier dialog.
		newLevelBattery = minLevelBattery;

		sbLevelBattery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				newLevelBattery = progress;
				// The same clamp as above: dragging the bar to 0 shows and keeps 1.
				if (newLevelBattery == 0) {
					newLevelBattery = 1;
				}
				tvTitleLowBatterySet.setText(String.format(getString(R.string.not_flash_on_if_charger_less),
						"" + newLevelBattery));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		btnSaveNewLevelBattery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The value is persisted and then read back, so the summary row shows what was
				// actually stored.
				appPref.setMinLevelBatteryForFlash(context, newLevelBattery);

				tvDisableFlashIfLevel.setText(getString(R.string.off_flash_if_battery_level,
						"" + appPref.getMinLevelBatteryForFlash(context)));

				updateIntent();

				// The dialog field was assigned when the dialog was created, before this button
				// could be clicked.
				dialoglevelBattery.cancel();
			}
		});

		dialogLowBatterySet.setView(v);

		dialoglevelBattery = dialogLowBatterySet.create();
		dialoglevelBattery.show();
	}

	/**
	 * Confirmation dialog: only Yes starts RedefineFlashModuleActivity. Cancel has a null
	 * listener, so the dialog just closes.
	 */
	private void openDialogChangemodule() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.identify_module_flash)
		.setMessage(R.string.identify_module_flash_warn_info)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(getActivity(), RedefineFlashModuleActivity.class);
				startActivity(i);
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.create().show();
	}

	private void openDialogFlashBackgroundMode() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_flash_background, null);

		Button btnSetBackground = v.findViewById(R.id.btnSetBackground);
		Button btnYoutubeExample = v.findViewById(R.id.btnYoutubeExample);
        final TextView tvFlashBackgroundTools = v.findViewById(R.id.tvFlashBackgroundTools);

		final DeviceInfo deviceInfo = new DeviceInfo(context);

		// The settings shortcut is only made visible and wired when the device info reports a
		// known solution. Otherwise the button keeps its visibility from the layout.
		if (deviceInfo.isKnowSolution()) {
			btnSetBackground.setVisibility(View.VISIBLE);
			btnSetBackground.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
                    deviceInfo.openSettings(getActivity());
				}
			});
		}

        tvFlashBackgroundTools.setText(deviceInfo.getToolsDescription());

		btnYoutubeExample.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                // The video id comes from the device info, so each device can get its own example.
                InstructionYoutube.watchYoutubeVideo(context, deviceInfo.getIDVideoExample());
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.battery_saved_title)
				.setView(v);
		dialog.create().show();
	}


	private void openDialogRingerMode() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_ringer_mode, null);
		CheckBox modeNormal = v.findViewById(R.id.checkBoxNormal);
		CheckBox modeVibrate = v.findViewById(R.id.checkBoxVibrate);
		CheckBox modeSilent = v.findViewById(R.id.checkBoxSilent);
		Button btnYoutube = v.findViewById(R.id.btnYoutubeExample);

		// The boxes are filled before their listeners are attached, so opening the dialog writes
		// nothing and sends no broadcast.
		modeNormal.setChecked(appPref.isRingerModeNormal(context));
		modeVibrate.setChecked(appPref.isRingerModeVibrate(context));
		modeSilent.setChecked(appPref.isRingerModeSilent(context));

		modeNormal.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle saves at once, rebuilds the summary text through getSoundModeInfo
				// and broadcasts. The dialog has no save button.
				appPref.setRingerModeNormal(context, isChecked);
				setRingerMode();
				updateIntent();
			}
		});
		modeVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appPref.setRingerModeVibrate(context, isChecked);
				setRingerMode();
				updateIntent();
			}
		});
		modeSilent.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				appPref.setRingerModeSilent(context, isChecked);
				setRingerMode();
				updateIntent();
			}
		});

		modeNormal.setTypeface(tfRobotoMedium);
		modeVibrate.setTypeface(tfRobotoMedium);
		modeSilent.setTypeface(tfRobotoMedium);

		btnYoutube.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                InstructionYoutube.watchYoutubeVideo(context, InstructionYoutube.MENU_RINGER_MODE);
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
		.setView(v);
		dialog.create().show();
	}

	private void openDialogSelectFlashSide() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_select_flash_side, null);
		ListView lvSelectFlashSide = v.findViewById(R.id.lvSelectFlashSide);
		Button btnYoutubeExample = v.findViewById(R.id.btnYoutubeExample);
		btnYoutubeExample.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                InstructionYoutube.watchYoutubeVideo(context, InstructionYoutube.MENU_FLASH_SIDE);
			}
		});

		// Three options in a fixed order: back, front, both. The adapter and the click handler
		// both index into this same list.
		final ArrayList<FlashSide> listFlashSide = new ArrayList<FlashSide>();
		listFlashSide.add(new FlashSide(AppPreferences.FLASH_SIDE_BACK));
		listFlashSide.add(new FlashSide(AppPreferences.FLASH_SIDE_FRONT));
		listFlashSide.add(new FlashSide(AppPreferences.FLASH_SIDE_BOTH));

		AdapterFlashSide adapter = new AdapterFlashSide(context,
				R.layout.item_simple_menu, listFlashSide);
		lvSelectFlashSide.setAdapter(adapter);

		lvSelectFlashSide.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The choice is made on the side id of the clicked item rather than on its
				// position.
				switch (listFlashSide.get(position).getIdSide()) {
				case AppPreferences.FLASH_SIDE_BACK:
					appPref.setFlashFacing(context, AppPreferences.FLASH_SIDE_BACK);
					setFlashSide();
					dialogSelectSide.dismiss();
					break;
				case AppPreferences.FLASH_SIDE_FRONT:
					// Front is only accepted when checkFlashFront passes. Otherwise a warning is
					// shown, nothing is saved, and the selection dialog stays open.
					if (appPref.checkFlashFront(context)) {
						appPref.setFlashFacing(context, AppPreferences.FLASH_SIDE_FRONT);
						setFlashSide();
						dialogSelectSide.dismiss();
					} else {
						new AlertDialog.Builder(getActivity())
						.setMessage(R.string.flash_facing_disable_flash)
						.setPositiveButton(getString(R.string.ok_caps),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).create().show();
					}
					break;
				case AppPreferences.FLASH_SIDE_BOTH:
					// Both sides need the same front-flash check. On success the choice is saved,
					// an info dialog is shown, and the selector is dismissed.
					if (appPref.checkFlashFront(context)) {
						appPref.setFlashFacing(context, AppPreferences.FLASH_SIDE_BOTH);
						setFlashSide();
						new AlertDialog.Builder(context)
						.setMessage(R.string.both_flash_info)
						.setPositiveButton(R.string.ok_caps, null).create().show();
						dialogSelectSide.dismiss();
					} else {
						new AlertDialog.Builder(getActivity())
						.setMessage(R.string.flash_facing_disable_flash)
						.setPositiveButton(getString(R.string.ok_caps),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).create().show();
					}
					break;
				}
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
		.setView(v);
		// Stored before show(), so the item listener above can dismiss it.
		dialogSelectSide = dialog.create();
		dialogSelectSide.show();
	}

	/**
	 * Joins the enabled ringer modes, in the order normal, vibrate, silent, with ", " between
	 * them. The separator is added only when earlier text exists (length above 1). For example,
	 * normal plus silent gives the two labels separated by a comma, formatted into
	 * ringer_isselected_info. If no mode is enabled, the text is mode_ringer_not_secleted.
	 */
	String getSoundModeInfo() {
		boolean isModeSilent = appPref.isRingerModeSilent(context);
		boolean isModeVibrate = appPref.isRingerModeVibrate(context);
		boolean isModeNormal = appPref.isRingerModeNormal(context);
		StringBuilder ringerSL = new StringBuilder();
		if (isModeNormal) {
			ringerSL.append(getString(R.string.mode_normal));
		}
		if (isModeVibrate) {
			if (ringerSL.length()>1) {
				ringerSL.append(", ");
			}
			ringerSL.append(getString(R.string.mode_vibrate));
		}
		if (isModeSilent) {
			if (ringerSL.length()>1) {
				ringerSL.append(", ");
			}
			ringerSL.append(getString(R.string.mode_silent));
		}
		if (ringerSL.length()==0) {
			return getString(R.string.mode_ringer_not_secleted);
		} else {
			return String.format(getString(R.string.ringer_isselected_info), ringerSL.toString());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Shared by both summary checkboxes. It broadcasts for either one, then matches buttonView
		// by reference to decide which preference to write.
		updateIntent();
		if (buttonView==chbTimeWorkFlash) {
			appPref.setStateSwitchTimeNotFlash(context, isChecked);
		}
		if (buttonView==chbLevelBattery) {
			appPref.setStateSwitchLowBattery(context, isChecked);

		}
	}

	// Broadcasts that the settings were changed
	private void updateIntent() {
		// Sends a broadcast with only the action and no extras. Receivers have to read any changed
		// values from the preferences themselves.
		Intent intentResume = new Intent(AppPreferences.INTENT_CHANGE_SETTINGS);
		context.sendBroadcast(intentResume);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up a module choice made in ActivityFlashModule, because onCreateView does not run
		// again when the user returns.
		setModuleTitle();
	}
}
