/*
 * Shows a full-window transparent dialog holding a date and/or time panel at an absolute position,
 * and reports the chosen values through a MyEvents callback when the set button is pressed. Each
 * of the four constructors builds, wires and shows its own dialog: a from/to date-time range, a
 * single date, a single time, and a date plus typed hour and minute. The picker listeners write
 * into the shared string fields. The set button's handler reads those fields, so the value
 * delivered is whatever the last listener stored, or the constructor's starting values if nothing
 * was changed. A touch released on the backdrop closes the dialog without a callback.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DialogCustomDateTime extends Dialog implements android.view.View.OnClickListener {

    /**
     * Shared state between listeners and the set button; the time defaults span a whole day, 00:00
     * to 23:59, and the date fields are filled by each constructor before use.
     */
    String strTimeFrom = "00:00";
    String strDateFrom="";
    String strTimeTo = "23:59";
    String strDateTo="";

    /**
     * Range picker: both calendars and labels start at today and the hour and minute fields start
     * at 00:00 and 23:59. Despite its name, center supplies the panel's left and top margins, not
     * a midpoint, and DW and DH give its width and height.
     */
    public DialogCustomDateTime(final Context context,  Point center, int DW, int DH, final MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.vScreen);
        // Returning true consumes every touch that reaches the backdrop, so nothing beneath it
        // reacts. A release on the backdrop itself closes the dialog with no callback.
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    dismiss();
                }
                return true;
            }
        }); //Prevent the touch event
        viewGroup.setBackgroundResource(R.drawable.bg_alpha_90); //Transparent background
        /* Retrieve/Open this view and attach it to root layout group */
        LayoutInflater myinflater= (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View myView = myinflater.inflate(R.layout.zapos_layout_datetime_dialog_2, null);
        // Size and offset are set before the panel is added, so it is laid out at that rectangle
        // from the first layout pass.
        this.setViewRect(myView,center.x,center.y,DW, DH);
        viewGroup.addView(myView);
        myView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
        Calendar c = Calendar.getInstance();
        long now = System.currentTimeMillis();
        // Labels use day-first text; e.g. day 5 of month 3 in year Y shows as 05/03/Y.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        strDateFrom = sdf.format(c.getTime());
        strDateTo = sdf.format(c.getTime());

        TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
        txtDateTimeDialogFrom.setText(strDateFrom);

        final EditText lbHourFrom= (EditText)findViewById(R.id.lbHourFrom);
        lbHourFrom.setText("00");
        final EditText lbMinuteFrom= (EditText)findViewById(R.id.lbMinuteFrom);
        lbMinuteFrom.setText("00");

        TextView txtDateTimeDialogTo = (TextView) findViewById(R.id.txtDateTimeTo);
        txtDateTimeDialogTo.setText(strDateTo);

        final EditText lbHourTo= (EditText)findViewById(R.id.lbHourTo);
        lbHourTo.setText("23");
        final EditText lbMinuteTo= (EditText)findViewById(R.id.lbMinuteTo);
        lbMinuteTo.setText("59");

        // Values passed on to the event are kept as MM/dd/yyyy
        sdf = new SimpleDateFormat("MM/dd/yyyy");
        // The fields are reassigned after the labels were filled, so the labels stay day-first
        // while the fields switch to the month-first form; for the same example they now hold
        // 03/05/Y.
        strDateFrom = sdf.format(c.getTime());
        strDateTo = sdf.format(c.getTime());


        CalendarView cldFrom = (CalendarView) findViewById(R.id.calendarViewFrom);
        cldFrom.setDate(now);
        cldFrom.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

            public void onSelectedDayChange(CalendarView view, int year, int month,
                                            int dayOfMonth) {

                TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
                // CalendarView months are zero-based, so month + 1 is shown and the padding test
                // is month < 9. E.g. year Y, month 8, day 7 displays as 07/09/Y.
                strDateFrom=
                        (dayOfMonth<10?"0":"")+dayOfMonth
                                +"/"+((month < 9) ? "0" : "") + (month + 1)
                                +"/"+year;
                txtDateTimeDialogFrom.setText(strDateFrom);
                // Rebuilt right after display so the field keeps the month-first form set at
                // construction; the same example stores 09/07/Y.
                strDateFrom=
                        (month < 9 ? "0": "") + (month + 1)
                                + "/" +(dayOfMonth<10?"0":"")+ dayOfMonth
                                + "/" + year;

            }
        });
        CalendarView cldTo = (CalendarView) findViewById(R.id.calendarViewTo);
        cldTo.setDate(now);
        cldTo.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

            public void onSelectedDayChange(CalendarView view, int year, int month,
                                            int dayOfMonth) {
                TextView txtDateTimeDialogTo = (TextView) findViewById(R.id.txtDateTimeTo);
                // Same two-step formatting as the start calendar: day-first text goes to the
                // label, then month-first text is kept in the field.
                strDateTo=
                        (dayOfMonth<10?"0":"")+dayOfMonth
                                +"/"+((month < 9) ? "0" : "") + (month + 1)
                                +"/"+year;
                txtDateTimeDialogTo.setText(strDateTo);
                strDateTo=
                        (month < 9 ? "0": "") + (month + 1)
                                + "/" +(dayOfMonth<10?"0":"")+ dayOfMonth
                                + "/" + year;
            }
        });

        findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty or non-numeric text becomes 0, and values are not range-checked. Single
                // digits get a leading zero, e.g. hour 7 and minute 5 give 07:05. The time is read
                // only here, on confirm, not as the user types.
                int valH = tryParseInt(lbHourFrom.getText().toString(), 0);
                int valM = tryParseInt(lbMinuteFrom.getText().toString(), 0);
                strTimeFrom = (valH<10?"0":"")+valH+":"+(valM<10?"0":"")+valM;

                valH = tryParseInt(lbHourTo.getText().toString(), 0);
                valM = tryParseInt(lbMinuteTo.getText().toString(), 0);
                strTimeTo = (valH<10?"0":"")+valH+":"+(valM<10?"0":"")+valM;


                // The start gets :00 and the end gets :59 appended, so the end covers its whole
                // final minute. E.g. a start of 09/07/Y with 08:00 becomes 09/07/Y 08:00:00.
                TimeText value=new TimeText("Tu\u1ef3 ch\u1ecdn",strDateFrom,strDateFrom+" "+strTimeFrom+":00",strDateTo+" "+strTimeTo+":59",
                        null);

                // With no event the button still closes the dialog.
                if (event != null) {
                    event.OnTap(value, context.getString(R.string.zapos_other));
                }

                dismiss();
            }
        });
        this.show();
    }
    /**
     * Single-date picker: d is expected as dd/MM/yyyy. It seeds both the calendar and the label,
     * and the trimmed day-first string is returned as both value and key.
     */
    public DialogCustomDateTime(final Context context, String d, Point center, int DW, int DH, final MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.vScreen);
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    dismiss();
                }
                return true;
            }
        }); //Prevent the touch event
        viewGroup.setBackgroundResource(R.drawable.bg_alpha_90); //Transparent background
        /* Retrieve/Open this view and attach it to root layout group */
        LayoutInflater myinflater= (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View myView = myinflater.inflate(R.layout.a00_datetime_dialog_datetime, null);
        ZScreen.applyScreenSize(myView);
        this.setViewRect(myView,center.x,center.y,DW, DH);
        viewGroup.addView(myView);
        myView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));

        strDateFrom = d;
        CalendarView cldFrom = (CalendarView) findViewById(R.id.calendarViewFrom);
        cldFrom.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

            public void onSelectedDayChange(CalendarView view, int year, int month,
                                            int dayOfMonth) {

                TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
                // Unlike the range picker, the stored value stays day-first, the same form as d.
                strDateFrom=
                        (dayOfMonth<10?"0":"")+dayOfMonth
                                +"/"+(month  < 9?"0":"") + (month+ 1)
                                +"/"+year;
                txtDateTimeDialogFrom.setText(strDateFrom);


            }
        });
        // Parsed with the same day-first pattern the listener writes, so a string returned by this
        // dialog can be passed back in as d. The two flags animate the move and centre the chosen
        // date.
        try {
            cldFrom.setDate(new SimpleDateFormat("dd/MM/yyyy").parse(d).getTime(),true,true);
        } catch (ParseException e) {
            // unparsable date: the calendar keeps its current date
        }

        ViewGroup listBoxTime = (ViewGroup) findViewById(R.id.vTime);
        // INVISIBLE rather than GONE hides the time row while keeping its space in the layout.
        listBoxTime.setVisibility(View.INVISIBLE);
        findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) {
                    event.OnTap(strDateFrom.trim(), strDateFrom.trim());
                }

                dismiss();
            }
        });
        // The label shows d exactly as passed until the user picks a day.
        TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
        txtDateTimeDialogFrom.setText(strDateFrom);
        this.show();
    }
    /**
     * Time-only picker: h and m are joined as h:m, parsed as HH:mm to preset a 24-hour TimePicker,
     * and the chosen time is returned as both value and key.
     */
    public DialogCustomDateTime(final Context context, String h,String m,  Point center, int DW, int DH, final MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.vScreen);
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    dismiss();
                }
                return true;
            }
        }); //Prevent the touch event
        viewGroup.setBackgroundResource(R.drawable.bg_alpha_90); //Transparent background
        /* Retrieve/Open this view and attach it to root layout group */
        LayoutInflater myinflater= (LayoutInflater)context.getSystemService(this.getContext().LAYOUT_INFLATER_SERVICE);
        View myView = myinflater.inflate(R.layout.zapos_layout_datetime_dialog_time, null);
        this.setViewRect(myView,center.x,center.y,DW, DH);
        viewGroup.addView(myView);
        myView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));

        TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
        txtDateTimeDialogFrom.setText(h+":"+m);
        strTimeFrom = h+":"+m;
        TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            // SimpleDateFormat is lenient by default, so h 7 and m 5 give 7:5, which reads as
            // 07:05. If the text can't be parsed, the picker opens at the current time of day. The
            // label and strTimeFrom keep the raw h:m text until the picker changes.
            date = dateFormat.parse(strTimeFrom);
        } catch (ParseException e) {
            // date stays null
        }
        Calendar myCalendar = Calendar.getInstance();
        if (date != null) {
            myCalendar.setTime(date);
        }

        // HOUR_OF_DAY yields 0 to 23, which matches the 24-hour view set below.
        timePicker.setCurrentHour(myCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(myCalendar.get(Calendar.MINUTE));

        timePicker.setIs24HourView(true);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // Each change rewrites the returned value zero-padded; e.g. hour 9 and minute 3
                // give 09:03.
                strTimeFrom = (hourOfDay<10?"0":"")+hourOfDay+":"+(minute<10?"0":"")+minute;
                TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
                txtDateTimeDialogFrom.setText(strTimeFrom);

            }
        });
        findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (event != null) {
                    event.OnTap(strTimeFrom.trim(), strTimeFrom.trim());
                }

                dismiss();
            }
        });
        this.show();
    }
    /**
     * Date plus typed time: the date comes from the calendar as in the single-date dialog, and the
     * time comes from two edit fields read only on confirm. The callback gets the time followed by
     * the date, e.g. 09:30 07/09/Y, as both value and key.
     */
    public DialogCustomDateTime(final Context context, String d, String h,String m,  Point center, int DW, int DH, final MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.vScreen);
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    dismiss();
                }
                return true;
            }
        }); //Prevent the touch event
        viewGroup.setBackgroundResource(R.drawable.bg_alpha_90); //Transparent background
        /* Retrieve/Open this view and attach it to root layout group */
        LayoutInflater myinflater= (LayoutInflater)context.getSystemService(this.getContext().LAYOUT_INFLATER_SERVICE);
        View myView = myinflater.inflate(R.layout.a00_datetime_dialog_datetime, null);
        ZScreen.applyScreenSize(myView);
        this.setViewRect(myView,center.x,center.y,DW, DH);
        viewGroup.addView(myView);
        myView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));

        strDateFrom = d;
        CalendarView cldFrom = (CalendarView) findViewById(R.id.calendarViewFrom);
        cldFrom.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

            public void onSelectedDayChange(CalendarView view, int year, int month,
                                            int dayOfMonth) {

                TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
                strDateFrom=
                        (dayOfMonth<10?"0":"")+dayOfMonth
                                +"/"+(month  < 9?"0":"") + (month+ 1)
                                +"/"+year;
                txtDateTimeDialogFrom.setText(strDateFrom);


            }
        });


        try {
            cldFrom.setDate(new SimpleDateFormat("dd/MM/yyyy").parse(d).getTime(),true,true);
        } catch (ParseException e) {
            // unparsable date: the calendar keeps its current date
        }

        // Recomputed from the edit fields before any callback, so this raw h:m text is never
        // delivered as is.
        strTimeFrom = h+":"+m;
        final EditText lbHour= (EditText)findViewById(R.id.lbHour);
        lbHour.setText(h);
        final EditText lbMinute= (EditText)findViewById(R.id.lbMinute);
        lbMinute.setText(m);



        findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) {
                    // Blank or non-numeric fields become 0, so an empty hour gives 00.
                    int valH = tryParseInt(lbHour.getText().toString(), 0);
                    int valM = tryParseInt(lbMinute.getText().toString(), 0);
                    strTimeFrom = (valH<10?"0":"")+valH+":"+(valM<10?"0":"")+valM;
                    event.OnTap(strTimeFrom.trim()+" "+strDateFrom.trim(), strTimeFrom.trim()+" "+strDateFrom.trim());
                }

                dismiss();
            }
        });
        TextView txtDateTimeDialogFrom = (TextView) findViewById(R.id.txtDateTimeFrom);
        txtDateTimeDialogFrom.setText(strDateFrom);
        this.show();
    }
    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric, space-padded or
     * out-of-int-range text, and each of these returns defaultVal.
     */
    int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
    /**
     * The result is refView's top-left corner in screen coordinates, as given by
     * getLocationOnScreen.
     */
    public Point convertToScreenPoint(Point p, View refView){
        int[] offsets=new int[2];
        refView.getLocationOnScreen(offsets);
        return new Point(offsets[0],offsets[1]);
    }
    /**
     * x and y become left and top margins measured from the parent's top edge. The float arguments
     * are truncated toward zero, e.g. 12.9 becomes 12.
     */
    public void setViewRect(View v,float x, float y, float w,float h){
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams((int) w, (int)h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.leftMargin=(int)x;
        lp.topMargin=(int)y;
        v.setLayoutParams(lp);

    }
    @Override
    public void dismiss()
    {

        super.dismiss();
    }

    /**
     * Any view given this dialog as its click listener closes it.
     */
    @Override
    public void onClick(View v) {
    dismiss();
    }
}
