/*
 * Landscape main screen with a three-tab top bar over one shared content container.
 * MyIpadMainPosNib inflates the layout into the parent and exposes the content, footer and tab
 * views. On reload the top bar is built once, and tapping tab 0, 1 or 2 creates the POS, reports
 * or products view inside the same container on first use and then focuses it. The reports and
 * menus tabs are locked when the logged-in user lacks the matching role. Enter-key input goes only
 * to the POS view, once it exists.
 */
package obronor.com.landscape;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.MyTopBarView;

public class MyIpadMainPosView extends BaseMainView{
	MyIpadMainPosNib view;
	MyTopBarView mMyTopBarView;
	class MyIpadMainPosNib{
		public ViewGroup vContent;
		public ViewGroup vFooter;
		public View vTab1;
		public View vTab2;
		public View vTab3; 
		public MyIpadMainPosNib(Activity context, ViewGroup parent){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root drops the layout's own root parameters, so MATCH_PARENT
			// RelativeLayout parameters are set explicitly before the view is added to the parent.
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_landscape_layout_main_pos_nib, null);
			vFooter  = (ViewGroup) mView.findViewById(R.id.vFooter);
			vContent  = (ViewGroup) mView.findViewById(R.id.vContent);
			vTab1 = mView.findViewById(R.id.vTab1);
			vTab2 = mView.findViewById(R.id.vTab2);
			vTab3 = mView.findViewById(R.id.vTab3);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp);
			mView.setClickable(true);
			parent.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
	@Override public void onReloadData() {
		super.onReloadData();
		if(mMyTopBarView == null){
			mMyTopBarView = new MyTopBarView(context, new MyEvents(){
				@Override
				public void OnTap(Object _sender, String keycode) {
					super.OnTap(_sender, keycode);
					// keycode carries the tab index as text. A non-numeric value throws
					// NumberFormatException, and any index other than 0, 1 or 2 does nothing.
					int index = Integer.parseInt(keycode);
					switch (index) {
					case 0:
						if(mMyIpadPosView == null) 	mMyIpadPosView = new MyIpadPosView(context, view.vContent);
						mMyIpadPosView.setFocusExt(null, false);
						break;
					case 1:
						if(mMyIpadReportsView == null) 	mMyIpadReportsView = new MyIpadReportsView(context, view.vContent);
						mMyIpadReportsView.setFocusExt(null, false);
						
						break;
					case 2:
						if(mMyIpadProductsView == null) 	mMyIpadProductsView = new MyIpadProductsView(context, view.vContent);
						mMyIpadProductsView.setFocusExt(null, false);
						break;
					}
				}
			});
			mMyTopBarView.addPage( view.vTab1, R.drawable.za_rounded_corner_top_left_focus);
			mMyTopBarView.addPage( view.vTab2, R.drawable.za_rounded_corner_none_focus);
			mMyTopBarView.addPage( view.vTab3, R.drawable.za_rounded_corner_top_right_focus);
			mMyTopBarView.setFocus(0);
			mMyTopBarView.setLock(1, !MyLogin.getInstance().user.checkRoleExt("REPORTS"));
			mMyTopBarView.setLock(2, !MyLogin.getInstance().user.checkRoleExt("MENUS"));
		}
		// This is repeated outside the creation branch so the locks follow the current user's
		// roles on every reload, not only on the first.
		mMyTopBarView.setLock(1, !MyLogin.getInstance().user.checkRoleExt("REPORTS"));
		mMyTopBarView.setLock(2, !MyLogin.getInstance().user.checkRoleExt("MENUS"));
	}
	
	MyIpadPosView mMyIpadPosView;
	MyIpadReportsView mMyIpadReportsView;
	MyIpadProductsView mMyIpadProductsView;
	
	public MyIpadMainPosView(final Activity context, ViewGroup parent) {
		super(context);
		isDialog = false;
		view = new MyIpadMainPosNib(context, parent);
		
	}
	@Override
	public void onKeyEnter(String _value) {
		super.onKeyEnter(_value);
		if(mMyIpadPosView != null) mMyIpadPosView.onKeyEnter(_value);
	}
}
