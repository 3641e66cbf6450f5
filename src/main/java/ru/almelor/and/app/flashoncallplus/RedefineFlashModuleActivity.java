/*
 * Walks the user through a test of each way of switching on the flash and reports which one
 * worked. The standard mode is tested first, then the alternative mode, and on API 23 or newer a
 * Camera2 mode that uses StartFlashNew23. Each test saves the mode with setFlashMode and runs a
 * test service for 5 seconds. It then stops the service and asks a yes/no question. A yes stores
 * the tested mode in flashModeResult and calls showResult, while a no moves to the next test.
 * Every screen is drawn by layoutSettings from a WizardStep, and each step method sets new
 * listeners on the buttons it uses.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.almelor.and.app.flashoncallplus.master_setting.WizardStep;
import ru.almelor.and.app.flashoncallplus.master_setting.WizardStepFactory;

/**
 * Модуль для определения корректного выбора настройки включения вспышки.
 * Последовательно проверяет стандартный и альтернативный режимы включения вспышки,
 * для API>22 дополнительно предоставляет возможность проверить режим Camera2.
 */

public class RedefineFlashModuleActivity extends Activity {

	/**
	 * layoutSettings maps the step flags onto these buttons: Next or Yes shows btnMasterLeft, Ok
	 * or Start shows btnMaster, and No shows btnMasterRight.
	 */
	Button btnMasterLeft, btnMaster, btnMasterRight;
	TextView tvMasterTitle, tvMasterInfo, tvMasterInfoWaiting, tvMasterDescription;
	LinearLayout llOneButton, llTwoButton, llInfo, llWaitingInfo;
	ImageView ivMasterIcon, ivIconInfo, ivIconWaiting;
	
	/**
	 * Builds the WizardStep for a step constant, and layoutSettings reads from it on every screen
	 * change.
	 */
	WizardStepFactory masterSettings;
	
	Context context;
	PermissionsApp permission;
	
	AppPreferences appPref = AppPreferences.getInstance();
	
