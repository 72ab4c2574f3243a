/*
 * Shows a popup list of eight date ranges at a given screen point, over a full-screen touch area
 * and above an ad area. The constructor builds the rounded container and inner layer and starts
 * the slide-in animation. It then posts init to run 250 ms later. init computes each range and
 * adds one TimeText row for it, stacked at multiples of height. Each row gets a label, display
 * text, start and end strings ending in 00:00:00 and 23:59:59, and the caller's MyEvents.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DialogChooseTime extends Dialog implements View.OnClickListener {

	/**
	 * The row height is not clamped to the screen, so the eight rows may run past the bottom; the
	 * parameters are final so the posted Runnable can hand them to init.
	 */
	public DialogChooseTime(final Context context, Point point, final int width, final int height, final MyEvents event) {
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        ViewGroup vLayout = (ViewGroup) findViewById(R.id.vScreen);
        vLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        double statusBarHeightDP = ZScreen.getStatusBarHeight(context);

        RoundedCornerLayout lMain = new RoundedCornerLayout(context);
        lMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vLayout.addView(lMain);
        // The container is shifted up by the status bar height, and it is 2 pixels wider and 1
        // pixel taller than the eight rows.
        setViewRect(lMain, point.x, (int)(point.y-statusBarHeightDP), width+2, (height*8)+1);
        
        RelativeLayout lBorder = new RelativeLayout(context);
        lBorder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        lMain.addView(lBorder);
        setViewRect(lBorder, 0, 0, width, (height*8)+1);

        final RelativeLayout lView = new RelativeLayout(context);
        lView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        lBorder.addView(lView);
        setViewRect(lView, 1, 1, width-2, (height*8));
        
        final Animation animSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
        lView.setAnimation(animSlideInTop);
        
        // The Handler is bound to the looper of the thread building the dialog, so init runs on
        // that thread after the animation has started.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception from init is caught and dropped, so rows added before the failure
                // stay and later rows are missing.
                try{
                    init(context, lView, width, height, event);
                } catch(Exception e) {};
            }
        }, 250);

        Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
	}
	
    @SuppressWarnings("deprecation")
	void init(Context context, RelativeLayout lView, int width, int height, MyEvents event) {
		TimeText item;
        ViewGroup vLayoutItem;
        
		// currentDate is moved back a day below, so today's string must be taken first.
		Calendar currentDate = Calendar.getInstance();
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		String todayStart = format.format(currentDate.getTime());
        item = new TimeText(lView.getResources().getString(R.string.zapos_today), todayStart, todayStart + " 00:00:00", todayStart+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, 0, width, height);
        lView.addView(vLayoutItem);

		currentDate.add(Calendar.DAY_OF_MONTH, -1);
		String yesdayStart = format.format(currentDate.getTime());
        item = new TimeText(lView.getResources().getString(R.string.zapos_yesterday), yesdayStart, yesdayStart + " 00:00:00", yesdayStart+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height, width, height);
        lView.addView(vLayoutItem);

        // Weeks run Monday to Sunday; Sunday counts as the last day of the week
        Calendar thisWeekEndDate = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); with Sunday mapped to 8, adding 8-day
        // lands on Sunday and 2-day lands on Monday. On a Wednesday (4) that is +4 and -2; on a
        // Sunday it is 0 and -6.
        int day = thisWeekEndDate.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) day = 8;
        thisWeekEndDate.add(Calendar.DATE, 8-day);
        String thisWeekEnd = format.format(thisWeekEndDate.getTime());

		// A fresh Calendar is needed because thisWeekEndDate has already been moved; day from
		// above is reused.
		Calendar thisWeekStartDate = Calendar.getInstance();
        thisWeekStartDate.add(Calendar.DATE, 2-day);
        String thisWeekStart = format.format(thisWeekStartDate.getTime());

        item = new TimeText(lView.getResources().getString(R.string.zapos_thisweek), thisWeekStart+" -> "+thisWeekEnd
                , thisWeekStart + " 00:00:00", thisWeekEnd+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height*2, width, height);
        lView.addView(vLayoutItem);

        Calendar lastweekEndDate = Calendar.getInstance();
        day = lastweekEndDate.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) day = 8;
        // These are the same offsets shifted back seven days.
        lastweekEndDate.add(Calendar.DATE, 8-day-7);
        String lastWeekEnd = format.format(lastweekEndDate.getTime());

        Calendar lastWeekStartDate = Calendar.getInstance();
        lastWeekStartDate.add(Calendar.DATE, 2-day-7);
        String lastWeekStart = format.format(lastWeekStartDate.getTime());

        item = new TimeText(lView.getResources().getString(R.string.zapos_lastweek), lastWeekStart+" -> "+lastWeekEnd
        		, lastWeekStart + " 00:00:00", lastWeekEnd+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height*3, width, height);
        lView.addView(vLayoutItem);

        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based, so 1 is added; the concatenated monthStart has no zero padding, so
        // March gives 3/1 followed by the year.
        int month = calendar.get(Calendar.MONTH) + 1;
        String monthStart = month + "/1" + "/" + calendar.get(Calendar.YEAR);
        String monthEnd; 
        // The end starts as the first of next month, with December rolling to January of next
        // year; parsing it and stepping back one day gives this month's last day, so month 2 ends
        // on 02/28 or 02/29.
        if (month < 12){
        	monthEnd = (month+1) +"/01"+"/"+ calendar.get(Calendar.YEAR); 
        }else{
        	monthEnd = "01/01"+ "/" + (calendar.get(Calendar.YEAR)+1);
        }
        // If parsing fails, monthEnd keeps the unadjusted first-of-next-month string.
        try {
            SimpleDateFormat sdf =  new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date date = sdf.parse(monthEnd);
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -1);
            monthEnd = format.format(calendar.getTime());
        } catch (ParseException e) {
        }
        item = new TimeText(lView.getResources().getString(R.string.zapos_thismonth), monthStart+" -> "+monthEnd, monthStart + " 00:00:00", monthEnd+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height*4, width, height);
        lView.addView(vLayoutItem);

        // calendar is taken afresh because the block above set it to a parsed date. Here the first
        // of this month is stepped back a day to end last month, and January starts from December
        // of the previous year.
        calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH) + 1;
        monthEnd = month + "/1" + "/" + calendar.get(Calendar.YEAR);
        String monthStart2; 
        if (month > 1){
        	monthStart2 = (month-1) +"/01"+"/"+ calendar.get(Calendar.YEAR); 
        }else{
        	monthStart2 = "12/01"+ "/" + (calendar.get(Calendar.YEAR)-1);
        }
        try {
            SimpleDateFormat sdf =  new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date date = sdf.parse(monthEnd);
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -1);
            monthEnd = format.format(calendar.getTime());
        } catch (ParseException e) {
        }
        item = new TimeText(lView.getResources().getString(R.string.zapos_lastmonth), monthStart2+" -> "+monthEnd, monthStart2 + " 00:00:00", monthEnd+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height * 5, width, height);
        lView.addView(vLayoutItem);

        calendar = Calendar.getInstance();
        // The end starts as January 1 of next year and is moved back one day, giving 12/31 of this
        // year.
        String yearStart = "01/01"+"/" + calendar.get(Calendar.YEAR);
        String yearEnd = "01/01"+ "/" + (calendar.get(Calendar.YEAR)+1);
        try {
            SimpleDateFormat sdf =  new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            Date date = sdf.parse(yearEnd);
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -1);
            yearEnd = format.format(calendar.getTime());
        } catch (ParseException e) {
        }
        item = new TimeText(lView.getResources().getString(R.string.zapos_thisyear), yearStart+" -> "+yearEnd, yearStart + " 00:00:00", yearEnd+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height * 6, width, height);
        lView.addView(vLayoutItem);
        
        calendar = Calendar.getInstance();
        String otherStart = format.format(calendar.getTime());
        String otherEnd = format.format(calendar.getTime());
        // This row shows placeholder text, but both its start and end default to today.
        item = new TimeText(lView.getResources().getString(R.string.zapos_other), "__/__/___ -> __/__/___", otherStart + " 00:00:00", otherEnd+" 23:59:59", event);
        vLayoutItem = item.getView(context);
        setViewRect(vLayoutItem, 0, height * 7, width, height);
        lView.addView(vLayoutItem);
	}
	
    /**
     * Sets RelativeLayout params of the given size, offset x from the left and y from the top of
     * the parent; fractions are truncated.
     */
    public void setViewRect(View vObject, float x, float y, float width, float height) {
    	RelativeLayout.LayoutParams rllParam = new RelativeLayout.LayoutParams((int) width, (int) height);
    	rllParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	rllParam.leftMargin = (int) x;
    	rllParam.topMargin = (int) y;
    	vObject.setLayoutParams(rllParam);
    }

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
