/*
 * Shows a list of snooze choices and reports the picked delay, in milliseconds from now, with a
 * short label to the registered OnDelaySelectedListener. newInstance stores a resolved theme in
 * the arguments, and onCreate and onCreateView both read it, so instances should come from
 * newInstance. Fixed choices compute their delay at once and dismiss the fragment. The
 * date-and-time choice opens a second dialog instead: bindDateButton and bindTimeButton seed its
 * two buttons with the current date and time as view tags, the picker dialogs overwrite those
 * tags, and the OK handler reads them back.
 */
package com.alviza.android.reminder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.alviza.android.lib.R;
import com.alviza.android.utils.CrashlyticsPlus;
import com.alviza.android.utils.theme.BaseThemeUtils;
import com.alviza.android.utils.theme.ThemedAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SnoozerDialog extends DialogFragment {
    /**
     * View.setTag(int, Object) keys for the custom-time buttons; they must be distinct resource
     * ids, and the same constant must be used where a value is written and where the OK handler
     * reads it.
     */
    private static final int hourTagKey = R.id.hour;
    private static final int minuteTagKey = R.string.done;
    private static final int yearTagKey = R.string.ok_got_it;
    private static final int monthTagKey = R.string.yes;
    private static final int dayTagKey = R.id.day;
    /**
     * Both listeners are optional; while the delay listener is null, list clicks return early and
     * the dialog stays open.
     */
    private OnDelaySelectedListener delaySelectedListener = null;
    private DialogInterface.OnDismissListener dismissListener = null;

    public static SnoozerDialog newInstance() {
        SnoozerDialog dialog = new SnoozerDialog();

        // Resolved once and kept in the arguments so a fragment recreated by the system keeps the
        // same theme.
        int theme = BaseThemeUtils.resolveThemeOrDefault(R.style.Theme_Dialog_Base);
        Bundle args = new Bundle();
        args.putInt("theme", theme);
        dialog.setArguments(args);

        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashlyticsPlus.log("Creating snoozer dialog");

        // Before Lollipop the fragment keeps its default style, but onCreateView still inflates
        // its content with the stored theme.
        if (GlobalSettings.isAtLeastLollipop)
            setStyle(STYLE_NORMAL, getArguments().getInt("theme"));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The theme wrapper makes both the layout and the list rows use the dialog theme rather
        // than the activity's.
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), getArguments().getInt("theme"));
        View view = LayoutInflater.from(cw).inflate(R.layout.snoozer_dialog, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list);
        Resources res = getActivity().getResources();
        // List order defines the positions handled in the click switch, so reordering entries
        // means renumbering the cases; the sixth, debug-only entry is position 5.
        String[] options = (Settings.isAlvizaDebug()) ?
                new String[] { res.getString(R.string.snooze_15_min), res.getString(R.string.snooze_1_hour),
                        res.getString(R.string.snooze_2_hours), res.getString(R.string.snooze_tomorrow) + " (10:00 AM)",
                        res.getString(R.string.snooze_pick_date_and_time), "15 sec" } :
                new String[] { res.getString(R.string.snooze_15_min), res.getString(R.string.snooze_1_hour),
                        res.getString(R.string.snooze_2_hours), res.getString(R.string.snooze_tomorrow) + " (10:00 AM)",
                        res.getString(R.string.snooze_pick_date_and_time) };
        listView.setAdapter(new ArrayAdapter<>(cw, android.R.layout.simple_list_item_1,
                android.R.id.text1, options));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delaySelectedListener == null)
                    return;

                long delay;
                // Cases 0–3 and 5 report a delay and fall through to dismiss(); case 4 returns
                // early and leaves the list open behind the custom-time dialog.
                switch (position) {
                    case 5:
                        delay = 15000;
                        delaySelectedListener.onDelaySelected(delay, "15 sec.");
                        break;
                    case 0:
                        // 15 × 60,000 = 900,000 ms.
                        delay = 15 * DateUtils.MINUTE_IN_MILLIS;
                        delaySelectedListener.onDelaySelected(delay, "15 min.");
                        break;
                    case 1:
                        delay = DateUtils.HOUR_IN_MILLIS;
                        delaySelectedListener.onDelaySelected(delay, "1 hour");
                        break;
                    case 2:
                        delay = 2 * DateUtils.HOUR_IN_MILLIS;
                        delaySelectedListener.onDelaySelected(delay, "2 hours");
                        break;
                    case 3:
                        // Always the next calendar day at 10:00, even after midnight: at 15:30 the
                        // delay is 18.5 h (66,600,000 ms), and at 02:00 it is 32 h.
                        Calendar now = new GregorianCalendar();
                        Calendar tomorrowMorning = new GregorianCalendar();
                        tomorrowMorning.set(Calendar.HOUR_OF_DAY, 10);
                        tomorrowMorning.set(Calendar.MINUTE, 0);
                        tomorrowMorning.set(Calendar.SECOND, 0);
                        tomorrowMorning.set(Calendar.MILLISECOND, 0);

                        // Adding after the time fields are set lets Calendar roll the month and
                        // year over at the end of a month or year.
                        tomorrowMorning.add(Calendar.DATE, 1);

                        delay = tomorrowMorning.getTimeInMillis() - now.getTimeInMillis();
                        delaySelectedListener.onDelaySelected(delay, "Tomorrow morning");
                        break;
                    case 4:
                        ThemedAlertDialogBuilder dialogBuilder = new ThemedAlertDialogBuilder(getActivity(),
                                R.layout.snooze_custom_time);
                        dialogBuilder.setTitle(R.string.snooze_pick_date_and_time);

                        View customView = dialogBuilder.getCustomView();

                        // Each button holds its picked value in tags, so the OK handler below
                        // reads the buttons rather than the picker dialogs.
                        final Button dayButton = (Button) customView.findViewById(R.id.day);
                        bindDateButton(dayButton);

                        final Button hourButton = (Button) customView.findViewById(R.id.hour);
                        bindTimeButton(hourButton);

                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Tags are stored as boxed Integers, so these casts unbox them;
                                // bindDateButton and bindTimeButton set every tag before the
                                // dialog shows, so none is missing.
                                int year = (int) dayButton.getTag(yearTagKey);
                                int month = (int) dayButton.getTag(monthTagKey);
                                int day = (int) dayButton.getTag(dayTagKey);
                                int hour = (int) hourButton.getTag(hourTagKey);
                                int minute = (int) hourButton.getTag(minuteTagKey);

                                Calendar now = new GregorianCalendar();
                                Calendar pickedTime = new GregorianCalendar();
                                pickedTime.set(Calendar.HOUR_OF_DAY, hour);
                                pickedTime.set(Calendar.MINUTE, minute);
                                pickedTime.set(Calendar.SECOND, 0);
                                pickedTime.set(Calendar.MILLISECOND, 0);
                                // The month is 0-based, as stored by the date picker and
                                // Calendar.MONTH.
                                pickedTime.set(Calendar.MONTH, month);
                                pickedTime.set(Calendar.YEAR, year);
                                pickedTime.set(Calendar.DAY_OF_MONTH, day);

                                // A time earlier than now, such as today's date with an hour
                                // already passed, only shows a toast and reports no delay.
                                if (pickedTime.compareTo(now) < 0)  {
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.snooze_wrong_time),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // The delay is relative: a pick at 18:00 when it is 17:45 reports
                                // 900,000 ms.
                                delaySelectedListener.onDelaySelected(pickedTime.getTimeInMillis() - now.getTimeInMillis(), "Custom");
                                dismiss();
                            }
                        });
                        dialogBuilder.show();
                        return;
                    default:
                        break;
                }

                // Reached after every fixed choice and unknown position, but not after case 4.
                dismiss();
            }
        });

        return view;
    }

    /**
     * Seeds the button with the current hour and minute, so pressing OK without opening the time
     * picker yields a time within the current minute.
     */
    private void bindTimeButton(Button button) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // "h:mm aa" shows 12-hour text such as "3:05 PM", while the tags keep the 24-hour value.
        SimpleDateFormat format = new SimpleDateFormat("h:mm aa", Locale.getDefault());
        String formattedDate = format.format(now.getTime());
        button.setText(formattedDate);

        button.setTag(hourTagKey, hour);
        button.setTag(minuteTagKey, minute);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker((Button) v);
            }
        });
    }

    /**
     * Seeds the tags with today's year, 0-based month and day, so the default pick is today.
     */
    private void bindDateButton(Button button) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat format = new SimpleDateFormat("EE, MMM d", Locale.getDefault());
        String formattedDate = format.format(now.getTime());
        button.setText(formattedDate);

        button.setTag(yearTagKey, year);
        button.setTag(monthTagKey, month);
        button.setTag(dayTagKey, dayOfMonth);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker((Button) v);
            }
        });
    }

    /**
     * The picker always opens at today, not at the date already stored on the button.
     */
    private void showDatePicker(final Button button) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar time = Calendar.getInstance();
                time.set(Calendar.YEAR, year);
                time.set(Calendar.MONTH, month);
                time.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat format = new SimpleDateFormat("EE, MMM d", Locale.getDefault());
                String formattedDate = format.format(time.getTime());
                button.setText(formattedDate);
                // This text replaces the formatted one just set, so the button ends up as
                // day-month-year digits; month + 1 turns Calendar's 0-based month into the usual
                // number.
                button.setText(dayOfMonth + "-" + (month+1) + "-" + year);

                button.setTag(yearTagKey, year);
                button.setTag(monthTagKey, month);
                button.setTag(dayTagKey, dayOfMonth);
            }
        }, year, month, day);

        // Setting the minimum one second before now keeps today selectable while blocking earlier
        // days.
        dialog.getDatePicker().setMinDate(now.getTimeInMillis() - 1000);

        dialog.show();
    }

    /**
     * Opens at the current time in 12-hour mode; the final false is the is24HourView flag.
     */
    private void showTimePicker(final Button button) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), TimePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // This Calendar is only used to format the button text; the tags get the
                        // raw hour and minute.
                        Calendar time = Calendar.getInstance();
                        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        time.set(Calendar.MINUTE, minute);

                        button.setTag(hourTagKey, hourOfDay);
                        button.setTag(minuteTagKey, minute);

                        SimpleDateFormat format = new SimpleDateFormat("h:mm aa", Locale.getDefault());
                        String formattedDate = format.format(time.getTime());
                        button.setText(formattedDate);
                    }
                }, hour, minute, false);
        dialog.show();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        CrashlyticsPlus.log("Created snoozer dialog");
        // Sets the dialog title from a string resource; the list content comes from onCreateView.
        dialog.setTitle(R.string.snooze_delay);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener receives the same DialogInterface the fragment was dismissed with.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    public void setOnDelaySelectedListener(OnDelaySelectedListener listener) {
        delaySelectedListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * time is a delay from now in milliseconds, not an absolute timestamp; humanized is the fixed
     * English label passed by each case.
     */
    public static interface OnDelaySelectedListener {
        void onDelaySelected(long time, String humanized);
    }
}
