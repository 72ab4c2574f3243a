/*
 * Shows a small pick-list popup of bar print styles at a given screen point and reports the tapped
 * style through a MyEvents callback. A static, lazily built list of eight labels doubles as the
 * style table: a style code is the index of its label, and getStyleName turns a stored code back
 * into text. The constructor builds the whole view tree in code on top of a blank layout that has
 * an ad area, feeds the list from the inner adapter, and closes the dialog after a row tap or a
 * touch on the surrounding area. A static field makes a newly built popup close the previous one
 * if that one is still showing.
 */
package obronor.com.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseBarPrintTypes extends Dialog implements View.OnClickListener {

	static List<String> styles;

	/**
	 * Built on the first call and cached in the static field, so every caller, the adapter
	 * included, shares one list; the position of each label is its style code.
	 */
	public static List<String> getStyles() {
		if (styles == null) {
			styles = new ArrayList<>();
			styles.add("In phiếu gộp món");
			styles.add("In phiếu tách gộp món");
			styles.add("In phiếu tách món gộp");
			styles.add("In nhãn trà sữa(1 tem)");
			styles.add("In nhãn trà sữa(2 tem)");
			styles.add("Chỉ in phiếu hủy món");
			styles.add("Vé vào cổng (máy in 1 tem");
			styles.add("Chỉ in phiếu di chuyển bàn");

		}

		return styles;
	}

	/**
	 * Returns the label for a style code, or a row of underscores when the code falls outside 0 to
	 * size-1; for example 2 gives the third label, while -1 or 8 give the placeholder.
	 */
	public static String getStyleName(int stype) {
		if (stype >= 0 && stype < getStyles().size())
			return getStyles().get(stype);
		return "______";
	}

	MyEvents pevent = null;

	public DialogChooseBarPrintTypes(Context context, Point pt, int width, final MyEvents pevent) {
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.pevent = pevent;

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.zapos_dialog_blank_ads_bottom);
		// only one instance of this popup is shown at a time
		if (active != null && active.isShowing())
			active.dismiss();
		active = this;
		ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);

		// Returning true claims the gesture from ACTION_DOWN onward, which is what lets the
		// ACTION_UP reach this listener; touches on list rows are handled by the ListView first,
		// so only touches outside the list close the dialog.
		vScreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					DialogChooseBarPrintTypes.this.dismiss();
				}
				return true;
			}
		});
		double statusBarHeight = ZScreen.getStatusBarHeight(context);
		RoundedCornerLayout lnh = new RoundedCornerLayout(context);
		lnh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		vScreen.addView(lnh);
		// The 320-pixel params set above are replaced here by RelativeLayout params. pt.y is
		// reduced by the status bar height before it becomes the top margin: with pt at (100, 300)
		// and a 48-pixel status bar the box lands at left 100, top 252. Its height is six times
		// the dp45 dimension.
		setViewRect(lnh, pt.x, pt.y - (int) statusBarHeight, width + 2, context.getResources().getDimension(R.dimen.dp45) * 6);
		RelativeLayout lnHeader = new RelativeLayout(context);
		lnHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
		lnHeader.setBackgroundColor(android.graphics.Color.WHITE);
		lnh.addView(lnHeader);
		setViewRect(lnHeader, 0, 0, width, context.getResources().getDimension(R.dimen.dp45) * 6);
		ListView list = new ListView(context);
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lnHeader.addView(list);
		list.setAdapter(new MyAdapter(context, getStyles()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
				if (DialogChooseBarPrintTypes.this.pevent != null)
					DialogChooseBarPrintTypes.this.pevent.OnTap(adapterView.getItemAtPosition(postion), postion + "");
				DialogChooseBarPrintTypes.this.dismiss();
			}
		});
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		// setAnimation only attaches the slide-in; it runs when the panel is first drawn after
		// show().
		lnHeader.setAnimation(slideUp);
		Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
	}

	/**
	 * Set by every constructor call, even before show(), so it refers to the most recently built
	 * popup rather than necessarily the one on screen.
	 */
	static DialogChooseBarPrintTypes active;

	/**
	 * Places a view inside a RelativeLayout parent through its top and left margins, aligned to
	 * the parent's top; the float arguments are truncated to int, so 89.7 becomes 89.
	 */
	public void setViewRect(View view, float x, float y, float width, float height) {
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams((int) width, (int) height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.leftMargin = (int) x;
		params.topMargin = (int) y;
		view.setLayoutParams(params);
	}

	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View view) {
		dismiss();
	}

	/**
	 * Serves the shared label list; getItem returns the label String that the click handler
	 * forwards, and getItemId is just the position.
	 */
	class MyAdapter extends BaseAdapter {
		List<String> groups;
		private Context context;

		public MyAdapter(Context context, List<String> listGroups) {
			this.context = context;
			this.groups = listGroups;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = groups.get(position);
			ViewHolder holder;
			// Rows are inflated only when there is no recycled view; the holder stored in the tag
			// saves a findViewById on each later bind, and applyScreenSize runs only on freshly
			// inflated rows.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_text_cell, null);
				holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
				convertView.setTag(holder);
				ZScreen.applyScreenSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.lbName.setText(item);
			return convertView;
		}

		class ViewHolder {
			TextView lbName;
			ImageView image;
		}
	}
}
