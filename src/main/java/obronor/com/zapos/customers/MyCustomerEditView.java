/*
 * Shows and edits one customer's profile in a popup screen and lists that customer's orders.
 * setCustomer clones the given customer into _copyTemp, and every text watcher and picker dialog
 * in MyCustomerEditNib writes into that copy, so the original customer changes only when a save
 * succeeds and replaceBy copies the edits back. refresh downloads the customer by id from the
 * server, merges it, refills the form and binds MyAdapter to the customer's orders. Tapping an
 * order row opens that order, while onTapM starts a new open order for the customer. Save and
 * delete go through DataCustomers and report their outcome to the MyEvents passed to the
 * constructor.
 */
package obronor.com.zapos.customers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEventDateTime;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.SDCardSave;
import obronor.com.server.untils.Until;
import obronor.com.tools.DatePickerFragment;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseCustomerGroup;
import obronor.com.view.popup.DialogChooseSexs;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.reports.MyReportOrdersView;
import obronor.com.zapos.wallets.DialogChooseWalletsView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.List;

public class MyCustomerEditView extends BaseMainView {
	/**
	 * The customer object the caller handed in; it is only overwritten after a successful save or
	 * a server refresh, so callers holding it never see half-finished edits.
	 */
	CCustomers customer = null;
	/**
	 * Working clone of customer that the form fields and pickers write into; it is what gets sent
	 * on save.
	 */
	CCustomers _copyTemp = null;

	MyCustomerEditNib view;
	/**
	 * Order screen used for new orders started from this customer (openOrder / onTapM), created
	 * once and reused.
	 */
	MyOrderView pMyOrderView = null;
	/**
	 * Separate order screen for existing orders tapped in the list, also created lazily on first
	 * tap.
	 */
	MyOrderView mMyOrderView = null;
	/**
	 * Caller's listener; receives the updated customer after a save and the customer after a
	 * delete.
	 */
	MyEvents events=null;
	/**
	 * Report screen filtered by this customer, created on the first press of the report button and
	 * reused afterwards.
	 */
	MyReportOrdersView pMyReportOrdersView = null;

