/*
 * Shows one bill (CBill) with its header, note and material lines, and lets the user save it,
 * delete it, scan codes to start receipts against it, and browse the receipts already made for it.
 * Most actions depend on the bill passed to setBill, which also refreshes the screen after a save
 * or a bill-change event. A scanned code is matched to a bill line and turned into a new "IN" bill
 * whose proposalno is this bill's number. open then hands that new bill, together with the current
 * bill, to MyBillReceiveExtView. onReloadData subscribes to material and bill changes and
 * setUnFocusExt drops those subscriptions, so the two calls belong together.
 */
package obronor.com.zapos.stores.receive;

import android.app.Activity;
import android.content.Context;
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

import obronor.com.DBAsync.Base.ViewPagerAdapter;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CDetailsBillMaterials;
import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.MyViewPager;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.MyTopBarView;
import obronor.com.zapos.stores.MyAddMaterialToBillView;

public class MyBillCallingExtView extends BaseMainView {

	/**
	 * Holds the inflated screen layout and its widgets, and builds the two-page pager: the
	 * material list on page 0 and an empty container on page 1 that is filled later with the
	 * receipt list.
	 */
	class MyBillInputExtNib

	{
		/**
		 * Pages handed to the pager adapter; index 0 holds the material ListView and index 1 is
		 * the host for MyListReceiveOfBillView.
		 */
		public ViewGroup[] pages = new ViewGroup[2];
		ViewPagerAdapter mPagerAdapter;
		public MyViewPager mViewPager;
		public TextView lbHeaderText;
		public TextView lbTotalsText;
		public TextView lbStoreValue;
		public TextView lbDayText;
		public TextView lbDayValue;
		public TextView lbPartnerValue;
		public TextView lbListText;
		public TextView lbStatus;
		public ViewGroup bBack;
		public ViewGroup bSave;
		public ViewGroup bScan;
		public ViewGroup bPayment;
		public ViewGroup bDel;
		public ImageView iDel;
		public ViewGroup vStoreIn;
		public ViewGroup vPartner;
		public ViewGroup vTime;
		public TextView tfNo;
		public EditText tfNote;
		public ListView table;
		public TextView lbCaptionText;
		public ViewGroup vScreen;
		public ViewGroup main;

		/**
		 * Inflates the layout, looks up every widget, assembles the pager pages, then attaches the
		 * layout to rootView so it fills its parent.
		 */
		public MyBillInputExtNib(Activity context, ViewGroup rootView) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Assigns the outer view's mView, which the outer constructor later searches for the
			// tab views vTab1 and vTab2.
			mView = (ViewGroup) mInflater.inflate(R.layout.zapos_bill_calling_ext_nib, null);
			lbHeaderText = (TextView) mView.findViewById(R.id.lbHeaderText);
			lbTotalsText = (TextView) mView.findViewById(R.id.lbTotalsText);
			lbStoreValue = (TextView) mView.findViewById(R.id.lbStoreValue);
			lbDayText = (TextView) mView.findViewById(R.id.lbDayText);
			lbDayValue = (TextView) mView.findViewById(R.id.lbDayValue);
			lbPartnerValue = (TextView) mView.findViewById(R.id.lbPartnerValue);
			lbListText = (TextView) mView.findViewById(R.id.lbListText);
			lbStatus = (TextView) mView.findViewById(R.id.lbStatus);
			bBack = (ViewGroup) mView.findViewById(R.id.bBack);
			bSave = (ViewGroup) mView.findViewById(R.id.bSave);
			bScan = (ViewGroup) mView.findViewById(R.id.bScan);
			bPayment = (ViewGroup) mView.findViewById(R.id.bPayment);
			bDel = (ViewGroup) mView.findViewById(R.id.bDel);
			iDel = (ImageView) mView.findViewById(R.id.iDel);
			tfNo = (TextView) mView.findViewById(R.id.tfNo);
			tfNote = (EditText) mView.findViewById(R.id.tfNote);
			table = (ListView) mView.findViewById(R.id.table);
			vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
			main = (ViewGroup) mView.findViewById(R.id.main);
			vStoreIn = (ViewGroup) mView.findViewById(R.id.vStoreIn);
			vPartner = (ViewGroup) mView.findViewById(R.id.vPartner);
			vTime = (ViewGroup) mView.findViewById(R.id.vTime);
			mViewPager = (MyViewPager) mView.findViewById(R.id.mViewPager);

