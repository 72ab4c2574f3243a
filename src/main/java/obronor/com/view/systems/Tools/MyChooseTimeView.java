/*
 * Hidden overlay listing preset date ranges. Each row is a TimeText holding a caption, a display
 * string, and start and end stamps in MM/dd/yyyy form running from 00:00:00 to 23:59:59; every row
 * gets the same MyEvents listener. The constructor attaches the overlay hidden. setFocusExt shows
 * it and calls init to build the rows only while the vTime container is empty, so the rows are
 * created on the first open and kept afterwards. The ranges are therefore computed from the clock
 * at that first init.
 */
package obronor.com.view.systems.Tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.view.popup.TimeText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyChooseTimeView extends BaseMainView {
	/**
	 * Listener handed to every TimeText row; this view never calls it itself.
	 */
	MyEvents pevent;
	public MyChooseTimeView(Activity _context,ViewGroup _view,MyEvents event) {
		super(_context);
		pevent=event;
		mView=(ViewGroup) ((LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.zapos_layout_time, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		mView.setLayoutParams(lp);
		_view.addView(mView);
		// The backdrop swallows all touches; releasing one closes the overlay.
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					MyChooseTimeView.this.setUnFocusExt();
				}
				return true;
			}
		});
		// Starting hidden lets the first setFocusExt pass its GONE check.
		mView.setVisibility(View.GONE);
	}

	void init(Context context, ViewGroup vTime, MyEvents event) {
		// Last week
		Calendar lastWeek = Calendar.getInstance();

		// Formats with the default locale, while the month-end parsing below uses Locale.ENGLISH.
		DateFormat wparamf = new SimpleDateFormat("MM/dd/yyyy");
		String end30 = "", start30 = "";

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); Sunday is mapped to 8 so the week runs
		// Monday to Sunday. An offset of 2-d lands on Monday and 8-d on Sunday. Example: Wednesday
		// is d=4, giving -2 and +4. On a Sunday (d=8) the offsets are -6 and 0, which is the
		// Monday before it to today.
		int daysInWeek = (lastWeek.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 2;

		// Subtracting 7 from the this-week offsets moves to the previous week. For Wednesday (d=4)
		// the end is -3 days, the last Sunday, and the start below is -9 days, the Monday before
		// it.
		lastWeek.add(Calendar.DATE, (8 - daysInWeek) - 7);
		end30 = wparamf.format(lastWeek.getTime());

		// A fresh Calendar is taken because add changed lastWeek in place.
		lastWeek = Calendar.getInstance();
		lastWeek.add(Calendar.DATE, 2 - daysInWeek - 7);
		start30 = wparamf.format(lastWeek.getTime());

		TimeText text = new TimeText(vTime.getResources().getString(
				R.string.zapos_lastweek), start30 + " -> " + end30, start30
				+ " 00:00:00", end30 + " 23:59:59", event);
		vTime.addView(text.getView(context));
		// This week
		Calendar thisWeek = Calendar.getInstance();
		daysInWeek = (thisWeek.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 2;
		thisWeek.add(Calendar.DATE, (8 - daysInWeek));
		end30 = wparamf.format(thisWeek.getTime());

		thisWeek = Calendar.getInstance();
		thisWeek.add(Calendar.DATE, 2 - daysInWeek);
		start30 = wparamf.format(thisWeek.getTime());

		text = new TimeText(vTime.getResources().getString(
				R.string.zapos_thisweek), start30 + " -> " + end30, start30
				+ " 00:00:00", end30 + " 23:59:59", event);
		vTime.addView(text.getView(context));

		// Yesterday
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String strDate = wparamf.format(yesterday.getTime());
		text = new TimeText(vTime.getResources().getString(
				R.string.zapos_yesterday), strDate, strDate + " 00:00:00",
				strDate + " 23:59:59", event);
		vTime.addView(text.getView(context));

		// Today
		Calendar today = Calendar.getInstance();
		strDate = wparamf.format(today.getTime());
		text = new TimeText(vTime.getResources().getString(
				R.string.zapos_today), strDate, strDate + " 00:00:00", strDate
				+ " 23:59:59", event);
		vTime.addView(text.getView(context));

		// This month
		Calendar thisMonth = Calendar.getInstance();
		int monthNow = thisMonth.get(Calendar.MONTH) + 1;
		// The start is the first of the current month, zero-padded. The end is first built as the
		// first of the next month, and month 12 rolls over to month 1 of the next year.
		start30 = (monthNow < 10 ? "0" : "") + monthNow + "/01/"
				+ thisMonth.get(Calendar.YEAR);
		if (monthNow < 12) {
			end30 = monthNow + 1 + "/01/"
					+ thisMonth.get(Calendar.YEAR);
		} else {
			end30 = "01/01/" + (thisMonth.get(Calendar.YEAR) + 1);
		}
		// Last day of the month: first day of the next month minus one day
		try {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy",
					Locale.ENGLISH);
			// Parsing the first of the next month and stepping back one day gives the month's last
			// day without a month-length table, for example the 30th for month 4, or the 28th or
			// 29th for month 2. If parsing fails, end30 keeps the unadjusted string.
			thisMonth.setTime(format.parse(end30));
			thisMonth.add(Calendar.DATE, -1);
			end30 = wparamf.format(thisMonth.getTime());
		} catch (ParseException e) {
		}

		text = new TimeText(vTime.getResources().getString(
				R.string.zapos_thismonth), start30 + " -> " + end30, start30
				+ " 00:00:00", end30 + " 23:59:59", event);
		vTime.addView(text.getView(context));

		// last month
		Calendar lastMonth = Calendar.getInstance();
		monthNow = lastMonth.get(Calendar.MONTH) + 1;
		// For last month the end starts as the first of the current month, and in month 1 the
		// start wraps to month 12 of the year before.
		end30 = monthNow + "/01/" + lastMonth.get(Calendar.YEAR);
		if (monthNow > 1) {
			monthNow--;
			start30 = (monthNow < 10 ? "0" : "") + monthNow + "/01/"
					+ lastMonth.get(Calendar.YEAR);
		} else {
			start30 = "12/01/" + (lastMonth.get(Calendar.YEAR) - 1);
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy",
					Locale.ENGLISH);
			// One day before the first of the current month is the last day of the previous month.
			lastMonth.setTime(format.parse(end30));
			lastMonth.add(Calendar.DATE, -1);
			end30 = wparamf.format(lastMonth.getTime());
		} catch (ParseException e) {
		}
		text = new TimeText(vTime.getResources().getString(
				R.string.zapos_lastmonth), start30 + " -> " + end30, start30
				+ " 00:00:00", end30 + " 23:59:59", event);
		vTime.addView(text.getView(context));

		// this year
		Calendar thisYear = Calendar.getInstance();
		start30 = "01/01/" + thisYear.get(Calendar.YEAR);
		end30 = "01/01/" + (thisYear.get(Calendar.YEAR) + 1);
		try {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy",
					Locale.ENGLISH);
			// The first of next year minus one day gives the 31st of month 12.
			thisYear.setTime(format.parse(end30));
			thisYear.add(Calendar.DATE, -1);
			end30 = wparamf.format(thisYear.getTime());
		} catch (ParseException e) {
		}
		text = new TimeText(vTime.getResources().getString(
				R.string.zapos_thisyear), start30 + " -> " + end30, start30
				+ " 00:00:00", end30 + " 23:59:59", event);
		vTime.addView(text.getView(context));

		// Other
		Calendar otherday = Calendar.getInstance();
		start30 = wparamf.format(otherday.getTime());
		end30 = wparamf.format(otherday.getTime());
		// The Other row shows a blank placeholder, but its stamps default to today.
		text = new TimeText(vTime.getResources().getString(R.string.zapos_other),
				"__/__/___ -> __/__/___", start30 + " 00:00:00", end30
						+ " 23:59:59", event);
		vTime.addView(text.getView(context));
	}

	@Override
	public void setFocusExt(BaseView dataEvent, boolean isAnimation) {
		// Acts only when hidden, so a second call while the overlay is open changes nothing.
		if (mView.getVisibility() == View.GONE) {
			mView.setVisibility(View.VISIBLE);
			mView.bringToFront();
			if (isAnimation) {
				// The slide-in animates vList, while the rows go into vTime once the animation
				// ends.
				final ViewGroup vTime = (ViewGroup) this.mView
						.findViewById(R.id.vList);
				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.slide_in_top);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						ViewGroup vTime = (ViewGroup) mView
								.findViewById(R.id.vTime);
						// The empty-container check makes init run only once, so later opens do
						// not add duplicate rows.
						if (vTime.getChildCount() == 0) {
							init(MyChooseTimeView.this.context, vTime, pevent);
						}
					}
				});
				vTime.setAnimation(animation);
			} else {
				ViewGroup vTime = (ViewGroup) this.mView
						.findViewById(R.id.vTime);
				if (vTime.getChildCount() == 0) {
					init(this.context, vTime, pevent);
				}
			}
		}
	}

	@Override
	public void setUnFocusExt() {
		// Hides at once with no slide-out animation; the rows stay in vTime for the next open.
		if (mView.getVisibility() == View.VISIBLE) {
			mView.setVisibility(View.GONE);
		}
	}
}