	public MyCustomerEditView(Activity context, ViewGroup screen, final MyEvents events) {
		super(context);
		captionText = context.getString(R.string.zapos_customer_profile).toUpperCase();
		this.events=events;
		// The nib is built before any listener below because each listener attaches to one of its
		// buttons; its constructor also adds the inflated layout to screen.
		view = new MyCustomerEditNib(context, screen);
		view.bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes without saving: edits stay in _copyTemp and customer is untouched,
				// so reopening with setCustomer starts from a fresh clone.
				setUnFocusExt();
			}
		});
		
		view.bSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				waitstart();
				// The clone, not the original, is saved; on failure the screen stays open with the
				// edits still in the form so the user can retry.
				DataCustomers.getInstance().save(context, _copyTemp, new MyEvents() {

					@Override
					public void OnFail(Object msg) {
						super.OnFail(msg);
						waitstop();
					}

					@Override
					public void OnSaved(Object msg) {
						super.OnSaved(msg);
						// Copy the saved edits into the original only after the save is confirmed,
						// then close and hand the updated original to the caller.
						customer.replaceBy(_copyTemp);
						setUnFocusExt();
						if (events != null) {
							events.OnSaved(customer);
						}
						waitstop();
					}
				});
			}
		});

		view.bDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An id of -1 is what setCustomer gives a customer built from null, so such a
				// customer was never stored and the button just closes the screen.
				if (customer.customerid == -1) {
					setUnFocusExt();
				}else {
					String mes = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
					MyEvents evcallback = new MyEvents() {
						@Override
						public void OnTap(Object obj, String keycode) {
							// Only the "OK" key from the confirmation box proceeds; any other key
							// dismisses without deleting.
							if (keycode.equals("OK")) {
								waitstart();
								DataCustomers.getInstance().delete(context, customer, new MyEvents() {
									@Override
									public void OnFail(Object msg) {
										super.OnFail(msg);
										waitstop();
										// A failed delete still closes the screen, unlike a failed
										// save, which keeps it open.
										setUnFocusExt();
									}
									@Override
									public void OnDeleted(Object msg) {
										super.OnDeleted(msg);
										setUnFocusExt();
										if (events != null) {
											events.OnDeleted(customer);
										}
										waitstop();
									}
								});
							}
							
						}
					};
					new dialog_messagebox(context, mes, evcallback).show();
				}
			}
		});
		
		view.bOpenReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (pMyReportOrdersView==null) {
					pMyReportOrdersView=new MyReportOrdersView(context, ZScreen.getInstance().getPopup());
				}
				// The filter is reset on every press, so the reused report screen always shows the
				// currently loaded customer.
				pMyReportOrdersView.setBycustomer(customer);
				pMyReportOrdersView.setFocusExt(MyCustomerEditView.this, true);
			}
		});

		view.bLoginSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Support login needs a numeric customer number behind the prefix, e.g.
				// "ZAPOS0042" becomes 42; a number that does not parse is silently ignored and
				// nothing happens.
				if (customer.getCustomerno().startsWith("ZAPOS")) {
					try {
						int custemerno = Integer.parseInt(customer.getCustomerno().replace("ZAPOS", ""));
						MyLogin.getInstance().loginSupportZaPOS(context, MyLogin.getInstance().user.email, custemerno, new MyEvents() {
							@Override
							public void OnStartConnectToServer(Object msg) {
								super.OnStartConnectToServer(msg);
								// The editor closes as soon as the connection to the server
								// starts, not when the login finishes.
								setUnFocusExt();
							}
						});
					} catch (Exception e) {
					}
				}
			}
		});
		
		view.bShareQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Shares only when the customer has a number and the QR image
					// "CQR_<customerno>.png" already exists in the folder named by the company id;
					// otherwise the press does nothing, and any exception is swallowed.
					if (!"".equals(customer.getCustomerno())&&SDCardSave.CheckFileSdcard(context,""+ MyLogin.getInstance().company.companyid , "CQR_"+customer.getCustomerno()+".png")) {
						shareImageUri(SDCardSave.getPathUri(context, ""+ MyLogin.getInstance().company.companyid, "CQR_"+customer.getCustomerno()+".png"));
					}
				} catch (Exception e) {
				}
				
			}
		});
	}
	
	/**
	 * Hands the PNG to any app that accepts ACTION_SEND; FLAG_GRANT_READ_URI_PERMISSION lets the
	 * receiving app read the content URI. A null uri is ignored.
	 */
	private void shareImageUri(Uri uri){
		  if (uri!=null) {
			  Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.putExtra(Intent.EXTRA_STREAM, uri);
			    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    intent.setType("image/png");
			    context.startActivity(intent);  
		}
		  
		  
	}
	
	/**
	 * A null argument is replaced by a new customer with id -1, so the form always has something
	 * to show. _copyTemp is assigned before the nib fills its fields because the fields' setText
	 * calls fire the text watchers, which write the same values back into _copyTemp.
	 */
	public void setCustomer(CCustomers customer) {
		if (customer==null) customer=new CCustomers(context, -1L);
		this.customer = customer;
		if (customer!=null) {
			_copyTemp = customer.clone();
			view.setCustomer(_copyTemp);
			// Loads the QR image for the clone into the photo view at the top of the form.
			_copyTemp.loadQRPhoto(view.photoView);
		}
	}

	/**
	 * Binds the order to the original customer (id and object), not the edited clone, before
	 * showing it in the shared popup order screen.
	 */
	public void openOrder(COrders order) {
		order.customerid = customer.customerid;
		order.customer = customer;
		if (pMyOrderView == null) {
			pMyOrderView = new MyOrderView(context, ZScreen.getInstance().getPopup(), null);
		}
		pMyOrderView.setOrder(order);
		pMyOrderView.setFocusExt(this, true);
	}

	MyAdapter mMyAdapter= null;

	/**
	 * Starts from a placeholder that holds only the id; for an id of 0 or more the full record is
	 * fetched by refresh, while a negative id fetches nothing and leaves the form as it was.
	 */
	public void setCustomerId(int customerid) {
		this.customer = new CCustomers(context, customerid);
		if (customerid>=0) {
			refresh();
		}
	}

	@Override
	public void onReloadData() {
		// Registers a DataCustomers listener whose data-changed handler only runs the base
		// behaviour, so a data change does not refill this form.
		DataCustomers.getInstance().setEvent(mView.getContext(), new MyEvents() {
			@Override
			public void OnDataChanged(Object msg) {
				super.OnDataChanged(msg);
			}
		});
		
	}

	@Override
	public void onTapM() {
		super.onTapM();
		// A new order with status "ON" appears as an open order in the list styling below;
		// openOrder then attaches this customer to it.
		COrders order=new COrders(context);
		order.orderstatus="ON";
		openOrder(order);
	}
	
	@Override
	public void refresh() {
		// Posts a RES_DOWNLOAD request with the login keycode; the key and customerid post
		// parameters below select this customer's row.
		DoServerUrl serverConnect = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
			@Override
			public void onStart(String dataCatch) {
			}
			@Override
			public void onFinish(String data) {
				try {
					if (data != null) {
						// Null or empty responses are ignored; a non-empty response must be JSON
						// for CCustomers, and any parse or binding exception is swallowed, leaving
						// the form unchanged.
						if (data.equals("") == false) {
							if (data != null) {
								CCustomers content = IClass.gson().fromJson(data, CCustomers.class);
								// Merge into the existing object so references held elsewhere see
								// the new data, then re-clone and refill the form and rebind the
								// order list.
								customer.replaceBy(content);
								setCustomer(customer);
								bind();
							}
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onError(String msg) {
				// Server errors are only shown as a toast; the form keeps its current values.
				Until.showToast(context, msg);
			}
		});
		serverConnect.addParaPost("key","tblCustomer_M");
		serverConnect.addParaPost("customerid",customer.customerid+"");
		MyLogin.getInstance().doPost(serverConnect);
	}

	/**
	 * The adapter and click listener are set up only on the first call; later calls just point the
	 * adapter at the current customer's orders.
	 */
	void bind() {
		if (mMyAdapter == null) {
			ListView table = (ListView) mView.findViewById(R.id.table);
			mMyAdapter = new MyAdapter(context);
			table.setAdapter(mMyAdapter);
			table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
					COrders order = (COrders) mMyAdapter.getItem(postion);
					// The order is prepared from its stored data before it is shown, since rows
					// come straight from the downloaded customer.
					order.setDataFromDictionary();
					if (mMyOrderView == null) {
						mMyOrderView = new MyOrderView(context, ZScreen.getInstance().getPopup(), null);
					}
					mMyOrderView.setOrder(order);
					mMyOrderView.setFocusExt(MyCustomerEditView.this, true);
				}
			});
		}
		mMyAdapter.setCustomer(customer);
	}
	
	/**
	 * List adapter over the orders of one customer, drawing each order as a row with name, guest,
	 * times, total and a status that picks the colours.
	 */
	class MyAdapter extends BaseAdapter {

		List<COrders> listfilter = null;
		private Context context;

		public MyAdapter(Context paramContext) {
			context = paramContext;
			listfilter = new ArrayList<COrders>();
		}

		/**
		 * Uses the customer's own orders list rather than a copy, so the list shows whatever that
		 * list holds; a null customer keeps the previous list, and a null list becomes empty so
		 * getCount never fails.
		 */
		public void setCustomer(CCustomers customer) {
			if (customer != null) {
				listfilter = customer.orders;
			}
			if (listfilter == null) {
				listfilter = new ArrayList<COrders>();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return listfilter.size();
		}

		@Override
		public Object getItem(int position) {
			return listfilter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the row's child views in the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewOrderHolder {
			TextView lbOrderName;
			TextView lbGuestName;
			TextView lbTimeFrom;
			TextView lbTimeTo;
			TextView lbTotals;
			TextView lbOrderStatus;
			ImageView imIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewOrderHolder holder = null;
			COrders order = listfilter.get(position);
			if (order != null) {
				// First let's verify the convertView is not null
				if (convertView == null) {
					holder = new ViewOrderHolder();
					// This a new view we inflate the new layout
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.zapos_order_item_cell, null);
					// Now we can fill the layout with the right values
					holder.lbOrderName = (TextView) v.findViewById(R.id.lbOrderName);
					holder.lbGuestName = (TextView) v.findViewById(R.id.lbGuestName);
					holder.lbTimeFrom = (TextView) v.findViewById(R.id.lbTimeFrom);
					holder.lbTimeTo = (TextView) v.findViewById(R.id.lbTimeTo);
					holder.lbTotals = (TextView) v.findViewById(R.id.lbTotals);
					holder.lbOrderStatus = (TextView) v.findViewById(R.id.lbOrderStatus);
					holder.imIcon = (ImageView) v.findViewById(R.id.imIcon);

					v.setTag(holder);
					ZScreen.applyScreenSize(v);
				} else {
					holder = (ViewOrderHolder) v.getTag();
				}
				// A non-empty table name is appended in brackets, e.g. ordername "Order 7" and
				// table "T3" give "Order 7 (T3)".
				if (order.getTablename() != null&&order.getTablename().equals("")==false) {
					holder.lbOrderName.setText(order.ordername+" ("+order.getTablename()+")");
				} else {
					holder.lbOrderName.setText(order.ordername);
				}
				// A negative customerid shows the zapos_flt text; an id with no local customer
				// shows the zapos_delete text instead of a name.
				if (order.customerid >= 0) {
					CCustomers custemer = DataCustomers.getInstance().getCustomer(order.customerid);
					if (custemer!=null) {
						holder.lbGuestName.setText(custemer.getFullname());
					}else {
						holder.lbGuestName.setText(context.getString(R.string.zapos_delete));
					}
				} else {
					holder.lbGuestName.setText(context.getString(R.string.zapos_flt));
				}
				// When the order opened and closed on the same date, the first label shows that
				// date and the second the close time; otherwise both labels show times only.
				if (order.getDate(order.timeopen).equals(order.getDate(order.timeclose))) {
					holder.lbTimeFrom.setText(order.getDate(order.timeopen));
					holder.lbTimeTo.setText(order.getTime(order.timeclose));
				} else {
					holder.lbTimeFrom.setText(order.getTime(order.timeopen));
					holder.lbTimeTo.setText(order.getTime(order.timeclose));
				}
				holder.lbTotals.setText(DBAsync.numberFormat(order.totalpay));
				// For status "OF" the paymentid picks the label: 0 cash, 1 transfer, 2 debt, 22
				// debt collected, anything else "other".
				if (order.orderstatus.equals("OF")) {
					switch (order.paymentid) {
					case 0:
						holder.lbOrderStatus.setText(context.getString(R.string.zapos_cash_money));
						break;
					case 2:
						holder.lbOrderStatus.setText(context.getString(R.string.zapos_debt));
						break;
					case 1:
						holder.lbOrderStatus.setText(context.getString(R.string.zapos_transfer));
						break;
					case 22://cong no
						holder.lbOrderStatus.setText(context.getString(R.string.zapos_detbt_collected));
						break;
					default:
						holder.lbOrderStatus.setText(context.getString(R.string.zapos_other));
						break;
					}
				}
				// Every status branch sets the icon, the status label text and all text colours,
				// because rows are recycled and a reused row would otherwise keep the previous
				// order's styling.
				if (order.orderstatus.equals("ON")) {
					holder.lbOrderStatus.setText(context.getString(R.string.zapos_opening));
					holder.imIcon.setImageResource(R.drawable.za_icon_bill_ok);
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
					holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
					holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
					holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
					holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
					holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
				} else if (order.orderstatus.equals("OF")) {
					holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
					holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.black));
					holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.black));
					holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.black));
					holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.black));
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
					holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.black));
				} else if (order.orderstatus.equals("DE")) {
					holder.lbOrderStatus.setText(context.getString(R.string.zapos_cancel));
					holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.red));
					holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.red));
					holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.red));
					holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.red));
					holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.red));
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.red));
					holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					holder.lbOrderStatus.setText(context.getString(R.string.zapos_orders));
					holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
					holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
					holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
					holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
					holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
					holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
					holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
				}

			}
			return v;
		}
	}

	/**
	 * Holds the inflated editor layout and its widgets, and wires each input so that changes land
	 * in the enclosing view's _copyTemp.
	 */
	class MyCustomerEditNib {
		CCustomers _customer;
		public ImageView photoView;
		public TextView lbDebitValue;
		public TextView lbBirthdayValue;
		public TextView lbSexValue;
		public TextView lbCoinValue;
		public TextView lbAccountValue;
		public TextView lbGroupValue;
		public ViewGroup bSave;
		public ViewGroup bDel;
		public ViewGroup bBack;
		public ViewGroup bShareQR;
		public ViewGroup bOpenReport;
		public TextView bLoginSupport;
		public ViewGroup vTaskSex;
		public ViewGroup vTaskBirthday;
		public ViewGroup vTaskGroup;
		public ViewGroup vTaskAccounts;
		public EditText tfNo;
		public EditText tfName;
		public EditText tfAddress;
		public EditText tfTelephone;
		public EditText tfEmail;

		/**
		 * Assigns the enclosing view's mView, so it must run before anything in the outer class
		 * uses mView, such as bind.
		 */
		public MyCustomerEditNib(Activity context, ViewGroup screen) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_editor_customer, null);
			lbDebitValue = (TextView) mView.findViewById(R.id.lbDebitValue);
			lbBirthdayValue = (TextView) mView.findViewById(R.id.lbBirthdayValue);
			lbSexValue = (TextView) mView.findViewById(R.id.lbSexValue);
			lbCoinValue = (TextView) mView.findViewById(R.id.lbCoinValue);
			lbAccountValue = (TextView) mView.findViewById(R.id.lbAccountValue);
			lbGroupValue = (TextView) mView.findViewById(R.id.lbGroupValue);
			bSave = (ViewGroup) mView.findViewById(R.id.bSave);
			bDel = (ViewGroup) mView.findViewById(R.id.bDel);
			bBack = (ViewGroup) mView.findViewById(R.id.bBack);
			bShareQR = (ViewGroup) mView.findViewById(R.id.bShareQR);
			bOpenReport = (ViewGroup) mView.findViewById(R.id.bOpenReport);
			bLoginSupport = (TextView) mView.findViewById(R.id.bLoginSupport);
			vTaskSex = (ViewGroup) mView.findViewById(R.id.vTaskSex);
			vTaskBirthday = (ViewGroup) mView.findViewById(R.id.vTaskBirthday);
			vTaskGroup = (ViewGroup) mView.findViewById(R.id.vTaskGroup);
			vTaskAccounts = (ViewGroup) mView.findViewById(R.id.vTaskAccounts);
			tfNo = (EditText) mView.findViewById(R.id.tfNo);
			tfName = (EditText) mView.findViewById(R.id.tfName);
			tfAddress = (EditText) mView.findViewById(R.id.tfAddress);
			tfTelephone = (EditText) mView.findViewById(R.id.tfTelephone);
			tfEmail = (EditText) mView.findViewById(R.id.tfEmail);
			photoView = (ImageView) mView.findViewById(R.id.photo);
			// add listen
			tfNo.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				// Each watcher checks _copyTemp for null because a field could change before any
				// customer has been set; exceptions from the setter are swallowed.
				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (_copyTemp != null) {
							_copyTemp.setCustomerno(s.toString());
						}
					} catch (Exception e) {
					}

				}
			});
			tfName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (_copyTemp != null) {
							_copyTemp.setFullname(s.toString());
						}
					} catch (Exception e) {
					}

				}
			});
			tfAddress.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (_copyTemp != null) {
							_copyTemp.setAddress(s.toString());
						}
					} catch (Exception e) {
					}

				}
			});
			tfTelephone.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (_copyTemp != null) {
							_copyTemp.setTelephone(s.toString());
						}
					} catch (Exception e) {
					}

				}
			});

			tfEmail.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						if (_copyTemp != null) {
							_copyTemp.email = s.toString();
						}
					} catch (Exception e) {
					}

				}
			});
			vTaskBirthday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DatePickerFragment newFragment = new DatePickerFragment();
					newFragment.setEvent(new MyEventDateTime() {
						@Override
						public void OnDateChanged(int y, int m, int d) {
							// Stored as text with a fixed "00:00 " time and no zero padding, e.g.
							// d=5, m=3, y=1990 gives "00:00 5/3/1990".
							String texts = "00:00 " + d + "/" + m + "/" + y;
							view.lbBirthdayValue.setText(texts);
							_copyTemp.birthday = texts;
						}
					});

					newFragment.show((context).getFragmentManager(), "Date Picker");

				}
			});

			vTaskSex.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dropdown opens just below the row: its top-left is the row's screen
					// position shifted down by the row's measured height, and it takes the row's
					// width.
					Point point = convertToScreenPoint(new Point(0, 0), vTaskSex);
					DialogChooseSexs dialogmerge = new DialogChooseSexs(context, new Point(point.x, (point.y + vTaskSex.getMeasuredHeight())), vTaskSex.getMeasuredWidth(), (int) (context.getResources().getDimension(R.dimen.dp40)), new MyEvents() {
						@Override
						public void OnTap(Object obj, String key) {
							ItemView c = (ItemView) obj;
							lbSexValue.setText(key);
							// The label shows the tapped key, while the customer stores the item's
							// id.
							_copyTemp.sex = c.id;
						}
					});
					dialogmerge.show();

				}
			});

			vTaskGroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Point point = convertToScreenPoint(new Point(0, 0), vTaskGroup);
					DialogChooseCustomerGroup dialogmerge = new DialogChooseCustomerGroup(context, new Point(point.x, (point.y + vTaskGroup.getMeasuredHeight())), vTaskGroup.getMeasuredWidth(), (int) (context.getResources().getDimension(R.dimen.dp45)), new MyEvents() {
						@Override
						public void OnSelectChanged(Object obj) {
							CCustomerGroups group = (CCustomerGroups)  obj;
							// The group is changed, and the label rewritten, only when a different
							// group is chosen; reselecting the current group changes nothing.
							if (_copyTemp.groupid!=group.customergroupid) {
								_copyTemp.groupid= group.customergroupid;
								lbGroupValue.setText(DataCustomers.getInstance().getDisplayName(group));
							}
						}
					});
					dialogmerge.show();
				}
			});

			vTaskAccounts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Point point = convertToScreenPoint(new Point(0, 0), vTaskAccounts);
					DialogChooseWalletsView dialogmerge = new DialogChooseWalletsView(context, "", new Point(point.x, (point.y + vTaskAccounts.getMeasuredHeight())), vTaskAccounts.getMeasuredWidth(), (int) (context.getResources().getDimension(R.dimen.dp45)), new MyEvents() {
						@Override
						public void OnSelectChanged(Object obj) {
							CWallets wallets=(CWallets) obj;
							// An account id of -1 is refused with a toast and leaves the current
							// account unchanged.
							if (wallets.accountid!=-1) {
								_copyTemp.accountpayid=wallets.accountid;
								lbAccountValue.setText(wallets.getAccountname());
							}else {
								Until.showToast(context, context.getString(R.string.zapos_this_account_is_invalid));
							}
						}
					});
					dialogmerge.show();
				}
			});

			// The support login button starts hidden; setCustomer decides whether to show it.
			bLoginSupport.setVisibility(View.GONE);
			RelativeLayout.LayoutParams mPara = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(mPara);
			// A clickable full-screen root takes the touches, so taps on empty areas do not reach
			// views behind the editor.
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}

		public void setCustomer(CCustomers customer) {
			_customer = customer;
			if (_customer != null) {
				tfNo.setText(customer.getCustomerno());
				tfName.setText(customer.getFullname());
				tfAddress.setText(customer.getAddress());
				tfTelephone.setText(customer.getTelephone());
				tfEmail.setText(customer.email);
				lbBirthdayValue.setText(customer.birthday);
				// The sex label is cleared rather than filled from the stored sex, so it only
				// shows text after a choice in the dropdown.
				lbSexValue.setText("");
				
				CCustomerGroups group = DataCustomers.getInstance().getGroup(customer.groupid);
				if (group!= null) {
					lbGroupValue.setText(DataCustomers.getInstance().getDisplayName(group));
				}else {
					lbGroupValue.setText(context.getString(R.string.zapos_none));
				}
				// The coin balance is shown in brackets, e.g. bigcoin formatted as "1,200" becomes
				// "(1,200)".
				lbCoinValue.setText("(" + DBAsync.numberFormat(customer.bigcoin) + ")");
				// Starts with a zero balance; only a known wallet linked through accountpayid
				// replaces it with that wallet's totals.
				lbDebitValue.setText(context.getString(R.string.zapos_balance) + " "+"0.00"+" " + MyLogin.getInstance().company.getCurrencysymbol());
				// With no account (-1) or an id that CWallets does not find, the account label
				// shows a blank line placeholder.
				if (customer.accountpayid!=-1) {
					CWallets wallets=CWallets.getByID(customer.accountpayid);
					if (wallets!=null) {
						lbAccountValue.setText(wallets.getAccountname());
						lbDebitValue.setText(context.getString(R.string.zapos_balance) + " "+DBAsync.numberFormat(wallets.totals)+" " + MyLogin.getInstance().company.getCurrencysymbol());
					}else {
						lbAccountValue.setText("___________");
					}
				}else {
					lbAccountValue.setText("___________");
				}
				

				// support login is offered only to ZDT accounts viewing a ZAPOS customer
				if (customer.customerid >= 0 && MyLogin.getInstance().user.email.startsWith("ZDT") && customer.getCustomerno().startsWith("ZAPOS")) {
					bLoginSupport.setVisibility(View.VISIBLE);
				} else {
					bLoginSupport.setVisibility(View.GONE);
				}
			}
		}
	}

}
