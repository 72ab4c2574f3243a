/*
 * Runs the payment dialog that closes an order: it shows the order's number, table and total, lets
 * the user pick one of three payment modes (tab index 0, 1 or 2), a customer and a target account,
 * then confirms and closes the order. The tab bar drives setPaymentScreen, which sets paymentid
 * and derives _transferID: mode 0 clears it, mode 1 restores the locally saved "transferID", and
 * mode 2 takes the customer's accountpayid. close() checks those two fields, then copies them into
 * the order and reports success through the MyEvents passed in. Printing shares one flow: no
 * printers opens the settings view, one printer is used directly, several open a chooser, and the
 * doPrint Runnable then runs 100 ms later. setOrder must run before any button is tapped, since
 * every handler reads order.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.DBAsync.DataWallet;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.tools.printer.MySettingPrinterView;
import obronor.com.tools.printer.Printer;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChoosePrinter;
import obronor.com.zapos.common.MyTopBarView;
import obronor.com.zapos.customers.MyCustomersSearchView;
import obronor.com.zapos.wallets.DialogChooseWalletsView;

import java.util.List;

public class MyOrderPaymentView extends BaseMainView {

	/**
	 * Holds the inflated widgets; building it assigns mView and attaches it to the given parent
	 * group.
	 */
	MyOrderPaymentNib view;
	MyTopBarView mMyTopBarView;
	MyCustomersSearchView pMyCustomersSearchView;
	MySettingPrinterView mMySettingPrinterView;
	Printer printer;
	/**
	 * Stays null until setOrder; the click handlers and fillCustomers dereference it without a
	 * check.
	 */
	COrders order=null;
	/**
	 * Selected payment mode, equal to the tab index (0, 1 or 2) and written only by
	 * setPaymentScreen.
	 */
	int paymentid=0;
	/**
	 * -1 means no account is chosen; close() refuses modes 1 and 2 while it is -1.
	 */
	int _transferID=-1;
	MyEvents _event=null;
	public MyOrderPaymentView(Activity context, ViewGroup view_group, MyEvents e) {
		super(context);
		captionText = context.getString(R.string.zapos_payment_methods);
		_event = e;
		isDialog = true;
		// Must come before the listeners below, because this constructor assigns mView, which the
		// customer and account handlers read.
		view = new MyOrderPaymentNib(context, view_group);

		view.vExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setUnFocusExt();
			}
		});

		view.bToPrint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doPrint();
			}
		});

		view.bPayment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});

		view.bPrintAndClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				printAndClose(arg0);
			}
		});

		view.vTaskCustomer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Created once on first tap and reused, so its listener keeps writing into
				// whatever order this field holds at selection time.
				if (pMyCustomersSearchView == null)
					pMyCustomersSearchView = new MyCustomersSearchView(context, (ViewGroup) mView.getParent(),
																		new MyEvents() {
																			@Override public void OnSelectChanged(Object o) {
																				super.OnSelectChanged(o);
																				if (o != null) {
																					CCustomers customer = (CCustomers) o;
																					order.customer = customer;
																					// Picking the customer the order already has changes
																					// nothing beyond the customer object, so no price
																					// list lookup, write or refresh happens.
																					if (order.customerid!=customer.customerid) {
																						order.customerid = customer.customerid;

																						//laod khachhang group
																						if (customer.groupid>0){
																							//chi lay bang gia cua nhom khi phieu chua co bang gia
																							if (order.saleid==-1 && (order.orderstatus.equals("ON") || order.orderstatus.equals("NA"))){
																								// The group's price list replaces the order's only
																								// when the order has none yet (saleid == -1) and its
																								// status is "ON" or "NA".
																								CCustomerGroups cusgr = DataCustomers.getInstance().getGroup(customer);
																								if (cusgr!=null)
																									order.saleid = cusgr.saleid;
																							}
																						}

																						//cap nhat lai khach hang
																						if (customer.Write(context))
																							fillCustomers();
																					}
																				}
																			}
																		});
				// Shown with this view as its parent, so it stacks over the payment dialog.
				pMyCustomersSearchView.setFocusExt(MyOrderPaymentView.this, true);
			}
		});

		view.vTaskAccounts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ViewGroup vviewgroup = (ViewGroup) mView.findViewById(R.id.vTaskAccounts);
				// The chooser opens directly under the accounts row and matches its width, e.g. a
				// row at y=300 with height 60 puts the dialog's top at y=360.
				Point _pt = convertToScreenPoint(new Point(0, 0), vviewgroup);
				final DialogChooseWalletsView dw = new DialogChooseWalletsView(context, "",
						new Point(_pt.x, _pt.y + vviewgroup.getMeasuredHeight()), vviewgroup.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45),
						new MyEvents() {
							@Override
							public void OnSelectChanged(Object o) {
								CWallets wal=(CWallets)o;
								// Any account other than -1 is accepted; only in mode 1 is it also
								// saved, so a mode 2 choice is lost once the mode changes.
								if (wal.accountid!=-1) {
									_transferID=wal.accountid;
									view.lbAccountValue.setText(wal.getAccountname());

									if (paymentid==1)
										MySaveLocal.Save(context,"transferID",""+_transferID);
								}else{
									Until.showToast(context,context.getString(R.string.zapos_this_account_is_invalid));
								}
							}
						});
				dw.show();
			}
		});

		mMyTopBarView=new MyTopBarView(context,new MyEvents() {
			@Override public void OnTap(Object o,String key) {
				super.OnTap(o, key);
				// The key is the tab index as text; Integer.parseInt would throw on a non-numeric
				// key.
				int _type = Integer.parseInt(key);
				// Print-and-close works only in mode 0; its label turns red when enabled and gray
				// when not.
				view.bPrintAndClose.setEnabled(_type==0);
				view.lbPrintAndClose.setBackgroundResource(_type==0?R.drawable.za_rounded_corner_all_red : R.drawable.za_rounded_corner_all_gray);
				setPaymentScreen(_type);
			}
		});
		// Pages are added in this order so that their indexes 0, 1 and 2 match the cases in
		// setPaymentScreen.
		mMyTopBarView.addPage(view.tabTienMat,R.drawable.za_rounded_corner_top_left_focus);
		mMyTopBarView.addPage(view.tabChuyenKhoan,R.drawable.za_rounded_corner_none_focus);
		mMyTopBarView.addPage(view.tabGhiNo,R.drawable.za_rounded_corner_top_right_focus);
		mMyTopBarView.setFocus(0);

		// Keeps the soft keyboard hidden while the dialog is open.
		context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		//load phuong tien chuyen kho
		String trID = MySaveLocal.get(context,"transferID");
		// Restores the last saved transfer account; a non-numeric saved value would make parseInt
		// throw here. setOrder resets the value to -1 again.
		if (trID!=null && !trID.equals(""))
			_transferID = Integer.parseInt(trID);
	}

	/**
	 * Creates the printer settings view once in the shared popup and shows it as a dialog over
	 * this view.
	 */
	public void openSetting(){
		if (mMySettingPrinterView ==null) {
			mMySettingPrinterView = new MySettingPrinterView(context,
					ZScreen.getInstance().getPopup());
		}
		mMySettingPrinterView.setDialog();
		mMySettingPrinterView.setFocusExt(this,true);
	}


	/**
	 * Resets the chosen account, fills the labels and the total, switches back to mode 0 and loads
	 * the customer. Example: ordername "12" with table "A1" gives caption "No: 12 (A1)" and table
	 * label "A1".
	 */
	public void setOrder(COrders o) {
		order = o;
		_transferID = -1;
		view.lbOrderName.setText("No: "+o.ordername);
		// An empty table name leaves the parentheses out of the caption and clears the table
		// label.
		if (o.getTablename().equals("")) {
			view.lbCaption.setText("No: "+o.ordername);
			view.lbTableName.setText("");
		}else{
			view.lbCaption.setText("No: "+o.ordername+" ("+o.getTablename()+")");
			view.lbTableName.setText(o.getTablename());
		}
		view.lbMoney.setText(DBAsync.numberFormat(order.totalpay));
		view.lbMoneySend.setText(DBAsync.numberFormat(order.totalpay));
		mMyTopBarView.setFocus(0);
		fillCustomers();
	}

	/**
	 * Resolves the customer from the cache by customerid and otherwise builds a new CCustomers for
	 * that id, so the fields below always have an object to read.
	 */
	public void fillCustomers() {
		if (order.customer==null)
			order.customer = DataCustomers.getInstance().getCustomer(order.customerid);
		if (order.customer==null)
			order.customer = new CCustomers(context,order.customerid);
		view.tfNo.setText(order.customer.getCustomerno());
		view.tfName.setText(order.customer.getFullname());
		view.tfAddress.setText(order.customer.getAddress());
		view.tfTelephone.setText(order.customer.getTelephone());

		// In mode 2 the account follows the customer, so choosing a new customer also changes the
		// debit account.
		if (paymentid==2){
			if(order.customer!=null){
				if (order.customer.accountpayid!=-1)
					view.lbAccountValue.setText(CWallets.getNameByID(order.customer.accountpayid));
				else
					view.lbAccountValue.setText("____________");

				_transferID=order.customer.accountpayid;
			}else{
				_transferID=-1;
				view.lbAccountValue.setText("____________");
			}
		}
	}


	/**
	 * Works only for orders with orderid >= 0. With no printers it opens settings and leaves the
	 * order open; with one it closes at once; with several it closes only after a printer is
	 * picked.
	 */
	void printAndClose(View arg0){
		if (order.orderid>=0) {
			List<Printer> ls = Printer.getPrinters(context);

			if (ls != null && ls.size() == 0) {
				openSetting();
			}else if (ls != null && ls.size() == 1) {
				printer = ls.get(0);
				if (printer != null) {
					Handler animation = new Handler();
					// Printing is posted 100 ms later on a Handler, so close() can show its
					// confirmation first.
					animation.postDelayed(doPrint, 100);
				}
				close();
			}else{
				// Right-aligns the chooser under the tapped button: x = button left + button width
				// - w, where w is the dp150 dimension.
				Point pt = convertToScreenPoint(new Point(0, 0), arg0);
				int w=(int)context.getResources().getDimension(R.dimen.dp150);
				DialogChoosePrinter ck = new DialogChoosePrinter(context, ls, new Point(pt.x+arg0.getMeasuredWidth()-w, pt.y+arg0.getMeasuredHeight()),w,new MyEvents(){
					@Override public void OnTap(Object o, String key) {
						printer = (Printer)o;
						if (printer != null) {
							Handler animation = new Handler();
							animation.postDelayed(doPrint, 100);
						}
						MyOrderPaymentView.this.close();
					}
				});
				ck.show();
			}
		}
	}

	/**
	 * Checks the account, asks for confirmation, then closes the order through order.close.
	 */
	public void close() {
		//chuyen khoan hoac ghi no thi phai co tai khoan
		if (paymentid>0 && _transferID==-1){
			if (paymentid==1){
				Toast.makeText(context,context.getString(R.string.zapos_please_choose_a_transfer_account_to_continue), Toast.LENGTH_LONG).show();
				return;
			}else if (paymentid==2) {
				Toast.makeText(context, context.getString(R.string.zapos_please_choose_a_transfer_account_to_continue), Toast.LENGTH_LONG).show();
				return;
			}
		}

		dialog_messagebox ms=new dialog_messagebox(context,context.getString(R.string.zapos_are_you_sure_to_close_this_orders),new MyEvents(){
			@Override public void OnTap(Object o, String key) {
				if (key.equals("OK")){
					// Cash (mode 0) always stores -1 as the target account, whatever _transferID
					// holds.
					order.paymentid=paymentid;
					if (paymentid>0)
						order.toaccountid= _transferID;
					else
						order.toaccountid = -1;
					// On save the status becomes "OF" locally, the caller's event gets the order,
					// and the dialog hides; on failure only a toast shows, so the dialog stays
					// open for another try.
					order.close(context,new MyEvents(){
						@Override public void OnSaved(Object o) {
							super.OnSaved(o);
							order.orderstatus="OF";
							if (_event!=null)
								_event.OnSaved(order);
							setUnFocusExt();
						}
						@Override public void OnFail(Object e) {
							super.OnFail(e);
							Toast.makeText(context,context.getString(R.string.zapos_failure_please_do_it_again),Toast.LENGTH_LONG ).show();
						}
					});
				}
			}
		});
		ms.show();
	}

	/**
	 * Switches the visible group for the mode and derives _transferID and the account label from
	 * it.
	 */
	void setPaymentScreen(int _type){
		paymentid=_type;
		switch (_type){
			case 0:
				// Clearing here keeps a mode 1 or 2 account from carrying over into a cash close.
				_transferID = -1;
				view.grTienMat.setVisibility(View.VISIBLE);
				view.grGuest.setVisibility(View.GONE);
				break;
			case 1:
				view.lbTitleAccname.setText(context.getString(R.string.zapos_to_account).toUpperCase());
				view.lbTitle.setText(context.getString(R.string.zapos_customer_profile));
				view.grTienMat.setVisibility(View.GONE);
				view.grGuest.setVisibility(View.VISIBLE);
				//load phuong tien chuyen kho
				String trID = MySaveLocal.get(context,"transferID");
				// Mode 1 always re-reads the saved account, so an unsaved earlier choice is
				// replaced or cleared.
				if (trID!=null && !trID.equals(""))
					_transferID = Integer.parseInt(trID);
				else
					_transferID=-1;

				if (_transferID!=-1)
					view.lbAccountValue.setText(CWallets.getNameByID(_transferID));
				else
					view.lbAccountValue.setText("____________");
				break;
			case 2:
				view.lbTitleAccname.setText(context.getString(R.string.zapos_debit_account).toUpperCase());
				view.lbTitle.setText(context.getString(R.string.zapos_debt_customers_information));
				view.grTienMat.setVisibility(View.GONE);
				view.grGuest.setVisibility(View.VISIBLE);

				// Mode 2 needs order set; the debit account comes from the customer, with -1 shown
				// as a blank line.
				if(order.customer!=null){
					if (order.customer.accountpayid!=-1)
						view.lbAccountValue.setText(CWallets.getNameByID(order.customer.accountpayid));
					else
						view.lbAccountValue.setText("____________");

					_transferID=order.customer.accountpayid;
				}else{
					view.lbAccountValue.setText("____________");
					_transferID=-1;
				}
				break;
			// Any other index falls back to mode 0's layout but, unlike case 0, leaves _transferID
			// as it was.
			default:
				paymentid = 0;
				view.grTienMat.setVisibility(View.VISIBLE);
				view.grGuest.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onReloadData() {
		super.onReloadData();
		// Registers a wallet listener whose handler only calls the base method.
		DataWallet.getInstance().setEvent(context,new MyEvents(){
			@Override public void OnDataChanged(Object o) { super.OnDataChanged(o);
			}
		});
	}

	/**
	 * Does nothing when no printer or order is set; an exception from printing shows a failure
	 * message.
	 */
	Runnable doPrint = new Runnable() {
		@Override
		public void run() {
			try {
				// Reads printer and order when it runs, so it uses the values current after the
				// 100 ms delay.
				if (printer != null && order!=null) {
					MyOrders.getInstance().print(printer,order);
				}
			} catch (Exception ex) {
				Until.showToast(context,context.getString(R.string.zapos_failure_please_do_it_again));
			}
		}
	};

	/**
	 * Same printer selection as printAndClose but never closes the order, and anchors the chooser
	 * under bToPrint.
	 */
	public void doPrint(){
		if (order.orderid>=0) {
			List<Printer> ls = Printer.getPrinters(context);

			if (ls != null && ls.size() == 0) {
				openSetting();
			}else if (ls != null && ls.size() == 1) {
				printer = ls.get(0);
				if (printer != null) {
					Handler animation = new Handler();
					animation.postDelayed(doPrint, 100);
				}
			}else{
				Point pt = convertToScreenPoint(new Point(0, 0), view.bToPrint);
				int w=(int)context.getResources().getDimension(R.dimen.dp150);
				DialogChoosePrinter ck = new DialogChoosePrinter(context, ls, new Point(pt.x+view.bToPrint.getMeasuredWidth()-w, pt.y+view.bToPrint.getMeasuredHeight()),w,new MyEvents(){
					@Override public void OnTap(Object o, String key) {
						printer = (Printer)o;
						if (printer != null) {
							Handler animation = new Handler();
							animation.postDelayed(doPrint, 100);
						}
					}
				});
				ck.show();
			}
		}
	}

	/**
	 * Looks up every widget of the payment layout once, so the rest of the class refers to them as
	 * fields.
	 */
	class MyOrderPaymentNib{
		public ViewGroup vLeft,vExit,bToPrint,bPayment,bPrintAndClose;
		public ViewGroup grTienMat,grGuest;
		ViewGroup vTaskCustomer,vTaskAccounts;
		public TextView lbCaption,lbOrderName,lbTableName,lbMoney;
		public TextView tabTienMat,tabChuyenKhoan,tabGhiNo;
		public EditText tfNo,tfName,tfAddress,tfTelephone;
		public TextView lbAccountValue,lbMoneySend;
		public TextView lbTitleAccname,lbTitle,lbPrintAndClose;
		public MyOrderPaymentNib(Activity context, ViewGroup base) {
			// Inflated without a root, so the layout parameters are set by hand below to fill the
			// parent.
			mView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_layout_payment_order_nib, null);

			vLeft = (ViewGroup) mView .findViewById(R.id.vLeft);
			vExit = (ViewGroup) mView.findViewById(R.id.vExit);
			bToPrint = (ViewGroup) mView.findViewById(R.id.bToPrint);
			bPayment = (ViewGroup) mView.findViewById(R.id.bPayment);
			bPrintAndClose = (ViewGroup) mView .findViewById(R.id.bPrintAndClose);
			grTienMat = (ViewGroup) mView.findViewById(R.id.grTienMat);
			grGuest = (ViewGroup) mView.findViewById(R.id.grGuest);
			vTaskCustomer = (ViewGroup) mView .findViewById(R.id.vTaskCustomer);
			vTaskAccounts = (ViewGroup) mView .findViewById(R.id.vTaskAccounts);

			lbCaption = (TextView) mView .findViewById(R.id.lbCaption);
			lbOrderName = (TextView) mView .findViewById(R.id.lbOrderName);
			lbTableName = (TextView) mView .findViewById(R.id.lbTableName);
			lbMoney = (TextView) mView.findViewById(R.id.lbMoney);

			tabTienMat = (TextView) mView.findViewById(R.id.tabTienMat);
			tabChuyenKhoan = (TextView) mView .findViewById(R.id.tabChuyenKhoan);
			tabGhiNo = (TextView) mView .findViewById(R.id.tabGhiNo);
			tfNo = (EditText) mView.findViewById(R.id.tfNo);
			tfName = (EditText) mView .findViewById(R.id.tfName);
			tfAddress = (EditText) mView .findViewById(R.id.tfAddress);
			tfTelephone = (EditText) mView .findViewById(R.id.tfTelephone);
			lbAccountValue = (TextView) mView .findViewById(R.id.lbAccountValue);
			lbMoneySend = (TextView) mView .findViewById(R.id.lbMoneySend);
			lbTitleAccname = (TextView) mView .findViewById(R.id.lbTitleAccname);
			lbTitle = (TextView) mView .findViewById(R.id.lbTitle);
			lbPrintAndClose = (TextView) mView.findViewById(R.id.lbPrintAndClose);


			RelativeLayout.LayoutParams windowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(windowLayoutParams);
			// A clickable root takes the touches itself, so taps don't pass to the views
			// underneath the dialog.
			mView.setClickable(true);

			base.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
}