			RelativeLayout items = new RelativeLayout(context);
			ViewGroup.LayoutParams prsi = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			items.setLayoutParams(prsi);
			// Replaces the table found in the layout with a new ListView placed in page 0, so from
			// here on the field points at the pager's list, which is the one setBill gives the
			// adapter.
			table = new ListView(context);
			table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			items.addView(table);
			pages[0] = items;

			RelativeLayout items1 = new RelativeLayout(context);
			prsi = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			items1.setLayoutParams(prsi);
			pages[1] = items1;

			mPagerAdapter = new ViewPagerAdapter(pages);
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setCurrentItem(0, true);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp);
			// Being clickable lets the full-size layout consume touches, so they do not pass to
			// views beneath it in rootView.
			mView.setClickable(true);
			rootView.addView(mView);
			ZScreen.applyScreenSize(mView);
		}

		/**
		 * True means there are unsaved edits: the save button is shown and the payment button
		 * hidden; false does the reverse. setBill passes false, while the note, edit and delete
		 * paths pass true.
		 */
		public void setEditChaged(boolean isCurrent) {
			bSave.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
			bPayment.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Lists the current bill's detail lines, read live from the outer bill field, so
	 * notifyDataSetChanged is enough after the bill or its lines change.
	 */
	class MyAdapterBill extends BaseAdapter {
		private Context context;
		class ViewHolder {
			ImageView image;
			ImageView icon;
			TextView lbMaterialNo;
			TextView lbMaterialName;
			TextView lbQty;
			TextView lbQtyIN;
			TextView lbUnitName;
		}

		public MyAdapterBill(Context context) {
			this.context =context;
		}

		@Override
		public int getCount() {
			// With no bill set yet the list is empty.
			if (bill == null)
				return 0;
			return bill.details.size();
		}

		@Override
		public Object getItem(int position) {
			if (bill == null)
				return null;
			return bill.details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one detail line, reusing the row's ViewHolder when Android passes a recycled view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			ViewHolder viewHolder;
			CDetailsBillMaterials item = bill.details.get(position);
			// reuse views
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// inflate the layout
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.zapos_item_material_in_billcalling, null);
				viewHolder.image = (ImageView) rowView.findViewById(R.id.imgQueue);
				viewHolder.icon = (ImageView) rowView.findViewById(androidx.media.R.id.icon);
				viewHolder.lbMaterialNo = (TextView) rowView.findViewById(R.id.lbMaterialNo);
				viewHolder.lbMaterialName = (TextView) rowView.findViewById(R.id.lbMaterialName);
				viewHolder.lbQty = (TextView) rowView.findViewById(R.id.lbQty);
				viewHolder.lbQtyIN = (TextView) rowView.findViewById(R.id.lbQtyIN);
				viewHolder.lbUnitName = (TextView) rowView.findViewById(R.id.lbUnitName);
				rowView.setTag(viewHolder);
				ZScreen.applyScreenSize(rowView);
			} else {
				rowView = convertView;
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// The material may not be found; the unit label is then left as the recycled row had
			// it, and the name falls back to a placeholder.
			CMaterials i = DataMaterials.getInstance().getBy(item);
			if (i != null)
				viewHolder.lbUnitName.setText(DataUnits.getInstance().getUnitName(i.unitid));

			viewHolder.lbMaterialNo.setText(item.subcode);
			viewHolder.lbMaterialName.setText((i != null) ? i.getMaterialname() : "______");
			// q is the quantity already received for this line. Green means still short (for
			// example 3 of 5), the C1 colour means exactly met (5 of 5), and red means
			// over-received (6 of 5).
			double q = bill.countItemIN(item);
			viewHolder.lbQtyIN.setText("" + DBAsync.numberFormat(q));
			viewHolder.lbQty.setText("+" + DBAsync.numberFormat(item.quantity));
			if (q < item.quantity)
				viewHolder.lbQtyIN.setBackgroundColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
			else if (q == item.quantity)
				viewHolder.lbQtyIN.setBackgroundColor(context.getResources().getColor(R.color.ZA_BG_COLOR_C1));
			else
				viewHolder.lbQtyIN.setBackgroundColor(context.getResources().getColor(R.color.Red));

			// Deleted ("DE") and "OF" bills show a lock on every line. In an "ON" bill, the icon
			// follows the line's own status.
			switch (bill.status) {
			case "DE":
			case "OF":
				viewHolder.icon.setImageResource(R.drawable.za_icon_lock);
				break;

			case "ON":
				switch (item.status) {
				// A blank or "NA" line status shows the edit icon.
				case "":
				case "NA":
					viewHolder.icon.setImageResource(R.drawable.za_icon_edit);
					break;

				case "ON":
					// An "ON" line shows the saved icon when checkIn accepts it and a warning icon
					// otherwise.
					if (bill.checkIn(item))
						viewHolder.icon.setImageResource(R.drawable.za_icon_saved_ok);
					else
						viewHolder.icon.setImageResource(R.drawable.za_icon_warning);
					break;

				default:
					viewHolder.icon.setImageResource(R.drawable.za_icon_lock);
					break;
				}
				break;
			default:
				viewHolder.icon.setImageResource(R.drawable.za_icon_lock);
				break;
			}
			// Disabled rows are ignored by the item-click listener in setBill, so no line of a
			// bill that does not allow editing can be opened.
			rowView.setEnabled(bill.allowEditBill());
			return rowView;
		}
	};

	MyBillInputExtNib view;

	/**
	 * Null until setBill; the adapter, the note listener, onKeyEnter and the bill-change event all
	 * read this field.
	 */
	CBill bill = null;
	/**
	 * Created lazily by open and reused for every receipt opened from this screen.
	 */
	MyBillReceiveExtView mMyBillReceiveExtView = null;
	MyAdapterBill pMyAdapterBill = null;
	MyTopBarView mMyTopBarView;
	MyAddMaterialToBillView pMyAddMaterialToBillView;
	/**
	 * Created lazily the first time the user switches to page 1.
	 */
	MyListReceiveOfBillView mMyReceiveBillsView;

	/**
	 * Builds the layout and wires its buttons, note field and top-bar tabs. No bill is shown until
	 * setBill is called.
	 */
	public MyBillCallingExtView(final Activity context, ViewGroup rootView) {
		super(context);
		captionText = "Phi\u00ea\u0301u go\u0323i ha\u0300ng".toUpperCase();

		view = new MyBillInputExtNib(context, rootView);
		view.bBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setUnFocusExt();
			}
		});

		view.bDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				cancel();
			}
		});

		view.bSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				waitstart();
				// On success, setBill redraws the screen and resets the edit flag, which swaps the
				// save button back to payment; on failure only the wait indicator stops, so the
				// edits stay pending.
				MyCBills.getInstance().save(bill, new MyEvents() {
					@Override
					public void OnSaved(Object obj) {
						super.OnSaved(obj);
						setBill(bill);
						waitstop();
					}

					@Override
					public void OnFail(Object obj) {
						super.OnFail(obj);
						waitstop();
					}
				});
			}
		});

		view.tfNote.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Only a real difference marks the bill as edited, so the setText call in
					// setBill, which writes the bill's own description, does not make the bill
					// look changed. Any exception, such as no bill being set yet, is swallowed.
					if (!bill.getDescriptions().equals(view.tfNote.getText().toString())) {
						bill.setDescriptions(view.tfNote.getText().toString());
						view.setEditChaged(true);
					}
				} catch (Exception ex) {
				}
			}

		});

		mMyTopBarView = new MyTopBarView(context, new MyEvents() {

			@Override
			public void OnTap(Object item, String keycode) {
				super.OnTap(item, keycode);
				// The tab keycode is the page index; tapping the page already shown does nothing.
				int stt = Integer.parseInt(keycode);
				if (stt == view.mViewPager.getCurrentItem())
					return;
				view.mViewPager.setCurrentItem(stt, true);
				if (stt == 1) {
					// The receipt list is built once, on first use of page 1. Picking a receipt
					// there opens it in the receive view together with the current bill.
					if (mMyReceiveBillsView == null) {
						mMyReceiveBillsView = new MyListReceiveOfBillView(context, view.pages[1], new MyEvents() {

							@Override
							public void OnSelectChanged(Object obj) {
								super.OnSelectChanged(obj);
								if (obj instanceof CBill) {
									final CBill mbill= (CBill)obj; 
									open(mbill);
								}
							}
						});
						mMyReceiveBillsView.setBill(bill);
					}
				}
			}
		});
		// Registers the two tab headers in order, so the first tab is page 0 and the second is
		// page 1.
		mMyTopBarView.addPage(mView.findViewById(R.id.vTab1), R.drawable.za_rounded_corner_top_left_focus);
		mMyTopBarView.addPage(mView.findViewById(R.id.vTab2), R.drawable.za_rounded_corner_top_right_focus);
		mMyTopBarView.setFocus(1);
	}

	/**
	 * Handles a scanned or typed code. It finds the matching bill line, works out a quantity, and
	 * opens a new receipt bill for it if the quantity is positive.
	 */
	@Override
	public void onKeyEnter(String keycode) {
		super.onKeyEnter(keycode);
		if (bill == null)
			return;
		CDetailsBillMaterials item = bill.scanByCode(keycode);
		if (item == null) {
			Until.showToast(context, "Ma\u0303 ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
			return;
		}

		// A line whose received quantity already meets or exceeds its ordered quantity cannot be
		// scanned again.
		if (item.quantity <= bill.countItemIN(item)) {
			Until.showToast(context, "Ma\u0303 ha\u0300ng '" + keycode + "' \u0111a\u0303 nh\u00e2\u0323n \u0111u\u0309 s\u00f4\u0301 l\u01b0\u01a1\u0323ng, xin vui lo\u0300ng ki\u00ea\u0309m tra la\u0323i!");
			return;
		}

		// Works on a copy, so the bill's own line keeps its ordered quantity.
		CDetailsBillMaterials item_ = new CDetailsBillMaterials(item);
		// A code equal to the line's subcode counts as a single unit.
		if (item.subcode.equals(keycode)) {
			item_.status = "NA";
			item_.quantity = 1;
		} else {
			item_.quantity = 0;
			// Longer codes carry a quantity. The digits after the first subcode-length characters,
			// without the last character, have their leading zeros stripped and are read in
			// thousandths. Example: subcode "12345" and code "12345002507" give "00250", then
			// "250", then 0.25.
			if (keycode.length() > 6) {
				String i = keycode.substring(item_.subcode.length(), keycode.length() - 1);
				try {
					while ((i.startsWith("0")) && i.length() > 0)
						i = i.substring(1);
					// A remainder that itself begins with the subcode is rejected as an invalid
					// code.
					if (i.startsWith(item_.subcode)) {
						Until.showToast(context, "Ma\u0303 ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
						return;
					}
					if (i.length() > 0) {
						double q = Double.parseDouble(i) / 1000;
						item_.status = "ON";
						item_.quantity = q;
					}
				} catch (NumberFormatException ex) {
					// On a parse failure the quantity stays 0, so the final check also shows the
					// invalid-code message.
					Until.showToast(context, keycode + "=>" + i + " :" + ex.getMessage());
				}
			}
		}
		if (item_.quantity > 0) {
			// The local bill shadows the field: the new "IN" bill copies company, store and
			// partner from the current bill, and points back to it through proposalno.
			CBill bill = new CBill(context, "IN");
			bill.companyid = this.bill.companyid;
			bill.storeid = this.bill.storeid;
			bill.partnerid = this.bill.partnerid;
			bill.proposalno = this.bill.billno;
			bill.add(item_);
			open(bill);
		} else {
			Until.showToast(context, "Ma\u0303 ha\u0300ng '" + keycode + "' kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
		}
	}

	/**
	 * Drops the subscriptions made in onReloadData; each listener was created with this view, and
	 * unEvent(this) removes them by that link.
	 */
	@Override
	public void setUnFocusExt() {
		super.setUnFocusExt();
		DataMaterials.getInstance().unEvent(this);
		MyCBills.getInstance().unEvent(this);

	}

	@Override
	public void onReloadData() {
		super.onReloadData();
		// Any material change redraws the list, since names and units are looked up per row.
		DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
			@Override
			public void OnDataChanged(Object obj) {
				super.OnDataChanged(obj);
				if (pMyAdapterBill != null)
					pMyAdapterBill.notifyDataSetChanged();
			}
		});
		MyCBills.getInstance().setEvent(context, new MyEvents(this) {

			@Override
			public void OnDataChanged(Object obj) {
				super.OnDataChanged(obj);
				if (obj instanceof CBill) {
					CBill mbill = (CBill) obj;
					// An update to this same bill replaces it on screen. An update to a bill whose
					// proposalno is this bill's number is a receipt for it, so it is added to the
					// bill, and the list and receipt page are refreshed.
					if (mbill.billno.equals(bill.billno))
						setBill(mbill);
					else {
						if (mbill.proposalno.equals(bill.billno)) {
							bill.add(mbill);
							if (pMyAdapterBill != null)
								pMyAdapterBill.notifyDataSetChanged();
							if (mMyReceiveBillsView != null)
								mMyReceiveBillsView.setBill(bill);
						}
					}

				}
			}
		});

	}

	/**
	 * A bill with a negative id is simply closed without a prompt or a delete call. Otherwise the
	 * user must confirm, and the view closes only after the delete succeeds.
	 */
	void cancel() {
		if (bill.billid < 0)
			hideFaceOut();
		else {
			dialog_messagebox dlg = new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents() {

				@Override
				public void OnTap(Object sender, String keycode) {
					// Any answer other than "OK" leaves the bill untouched.
					if (keycode.equals("OK")) {
						waitstart();
						MyCBills.getInstance().delete(bill, new MyEvents() {
							@Override
							public void OnDeleted(Object data) {
								super.OnDeleted(data);
								setUnFocusExt();
								waitstop();
							}

							@Override
							public void OnFail(Object obj) {
								super.OnFail(obj);
								waitstop();
							}
						});
					}
				}
			});
			dlg.show();
		}

	}


	/**
	 * Makes the given bill current and redraws the header, status area, delete state and list. It
	 * also resets the edit flag and, if the receipt page exists, passes the bill on to it.
	 */
	public void setBill(final CBill bill) {
		this.bill = bill;
		view.lbDayValue.setText(bill.dateinout);
		view.tfNo.setText(bill.billno);
		view.tfNote.setText(bill.getDescriptions());
		// Puts the cursor at the end of the note just written.
		int pos = view.tfNote.getText().length();
		view.tfNote.setSelection(pos);
		CStores store = CStores.getByID(bill.storeid);
		view.lbStoreValue.setText((store != null) ? store.getStorename() : "_________");
		CPartners partner = CPartners.getByID(bill.partnerid);
		view.lbPartnerValue.setText((partner != null) ? partner.getPartnername() : "_________");

		// A bill marked "OF" whose account is -1 is shown and treated as "ON", which changes its
		// icons and totals text.
		if (bill.accountid == -1 && bill.status.equals("OF"))
			bill.status = "ON";

		view.vStoreIn.setEnabled(bill.allowEditBill());
		view.vTime.setEnabled(bill.allowEditBill());
		view.bDel.setEnabled(bill.allowRemoveBill());
		view.iDel.setImageResource(view.bDel.isEnabled() ? R.drawable.za_icon_remove : R.drawable.za_icon_lock);
		// Only "DE", "OF" and "ON" update the totals and status labels; any other status leaves
		// the previous bill's text in place.
		switch (bill.status) {
		case "DE":
			view.lbTotalsText.setText(CWorkers.getWorkerName(bill.approveid));
			view.lbStatus.setText("\u0110a\u0303 hu\u0309y");
			break;
		case "OF":
			// The account name arrives through a callback and may fill the label after setBill has
			// returned; anything other than a CWallets result shows a placeholder.
			CWallets.getByID(context, bill.accountid.intValue(), new MyEvents() {
				@Override
				public void OnSelectChanged(Object obj) {
					super.OnSelectChanged(obj);
					if (obj instanceof CWallets)
						view.lbTotalsText.setText(((CWallets) obj).getAccountname());
					else
						view.lbTotalsText.setText("_________");
				}

			});
			view.lbStatus.setText(DBAsync.numberFormat(this.bill.getTotalMoney(), -1));
			break;
		case "ON":
			view.lbTotalsText.setText(context.getString(R.string.zapos_payment));
			view.lbStatus.setText(DBAsync.numberFormat(this.bill.getTotalMoney(), -1));
			break;
		}
		view.setEditChaged(false);
		// The adapter and click listener are created only once, on the first setBill, and later
		// calls just refresh the list.
		if (pMyAdapterBill == null) {
			pMyAdapterBill = new MyAdapterBill(context);
			view.table.setAdapter(pMyAdapterBill);
			view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
					if (!row.isEnabled())
						return;
					// the listener is set once, so always work on the current bill
					CDetailsBillMaterials item = MyBillCallingExtView.this.bill.details.get(position);
					if (pMyAddMaterialToBillView == null) {
						// The edit view is built once, in mView's parent, and reused. Its delete
						// and save callbacks change the current bill's lines and mark the bill as
						// edited.
						pMyAddMaterialToBillView = new MyAddMaterialToBillView(context, (ViewGroup) mView.getParent(), new MyEvents() {
							@Override
							public void didDeleteRequet(Object sender) {
								super.didDeleteRequet(sender);
								MyBillCallingExtView.this.bill.remove((CDetailsBillMaterials) sender);
								pMyAdapterBill.notifyDataSetChanged();
								view.setEditChaged(true);
							}

							@Override
							public void didSaveRequest(Object sender) {
								super.didSaveRequest(sender);
								MyBillCallingExtView.this.bill.add((CDetailsBillMaterials) sender);
								pMyAdapterBill.notifyDataSetChanged();
								view.setEditChaged(true);
							}
						});
					}
					// Loads the tapped line before the edit view is shown.
					pMyAddMaterialToBillView.setItem(item);
					pMyAddMaterialToBillView.setFocusExt(MyBillCallingExtView.this, true);
				}
			});
		}
		pMyAdapterBill.notifyDataSetChanged();
		if (mMyReceiveBillsView != null)
			mMyReceiveBillsView.setBill(bill);
	}

	/**
	 * Closes the note's keyboard, then shows the receive view in the popup for obj, a new or
	 * selected receipt, together with the current calling bill.
	 */
	void open(CBill obj) {
		view.tfNote.clearFocus();
		hideKeyboard();
		if (mMyBillReceiveExtView == null)
			mMyBillReceiveExtView = new MyBillReceiveExtView(context, getPopup());
		mMyBillReceiveExtView.setFocusExt(MyBillCallingExtView.this, true);
		mMyBillReceiveExtView.setBill(bill, obj);
	}
}
