/*
 * Supplies a two-page ViewPager for choosing a time: page 0 holds a TimePicker and page 1 a
 * CalendarView. The constructor splits the given DateTime into a stored hour and minute and the
 * midnight of its day, which becomes the calendar's minimum. Callers pass in the change listeners
 * and later read the choice back through getDate, getHour, getMinute and getTime. These use the
 * live pickers once their pages exist, and the stored values or null before that.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TimePicker;

import androidx.viewpager.widget.PagerAdapter;

import com.peldafen.passenger.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class PickTimePageAdapter extends PagerAdapter{

    private Context mContext;
    private LayoutInflater mInflater;


    /**
     * The initial time shown on page 0; it is only read when that page is instantiated.
     */
    private int minHour, minMinute;
    /**
     * Millis used as the calendar minimum and as the base of the maximum; the constructor stores
     * the start of the given day.
     */
    private long minDate;

    private TimePicker.OnTimeChangedListener mTimeChangeListener;
    private CalendarView.OnDateChangeListener mDateChangeListener;

    private TimePicker mTimePicker;
    private CalendarView mDatepicker;


    public PickTimePageAdapter(Context context, DateTime datetime, TimePicker.OnTimeChangedListener timeChangedListener,
                               CalendarView.OnDateChangeListener dateChangeListener){

        mContext = context;
        setTime(datetime.getHourOfDay(), datetime.getMinuteOfHour());
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(datetime.getMillis());

        // Clearing the time fields gives midnight in the device time zone, so the whole starting
        // day stays selectable.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDate(calendar.getTimeInMillis());

        mTimeChangeListener = timeChangedListener;
        mDateChangeListener = dateChangeListener;

    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Both branches format year, one-based month and day and parse them back, giving midnight of
     * that day in the default zone. Calendar.MONTH is zero-based, hence the +1.
     */
    public Date getDate() throws ParseException { // Return date without time..

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(minDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date date;
        if(mDatepicker != null) {
            Calendar selectionC = GregorianCalendar.getInstance();
            selectionC.setTimeInMillis(mDatepicker.getDate());

            date = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH)
                    .parse(selectionC.get(Calendar.YEAR) + " " + (selectionC.get(Calendar.MONTH) + 1) + " " + selectionC.get(Calendar.DAY_OF_MONTH));
        } else {
            date = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH)
                    .parse(calendar.get(Calendar.YEAR)+" "+(calendar.get(Calendar.MONTH)+1)+" "+calendar.get(Calendar.DAY_OF_MONTH));
        }
        return date;
    }


    public Integer getHour() {

        if(mTimePicker != null) {
            // TimePicker.getHour exists from API 23; older devices use getCurrentHour. Returns
            // null until page 0 has been created.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mTimePicker.getHour() : mTimePicker.getCurrentHour();
        } else {
            return null;
        }
    }

    public Integer getMinute() {
        if(mTimePicker != null) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mTimePicker.getMinute() : mTimePicker.getCurrentMinute();
        } else {
            return null;
        }
    }

    /**
     * Formats as hour, colon and two-digit minute, e.g. hour 9 and minute 5 give 9:05; hours are
     * not padded.
     */
    public String getTime() {
        String time = "";
        if(mTimePicker != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mTimePicker.getMinute() < 10)
                    time = mTimePicker.getHour() + ":0" + mTimePicker.getMinute();
                else
                    time = mTimePicker.getHour() + ":" + mTimePicker.getMinute();

            } else {
                if (mTimePicker.getCurrentMinute() < 10)
                    time = mTimePicker.getCurrentHour() + ":0" + mTimePicker.getCurrentMinute();
                else
                    time = mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute();

            }
        } else {
            // Without the picker the time comes from minDate, which is midnight after the
            // constructor, so this yields 0:00.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(minDate);
            if(calendar.get(Calendar.MINUTE) < 10)
                time = calendar.get(Calendar.HOUR_OF_DAY) + ":0" + calendar.get(Calendar.MINUTE);
            else
                time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

        }
        return time;
    }

    @Override
    public int getCount() {
        // Must match the two positions handled in instantiateItem.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the picker view itself, so an identity comparison matches it to
        // its page.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if(position == 1){

            View view = mInflater.inflate(R.layout.page_pick_date, container, false);

            mDatepicker = view.findViewById(R.id.page_date_picker);
            mDatepicker.setMinDate(minDate);
            mDatepicker.setOnDateChangeListener(mDateChangeListener);

            // The maximum is applied after a delay and lies 180 × 86,400,000 ms = 15,552,000,000
            // ms past minDate.
            mDatepicker.postDelayed(() -> mDatepicker.setMaxDate(minDate + 15552000000L), 500); // 180 days
            container.addView(mDatepicker);

            return mDatepicker;

        } else if (position == 0) {

            View view = mInflater.inflate(R.layout.page_pick_time, container, false);

            mTimePicker = view.findViewById(R.id.page_time_picker);
            // Follows the device's 12- or 24-hour setting.
            mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mTimePicker.setCurrentHour(minHour);
                mTimePicker.setCurrentMinute(minMinute);
            } else {
                mTimePicker.setHour(minHour);
                mTimePicker.setMinute(minMinute);
            }

            mTimePicker.setOnTimeChangedListener(mTimeChangeListener);
            container.addView(mTimePicker);

            return mTimePicker;
        }

        // Only positions 0 and 1 occur; anything else goes to PagerAdapter's default.
        return super.instantiateItem(container, position);
    }

    /**
     * Only updates the stored value; a calendar that already exists keeps its current limits and
     * selection.
     */
    public void setDate(long millis) {
        minDate = millis;
    }

    public void setTime(int hour, int min) {
        minHour = hour;
        minMinute = min;
    }

}
