/*
 * Full-screen dialog that creates, edits or deletes the flash settings stored for one installed
 * app, chosen by the package name given to display. onCreateView looks up any existing
 * AppWithFlash and the AppInstall record in DatabaseHelper, then fills three seek bars and a chip
 * group of event keywords either from the stored record or from defaults. Listeners copy each
 * change into fields and clear isSaveEdit. Save writes those fields back as a new or changed
 * record, delete removes it, and both notify the OnDialogUpdateListener and dismiss. Pressing back
 * with unsaved changes asks for confirmation first.
 */
package ru.almelor.and.app.flashoncallplus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.AppInstall;
import ru.almelor.and.app.flashoncallplus.EventOtherApp;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.AppWithFlash;
import ru.almelor.and.app.flashoncallplus.DatabaseHelper;
import ru.almelor.and.app.flashoncallplus.EventsFactory;

public class DialogSetFlashOtherApp extends DialogFragment {

    public static final String TAG = "dialog_set_flash_other";

    SeekBar sbCountFlash, sbTimeFlicker, sbTimeBetweenFlicker;
    TextView tvAppName, tvSBCount, tvSBCountTitle, tvInfoSelectEventFromFlow, tvSBTimeFlicker;
    TextView tvSBTimeFlickerTitle, tvTimeBetweenFlickerTitle, tvSBTimeBetweenFlicker;
    ImageView ivAppIcon;
    Button btnDialogEditSave, btnDialogEditDel;
    DatabaseHelper mHelper;
    AppWithFlash mAppWithFlash;
    AppInstall appInstall;
    /**
     * Current values in seek bar units; the two time values are shown multiplied by 25, the count
     * is shown as is. Listeners keep each at 1 or more.
     */
    int countFlicker, timeFlicker, timeBetweenFlicker;
    EventsFactory eventsFactory;
    /**
     * Key for both database lookups, the icon lookup and nothing else; set by the constructor
     * before onCreateView runs.
     */
    String packageName = "";
    ChipGroup chipGroupTags;
    CheckBox chbSwitchOtherServices;
    /**
     * Ids of the selected event keywords; replaced by the stored record's list when editing,
     * changed by chip clicks, and saving requires at least one entry.
     */
    ArrayList<Integer> listNewKeywords = new ArrayList<>();
    private OnDialogUpdateListener dialogUpdateListener;
    /**
     * False after any seek bar or chip change, true after a save or a confirmed back; the back
     * handler reads it to decide whether to ask first.
     */
    boolean isSaveEdit = true;
    /**
     * Stays true only when onCreateView finds no stored record for the package; it decides between
     * add and change on save and hides the delete button.
     */
    boolean isNew = true;

    public DialogSetFlashOtherApp(String packageName, OnDialogUpdateListener dialogUpdateListener) {
        this.packageName = packageName;
        this.dialogUpdateListener = dialogUpdateListener;
    }

    public interface OnDialogUpdateListener {
        void onUpdate();
    }

