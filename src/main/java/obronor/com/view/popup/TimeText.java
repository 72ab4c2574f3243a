/*
 * Holds a named time range as from/to strings in MM/dd/yyyy HH:mm:ss form and shows it as a
 * tappable menu row. The constructors either take a range directly or, for a nonzero type, build
 * the current calendar month. getPrev derives the preceding range of the same length in days.
 * getView inflates the row once and, when it is tapped, shifts whole-day ranges by the company's
 * business-day start hour before handing this object to the registered listener.
 */
package obronor.com.view.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeText {
    public String text     = "Today";
    public String from     = "";
    public String to     = "";
    String description = "";
    MyEvents _event = null;
    public TimeText(String text, String description, String from, String to, MyEvents event){
        this.text = text;
        this.from = from;
        this.to = to;
        this.description = description;
        this._event = event;
    }
    public TimeText(String text, String from, String to){
        this.text = text;
        this.from = from;
        this.to = to;
    }
    public TimeText(String text, String from, String to, MyEvents event){
        this.text = text;
        this.from = from;
        this.to = to;
        this._event = event;
    }
    /**
     * Returns whole days, truncated, between the two dates, for example 2 for the 1st and 3rd of a
     * month; any parse failure yields 0.
     */
    public static long getDateDiff(SimpleDateFormat format, String oldDate, String newDate) {
        try {
            return TimeUnit.DAYS.convert(format.parse(newDate).getTime() - format.parse(oldDate).getTime(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    public TimeText getPrev()
    {
        Date startDate;
        Date endDate;
        try {
            startDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).parse(from);
            endDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).parse(to);
            // The added hour makes a range ending at 23:59:59 count as full days: a single day
            // gives 86399 s, 23 h, plus 1 is 24 h, so 1 day.
            long duration  = (endDate.getTime() - startDate.getTime())/1000;
            long diffHour = (duration/60/60)+1;
            long diffdays = diffHour/24;
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // Both ends move back by the same day count, and the times are then reset to cover
            // whole days, so a one-day range becomes the day before.
            calendar.add(Calendar.DATE, -(int) diffdays);

            String _from = sdf.format(calendar.getTime());
            calendar.setTime(endDate);
            calendar.add(Calendar.DATE, -(int) diffdays);

            String _to= sdf.format(calendar.getTime());
            return  new TimeText("", _from+" 00:00:00", _to+ " 23:59:59" );

        } catch (ParseException e) {
            // Returns null when from or to does not match the expected pattern.
            return null;
        }
    }
    /**
     * Type 0 keeps the defaults, the label "Today" with empty from and to strings.
     */
    public TimeText(Context _context, int type){
        if (type != 0){
            Calendar calendar = Calendar.getInstance();
            int month  = calendar.get(Calendar.MONTH)+1;
            from = (month < 10 ? "0":"")+month+"/01/"+calendar.get(Calendar.YEAR);
            // The next month is not zero-padded, which the lenient parser below still accepts;
            // December rolls over to January of the next year.
            if (month < 12)
                to = (month+1)+"/01/"+calendar.get(Calendar.YEAR);
            else
                to = "01/01/"+(calendar.get(Calendar.YEAR)+1);
            // last day of the month: first day of the next month minus one day
            try {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                Date tomorrow = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(to);

                calendar.setTime(tomorrow);
                calendar.add(Calendar.DATE, -1);
                to = format.format(calendar.getTime());
            }catch (ParseException e){}
            text = "This month";
            from +=" 00:00:00";
            to +=" 23:59:59";

        }
    }
    /**
     * Built on first request and reused afterwards, so later changes to text or description are
     * not shown.
     */
    ViewGroup view        = null;
    public ViewGroup getView(Context context){
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup)inflater.inflate(R.layout.res_item_menu_time, null);
            TextView lbName = (TextView)view.findViewById(R.id.lbName);
            lbName.setText(text);
            TextView lbDescription = (TextView)view.findViewById(R.id.lbTimeText);
            lbDescription.setText(description);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming the other actions keeps this view receiving the gesture, so that
                    // ACTION_UP arrives here.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }  else {
                        if (_event != null) {
                            // shift whole-day ranges by the company's business day start hour
                            if (MyLogin.getInstance().company != null && MyLogin.getInstance().company.hourbegin != 0 && from.endsWith("00:00:00") && to.endsWith("23:59:59")) {
                                try {
                                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    Calendar calendar = Calendar.getInstance();
                                    Date f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).parse(from);
                                    calendar.setTime(f);
                                    // With a start hour of 6, 00:00:00 becomes 06:00:00 and
                                    // 23:59:59 becomes 05:59:59 on the next day; because from and
                                    // to are overwritten, later taps no longer match the suffix
                                    // test and the shift is not applied again.
                                    calendar.add(Calendar.HOUR, MyLogin.getInstance().company.hourbegin);
                                    from = format.format(calendar.getTime());
                                    f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).parse(to);
                                    calendar.setTime(f);
                                    calendar.add(Calendar.HOUR, MyLogin.getInstance().company.hourbegin);
                                    to = format.format(calendar.getTime());

                                } catch (ParseException e) {
                                }
                            }
                            // The listener receives this range, already shifted when the shift
                            // applied, together with its label.
                            _event.OnTap(TimeText.this, text);
                        }
                    }
                    return false;
                }});
            // Screen-size adjustment runs only once, when the row is first inflated.
            ZScreen.applyScreenSize(view);
        }
        return view;
    }
}
