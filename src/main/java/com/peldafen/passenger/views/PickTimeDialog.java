/*
 * Shows a two-page picker for the earliest moment a ride can be booked. Page 0 holds the time
 * picker and page 1 holds the calendar, both supplied by PickTimePageAdapter. Both pickers report
 * to this dialog, which keeps every change in the shared `date` and compares it with
 * `mMinimalDate`. When the selection is too early it shows an alert, and it rewrites the summary
 * texts through setDateTexts. setmMinimalDate must be called before the dialog is first shown,
 * because onCreate copies that value. After dismiss, callers read selectedTime, selectedDate,
 * requestedDate and mfinishOrder.
 */
package com.peldafen.passenger.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.PickTimePageAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Registers itself as both the time and date listener, so the time and date pages update one
 * shared selection.
 */
public class PickTimeDialog extends Dialog implements TimePicker.OnTimeChangedListener,CalendarView.OnDateChangeListener{

    private TextView mDateButton;
    private TextView mDateTextView;
    private Button mContinueOrderButton;
    private Button mCheckPrice;
    private PickTimePageAdapter mAdapter;
    /**
     * Kept for resource lookups, the adapter and the alert builders, because every listener here
     * runs after construction.
     */
    private Context mContext;
    private MenuToolbar mMenuToolbar;
    /**
     * Earliest allowed moment, supplied through setmMinimalDate. Any selection is accepted only
     * when it is at or after this value.
     */
    private DateTime mMinimalDate;
    /**
     * Midnight at the start of the current day. setDateTexts uses it to decide whether to show the
     * "today" label.
     */
    private Date mToday;
    /**
     * Working selection. It starts as a copy of mMinimalDate, and the time listener, the calendar
     * listener and both buttons on API 21 all change it in place.
     */
    private MutableDateTime date;
    /**
     * Time chosen in the picker, zero-padded to two minute digits, for example hour 9 and minute 5
     * give "9:05".
     */
    public String selectedTime;
    public String selectedDate;
    public String requestedDate;
    /**
     * Which button closed the dialog: false for continue ordering and true for finish and book. It
     * stays null if the dialog is closed any other way.
     */
    public Boolean mfinishOrder;
    /**
     * The alert currently on screen, if any. Both listeners check it so that repeated picker
     * events do not stack several identical alerts.
     */
    private AlertDialog mAlert;

    public ViewPager mPager;
    private boolean mIs24HourFormat;



