/*
 * Keeps one shared screen object, created on first request, that holds a popup ViewGroup, an
 * optional Activity and a list of ScreenEvents listeners. Focus and menu-hide notifications are
 * passed to each listener in the order it was added. A separate static routine walks a view tree
 * depth-first, multiplying text sizes by fScale and fixed sizes and padding by zScale. Either init
 * replaces the listener list, so it should run before listeners are added.
 */
package obronor.com.DBAsync.Base;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.events.ScreenEvents;
import obronor.com.view.BaseView;

import java.util.ArrayList;
import java.util.List;

public class ZScreen
{
    public static boolean	STATE_WAITING = false;
    public static float	fScale = 1.0f;
	public static double zScale = 1.0;
	Activity context = null;
	ViewGroup	popup = null;


	public static int getStatusBarHeight(Context context)
	{
		int result = 0;
		// Looks up the platform dimension resource by name; a zero id means it was not found, and
		// the method then returns 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void		init(ViewGroup	view)
	{
		// A new list drops any listener added before this call.
		this.events = new ArrayList<ScreenEvents>();
		popup = view;
	}

	public void		init(Activity context, ViewGroup view)
	{
        this.context = context;
        this.events = new ArrayList<ScreenEvents>();
        popup = view;
	}

	public ViewGroup getPopup() {
		return this.popup;
	}

	public Activity getContext() {
		return context;
	}

	List<ScreenEvents> events = new ArrayList<ScreenEvents>();
	/**
	 * Duplicates are matched by the same call reference, and only when that call is non-null;
	 * events whose call is null are always appended.
	 */
	public void	setEvent(ScreenEvents event)
	{
		for(ScreenEvents eve : this.events)
		{
			if(eve.call != null && event.call == eve.call)
			{
				return;
			}
		}

		this.events.add(event);
	}
	public void setSreenFocus(BaseView view) {
		for(ScreenEvents eve : this.events)
		{
			eve.OnEventFocus(view);
		}
	}
	public void hideImenu(boolean bHide) {
		for(ScreenEvents eve : this.events)
		{
			eve.OnEventHideMenu(bHide);
		}
	}


	static	ZScreen _instance = null;
	public static ZScreen getInstance()
	{
		if(_instance == null)
		{
			_instance = new ZScreen();
		}
		return _instance;
	}

    public static void applyScreenSize(View v)
    {
        try
        {
        	// The checks are exclusive: CheckBox and Switch are Buttons and Buttons are
        	// TextViews, so only the first matching check multiplies the text size.
        	if(v instanceof CheckBox)
			{
				CheckBox checkBox = (CheckBox) v;
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBox.getTextSize() * fScale);
			}
        	else if (v instanceof Switch)
			{
				Switch checkBox = (Switch) v;
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBox.getTextSize() * fScale);
			}
        	else if(v instanceof Button)
			{
				Button button = (Button) v;

				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * fScale);
			}
			else if(v instanceof TextView)
			{
				TextView text = (TextView) v;
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * fScale);
			}
			// The ViewGroup checks are not exclusive with the text checks above, so a view that is
			// both gets text scaling and then child recursion.
			if(v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
				if(vg.getTag() != null) {
					// A group tagged "scale_tool" returns here, so neither its children nor its
					// own layout params and padding are scaled.
					if("scale_tool".equals(vg.getTag())) {
						return;
					}
				}
                vg.measure(MeasureSpec.makeMeasureSpec(0,
                                MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0,
                                MeasureSpec.UNSPECIFIED));

                for(int i = 0; i < vg.getChildCount(); i++)
                {
                    applyScreenSize(vg.getChildAt(i));
                }
            }
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// Only positive sizes are scaled, and MATCH_PARENT and WRAP_CONTENT are negative. The
			// result is clamped to 1: height 50 with zScale 0.01 gives 0.5, which truncates to 0
			// and becomes 1.
			if(params.height > 0)
			{
				if(params.height != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
				{
					params.height = (int) (params.height *zScale);
					params.height = Math.max(1, params.height);
				}
			}
			if(params.width > 0)
			{
				if(params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width != ViewGroup.LayoutParams.WRAP_CONTENT)
				{
					params.width = (int) (params.width *zScale);
					params.width = Math.max(1, params.width);
				}
			}
			// Padding is truncated but not clamped, so 3 with zScale 0.5 becomes 1, and 1 becomes
			// 0.
			int paddingLeft = (int) (v.getPaddingLeft()*zScale);
			int paddingTop = (int) (v.getPaddingTop()*zScale);
			int paddingRight = (int) (v.getPaddingRight()*zScale);
			int paddingBottom = (int) (v.getPaddingBottom()*zScale);
			v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			v.setLayoutParams(params);
        }
        catch(Exception e)
        {
            // An exception, such as a view with no layout params, stops scaling for this view
            // only. Its children were already handled, and the caller's loop continues with the
            // next sibling.
            Log.d("ER_ZPOS", e.getMessage());
        }

    }

	/**
	 * Both overloads do nothing here.
	 */
	public void		doWaiting(String msg) {}
	public void		doWaiting(String msg, int mode) {}

}