	/**
	 * Every path that reaches showResult assigns this field first, so the dialog always shows the
	 * answer the user just gave.
	 */
	private int flashModeResult = AppPreferences.MODE_ALTERNATIVE2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_setting_helper);
		
		context = getApplicationContext();
		
		masterSettings = new WizardStepFactory(context);
		permission = new PermissionsApp(context);
		initViews();
		// Each step method redraws the screen and sets new click listeners on its buttons, so a
		// button never keeps the handler from an earlier step.
		stepStandardMode();
	}
	
	private void stepStandardMode(){	
		
		layoutSettings(WizardStep.STEP_CHECK_STANDARD_MODE);
		
		btnMaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The test screen is shown first, then MODE_STANDARD is saved before StartFlashNew
				// is started with the TYPE_TEST extra.
				layoutSettings(WizardStep.STEP_TEST_STANDARD);
				
				appPref.setFlashMode(context, AppPreferences.MODE_STANDARD);
				final Intent startFlash = new Intent(RedefineFlashModuleActivity.this, StartFlashNew.class);
				startFlash.putExtra("type",
					AppPreferences.TYPE_TEST);
				context.startService(startFlash);
				
				// The Handler is made on the UI thread inside the click, so after 5000 ms the
				// runnable runs there, stops the test service and goes on to the yes/no question.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.stopService(startFlash);
						stepIsWorkFlashStandard();
					}
				}, 5000L);
			}
		});
	}
	
	private void stepIsWorkFlashStandard(){
		layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
		
		// Yes keeps the standard mode as the result, and No moves on to the alternative test.
		btnMasterLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flashModeResult = AppPreferences.MODE_STANDARD;
				showResult();
			}
		});
		
		btnMasterRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stepCheckAlterMode();
			}
		});
	}
	
	private void stepCheckAlterMode(){
		layoutSettings(WizardStep.STEP_CHECK_ALTER2);
		
		btnMaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent startFlash = new Intent(RedefineFlashModuleActivity.this, StartFlashNew.class);
				
				// The flow matches the standard test, but here the service starts before the test
				// screen is drawn, and the mode is still saved before the start.
				appPref.setFlashMode(context, AppPreferences.MODE_ALTERNATIVE2);
				startFlash.putExtra("type",
						AppPreferences.TYPE_TEST);
				context.startService(startFlash);
				layoutSettings(WizardStep.STEP_TEST_ALTER2);
				
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.stopService(startFlash);
						stepIsWorkFlashAlter();
					}
				}, 5000L);				
			}
		});
	}
	
	private void stepIsWorkFlashAlter(){
		layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
		
		// The listeners set in stepIsWorkFlashStandard are replaced here, so Yes now records
		// MODE_ALTERNATIVE2.
		btnMasterLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flashModeResult = AppPreferences.MODE_ALTERNATIVE2;
				showResult();
			}
		});
		
		btnMasterRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SDK_INT > 22 means API 23 or newer. On API 22 or lower there is no further test,
				// and a No ends the wizard with NOT_SUPPORT_FLASH.
				if(Build.VERSION.SDK_INT > 22){
					stepCamera2ModuleMode();
				}else{
					flashModeResult = AppPreferences.NOT_SUPPORT_FLASH;
					showResult();
				}
			}
		});
	}
	
	private void stepCamera2ModuleMode(){
		layoutSettings(WizardStep.STEP_CHECK_CAMERA2_MODE);
		
		btnMaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutSettings(WizardStep.STEP_TEST_CAMERA2_MODE);
				
				appPref.setFlashMode(context, AppPreferences.MODE_CAMERA2_MODULE);
				// The Camera2 test starts StartFlashNew23 rather than StartFlashNew, after saving
				// MODE_CAMERA2_MODULE.
				final Intent startFlash = new Intent(RedefineFlashModuleActivity.this, StartFlashNew23.class);
				startFlash.putExtra("type",AppPreferences.TYPE_TEST);
				context.startService(startFlash);
				
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.stopService(startFlash);
						stepIsWorkFlashModuleMode();
					}
				}, 5000L);
				
			}
		});
	}
	
	private void stepIsWorkFlashModuleMode(){
		layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
		
		btnMasterLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				flashModeResult = AppPreferences.MODE_CAMERA2_MODULE;
				showResult();
			}
		});
		
		btnMasterRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This is the last mode to try, so a No here ends with NOT_SUPPORT_FLASH.
				flashModeResult = AppPreferences.NOT_SUPPORT_FLASH;
				showResult();
			}
		});
	}
	
	/**
	 * Hides every optional view first, then fills in all the texts and shows only the views whose
	 * flags are set. Because of that first pass, nothing the previous step made visible carries
	 * over.
	 */
	private void layoutSettings(int step){
		WizardStep stepLayout = masterSettings.getWizardStep(step);

		llInfo.setVisibility(View.GONE);
		llWaitingInfo.setVisibility(View.GONE);
		tvMasterTitle.setVisibility(View.GONE);
		tvMasterDescription.setVisibility(View.GONE);
		btnMasterLeft.setVisibility(View.GONE);
		btnMaster.setVisibility(View.GONE);
		btnMasterRight.setVisibility(View.GONE);
		
		ivMasterIcon.setImageResource(stepLayout.getIconMsg());
		tvMasterTitle.setText(stepLayout.getTitle());
		tvMasterInfo.setText(stepLayout.getInfo());
		tvMasterInfoWaiting.setText(stepLayout.getInfoWaiting());
		tvMasterDescription.setText(stepLayout.getDescription());
		
		btnMaster.setText(stepLayout.getBtnOne());
		btnMasterLeft.setText(stepLayout.getBtnLeft());
		btnMasterRight.setText(stepLayout.getBtnRight());
		
		if(stepLayout.isInfo()) llInfo.setVisibility(View.VISIBLE);
		if(stepLayout.isInfoWaiting()) llWaitingInfo.setVisibility(View.VISIBLE);
		if(stepLayout.isTitle()) tvMasterTitle.setVisibility(View.VISIBLE);
		if(stepLayout.isDescription()) tvMasterDescription.setVisibility(View.VISIBLE);
		if(stepLayout.isShowButtonNext()) btnMasterLeft.setVisibility(View.VISIBLE);
		if(stepLayout.isShowButtonOk()) btnMaster.setVisibility(View.VISIBLE);
		// Two flags can open the same button, so btnMaster shows if either Ok or Start is set, and
		// btnMasterLeft shows if either Next or Yes is set.
		if(stepLayout.isShowButtonStart()) btnMaster.setVisibility(View.VISIBLE);
		if(stepLayout.isShowButtonYes()) btnMasterLeft.setVisibility(View.VISIBLE);
		if(stepLayout.isShowButtonNo()) btnMasterRight.setVisibility(View.VISIBLE);
	}
	
	private void showResult(){	
		// If flashModeResult matched no case, the dialog would show this empty message.
		String info = "";
		switch (flashModeResult) {
			case AppPreferences.MODE_STANDARD:
				info = getString(R.string.remaster_result_std1);
				break;
			
			case AppPreferences.MODE_ALTERNATIVE2:
				info = getString(R.string.remaster_result_alt2);
				break;
				
			case AppPreferences.MODE_CAMERA2_MODULE:
				info = getString(R.string.remaster_result_cam2);
				break;
				
			case AppPreferences.NOT_SUPPORT_FLASH:
				info = getString(R.string.remaster_result_not_support);
				break;
	
			default:
				break;
		}
		
		// This only shows text and writes no preference, so the saved flash mode stays the last
		// one a test step stored. Because the dialog can't be cancelled, OK is the only way to
		// close it, and OK finishes the activity.
		new AlertDialog.Builder(RedefineFlashModuleActivity.this)
			.setMessage(info)
			.setCancelable(false)
			.setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create().show();
		}
		
	/**
	 * This must run before the first layoutSettings call, since that method uses the views found
	 * here.
	 */
	private void initViews(){
		ivMasterIcon = findViewById(R.id.ivMasterIcon);
		ivIconInfo = findViewById(R.id.ivIconInfo);
		ivIconWaiting = findViewById(R.id.ivIconWaiting);
		tvMasterTitle = findViewById(R.id.tvMasterTitle);
		tvMasterInfo = findViewById(R.id.tvMasterInfo);
		tvMasterInfoWaiting = findViewById(R.id.tvMasterInfoWaiting);
		tvMasterDescription = findViewById(R.id.tvMasterDescription);
		llInfo = findViewById(R.id.llInfo);
		llWaitingInfo = findViewById(R.id.llWaitingInfo);
		llOneButton = findViewById(R.id.llOneButton);
		llTwoButton = findViewById(R.id.llTwoButton);
		btnMaster = findViewById(R.id.btnMaster);
		btnMasterLeft = findViewById(R.id.btnMasterLeft);
		btnMasterRight = findViewById(R.id.btnMasterRight);
		
		ivIconInfo.setImageResource(R.drawable.master_info);
		ivIconWaiting.setImageResource(R.drawable.master_wait);
		
		Typeface roboto = Typeface.createFromAsset(getAssets(), "RobotoLight.ttf");
		Typeface roboto_medium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");
		
		tvMasterTitle.setTypeface(roboto);
		tvMasterDescription.setTypeface(roboto);
		tvMasterInfo.setTypeface(roboto);
		tvMasterInfoWaiting.setTypeface(roboto_medium);
	}
}
