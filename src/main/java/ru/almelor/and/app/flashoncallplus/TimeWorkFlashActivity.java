/*
 * Lists and edits time periods stored through AppPreferences, each a day code with a start and end
 * hour and minute. listTimeNotWork is the single in-memory copy: the ListView adapter shows it,
 * the editor dialog changes its items, and every change is saved with setListTimeNotWorkFlash and
 * then reloaded and sorted by updateList. Tapping a row edits that item, and the new button edits
 * a fresh one. On save the times are checked, and a start later than a non-zero end opens
 * openDialogTwoTime, which can split the period at midnight into two.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.almelor.and.app.flashoncallplus.objects.InstructionYoutube;

public class TimeWorkFlashActivity extends AppCompatActivity {
    AppPreferences appPref = AppPreferences.getInstance();
    Context context;

    ListView lvTimeNotFlash;
    TextView tvTitleFlashNotWork;
    AdapterTimeNotWorkFlash adapter;
    Button btnNewTimeNotWork, btnYoutubeExample;
    Dialog dialogNewTimeNotWork, dialogWarningTwoTime;

    /**
     * The adapter is built on this same list object, so the list must be refilled in place, as
     * updateList does, and never reassigned.
     */
    ArrayList<ItemTimeNotWork> listTimeNotWork = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_work_flash);
        // The application context serves preferences, toasts and adapters, while dialogs are built
        // on the activity itself because a dialog needs an activity window.
        context = getApplicationContext();

        // initViews must run first because it finds lvTimeNotFlash, and the adapter must be set
        // before updateList because updateList calls notifyDataSetChanged on it.
        initViews();
        adapter = new AdapterTimeNotWorkFlash(context,R.layout.item_time_not_work,listTimeNotWork);
        lvTimeNotFlash.setAdapter(adapter);
        updateList();
    }

    private void initViews() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Typeface robotoMedium = Typeface.createFromAsset(context.getAssets(), "RobotoMedium.ttf");

        lvTimeNotFlash = findViewById(R.id.lvTimeNotFlash);
        tvTitleFlashNotWork = findViewById(R.id.tvTitleFlashNotWork);
        // The ListView shows the emptyElement view instead of rows while the list has no items.
        lvTimeNotFlash.setEmptyView(findViewById(R.id.emptyElement));
        btnNewTimeNotWork = findViewById(R.id.btnNewTimeNotWork);
        btnYoutubeExample = findViewById(R.id.btnYoutubeExample);

        tvTitleFlashNotWork.setTypeface(robotoMedium);

        lvTimeNotFlash.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes listTimeNotWork directly, which matches the rows because the
                // adapter shows this same list in its sorted order; the item passed is the stored
                // object itself, not a copy.
                openDialogItemTimeNotWork(false, listTimeNotWork.get(position));
            }
        });


        btnNewTimeNotWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogItemTimeNotWork(true, null);
            }
        });


        btnYoutubeExample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstructionYoutube.watchYoutubeVideo(TimeWorkFlashActivity.this, InstructionYoutube.MENU_SCHEDULE_FLASH_WORK);
            }
        });






    }

    /**
     * Reloads from preferences, which discards any unsaved change made to items in place, then
     * sorts by day only; Collections.sort is stable, so periods on the same day keep their stored
     * order.
     */
    private  void updateList(){
        listTimeNotWork.clear();
        listTimeNotWork.addAll(appPref.getListTimeNotWorkFlash(context));
        Collections.sort(listTimeNotWork, new Comparator<ItemTimeNotWork>() {
            @Override
            public int compare(ItemTimeNotWork o1, ItemTimeNotWork o2) {
                // Day codes are compared as strings, not numbers: codes 10 and 2 become "10" and
                // "2", and "10" sorts first because '1' comes before '2'.
                return (o1.getDay()+ "").compareTo(o2.getDay()+"");
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Edits a period in place. For an existing item the pickers change the object already in
     * listTimeNotWork; closing the dialog reloads the list, so unsaved edits are dropped.
     */
    private void openDialogItemTimeNotWork(boolean isNew, ItemTimeNotWork item ){
        Typeface robotoMedium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");
        AlertDialog.Builder builderInner = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_new_time_not_work, null);
        final Button btnStartTime = dialogView.findViewById(R.id.btnStartTime);
        final Button btnEndTime = dialogView.findViewById(R.id.btnEndTime);
        final Button btnRemove = dialogView.findViewById(R.id.btnRemoveNewTime);
        final Spinner spinner = dialogView.findViewById(R.id.spinnerWeekday);
        final TextView tvDay = dialogView.findViewById(R.id.tvDayNotFlash);
        final TextView tvTitle = dialogView.findViewById(R.id.tvTitleNotSwitchFlash);

        tvDay.setTypeface(robotoMedium);
        tvTitle.setTypeface(robotoMedium);

        // Every listener below captures this one object and changes it directly; nothing is stored
        // until the save or remove button writes the whole list.
        final ItemTimeNotWork timeNotWork;

        if (isNew){
            btnRemove.setVisibility(View.GONE);
            // New periods start as every day (MO_SU), 0:00 to 0:00.
            timeNotWork = new ItemTimeNotWork(ItemTimeNotWork.MO_SU,0,0,0,0);
        } else {
            btnRemove.setVisibility(View.VISIBLE);
            timeNotWork = item;
        }

        // Only reachable for existing items, since the button is hidden for new ones.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is by identity (ItemTimeNotWork has no equals); the item is the one held
                // in listTimeNotWork.
                listTimeNotWork.remove(timeNotWork);
                appPref.setListTimeNotWorkFlash(context, listTimeNotWork);
                updateList();
                dialogNewTimeNotWork.cancel();
            }
        });

        // Spinner positions are indexes into this list of day codes, so the same list maps a
        // selected position back to a code.
        final ArrayList<Integer> listWeekDay = new ItemTimeNotWork().getListWeekday();

        CustomSpinnerAdapter dataAdapter = new CustomSpinnerAdapter(context,android.R.layout.simple_spinner_item,listWeekDay);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // getPosition returns 0 when the item's day is not in the list, so the first entry is then
        // shown.
        spinner.setSelection(getPosition(listWeekDay, timeNotWork));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection writes the chosen code straight into timeNotWork.
                timeNotWork.setDay(listWeekDay.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnStartTime.setText(getFormatTime(timeNotWork.getHourStart() ,timeNotWork.getMinuteStart()));
        btnEndTime.setText(getFormatTime(timeNotWork.getHourEnd(), timeNotWork.getMinuteEnd()));

        btnStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog();
            }

            private void openTimePickerDialog(){


                // The picker opens on the item's current start in 24-hour mode (the final true),
                // and a chosen time updates the label and the item together.
                new TimePickerDialog(TimeWorkFlashActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        btnStartTime.setText(getFormatTime(hourOfDay, minute));
                        timeNotWork.setHourStart(hourOfDay);
                        timeNotWork.setMinuteStart(minute);

                    }
                }, timeNotWork.getHourStart(), timeNotWork.getMinuteStart(), true).show();


            }
        });


        btnEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog();
            }

            private void openTimePickerDialog(){

                // Opens on the current end time; an end left at 0:00 is treated at save as the end
                // of the day.
                new TimePickerDialog(TimeWorkFlashActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        btnEndTime.setText(getFormatTime(hourOfDay, minute));
                        timeNotWork.setHourEnd(hourOfDay);
                        timeNotWork.setMinuteEnd(minute);
                    }
                }, timeNotWork.getHourEnd(), timeNotWork.getMinuteEnd(), true).show();
            }
        });

        final Button btnSaveNewTime = dialogView.findViewById(R.id.btnSaveNewTime);

        btnSaveNewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four values at zero is the default of a new period, so saving is refused
                // until at least one time is set.
                if (timeNotWork.getHourStart() == 0 && timeNotWork.getHourEnd() == 0 &&  timeNotWork.getMinuteStart() == 0 && timeNotWork.getMinuteEnd() == 0){

                    Toast toastNFS = Toast.makeText(context, getString(R.string.set_time), Toast.LENGTH_SHORT);
                    toastNFS.setGravity(Gravity.CENTER, 0, 0);
                    toastNFS.show();

                } else if (((timeNotWork.getHourStart() * 60) +  timeNotWork.getMinuteStart() > (timeNotWork.getHourEnd() * 60) + timeNotWork.getMinuteEnd())  & ((timeNotWork.getHourEnd() * 60) + timeNotWork.getMinuteEnd()) != 0){

                    openDialogTwoTime(timeNotWork);

                } else {


                    // An end of 0:00 is let through by the check above and means "until end of
                    // day", so it is stored as 23:59.
                    if (((timeNotWork.getHourEnd() * 60) + timeNotWork.getMinuteEnd()) == 0) {
                        timeNotWork.setHourEnd(23);
                        timeNotWork.setMinuteEnd(59);

                    }


                    // For an edited item this removes the same object before adding it back, so it
                    // is not listed twice; for a new item, remove finds nothing.
                    listTimeNotWork.remove(timeNotWork);
                    listTimeNotWork.add(timeNotWork);
                    // The list is saved before the dialog is cancelled, because the cancel
                    // listener reloads the list from preferences.
                    appPref.setListTimeNotWorkFlash(context, listTimeNotWork);
                    dialogNewTimeNotWork.cancel();
                    updateList();
                }

            }
        });

        builderInner.setView(dialogView);
        builderInner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateList();
            }
        });
        // Kept in a field so the button listeners, which run later, can close this dialog; only
        // the most recently opened dialog is referenced.
        dialogNewTimeNotWork = builderInner.create();
        dialogNewTimeNotWork.show();

    }

    /**
     * Splits a period that runs past midnight: the first piece keeps the day and start and ends at
     * 23:59, and the second starts at 0:00 on the next day from autoDate and keeps the end. For MO
     * 22:30 to 6:00 this gives MO 22:30–23:59 and TU 0:00–6:00; an every-day code such as MO_SU
     * stays the same for both pieces.
     */
    private void openDialogTwoTime(final ItemTimeNotWork timeNotWork){
        AlertDialog.Builder builderInner = new AlertDialog.Builder(this);

        String textStart = timeNotWork.getHourStart() + ":";
        String textEnd = timeNotWork.getHourEnd() + ":";

        if (timeNotWork.getMinuteStart() < 10){
            textStart += "0" + timeNotWork.getMinuteStart();
        } else {
            textStart += timeNotWork.getMinuteStart();
        }

        if (timeNotWork.getMinuteEnd() < 10){
            textEnd += "0" + timeNotWork.getMinuteEnd();
        } else {
            textEnd += timeNotWork.getMinuteEnd();
        }

        // The end text is passed before the start text, so the placeholders in error_time_set
        // receive them in that order.
        builderInner.setMessage(getString(R.string.error_time_set,textEnd , textStart));
        builderInner.setPositiveButton(getString(R.string.auto_insert), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                ItemTimeNotWork timeNotWorkFirst = new ItemTimeNotWork(timeNotWork.getDay(),timeNotWork.getHourStart(),timeNotWork.getMinuteStart(), 23, 59);
                ItemTimeNotWork timeNotWorkTwo = new ItemTimeNotWork(autoDate(timeNotWork.getDay()),0, 0,timeNotWork.getHourEnd(),timeNotWork.getMinuteEnd());

                // For a new period the original is not in the list yet, so remove does nothing and
                // only the two pieces are added.
                listTimeNotWork.remove(timeNotWork);
                listTimeNotWork.add(timeNotWorkFirst);
                listTimeNotWork.add(timeNotWorkTwo);

                appPref.setListTimeNotWorkFlash(context, listTimeNotWork);
                updateList();

                // Both dialogs close, and cancelling the editor runs its cancel listener, which
                // reloads the list that was just saved.
                dialogWarningTwoTime.cancel();
                dialogNewTimeNotWork.cancel();

            }
        });
        builderInner.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Only the warning closes, which leaves the editor open with its current times so
                // they can be corrected.
                dialogWarningTwoTime.cancel();

            }
        });

        dialogWarningTwoTime = builderInner.create();

        dialogWarningTwoTime.show();

    }

    /**
     * Linear search for the first code equal to the item's day. The Integer element is unboxed, so
     * values are compared rather than references, and 0 is returned when nothing matches.
     */
    private int getPosition(ArrayList<Integer> list, ItemTimeNotWork item){
        int pos = 0;
        for (int i = 0; i < list.size(); i++) {
            if (item.getDay() == list.get(i)){
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * The hour is not padded and the minute always has two digits: (7, 5) gives "7:05" and (23,
     * 59) gives "23:59".
     */
    private String getFormatTime(int hour, int minute){
        String time = hour + ":";
        if (minute < 10 ){
            time += "0" + minute;
        } else {
            time += minute;
        }
        return time;
    }

    /**
     * Draws each weekday code as text from convertDaytoStr, for both the closed spinner and its
     * drop-down; as an inner class it uses the activity's context field.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<Integer> {
        ArrayList<Integer> list;
        ItemTimeNotWork itemTime =  new ItemTimeNotWork();
        public CustomSpinnerAdapter(Context context, int resource, ArrayList<Integer> list) {
            super(context, resource, list);
            this.list = list;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView textView = rowView.findViewById(R.id.tvSpinnerItem);
            textView.setText(itemTime.convertDaytoStr(context, list.get(position)));
            return rowView;
        }
    }


    /**
     * Maps a day code to the next one in the cycle MO..SU, wrapping SU back to MO. Any other code
     * is returned unchanged.
     */
    private int autoDate(int date){
        int dateNew = date;

        switch (date){
            case ItemTimeNotWork.MO:
                dateNew = ItemTimeNotWork.TU;
                break;
            case ItemTimeNotWork.TU:
                dateNew = ItemTimeNotWork.WE;
                break;
            case ItemTimeNotWork.WE:
                dateNew = ItemTimeNotWork.TH;
                break;
            case ItemTimeNotWork.TH:
                dateNew = ItemTimeNotWork.FR;
                break;
            case ItemTimeNotWork.FR:
                dateNew = ItemTimeNotWork.SA;
                break;
            case ItemTimeNotWork.SA:
                dateNew = ItemTimeNotWork.SU;
                break;
            case ItemTimeNotWork.SU:
                dateNew = ItemTimeNotWork.MO;
        }
        return dateNew;
    }


}