    /**
     * Entry point: builds the dialog with its package and listener and shows it under TAG.
     */
    public static DialogSetFlashOtherApp display(FragmentManager fragmentManager, String packageName, OnDialogUpdateListener listener) {
        DialogSetFlashOtherApp exampleDialog = new DialogSetFlashOtherApp(packageName, listener);
        exampleDialog.show(fragmentManager, TAG);
        return exampleDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme works together with onStart, which stretches the window to fill
        // the screen.
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.AppTheme_FullScreenDialog;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog subclass is returned so the back key can be intercepted while edits are
        // unsaved.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // On "yes" the flag is set, the listener is notified and onBackPressed runs again,
                // now taking the else branch that closes the dialog. On "no" nothing changes and
                // the dialog stays open.
                if (!isSaveEdit) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.error_not_save_settings);
                    builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                        isSaveEdit = true;
                        if (dialogUpdateListener != null) dialogUpdateListener.onUpdate();
                        onBackPressed();
                    }).setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> {
                    });
                    AlertDialog ad = builder.create();
                    ad.show();
                } else {
                    if (dialogUpdateListener != null) dialogUpdateListener.onUpdate();
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        //safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The layout is applied in onStart because the dialog and its window already exist by
            // then.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_edit_flashapp_prem, container, false);

        initViews(view);
        mHelper = DatabaseHelper.getInstance(getContext());
        eventsFactory = EventsFactory.getInstance(getContext());
        mAppWithFlash = mHelper.getAppWithFlash(packageName);
        appInstall = mHelper.getAppInstall(packageName);

        // Whether a stored record exists for this package decides between create and edit mode for
        // the whole dialog.
        if (mAppWithFlash != null) isNew = false;

        if (isNew) {
            btnDialogEditDel.setVisibility(View.GONE);
            // New entries start at count 3, flicker 3 and gap 10, shown as "3", "75" and "250".
            countFlicker = 3;
            timeFlicker = 3;
            timeBetweenFlicker = 10;
        } else {
            listNewKeywords = mAppWithFlash.getListKeywords();
            countFlicker = mAppWithFlash.getCountflash();
            timeFlicker = mAppWithFlash.getTimeflicker();
            timeBetweenFlicker = mAppWithFlash.getTimebetweenflicker();
        }

        // Chips are built only after listNewKeywords holds the stored ids, so saved keywords
        // appear selected.
        addButtonsKeyword();

        tvAppName.setText(appInstall.getAppName());
        Drawable icon = getIconByPackage(packageName);
        // A null icon means the package is no longer installed, so the placeholder image is shown.
        if (icon != null) ivAppIcon.setImageDrawable(icon);
        else ivAppIcon.setImageResource(R.drawable.removed_app);

        tvSBCount.setText(countFlicker + "");
        // Example: timeFlicker 4 is shown as "100".
        tvSBTimeFlicker.setText(timeFlicker * 25 + "");
        tvSBTimeBetweenFlicker.setText(timeBetweenFlicker * 25 + "");

        // Each initial progress is set before its listener is attached, so loading values does not
        // clear isSaveEdit.
        sbCountFlash.setProgress(countFlicker);
        sbCountFlash.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A bar dragged to 0 stores and shows 1 while the bar itself stays at 0; the two
                // time bars do the same, showing "25".
                countFlicker = progress == 0 ? 1 : progress;
                tvSBCount.setText(countFlicker + "");
                isSaveEdit = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbTimeFlicker.setProgress(timeFlicker);
        sbTimeFlicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeFlicker = progress == 0 ? 1 : progress;
                tvSBTimeFlicker.setText(timeFlicker * 25 + "");
                isSaveEdit = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbTimeBetweenFlicker.setProgress(timeBetweenFlicker);
        sbTimeBetweenFlicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeBetweenFlicker = progress == 0 ? 1 : progress;
                tvSBTimeBetweenFlicker.setText(timeBetweenFlicker * 25 + "");
                isSaveEdit = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return view;
    }

    /**
     * Returns null when PackageManager does not know the package; the caller then uses the
     * placeholder icon.
     */
    private Drawable getIconByPackage(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Adds one chip per keyword from EventsFactory. In edit mode a chip starts selected with white
     * text when its id is in listNewKeywords.
     */
    private void addButtonsKeyword() {
        ArrayList<EventOtherApp> listKeyword = eventsFactory.getListKeyword();
        for (int i = 0; i < listKeyword.size(); i++) {
            Chip chip = new Chip(chipGroupTags.getContext(), null, R.attr.CustomChipChoice);
            chip.setText(listKeyword.get(i).getName());
            int nowKeywordId = listKeyword.get(i).getId();
            if (!isNew) {
                for (int j = 0; j < listNewKeywords.size(); j++) {
                    // nowKeywordId is an int, so the Integer from the list is unboxed and ==
                    // compares values.
                    if (listNewKeywords.get(j) == nowKeywordId) {
                        chip.setSelected(true);
                        chip.setTextColor(Color.WHITE);
                    }
                }
            }
            // Each click toggles membership: an id already in the list is removed and the chip
            // turns unselected with black text, otherwise the id is added and the chip turns
            // selected with white text. The local isNew only means the id was not found.
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSaveEdit = false;
                    boolean isNew = true;
                    if (listNewKeywords != null) {
                        for (int i = 0; i < listNewKeywords.size(); i++) {
                            if (listNewKeywords.get(i) == nowKeywordId) {
                                chip.setSelected(false);
                                chip.setTextColor(Color.BLACK);
                                listNewKeywords.remove(i);
                                isNew = false;
                            }
                        }
                    }
                    if (isNew) {
                        chip.setSelected(true);
                        chip.setTextColor(Color.WHITE);
                        listNewKeywords.add(nowKeywordId);
                    }
                }
            });
            chipGroupTags.addView(chip);
        }
    }

    private void initViews(View view) {
        sbCountFlash = view.findViewById(R.id.sbCountFlash);
        tvAppName = view.findViewById(R.id.tvDialogEditAppName);
        tvSBCount = view.findViewById(R.id.tvSBCount);
        tvSBCountTitle = view.findViewById(R.id.tvSBCountTitle);
        ivAppIcon = view.findViewById(R.id.ivDialogEditAppIcon);
        btnDialogEditSave = view.findViewById(R.id.btnDialogEditSave);
        btnDialogEditDel = view.findViewById(R.id.btnDialogEditDel);
        tvInfoSelectEventFromFlow = view.findViewById(R.id.tvInfoSelectEventFromFlow);

        tvSBTimeFlicker = view.findViewById(R.id.tvSBTimeFlicker);
        tvSBTimeFlickerTitle = view.findViewById(R.id.tvSBTimeFlickerTitle);
        tvTimeBetweenFlickerTitle = view.findViewById(R.id.tvTimeBetweenFlickerTitle);

        sbTimeFlicker = view.findViewById(R.id.sbTimeFlicker);
        tvSBTimeBetweenFlicker = view.findViewById(R.id.tvSBTimeBetweenFlicker);
        sbTimeBetweenFlicker = view.findViewById(R.id.sbTimeBetweenFlicker);
        chipGroupTags = view.findViewById(R.id.chipGroupTags);
        chbSwitchOtherServices = view.findViewById(R.id.chbSwitchOtherServices);

        btnDialogEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs at least one selected event; otherwise a toast is shown and the
                // dialog stays open with isSaveEdit unchanged.
                if (listNewKeywords.size() < 1) {
                    Toast.makeText(getContext(), R.string.error_add_one_event, Toast.LENGTH_LONG).show();
                } else {
                    isSaveEdit = true;
                    // A fresh record is built from the current fields with alarm always false; the
                    // name and package come from the AppInstall record, not from user input.
                    AppWithFlash appWithFlash = new AppWithFlash();
                    appWithFlash.setAlarm(false);
                    appWithFlash.setCountflash(countFlicker);
                    appWithFlash.setListKeywords(listNewKeywords);
                    appWithFlash.setNameapp(appInstall.getAppName());
                    appWithFlash.setPackagename(appInstall.getPackageName());
                    appWithFlash.setTimebetweenflicker(timeBetweenFlicker);
                    appWithFlash.setTimeflicker(timeFlicker);
                    // isNew picks insert for a new package or update for an existing record.
                    if (isNew) mHelper.addAppWithFlash(appWithFlash);
                    else mHelper.changeAppWithFlash(appWithFlash);
                    if (dialogUpdateListener != null) dialogUpdateListener.onUpdate();
                    dismiss();
                }
            }
        });

        btnDialogEditDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored record by package name; the button is hidden in create mode,
                // so it only runs for a package that already has a record.
                mHelper.deleteAppWithFlash(appInstall.getPackageName());
                if (dialogUpdateListener != null) dialogUpdateListener.onUpdate();
                dismiss();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
