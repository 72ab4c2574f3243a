/*
 * Represents one guest within a restaurant order: the order and guest ids, a display name and the
 * menu items assigned to that guest. updateAsync and deleteAsync send the guest to the server as
 * form posts. On a reply they broadcast an order-reload command through ZCloudSV. getTotal prices
 * the guest's items from the order's own item records, while getViewPrint builds a printable block
 * and applies the order's sale. Selection highlighting is shared across instances through the
 * static actived field, which setFocus2 updates.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.ZCloudSV;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CGuestOrders extends IClass {
	public @SerializedName("companyid")
	int companyid = -1;
	public @SerializedName("orderid")
	long orderid = -1;
	public @SerializedName("guestid")
	int guestid = -1;
	public @SerializedName("guestname")
	String guestname = "";
	public @SerializedName("menuitems")
	List<COrdersMenuItems> orderItems = new ArrayList<COrdersMenuItems>();
	/**
	 * The guest whose select view is highlighted; setFocus2 grays the previous one before taking
	 * its place.
	 */
	static CGuestOrders actived;

	public CGuestOrders(Context context) {
		super(context);
		guestname = "Chung";
		orderItems = new ArrayList<COrdersMenuItems>();
	}

	public CGuestOrders(Context context, COrders order) {
		super(context);
		guestid = this.id();
		guestname = "#1";
		this.companyid = order.companyid;
		this.orderid = order.orderid;
		orderItems = new ArrayList<COrdersMenuItems>();
	}

	/**
	 * Only identifies the guest; toJSONStringAll adds the menu item list.
	 */
	public String toJSONString() {
		String str = "{\"orderid\":" + orderid + ",";
		str += "\"guestid\":" + guestid;
		return str + "}";
	}

	public String toJSONStringAll() {
		String str = "{\"orderid\":" + orderid + ",";
		str += "\"guestid\":" + guestid + ",";
		str += "\"menuitems\":[";
		for (int i = 0; i < orderItems.size(); i++) {
			str += orderItems.get(i).toJSONString();
			if (i < orderItems.size() - 1)
				str += ",";
		}
		str += "]";
		return str + "}";
	}

	@Override
	public void setFocus() {
		if (view != null) {
			TextView lbName = (TextView) view.findViewById(R.id.lbName);
			lbName.setTextColor(Color.rgb(192, 64, 0));
		}
	}

	@Override
	public void setUnFocus() {
		if (view != null) {
			TextView lbName = (TextView) view.findViewById(R.id.lbName);
			lbName.setTextColor(Color.GRAY);
		}
	}

	/**
	 * The last view built by getViewPrint or getViewSelect; setFocus2 and setUnFocus2 color this
	 * view, not the inherited view used by setFocus.
	 */
	ViewGroup view2 = null;

	public void setFocus2() {
		if (actived != null) {
			actived.setUnFocus2();
		}
		if (view2 != null) {
			TextView lbName = (TextView) view2.findViewById(R.id.lbName);
			lbName.setTextColor(Color.rgb(192, 64, 0));
		}
		actived = this;
	}

	public void setUnFocus2() {
		if (view2 != null) {
			TextView lbName = (TextView) view2.findViewById(R.id.lbName);
			lbName.setTextColor(Color.GRAY);
		}
	}

	public void updateAsync(final Context context, final long orderid,
			final MyEvents event) {
		DoServerUrl url = new DoServerUrl(context, MyLogin
				.getInstance().getServer()
				+ "?action=RES_ADDGUESTTOORDER&keycode="
				+ MyLogin.getInstance().keycode, new EventDownload() {

			@Override
			public void onStart(String dataCatch) {

			}

			@Override
			public void onFinish(String sdata) {
				// A null reply triggers nothing, neither the callback nor the error toast.
				if (sdata != null) {
					try {
						Gson gson = IClass.gson();
						MyReturn mr = gson.fromJson(sdata, MyReturn.class);
						// The server-assigned guest id is adopted only when status is 0; the
						// reload command and OnSaved are sent either way.
						if (mr.status == 0) {
							guestid = mr.idd;
						}
						String str = MyLogin.getInstance().user.email
								+ "|" + MyLogin.getInstance().keycode
								+ "|order|reload|" + orderid;
						ZCloudSV.getInstance().emit("command", str);
						if (event != null)
							event.OnSaved(CGuestOrders.this);
					} catch (Exception e) {
						// Parse failures end in the same toast as request errors.
						onError(e.getMessage());
					}
				}
			}

			@Override
			public void onError(String msg) {
				Toast.makeText(context,
						context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG)
						.show();
			}
		});
		// Parameters are added after the callback is built but before doPost sends the request;
		// guestid is the current value, which the reply may then replace.
		url.addParaPost("orderid", "" + orderid);
		url.addParaPost("guestid", "" + guestid);
		url.addParaPost("guestname", "" + guestname);
		MyLogin.getInstance().doPost(url);
	}

	public void deleteAsync(final Context context, final long orderid,
			final MyEvents event) {
		DoServerUrl url = new DoServerUrl(context, MyLogin
				.getInstance().getServer()
				+ "?action=RES_DELGUESTFROMORDER&keycode="
				+ MyLogin.getInstance().keycode, new EventDownload() {

			@Override
			public void onStart(String dataCatch) {

			}

			@Override
			public void onFinish(String sdata) {
				if (sdata != null) {
					try {
						// OnDeleted fires before the reload broadcast, and any exception from
						// either is swallowed; request errors are ignored.
						if (event != null)
							event.OnDeleted(CGuestOrders.this);
						String str = MyLogin.getInstance().user.email
								+ "|" + MyLogin.getInstance().keycode
								+ "|order|reload|" + orderid;
						ZCloudSV.getInstance().emit("command", str);
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void onError(String msg) {

			}
		});
		url.addParaPost("orderid", "" + orderid);
		url.addParaPost("guestid", "" + guestid);
		MyLogin.getInstance().doPost(url);
	}

	public double sumByItemId(int itemid) {
		return 0;
	}

	public double getSum(COrders order) {
		return 0;
	}

	/**
	 * Each item is looked up by itemid in the order and priced from the order's copy, not the
	 * guest's. Missing items and ones whose barapply is "DE" add nothing, and a null order gives
	 * 0.
	 */
	public double getTotal(COrders order) {
		double res = 0;
		if (order == null) {
		} else
			for (COrdersMenuItems item : orderItems) {
				COrdersMenuItems emO = order.getItem(item.itemid);
				if (emO != null) {
					if (!emO.barapply.equals("DE"))
						res += emO.quantity * emO.getPriceExt();
				}
			}
		return res;
	}

	public void remove(COrdersMenuItems item) {
		if (orderItems != null) {
			// Stops at the first item that is the same object or has the same itemid; returning
			// right after the removal keeps the for-each loop from going on over the changed list.
			for (COrdersMenuItems itemOfOrder : orderItems) {
				if (itemOfOrder == item || itemOfOrder.itemid == item.itemid) {
					orderItems.remove(itemOfOrder);
					return;
				}
			}
		}
	}

	public void removeTempItem() {
		// The index moves only when nothing was removed, so neighbouring entries are all checked:
		// itemids -1, -2, 5 lose -1 at index 0, then -2 at index 0, then keep 5.
		for (int i = 0; i < orderItems.size();) {
			if (orderItems.get(i).itemid < 0) {
				orderItems.remove(i);
			} else {
				i++;
			}
		}
	}

	public ViewGroup getViewPrint(final Context context2, COrders order,
			int fontsize) {
		LayoutInflater inflater = (LayoutInflater) context2
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Replaces view2, so later focus calls recolor this print view.
		view2 = (ViewGroup) inflater.inflate(R.layout.res_item_guest_view_print,
				null);
		TextView lbName = (TextView) view2.findViewById(R.id.lbName);
		lbName.setText(guestname);
		TextView txtTotals = (TextView) view2.findViewById(R.id.txtTotals);
		final LinearLayout lnItems = new LinearLayout(context2);
		lnItems.setOrientation(LinearLayout.VERTICAL);
		lnItems.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		view2.addView(lnItems);

		CSales CSaled = CSales.getByID(order.saleid);

		double res = 0;
		int tt = 1;

		for (COrdersMenuItems item : orderItems) {
			// Items with zero or negative quantity are neither printed nor counted; printed ones
			// get this guest's id and are numbered from 1.
			if (item.quantity > 0) {
				item.guestid = guestid;
				lnItems.addView(item.getViewPrint(context2, order, tt++, false,
						fontsize));
				res += item.quantity * item.getPriceExt();
			}
		}
		// Mode 0 takes the sale percentage off and any other mode adds it: a total of 200 with
		// salevalue 10 prints 180 under mode 0, 220 otherwise.
		if (CSaled != null && CSaled.salevalue != 0) {
			if (CSaled.mode == 0) {
				res -= CSaled.salevalue * res / 100;
			} else
				res += CSaled.salevalue * res / 100;
		}
		txtTotals.setText(DBAsync.numberFormat(res) + "");
		return view2;
	}

	public void addOrdersMenuItemToTemps(Context context,
			COrdersMenuItems item, MyEvents event) {
	}

	public ViewGroup getViewSelect(final Context context,
			final MyEvents event) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view2 = (ViewGroup) inflater.inflate(
				R.layout.res_item_menu_categories, null);

		// The tag lets the caller get from the view back to this guest.
		view2.setTag(CGuestOrders.this);
		TextView lbName = (TextView) view2.findViewById(R.id.lbName);
		lbName.setText(guestname);
		// Starts gray, the unfocused color; a click highlights it through setFocus2 before
		// reporting "SELECT".
		lbName.setTextColor(Color.GRAY);
		lbName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFocus2();
				if (event != null)
					event.OnTap(CGuestOrders.this, "SELECT");
			}
		});
		return view2;

	}
}
