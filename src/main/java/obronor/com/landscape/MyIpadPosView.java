/*
 * Landscape point-of-sale screen split into three panes: a left pane, a menu pane and an order
 * pane. On reload each pane's view is created once and wired through MyEvents callbacks. Choosing
 * an order in the left pane shows it in the order view and the menu. Picking a menu item adds it
 * to the order, and order changes flow back to the POS list and the menu. Enter-key input and
 * printer status are passed on to the order view.
 */
package obronor.com.landscape;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.pos.MyChooseBookingExtView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.pos.MyPosView;
import obronor.com.zapos.products.MyMenuView;

public class MyIpadPosView extends BaseMainView{
	MyIpadPosNib view;
	class MyIpadPosNib{
		public ViewGroup vLeft;
		public ViewGroup vRight;
		public ViewGroup vMenu;
		public MyIpadPosNib(Activity context, ViewGroup parent){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_landscape_layout_pos_nib, null);
			vLeft   = (ViewGroup) mView.findViewById(R.id.vLeft);
			vMenu   = (ViewGroup) mView.findViewById(R.id.vMenu);
			vRight = (ViewGroup) mView.findViewById(R.id.vRight);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp);
			mView.setClickable(true);
			parent.addView(mView);
			ZScreen.applyScreenSize(mView);
			// split the width: order 32%, left list 30%, menu 38%
			ViewGroup.LayoutParams lp1 = vRight.getLayoutParams();
			// Widths come from the parent's measured width, so the parent must already be
			// measured, or every pane gets 0. With a 1024 px parent the panes get 327, 307 and 389
			// px, and truncation leaves one pixel unassigned.
			lp1.width = (int)(parent.getMeasuredWidth() * 0.32);
			vRight.setLayoutParams(lp1);
			ViewGroup.LayoutParams lp2 = vLeft.getLayoutParams();
			lp2.width = (int)(parent.getMeasuredWidth() * 0.3);
			vLeft.setLayoutParams(lp2);
			ViewGroup.LayoutParams lp3 = vMenu.getLayoutParams();
			lp3.width = (int)(parent.getMeasuredWidth() * 0.38);
			vMenu.setLayoutParams(lp3);
		}
	}
	MyPosView mMyPosView;
	MyChooseBookingExtView mMyChooseBookingView;
	MyMenuView mMyMenuView;
	MyOrderView mMyOrderView;
	public MyIpadPosView(Activity context, ViewGroup parent) {
		super(context);
		isDialog = false;
		view = new MyIpadPosNib(context, parent);
	}
	@Override
	public void onReloadData() {
		super.onReloadData();
		// Companies with a type below 3 get the plain order list, and all others get the booking
		// chooser. Both fill vLeft and report the chosen order through OnSelectChanged.
		if(MyLogin.getInstance().company.typeid < 3){
			if(mMyPosView == null)	mMyPosView = new MyPosView(context, view.vLeft, new MyEvents() {
				@Override
				public void OnSelectChanged(Object _sender) {
					super.OnSelectChanged(_sender);
					COrders mOrders = (COrders) _sender;
					// The order view is focused if needed before it shows the selected order. The
					// menu is told only when the order is non-null and the menu view already
					// exists.
					if( ! mMyOrderView.isFocus()) mMyOrderView.focus();
					mMyOrderView.setOrder(mOrders);
					if(mOrders != null && mMyMenuView != null) mMyMenuView.setOrder(mOrders);
				}
			});
			mMyPosView.setFocusExt(null, false);
		}else{
			if(mMyChooseBookingView == null) mMyChooseBookingView = new MyChooseBookingExtView(context, view.vLeft, new MyEvents() {
				@Override
				public void OnSelectChanged(Object _sender) {
					super.OnSelectChanged(_sender);
					COrders mOrders = (COrders) _sender;
					if( ! mMyOrderView.isFocus()) mMyOrderView.focus();
					mMyOrderView.setOrder(mOrders);
					if(mOrders != null && mMyMenuView != null) mMyMenuView.setOrder(mOrders);
				}

				@Override
				public void OnDataChanged(Object _sender) {
					super.OnDataChanged(_sender);
					if(_sender instanceof COrders){
						COrders mOrders = (COrders) _sender;
						if( ! mMyOrderView.isFocus()) mMyOrderView.focus();
						// Booking updates refresh the panes only when they concern the order
						// already shown, matched by orderid. Changes to any other order are
						// ignored here.
						if( mMyOrderView.getOrder() != null && mMyOrderView.getOrder().orderid == mOrders.orderid){
							mMyOrderView.setOrder(mOrders);
							if(mOrders != null && mMyMenuView != null) mMyMenuView.setOrder(mOrders);
						}
					}
				}
			});
			mMyChooseBookingView.setFocusExt(null, false);
		}
		if(mMyOrderView == null){
			mMyOrderView = new MyOrderView(context, view.vRight, new MyEvents(){
				@Override
				public void OnDataChanged(Object _sender) {
					super.OnDataChanged(_sender);
					COrders mOrders = (COrders) _sender;
					// When the company type selects the booking chooser, mMyPosView stays null, so
					// order edits reach only the menu.
					if(mMyPosView != null) mMyPosView.apply(mOrders);
					if(mMyMenuView != null) mMyMenuView.setOrder(mOrders);
				}
			});
			mMyOrderView.setGoBack(false);
			mMyOrderView.setFocusExt(null, false);
		}
		if(mMyMenuView == null){
			mMyMenuView = new MyMenuView(context, view.vMenu, new MyEvents() {
				@Override
				public void OnSelectChanged(Object _sender) {
					super.OnSelectChanged(_sender);
					if(mMyOrderView != null){
						if( ! mMyOrderView.isFocus()) mMyOrderView.focus();
						// A menu pick is cast to CMenuItems and appended to the current order
						// after the order view is focused. Picks made while the order view does
						// not exist are dropped.
						mMyOrderView.addMenuToOrder((CMenuItems) _sender);
					}
				}
			});
			mMyMenuView.setFullScreen();
			mMyMenuView.setFocusExt(null, false);
		}
	}
	
	@Override
	public void onKeyEnter(String _value) {
		super.onKeyEnter(_value);
		if(mMyOrderView != null) mMyOrderView.onKeyEnter(_value);
	}
	@Override
	public void onPrinter(String printname, boolean online) {
		super.onPrinter(printname, online);
		if(mMyOrderView != null)  mMyOrderView.onPrinter(printname, online);
		
	}
	
}
