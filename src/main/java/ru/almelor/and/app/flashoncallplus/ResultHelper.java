/*
 * Shows the result of the flash wizard from the int FLASH_MODE extra of the starting Intent. For
 * NOT_SUPPORT_FLASH it shows the not-supported layout and saves nothing. For each of the three
 * supported modes it shows the success layout and applies that mode right away with
 * settingsByMaster. From there the buttons can rate the app, open StartActivity, force
 * MODE_ALTERNATIVE2 and open StartActivity, restart the test through PreStartActivity, or email
 * the device details to support.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ResultHelper extends Activity {

	/**
	 * This is the key for the int mode extra, whose values are AppPreferences constants.
	 */
	public static final String FLASH_MODE = "flash_mode";
	
	LinearLayout llNotSupportLayout, llSupportLayout;
	ImageView ivIsSupported;
	TextView tvResultCongratulation, tvResultHelper, tvResultHelperStart;
	Button btnRateApp, btnStartApp, btnResultSendMail, 
		   btnResultErrorStart, btnResultNewTest;
	
	AppPreferences appPref = AppPreferences.getInstance();	
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_helper);
		
		context = getApplicationContext();
		initViews();
		
		Intent data = getIntent();
		
		// A missing extra (-1) finishes the screen; finish only schedules closing, so the switch
		// just breaks.
		switch (data.getIntExtra(FLASH_MODE, -1)) {
		case -1: finish(); break;
		
		// Not supported: only the views change, and no preference is saved here.
		case AppPreferences.NOT_SUPPORT_FLASH:
			ivIsSupported.setImageResource(R.drawable.not_support);
			tvResultHelper.setText(getString(R.string.master_result_no_support));
			llNotSupportLayout.setVisibility(View.VISIBLE);
			break;
			
		// The three supported cases differ only in the helper text and the mode passed to
		// settingsByMaster. That mode is applied as soon as the screen opens, before any button is
		// pressed.
		case AppPreferences.MODE_STANDARD:
			ivIsSupported.setImageResource(R.drawable.is_supported);
			tvResultCongratulation.setVisibility(View.VISIBLE);
			
			tvResultHelper.setText(getString(R.string.master_result_std1));
			llSupportLayout.setVisibility(View.VISIBLE);
			appPref.settingsByMaster(context, AppPreferences.MODE_STANDARD);
			break;
			
		case AppPreferences.MODE_ALTERNATIVE2:
			ivIsSupported.setImageResource(R.drawable.is_supported);
			tvResultCongratulation.setVisibility(View.VISIBLE);
			
			tvResultHelper.setText(getString(R.string.master_result_alt2));
			llSupportLayout.setVisibility(View.VISIBLE);
			appPref.settingsByMaster(context, AppPreferences.MODE_ALTERNATIVE2);
			break;
			
		case AppPreferences.MODE_CAMERA2_MODULE:
			ivIsSupported.setImageResource(R.drawable.is_supported);
			tvResultCongratulation.setVisibility(View.VISIBLE);
			
			tvResultHelper.setText(R.string.master_result_cam2);
			llSupportLayout.setVisibility(View.VISIBLE);
			appPref.settingsByMaster(context, AppPreferences.MODE_CAMERA2_MODULE);
			break;
		// Any other value changes no view and saves nothing.
		default: break;
		}
	}
	
	private void initViews(){
		// The light font is loaded from assets once and shared by the three text views.
		Typeface roboto = Typeface.createFromAsset(getAssets(), "RobotoLight.ttf");
		
		llNotSupportLayout = findViewById(R.id.llNotSupportLayout);
		llSupportLayout = findViewById(R.id.llSupportLayout);
		ivIsSupported = findViewById(R.id.ivIsSupported);
		tvResultCongratulation = findViewById(R.id.tvResultCongratulation);
		tvResultHelper = findViewById(R.id.tvResultHelper);
		tvResultHelperStart = findViewById(R.id.tvResultHelperStart);
		
		tvResultCongratulation.setTypeface(roboto);
		tvResultHelper.setTypeface(roboto);
		tvResultHelperStart.setTypeface(roboto);
		
		btnRateApp = findViewById(R.id.btnRateApp);
		btnStartApp = findViewById(R.id.btnStartApp);
		btnResultErrorStart = findViewById(R.id.btnResultErrorStart);
		btnResultNewTest = findViewById(R.id.btnResultNewTest);
		btnResultSendMail = findViewById(R.id.btnResultSendMail);
		
		btnRateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String appPackageName = getPackageName();
				// Opens the store page for this package through the market: scheme, and the web
				// page when no activity handles that scheme.
				Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				// NO_HISTORY drops the store screen from the back stack once the user leaves it.
				// NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task instead of on top of
				// this one. The web fallback sets none of these flags.
				intentGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						  				  Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
						  				  Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(intentGooglePlay);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		
		// Finishing here means Back from StartActivity does not return to this result screen.
		btnStartApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startActivityIntent = new Intent(ResultHelper.this, StartActivity.class);
				startActivity(startActivityIntent);
				finish();
			}
		});
		
		btnResultErrorStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This saves MODE_ALTERNATIVE2 whatever result was shown, then continues like the
				// start button.
				appPref.settingsByMaster(context, AppPreferences.MODE_ALTERNATIVE2);
				Intent startActivityIntent = new Intent(ResultHelper.this, StartActivity.class);
				startActivity(startActivityIntent);
				finish();
			}
		});
		
		btnResultNewTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the test over from PreStartActivity and closes this screen.
				Intent preStartActivityIntent = new Intent(ResultHelper.this, PreStartActivity.class);
				startActivity(preStartActivityIntent);
				finish();
			}
		});
		
		btnResultSendMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation first. Cancel has a null listener and only closes the
				// dialog, and the dialog can't be closed by Back or an outside tap.
				new AlertDialog.Builder(ResultHelper.this)
				.setMessage(R.string.auto_create_msg_info)
				.setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The three format arguments are the model, the device name and the SDK
						// level, in that order. The support_extra_wizard text is appended after
						// them.
						String deviceInfo = String.format(getString(R.string.msg_device_info), 
								  					Build.MODEL,
								  					Build.DEVICE,
								  					Build.VERSION.SDK);
						String msg = deviceInfo + getString(R.string.support_extra_wizard);
						
						Intent supportEmail = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type and the chooser offer email apps. If starting
						// the chooser throws ActivityNotFoundException, a short toast is shown
						// instead.
						supportEmail.setType("message/rfc822");
						supportEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
						supportEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_not_support_subject));
						supportEmail.putExtra(Intent.EXTRA_TEXT, msg);
						
						try {
							startActivity(Intent.createChooser(supportEmail, getString(R.string.select_mail_client)));
				        	
				        } catch (ActivityNotFoundException e) {
				            Toast.makeText(ResultHelper.this, R.string.not_mail_client, Toast.LENGTH_SHORT).show();
				        }
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(false)
				.create().show();
			}
		});
	}
}
