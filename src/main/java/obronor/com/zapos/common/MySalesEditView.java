/*
 * Edits one sale record (a promotion) through a clone, so the record passed in stays unchanged
 * until Save sends the clone to DataSales. setSale must run before any handler that reads
 * copySale; it fills every field on the screen and then calls fillMode, which sets the value title
 * and unit for the current mode. onReloadData subscribes to MyMenus, and its first data-change
 * callback builds the group list and the item list. Those adapters must exist before the "all
 * groups" button or the chkAll box is used. The item list, the chkAll box and row taps all change
 * the menu ids held by copySale.
 */
package obronor.com.zapos.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DataSales;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseSaleTypes;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.items.ItemView;

import java.util.ArrayList;
import java.util.List;

public class MySalesEditView extends BaseMainView {

	MySalesEditNib view;
	/**
	 * The record handed to setSale; only Delete reads it directly, and Delete acts on this
	 * original rather than the edited copy.
	 */
	CSales sale = null;
	/**
	 * Working clone made in setSale; every control writes here, and Save persists this object.
	 */
	CSales copySale = null;
	/**
	 * Menu group currently chosen in the group list, null meaning all groups; chkAll uses it to
	 * limit which items it changes.
	 */
	CMenuGroups group = null;
	MyEvents delegate = null;

	/**
	 * Inflates the editor layout, keeps references to its controls, and attaches the result
	 * full-size to the given screen.
	 */
	class MySalesEditNib {

		public ViewGroup vScreen;
		public ViewGroup bBack;

		public ViewGroup bSave;
		public ViewGroup bDel;
		public ViewGroup bGroupAll;

		public TextView vTabDate;
		public TextView vTabDieuKien;

		public ViewGroup vTaskMode;
		public ViewGroup vTaskTimeFrom;
		public ViewGroup vTaskDateFrom;
		public ViewGroup vTaskTimeTo;
		public ViewGroup vTaskDateTo;
		public CheckBox chkAll;

		public ListView table;
		public ListView tableGroup;

        public MySalesEditNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Assigns the enclosing view's mView, which every later findViewById in the outer
            // class searches.
            mView = (ViewGroup) inflater.inflate(
                    R.layout.zapos_editor_sales, null);

			vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
			bBack = (ViewGroup) mView.findViewById(R.id.bBack);
			bSave = (ViewGroup) mView.findViewById(R.id.bSave);
			bDel = (ViewGroup) mView.findViewById(R.id.bDel);
			bGroupAll = (ViewGroup) mView.findViewById(R.id.bGroupAll);
			vTabDate = (TextView) mView.findViewById(R.id.vTabDate);
			vTabDieuKien = (TextView) mView.findViewById(R.id.vTabDieuKien);
			vTaskMode = (ViewGroup) mView.findViewById(R.id.vTaskMode);
			vTaskTimeFrom = (ViewGroup) mView.findViewById(R.id.vTaskTimeFrom);
			vTaskDateFrom = (ViewGroup) mView.findViewById(R.id.vTaskDateFrom);
			vTaskTimeTo = (ViewGroup) mView.findViewById(R.id.vTaskTimeTo);
			vTaskDateTo = (ViewGroup) mView.findViewById(R.id.vTaskDateTo);
			chkAll = (CheckBox) mView.findViewById(R.id.chkAll);
			table = (ListView) mView.findViewById(R.id.table);
			tableGroup = (ListView) mView.findViewById(R.id.tableGroup);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Clickable so taps on empty parts of the editor are consumed instead of reaching
            // views underneath it in the screen.
            mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);

		}
	}

	/**
	 * Both adapters stay null until the first MyMenus data-change callback in onReloadData, so the
	 * group button and chkAll need that callback to have run.
	 */
	MyAdapterMenuGroups mMyAdapterMenuGroups = null;
	MyAdapter pMyAdapter = null;

	/**
	 * Registers every handler; the ones that touch copySale assume setSale has already been
	 * called.
	 */
	public MySalesEditView(final Activity context, ViewGroup screen,
			MyEvents event) {
		super(context);
		delegate = event;
		view = new MySalesEditNib(context, screen);

		captionText = context.getString(R.string.zapos_promotions)
				.toUpperCase();

		view.bBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setUnFocusExt();
			}
		});

		view.vTabDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the selected tab in orange and the other in gray, and swaps the time page
				// and the condition page between VISIBLE and GONE.
				view.vTabDate.setTextColor(Color.argb(255, 255, 64, 0));
				view.vTabDieuKien.setTextColor(Color.GRAY);
				((ViewGroup) mView.findViewById(R.id.vPageTime))
						.setVisibility(View.VISIBLE);
				((ViewGroup) mView.findViewById(R.id.vPageCheck))
						.setVisibility(View.GONE);

			}
		});
		view.vTabDieuKien.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				view.vTabDieuKien.setTextColor(Color.argb(255, 255, 64, 0));
				view.vTabDate.setTextColor(Color.GRAY);
				((ViewGroup) mView.findViewById(R.id.vPageTime))
						.setVisibility(View.GONE);
				((ViewGroup) mView.findViewById(R.id.vPageCheck))
						.setVisibility(View.VISIBLE);

			}
		});

		view.vTaskMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup vTest = (ViewGroup) mView.findViewById(R.id.vTaskMode);
				Point pt = new Point(0, 0);
				pt = convertToScreenPoint(pt, vTest);
				// Anchors the popup below the mode row with its right edge on the row's right
				// edge; for example, a row at x=100, 600px wide, with dp250 resolving to 250px
				// gives x=450, and y is the row's bottom.
				Point ptRight = new Point(
						pt.x
								+ vTest.getMeasuredWidth()
								- (int) context.getResources().getDimension(
										R.dimen.dp250), pt.y
								+ vTest.getMeasuredHeight());
				DialogChooseSaleTypes mDialogChooseSaleTypes = 
						new DialogChooseSaleTypes(context,
						ptRight, (int) context.getResources().getDimension(
								R.dimen.dp250), (int) context.getResources()
								.getDimension(R.dimen.dp45),new MyEvents(){
							// obj is the chosen ItemView; its id becomes the sale mode and
							// fillMode relabels the value field to match.
							@Override
							public void OnTap(Object obj, String keycode) {
								ItemView shopi = (ItemView)obj;
								copySale.mode = shopi.id; 
								fillMode();
							}
						});
				mDialogChooseSaleTypes.show();
			}
		});
		view.vTaskTimeFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Point pt = new Point(0, 0);
				pt = convertToScreenPoint(pt, view.vScreen);
				DialogCustomDateTime mDialogCustomDateTime = new DialogCustomDateTime(
						context, copySale.getHFrom(), copySale.getMFrom(), pt,
						view.vScreen.getMeasuredWidth(),
						view.vScreen.getMeasuredHeight(), new MyEvents() {
							// keycode carries the picked time as text; it is stored in copySale
							// and also shown verbatim in the label.
							public void OnTap(Object obj, String keycode) {
								copySale.setTimeFrom(keycode);
								TextView line = (TextView) mView
										.findViewById(R.id.lbTimeFrom);
								line.setText(keycode);
							};
						});
			}
		});
		view.vTaskDateFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Point pt = new Point(0, 0);
				pt = convertToScreenPoint(pt, view.vScreen);
				DialogCustomDateTime mDialogCustomDateTime = new DialogCustomDateTime(
						context, copySale.getDDMMYYYYFrom(), pt,
						view.vScreen.getMeasuredWidth(),
						view.vScreen.getMeasuredHeight(), new MyEvents() {
							// The same pattern as the time pickers: the picked date text goes both
							// into copySale and onto the label.
							public void OnTap(Object obj, String keycode) {
								copySale.setDDMMYYYYFrom(keycode);
								TextView line = (TextView) mView
										.findViewById(R.id.txtDateFrom);
								line.setText(keycode);
							};
						});
			}
		});
		view.vTaskTimeTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Point pt = new Point(0, 0);
				pt = convertToScreenPoint(pt, view.vScreen);
				DialogCustomDateTime mDialogCustomDateTime = new DialogCustomDateTime(
						context, copySale.getHTo(), copySale.getMTo(), pt,
						view.vScreen.getMeasuredWidth(),
						view.vScreen.getMeasuredHeight(), new MyEvents() {
							public void OnTap(Object obj, String keycode) {
								copySale.setTimeTo(keycode);
								TextView line = (TextView) mView
										.findViewById(R.id.lbTimeTo);
								line.setText(keycode);
							};
						});
			}
		});

		view.vTaskDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Point pt = new Point(0, 0);
				pt = convertToScreenPoint(pt, view.vScreen);
				DialogCustomDateTime mDialogCustomDateTime = new DialogCustomDateTime(
						context, copySale.getDDMMYYYYTo(), pt,
						view.vScreen.getMeasuredWidth(),
						view.vScreen.getMeasuredHeight(), new MyEvents() {
							public void OnTap(Object obj, String keycode) {
								copySale.setDDMMYYYYTo(keycode);
								TextView line = (TextView) mView
										.findViewById(R.id.txtDateTo);
								line.setText(keycode);
							};
						});
			}
		});

		view.bSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText txtSaleName = (EditText) mView
						.findViewById(R.id.txtSaleName);
				// The name is written to copySale before the value is parsed, so it stays in the
				// copy even when the save stops on a bad value.
				copySale.setSalename(txtSaleName.getText().toString());

				EditText txtSaleValue = (EditText) mView
						.findViewById(R.id.txtSaleValue);
				// An empty or non-numeric value throws NumberFormatException; focus moves to the
				// field and nothing is saved.
				try {
					copySale.salevalue = Double.parseDouble(txtSaleValue.getText()
							.toString());
				} catch (NumberFormatException e) {
					txtSaleValue.requestFocus();
					return;
				}

				// Each weekday box is stored as 1 or 0, matching the "== 1" test setSale uses to
				// restore the checkboxes.
				CheckBox t2 = (CheckBox) mView.findViewById(R.id.t2);
				copySale.t2 = (t2.isChecked() ? 1 : 0);

				CheckBox t3 = (CheckBox) mView.findViewById(R.id.t3);
				copySale.t3 = (t3.isChecked() ? 1 : 0);
				CheckBox t4 = (CheckBox) mView.findViewById(R.id.t4);
				copySale.t4 = (t4.isChecked() ? 1 : 0);
				CheckBox t5 = (CheckBox) mView.findViewById(R.id.t5);
				copySale.t5 = (t5.isChecked() ? 1 : 0);
				CheckBox t6 = (CheckBox) mView.findViewById(R.id.t6);
				copySale.t6 = (t6.isChecked() ? 1 : 0);
				CheckBox t7 = (CheckBox) mView.findViewById(R.id.t7);
				copySale.t7 = (t7.isChecked() ? 1 : 0);
				CheckBox cn = (CheckBox) mView.findViewById(R.id.cn);
				copySale.cn = (cn.isChecked() ? 1 : 0);

				// waitstart is paired with waitstop in both callbacks; only success closes the
				// editor, so after a failure the edits remain in copySale.
				waitstart();
				DataSales.getInstance().save(copySale, new MyEvents() {
					public void OnSaved(Object obj) {
						super.OnSaved(obj);
						setUnFocusExt();
						waitstop();
					};

					@Override
					public void OnFail(Object obj) {
						super.OnFail(obj);
						waitstop();
					}
				});
			}
		});

		view.bDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A sale id of -1 is never sent to delete; the editor is simply hidden without
				// asking.
				if (sale.saleid == -1) {
					hideFaceOut();
				} else {
					String msg = context
							.getString(R.string.zapos_are_you_sure_to_delete_this_item);

					MyEvents listener = new MyEvents() {
						@Override
						public void OnTap(Object obj, String keycode) {

							// Only the "OK" reply deletes; the delete targets the original sale,
							// not copySale.
							if (keycode.equals("OK")) {
								waitstart();
								DataSales.getInstance().delete(sale,
										new MyEvents() {
											@Override
											public void OnDeleted(Object obj) {
												super.OnDeleted(obj);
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

						};
					};
					dialog_messagebox mDialogBox = new dialog_messagebox(
							context, msg, listener);
					mDialogBox.show();
				}
			}
		});

		view.bGroupAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the group shows items from every group again.
				group = null;
				pMyAdapter.setData(group);
			}
		});

		view.chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The checkbox sense is inverted relative to membership: a row shows checked when
				// its id is absent from copySale. Checking chkAll therefore removes ids and
				// unchecking adds them.
				if (isChecked) {
					List<CMenuItems> list = MyMenus.getInstance().menus;
					for (CMenuItems menu : list) {
						// With a group selected, only that group's items are changed; with none,
						// every menu item is.
						if (group != null
								&& menu.menugroupid != group.menugroupid)
							continue;
						copySale.delMenu(menu.menuitemid);
					}
				} else {
					List<CMenuItems> list = MyMenus.getInstance().menus;
					for (CMenuItems menu : list) {
						if (group != null
								&& menu.menugroupid != group.menugroupid)
							continue;
						copySale.addMenu(menu.menuitemid);
					}
				}
				// Redraws the rows so their checkboxes follow the new membership.
				pMyAdapter.notifyDataSetChanged();
			}
		});
	};

	public void setSale(CSales _sale) {
		sale = _sale;

		// Edits go to the clone so that leaving without saving leaves the original record intact.
		copySale = sale.clone();

		EditText txtSaleName = (EditText) mView.findViewById(R.id.txtSaleName);
		txtSaleName.setText(copySale.getSalename());
		// Puts the cursor after the existing name.
		txtSaleName.setSelection(txtSaleName.getText().length());

		EditText txtSaleValue = (EditText) mView
				.findViewById(R.id.txtSaleValue);
		// String concatenation of the double, so a value of 15 appears as "15.0", which
		// parseDouble on Save reads back.
		txtSaleValue.setText("" + copySale.salevalue);

		TextView txtDateFrom = (TextView) mView.findViewById(R.id.txtDateFrom);
		txtDateFrom.setText(copySale.getDDMMYYYYFrom());

		TextView lbTimeFrom = (TextView) mView.findViewById(R.id.lbTimeFrom);
		lbTimeFrom
				.setText(copySale.getHFrom() + ":" + copySale.getMFrom());

		TextView txtDateTo = (TextView) mView.findViewById(R.id.txtDateTo);
		txtDateTo.setText(copySale.getDDMMYYYYTo());

		TextView lbTimeTo = (TextView) mView.findViewById(R.id.lbTimeTo);
		lbTimeTo.setText(copySale.getHTo() + ":" + copySale.getMTo());

		CheckBox t2 = (CheckBox) mView.findViewById(R.id.t2);
		t2.setChecked(copySale.t2 == 1);
		CheckBox t3 = (CheckBox) mView.findViewById(R.id.t3);
		t3.setChecked(copySale.t3 == 1);
		CheckBox t4 = (CheckBox) mView.findViewById(R.id.t4);
		t4.setChecked(copySale.t4 == 1);
		CheckBox t5 = (CheckBox) mView.findViewById(R.id.t5);
		t5.setChecked(copySale.t5 == 1);
		CheckBox t6 = (CheckBox) mView.findViewById(R.id.t6);
		t6.setChecked(copySale.t6 == 1);
		CheckBox t7 = (CheckBox) mView.findViewById(R.id.t7);
		t7.setChecked(copySale.t7 == 1);
		CheckBox cn = (CheckBox) mView.findViewById(R.id.cn);
		cn.setChecked(copySale.cn == 1);

		// Runs last so the title and unit match the mode of the sale just loaded.
		fillMode();
	}

	/**
	 * vValue is made visible first so that leaving mode 7, which hides it, restores the field; a
	 * mode with no case keeps the labels from the previous call.
	 */
	void fillMode() {
		ViewGroup vValue = (ViewGroup) mView.findViewById(R.id.vValue);
		vValue.setVisibility(View.VISIBLE);

		TextView txtModeName = ((TextView) mView.findViewById(R.id.txtModeName));
		txtModeName.setText(copySale.getMode(mView.getContext()));
		// Modes 0, 1, 8 and 10 get a percent title and unit; 2, 3 and 9 get the sale-value title
		// with the company currency symbol; 4, 5 and 6 get their own titles.
		switch (copySale.mode) {
		case 0:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_value)
							+ " %");
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText("%");
			break;
		case 1:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_value)
							+ " %");
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText("%");
			break;
		case 2:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_sale_value));
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText(MyLogin.getInstance().company.getCurrencysymbol());
			break;
		case 3:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_sale_value));
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText(MyLogin.getInstance().company.getCurrencysymbol());
			break;
		case 4:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context
							.getString(R.string.zapos_free_01_product_when_buying));
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText(mView.getContext().getResources()
							.getString(R.string.zapos_unit));
			break;
		case 5:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_points));
			((TextView) mView.findViewById(R.id.txtUnitName)).setText("%");
			break;
		case 6:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_points) + "/1"
							+ context.getString(R.string.zapos_products));
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText(MyLogin.getInstance().company.getCurrencysymbol());
			break;
		case 7: // no value to enter for this mode
			vValue.setVisibility(View.INVISIBLE);
			((TextView) mView.findViewById(R.id.txtTitleSaleMode)).setText("");
			((TextView) mView.findViewById(R.id.txtUnitName)).setText("");
			break;
		case 8:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_value)
							+ " %");
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText("%");
			break;
		case 9:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_sale_value)
							+ "");
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText(MyLogin.getInstance().company.getCurrencysymbol());
			break;
		case 10:
			((TextView) mView.findViewById(R.id.txtTitleSaleMode))
					.setText(context.getString(R.string.zapos_value)
							+ " %");
			((TextView) mView.findViewById(R.id.txtUnitName))
					.setText("%");
			break;
		}
	}

	@Override
	public void onReloadData() {

		// Each data change either builds the adapters on first call or refreshes them; the item
		// list is refiltered by the current group so the selection survives reloads.
		MyMenus.getInstance().setEvent(context, new MyEvents(this) {
			@Override
			public void OnDataChanged(Object obj) {
				super.OnDataChanged(obj);

				if (mMyAdapterMenuGroups == null) {
					mMyAdapterMenuGroups = new MyAdapterMenuGroups(MySalesEditView.this.context);
					view.tableGroup.setAdapter(mMyAdapterMenuGroups);
					view.tableGroup
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View itemView, int position, long id) {
									// Stored in the outer field, not only in the adapter, so
									// chkAll acts on the same group the list shows.
									group = (CMenuGroups) mMyAdapterMenuGroups
											.getItem(position);
									pMyAdapter.setData(group);
								}
							});
				} else
					mMyAdapterMenuGroups.refresh();

				if (pMyAdapter == null) {
					pMyAdapter = new MyAdapter(MySalesEditView.this.context);
					view.table.setAdapter(pMyAdapter);
					view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							CMenuItems item = (CMenuItems) pMyAdapter
									.getItem(position);
							// A row tap toggles membership, the same effect as clicking the row's
							// checkbox.
							if (copySale.checkInMenu(item.menuitemid)) {
								copySale.delMenu(item.menuitemid);
							} else {
								copySale.addMenu(item.menuitemid);
							}
							pMyAdapter.notifyDataSetChanged();

						}
					});

				} else
					pMyAdapter.setData(group);
			}
		});
	}

	/**
	 * Lists menu items from listfilter, which either setData (by group) or the text filter
	 * replaces.
	 */
	class MyAdapter extends BaseAdapter implements Filterable {

		List<CMenuItems> listfilter = null;
		/**
		 * Shadows the outer group; it is set only through setData.
		 */
		CMenuGroups group = null;

		public MyAdapter(Context context) {
			super();
			MyAdapter.this.context = context;
			listfilter = MyMenus.getInstance().menus;
		}

		public void setData(CMenuGroups g) {
			group = g;
			// With no group, the list is the MyMenus list itself rather than a filtered copy.
			if (group == null)
				listfilter = MyMenus.getInstance().menus;
			else {
				listfilter = new ArrayList<CMenuItems>();
				for (CMenuItems item : MyMenus.getInstance().menus) {
					if (item.menugroupid == group.menugroupid)
						listfilter.add(item);
				}
			}

			notifyDataSetChanged();
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					listfilter = (List<CMenuItems>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The text filter runs over all menu items regardless of the selected group,
					// passing the lowercased constraint to indexOfText.
					FilterResults result = new FilterResults();
					List<CMenuItems> FilteredArrList = new ArrayList<CMenuItems>();
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < MyMenus.getInstance().menus.size(); i++) {
						CMenuItems item = MyMenus.getInstance().menus.get(i);
						if (item.indexOfText(constraint.toString()))
							FilteredArrList.add(item);
					}
					result.count = FilteredArrList.size();
					result.values = FilteredArrList;
					return result;
				}
			};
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
			// The position doubles as the id because items are looked up by position through
			// getItem.
			return position;
		}

		private Context context;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CMenuItems shop = listfilter.get(position);
			ViewHolder holder;
			// A new row inflates the layout once and caches its child views in a ViewHolder;
			// recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.a1_zapos_item_menu_check, null);

				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.check = (CheckBox) convertView.findViewById(R.id.bCheck);
				holder.txtID = (TextView) convertView.findViewById(R.id.txtID);
				holder.lbName = (TextView) convertView
						.findViewById(R.id.lbName);

				ZScreen.applyScreenSize(convertView);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.lbName.setText(shop.getMenuname());
			holder.txtID.setText(shop.getMenuitemno());
			// tag cleared so the old listener ignores the programmatic change
			holder.check.setTag(null);
			// A row is checked when its id is not in copySale's menu list, the same inverted sense
			// chkAll uses.
			if (!copySale.checkInMenu(shop.menuitemid)) {
				holder.check.setChecked(true);
			} else {
				holder.check.setChecked(false);
			}
			holder.check.setTag(shop);
			// A fresh listener replaces the one from the row's previous binding; it reads the item
			// from the tag, so the null tag set above makes it skip changes made while binding.
			holder.check
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							CMenuItems item = (CMenuItems) buttonView.getTag();
							if (item != null) {
								if (isChecked) {
									copySale.delMenu(item.menuitemid);
								} else {
									copySale.addMenu(item.menuitemid);
								}
							}

						}
					});

			// The item fills the row's image itself.
			shop.loadPhoto(holder.photo);

			return convertView;
		}

		/**
		 * Caches a row's child views so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {

			TextView txtID;
			TextView lbName;
			ImageView photo;
			CheckBox check;
		}
	}

}