    /**
     * Each constructor only stores the context. The views are looked up later in onCreate.
     */
    public PickTimeDialog(Context context) {
        super(context);
        mContext = context;
    }
    public PickTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext=context;
    }
    protected PickTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    public void onBackPressed() {
        // Back on the calendar page returns to the time page instead of closing the dialog. Page 1
        // is the date page and page 0 is the time page.
        if(mPager.getCurrentItem() == 1){
            mPager.setCurrentItem(0);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_time);

        int backgroundColor;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            backgroundColor = mContext.getResources().getColor(R.color.picker_bg);
        } else {
            backgroundColor = mContext.getColor(R.color.picker_bg);
        }
        // The colour passes through HSV so that only the brightness channel changes, for example a
        // value of 0.80 becomes 0.76.
        float[] hsv = new float[3];
        Color.colorToHSV(backgroundColor, hsv);

        // darken the picker background slightly
        hsv[2] *= 0.95f;

        backgroundColor = Color.HSVToColor(hsv);

        findViewById(com.peldafen.passenger.vanTeeffelen.R.id.rootview).setBackgroundColor(backgroundColor);

        mIs24HourFormat = DateFormat.is24HourFormat(mContext);

        mPager = findViewById(R.id.time_view_pager);

        mDateTextView = findViewById(R.id.time_selected_date_time);
        mDateButton = findViewById(R.id.date_button);

        mMenuToolbar = findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setTitle(Application.getSharedInstance().getString("select_time"));
        // Opening the calendar hides this button. onPageSelected shows it again when page 0
        // returns.
        mDateButton.setOnClickListener((v) -> {
            mPager.setCurrentItem(1);
            mDateButton.setVisibility(View.GONE);
        });

        // Clears the hour, minute, second and millisecond of the current time, so mToday is the
        // first instant of today.
        Calendar todayCalendar = GregorianCalendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        mToday = todayCalendar.getTime();
        // This reads mMinimalDate, which is why setmMinimalDate has to come before show(). The
        // copy is mutable, so the minimum itself is never changed.
        date = mMinimalDate.toMutableDateTime();

        TextView divider = findViewById(R.id.time_or_divider);

        mContinueOrderButton = findViewById(R.id.time_continue_order);
        mContinueOrderButton.setText(Application.getSharedInstance().getString("button_continue_ordering"));
        mContinueOrderButton.setOnClickListener((v) -> {
            // on API 21 the time is read straight from the picker
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
                date.setHourOfDay(mAdapter.getHour());
                date.setMinuteOfHour(mAdapter.getMinute());
            }



            // Accepts a selection exactly at the minimum as well as any later one. Anything
            // earlier keeps the dialog open and shows the invalid date alert.
            if(mMinimalDate.isBefore(date) ||  mMinimalDate.isEqual(date)){
                mfinishOrder=false;

                selectedTime = mAdapter.getTime();
                // An empty summary text falls back to the "today" label, so selectedDate is never
                // blank.
                if(mDateTextView.getText().toString().trim().equals("")){
                    selectedDate = Application.getSharedInstance().getString("today");
                }else {

                    selectedDate = mDateTextView.getText().toString().trim();
                }
                // requestedDate is the full working selection formatted with the shared read
                // format, while selectedTime and selectedDate are display strings.
                requestedDate = date.toString(BaseFragment.sReadFormat);
                dismiss();
            }else {
                new AlertDialog.Builder(mContext)
                        .setMessage(Application.getSharedInstance().getString("invalid_date"))
                        .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                        .show();
            }
        });
        mCheckPrice = findViewById(R.id.time_check_price);
        mCheckPrice.setText(Application.getSharedInstance().getString("button_finish_and_book"));
        divider.setVisibility(View.VISIBLE);
        divider.setText(Application.getSharedInstance().getString("or"));
        // Same validation and results as the continue button. The only difference is that
        // mfinishOrder becomes true.
        mCheckPrice.setOnClickListener((v) -> {
            // on API 21 the time is read straight from the picker
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
                date.setHourOfDay(mAdapter.getHour());
                date.setMinuteOfHour(mAdapter.getMinute());
            }
            if(mMinimalDate.isBefore(date) ||  mMinimalDate.isEqual(date)){

                mfinishOrder=true;
                selectedTime = mAdapter.getTime();
                if(mDateTextView.getText().toString().trim().equals("")){
                    selectedDate = Application.getSharedInstance().getString("today");
                }else {

                    selectedDate = mDateTextView.getText().toString().trim();
                }
                requestedDate = date.toString(BaseFragment.sReadFormat);
                dismiss();
            }else {
                new AlertDialog.Builder(mContext)
                        .setMessage(Application.getSharedInstance().getString("invalid_date"))
                        .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                        .show();
            }
        });


        // The adapter is built here but only attached in onStart. It receives the dialog twice
        // because it acts as both the time listener and the date listener.
        mAdapter = new PickTimePageAdapter(mContext, mMinimalDate, this, this);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restores the time page title and the date button, which the date button handler
                // hid when it opened page 1.
                if(position == 0){
                    mMenuToolbar.setTitle(Application.getSharedInstance().getString("select_time"));
                    mDateButton.setVisibility(View.VISIBLE);
                    mDateTextView.setVisibility(View.VISIBLE);
                }else if(position == 1){
                    mMenuToolbar.setTitle(Application.getSharedInstance().getString("select_date"));
                    mDateButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Fills the summary once at start, so the minimum date and time show before the user
        // touches a picker.
        setDateTexts(date.toDateTime());
    }

    @Override
    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
        String dayText;
        try {
            SimpleDateFormat spf = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH);
            dayText = year + " " + (month + 1) + " " + dayOfMonth;
            // If parsing fails, the catch block is reached before any field of `date` changes, so
            // the previous selection stays intact.
            Date date = spf.parse(dayText);

            // Only the calendar fields change. The hour and minute chosen on the time page are
            // kept.
            this.date.setYear(year);
            this.date.setMonthOfYear(month+1);
            this.date.setDayOfMonth(dayOfMonth);
            setDateTexts(this.date.toDateTime());

            // Alerts when the new day is not strictly after the minimum, and only if no alert is
            // already showing. Otherwise it jumps back to the time page so the user can adjust the
            // hour.
            if (!mMinimalDate.isBefore(this.date) && (mAlert == null || !mAlert.isShowing())) {
                mAlert = new AlertDialog.Builder(mContext)
                        .setMessage(Application.getSharedInstance().getString("invalid_date"))
                        .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                        .show();
                Log.d("test","onDateChanged: "+mMinimalDate.getYear()+" "+mMinimalDate.getMonthOfYear()+" "+mMinimalDate.getDayOfMonth());
            }else {
                mPager.setCurrentItem(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is attached on every start. It is created in onCreate, which runs before
        // onStart.
        mPager.setAdapter(mAdapter);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // Pads single-digit minutes, for example 14 and 3 give "14:03" and 14 and 30 give "14:30".
        if (minute >= 10){
            selectedTime = hour + ":" + minute;
        }else {
            selectedTime = hour + ":0" + minute;
        }
        // The hour is written immediately, but the minimum check below runs only when the minute
        // changes, so a change of hour alone never raises the alert.
        if(date.getHourOfDay() != hour){
            date.setHourOfDay(hour);
        }if(date.getMinuteOfHour() != minute){
            date.setMinuteOfHour(minute);
            // Alerts when the selection is at or before the minimum. The message appends the
            // minimum time in the device's 12 or 24 hour style.
            if (!mMinimalDate.isBefore(date)){
                if (mAlert == null || !mAlert.isShowing()){
                    String minTime;
                    // This branch handles two-digit minimum minutes. The else branch inserts ":0"
                    // to pad single digits, for example an 8:05 minimum prints "8:05".
                    if(mMinimalDate.getMinuteOfHour() >= 10){
                        if (mIs24HourFormat){
                            minTime = String.format("%s %s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay(), ":", mMinimalDate.getMinuteOfHour());
                        }else {
                            // Morning hours print unchanged with "a.m.". Later hours subtract 12,
                            // for example 13:45 gives "1:45p.m." with no space before the suffix;
                            // noon stays 12.
                            if (mMinimalDate.getHourOfDay() < 12){
                                minTime = String.format("%s %s%s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay(), ":", mMinimalDate.getMinuteOfHour(), "a.m.");
                            } else if (mMinimalDate.getHourOfDay() == 24){
                                minTime = String.format("%s %s%s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay()-12, ":", mMinimalDate.getMinuteOfHour(), "a.m.");
                            }else {
                                minTime = String.format("%s %s%s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay() > 12 ? mMinimalDate.getHourOfDay()-12 : 12, ":", mMinimalDate.getMinuteOfHour(), "p.m.");
                            }
                        }
                        mAlert = new AlertDialog.Builder(mContext)
                                .setMessage(minTime)
                                .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                                .show();
                    }else {
                        if (mIs24HourFormat){
                            minTime = String.format("%s %s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay(), ":0", mMinimalDate.getMinuteOfHour());
                        }else {
                            if (mMinimalDate.getHourOfDay() < 12){
                                minTime = String.format("%s %s%s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay(), ":0", mMinimalDate.getMinuteOfHour(), "a.m.");
                            } else if (mMinimalDate.getHourOfDay() == 24){
                                minTime = String.format("%s %s%s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay()-12, ":0", mMinimalDate.getMinuteOfHour(), "a.m.");
                            }else {
                                minTime = String.format("%s %s%s%s%s", Application.getSharedInstance().getString("invalid_time"), mMinimalDate.getHourOfDay() > 12 ? mMinimalDate.getHourOfDay()-12 : 12, ":0", mMinimalDate.getMinuteOfHour(), "p.m.");
                            }
                        }
                        mAlert = new AlertDialog.Builder(mContext)
                                .setMessage(minTime)
                                .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                                .show();
                    }

                }
            }
        }

        // Runs after every time change, including changes that raised an alert, so the summary
        // always shows the current selection even when it is invalid.
        setDateTexts(date.toDateTime());
    }

    /**
     * Writes the same selection to two views: the summary text as "<date> at <time>" and the date
     * button as the date alone. In both views, today's date is replaced by the "today" label.
     */
    public void setDateTexts(DateTime dt){
        // The month and day strings use the default locale through SimpleDateFormat. Today is
        // recognised only by matching both the abbreviated month and the two-digit day.
        String dt_todayMonth = new SimpleDateFormat("MMM").format(mToday.getTime());
        String dt_todayDay = new SimpleDateFormat("dd").format(mToday.getTime());
        String dt_month = new SimpleDateFormat("MMM").format(dt.getMillis());
        String dt_day = new SimpleDateFormat("dd").format(dt.getMillis());
        String dt_year = dt.getYear()+"";
        // In 24 hour mode the hour is not padded and the minute is, for example hour 9 and minute
        // 5 give "9:05".
        if (mIs24HourFormat){
            String dt_hour = dt.getHourOfDay() + "";
            String dt_minute;
            if(dt.getMinuteOfHour() >= 10){
                dt_minute = dt.getMinuteOfHour() + "";
            }else {
                dt_minute = "0" + dt.getMinuteOfHour();
            }
            String dt_date;
            if (dt_month.equals(dt_todayMonth) && dt_day.equals(dt_todayDay)){
                dt_date = String.format("%s %s %s%s%s", Application.getSharedInstance().getString("today"), Application.getSharedInstance().getString("at"), dt_hour, ":",dt_minute);
                mDateTextView.setText(dt_date);
                mDateButton.setText(Application.getSharedInstance().getString("today"));
            }else {
                // A date other than today prints as "dd MMM yyyy at H:mm", using the localised
                // "at" word.
                dt_date = String.format("%s %s %s %s %s%s%s", dt_day, dt_month, dt_year, Application.getSharedInstance().getString("at"), dt_hour, ":",dt_minute);
                mDateTextView.setText(dt_date);
                mDateButton.setText(String.format("%s %s %s", dt_day, dt_month, dt_year));
            }
        }else {
            // In 12 hour mode mTime holds the minute plus its suffix, for example hour 15 and
            // minute 7 give hour "3" and mTime "07 p.m", which join as "3:07 p.m".
            String mTime,dt_hour,dt_minute;
            // Hours before noon print as they are, so midnight prints as "0" rather than "12".
            if (dt.getHourOfDay()<12){
                dt_hour = dt.getHourOfDay() + "";
                if(dt.getMinuteOfHour() >= 10){
                    mTime =  dt.getMinuteOfHour() + " a.m";
                }else {
                    dt_minute = "0" + dt.getMinuteOfHour();
                    mTime =  dt_minute + " a.m";
                }
            }else if (dt.getHourOfDay() == 24){
                dt_hour = (dt.getHourOfDay()-12) + "";
                if(dt.getMinuteOfHour() >= 10){
                    mTime =  dt.getMinuteOfHour() + " a.m";
                }else {
                    dt_minute = "0" + dt.getMinuteOfHour();
                    mTime =  dt_minute + " a.m";
                }
            }else {
                dt_hour = (dt.getHourOfDay() > 12 ? dt.getHourOfDay()-12 : 12) + "";
                if(dt.getMinuteOfHour() >= 10){
                    mTime =  dt.getMinuteOfHour() + " p.m";
                }else {
                    dt_minute = "0" + dt.getMinuteOfHour();
                    mTime =  dt_minute + " p.m";
                }
            }
            String dt_date;
            if (dt_month.equals(dt_todayMonth) && dt_day.equals(dt_todayDay)){
                dt_date = String.format("%s %s %s%s%s", Application.getSharedInstance().getString("today"), Application.getSharedInstance().getString("at"), dt_hour, ":", mTime);
                mDateTextView.setText(dt_date);
                mDateButton.setText(Application.getSharedInstance().getString("today"));
            }else {
                dt_date = String.format("%s %s %s %s %s%s%s", dt_day, dt_month, dt_year, Application.getSharedInstance().getString("at"), dt_hour, ":", mTime);
                mDateTextView.setText(dt_date);
                mDateButton.setText(String.format("%s %s %s", dt_day, dt_month, dt_year));
            }
        }
    }

    /**
     * Must be called before the dialog is first shown. onCreate copies this value into `date`, and
     * every validation compares against it.
     */
    public void setmMinimalDate(DateTime dateTime) {
        mMinimalDate = dateTime;
    }
}
