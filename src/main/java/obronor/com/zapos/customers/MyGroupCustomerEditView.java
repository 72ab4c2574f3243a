/*
 * Builds an editor screen for one customer group. The constructor inflates a layout into the given
 * container and wires buttons for back, save, delete, and for choosing the group's part, sale and
 * parent group. It also lists the customers whose groupid matches the group. setGroup must run
 * before those handlers are used, because they read group and _copyTemp: it keeps the original
 * group, clones it into _copyTemp, fills the labels and binds the list. The name field and the
 * chooser dialogs change only _copyTemp, which save hands to DataCustomers, while delete hands
 * over the original group.
 */
package obronor.com.zapos.customers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseCustomerGroup;
import obronor.com.view.popup.DialogChoosePart;
import obronor.com.view.popup.DialogChooseSales;

import java.util.ArrayList;
import java.util.List;

public class MyGroupCustomerEditView extends BaseMainView {
    /**
     * The layout is inflated with a null root, so its XML layout params are not applied; the
     * MATCH_PARENT params set here make it fill main before it is added.
     */
    public MyGroupCustomerEditView(final Activity context, ViewGroup main) {
        super(context);
        captionText = context.getString(R.string.zapos_customer_group).toUpperCase();
        mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_editor_group, null);
        RelativeLayout.LayoutParams lps1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lps1.leftMargin = 0;
        lps1.topMargin = 0;
        mView.setLayoutParams(lps1);
        main.addView(mView);

        ViewGroup vBack = (ViewGroup) mView.findViewById(R.id.bBack);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only leaves the screen; since edits live in _copyTemp alone, the original
                // group object is left as it was.
                setUnFocusExt();
            }
        });


        ViewGroup vFinish = (ViewGroup) mView.findViewById(R.id.bSave);
        vFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read from the field only at save time, so typing does not touch
                // _copyTemp until then.
                EditText textView = (EditText) mView.findViewById(R.id.lbName);
                _copyTemp.groupname = textView.getText().toString();
                // Save runs through a callback, so the wait indicator is started first and stopped
                // in both OnSaved and OnFail; only a successful save closes the screen.
                waitstart();
                DataCustomers.getInstance().save(context, _copyTemp, new MyEvents() {
                    @Override
                    public void OnSaved(Object data) {
                        super.OnSaved(data);
                        setUnFocusExt();
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object data) {
                        super.OnFail(data);
                        waitstop();
                    }
                });
            }
        });


        ViewGroup vTaskSharePart = (ViewGroup) mView.findViewById(R.id.vTaskSharePart);
        vTaskSharePart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup p1 = (ViewGroup) mView.findViewById(R.id.vTaskSharePart);
                // The dialog is placed from the row's top-left point in screen coordinates. For
                // example, a row at (100, 200) that is 300 wide and 60 high gives a dialog at
                // (200, 260), 200 wide, with rows of dp45 height.
                Point po = convertToScreenPoint(new Point(0, 0), p1);
                DialogChoosePart pMDlgDialogChoosePart = new DialogChoosePart(context, new Point(po.x + p1.getMeasuredWidth() / 3, po.y + p1.getMeasuredHeight()), p1.getMeasuredWidth() * 2 / 3, (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object data) {
						CParts p = (CParts) data;
						// The part id and label change only when the chosen part differs from the
						// current one, so picking the same part does nothing.
						if (_copyTemp.partid != p.partid) {
							_copyTemp.partid = p.partid;
							TextView txtByPartName = (TextView) mView.findViewById(R.id.txtByPartName);
							txtByPartName.setText(p.getPartname());
						}
					}
				});
				pMDlgDialogChoosePart.show();
			}
		});


        ViewGroup vTaskSaleOff = (ViewGroup) mView.findViewById(R.id.vTaskSaleOff);
        vTaskSaleOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup p = (ViewGroup) mView.findViewById(R.id.vTaskSaleOff);
                Point po = convertToScreenPoint(new Point(0, 0), p);
                // The sales chooser opens directly under its row at the row's full width, with the
                // same dp45 row height as the part chooser.
                new DialogChooseSales(context, "", false, new Point(po.x, po.y + p.getMeasuredHeight()), p.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
					@Override
					public void OnSelectChanged(Object data) {
						CSales s = (CSales) data;
						if (_copyTemp.saleid != s.saleid) {
							_copyTemp.saleid = s.saleid;
							TextView txtSaleValue = (TextView) mView.findViewById(R.id.txtSaleValue);
							txtSaleValue.setText(s.getSalename());
						}
					}
				}).show();
			}
		});


        ViewGroup vTaskGroup = (ViewGroup) mView.findViewById(R.id.vTaskGroup);
        vTaskGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup p = (ViewGroup) mView.findViewById(R.id.vTaskGroup);
                Point po = convertToScreenPoint(new Point(0, 0), p);
                // The group chooser is anchored below its row the same way, and a selection writes
                // the chosen id into _copyTemp.parentgroupid and shows its name.
                new DialogChooseCustomerGroup(context, new Point(po.x, po.y + p.getMeasuredHeight()), p.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45),
                        new MyEvents() {
							@Override
							public void OnSelectChanged(Object data) {
								CCustomerGroups s = (CCustomerGroups) data;
								if (_copyTemp.customergroupid != s.customergroupid) {
									_copyTemp.parentgroupid = s.customergroupid;
									TextView txtGroupName = (TextView) mView.findViewById(R.id.txtGroupName);
									txtGroupName.setText(s.groupname);
								}
							}
						}).show();
			}
		});

        ViewGroup bDel = (ViewGroup) mView.findViewById(R.id.bDel);
        bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative group id is treated as a group never stored, so delete just leaves
                // the screen without asking or calling DataCustomers.
                if (group.customergroupid < 0)
                    setUnFocusExt();
                else {
                    String content = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                    MyEvents vT = new MyEvents() {
                        @Override
                        public void OnTap(Object data, String tag) {
                            // The message box reports the button pressed as a tag, and only the
                            // "OK" tag starts the delete.
                            if (tag.equals("OK")) {
                                waitstart();
                                // Like save, delete stops the wait indicator on success and on
                                // failure, but closes the screen only after OnDeleted.
                                DataCustomers.getInstance().delete(mView.getContext(), group, new MyEvents() {
                                    @Override
                                    public void OnDeleted(Object data) {
                                        super.OnDeleted(data);
                                        setUnFocusExt();
                                        waitstop();
                                    }

                                    @Override
                                    public void OnFail(Object data) {
                                        super.OnFail(data);
                                        waitstop();
                                    }
                                });
                            }
                        }
                    };
                    dialog_messagebox msg = new dialog_messagebox(context, content, vT);
                    msg.show();
                }
            }
        });
    }

    @Override
    public void onTapM() {
        super.onTapM();
        // A new customer is built with id -1L and given this group's id before being opened, so it
        // is created inside the group being edited.
        CCustomers c = new CCustomers(context, -1L);
        c.groupid = group.customergroupid;
        openCustomer(c);
    }

    /**
     * group is the stored object passed to setGroup and used for delete and new customers;
     * _copyTemp is its clone that collects edits until save.
     */
    CCustomerGroups group = null;
    CCustomerGroups _copyTemp = null;
    MyEvents _event = null;
    MyCustomerEditView pMyCustomersEditView = null;

    /**
     * Each call replaces both the original and the working copy and refills every label, so the
     * view can be reused for another group.
     */
    public void setGroup(CCustomerGroups group) {
        this.group = group;
        //Clone data
        _copyTemp = this.group.clone();

        if (_copyTemp != null) {
            EditText textView = (EditText) mView.findViewById(R.id.lbName);
            textView.setText(_copyTemp.groupname);

            TextView txtGroupName = (TextView) mView.findViewById(R.id.txtGroupName);
            TextView txtByPartName = (TextView) mView.findViewById(R.id.txtByPartName);


            // The part ids -2 and -1 get fixed labels; any other id is turned into a name through
            // CParts.getNameByID.
            if (_copyTemp.partid == -2)
                txtByPartName.setText("Kho\u00e1 (kh\u00f4ng s\u1eed d\u1ee5ng)");
            else if (_copyTemp.partid == -1)
                txtByPartName.setText("To\u00e0n b\u1ed9");
            else {
                String t = CParts.getNameByID(_copyTemp.partid);
                txtByPartName.setText(t);
            }
            // If no sale matches saleid, the sale label is cleared rather than keeping text from
            // an earlier group.
            CSales s1 = CSales.getByID(_copyTemp.saleid);
            TextView txtSaleValue = (TextView) mView.findViewById(R.id.txtSaleValue);
            txtSaleValue.setText(s1 != null ? s1.getSalename() : "");
            // A parent id of -1, or one that DataCustomers cannot find, shows "None".
            if (_copyTemp.parentgroupid != -1) {
                CCustomerGroups parent = DataCustomers.getInstance().getGroup(_copyTemp.parentgroupid);
                if (parent != null)
                    txtGroupName.setText(parent.groupname);
                else
                    txtGroupName.setText("None");
            } else
                txtGroupName.setText("None");

            bindData();
        }
    }

    void openCustomer(CCustomers c) {
        // The customer editor is created once and reused; its OnSaved rebinds this list, so a
        // customer saved there shows up here with the current count.
        if (pMyCustomersEditView == null) {
            pMyCustomersEditView = new MyCustomerEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                @Override
                public void OnSaved(Object data) {
                    super.OnSaved(data);
                    bindData();
                }
            });
        }
        // Focus is passed to the editor, with this view as the one it returns to, before the
        // customer is loaded into it.
        pMyCustomersEditView.setFocusExt(this, true);
        pMyCustomersEditView.setCustomer(c);
    }

    void bindData() {
        // The first call creates the adapter and the row click handler; later calls only refill
        // the existing adapter, so listeners are not added twice.
        if (pMyAdapter == null) {
            ListView lst = (ListView) mView.findViewById(R.id.lst_list);
            pMyAdapter = new MyAdapter(context, DataCustomers.getInstance(), _copyTemp);
            lst.setAdapter(pMyAdapter);
            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CCustomers c = (CCustomers) pMyAdapter.getItem(position);
                    openCustomer(c);
                }
            });
        } else {
            pMyAdapter.setData(DataCustomers.getInstance(), _copyTemp);
        }

        TextView txt = (TextView) mView.findViewById(R.id.txtCaptionGuest);
        // The caption count is the adapter's filtered size, so with three customers in the group
        // it ends in "(3)".
        txt.setText("Danh s\u00e1ch kh\u00e1ch h\u00e0ng (" + pMyAdapter.getCount() + ")");
    }

    MyAdapter pMyAdapter = null;

    public void setEvents(MyEvents event) {
        _event = event;
    }

    /**
     * Holds the list rows for the customers shown in this editor, built from DataCustomers by
     * matching each customer's groupid to a group id.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;
        List<CCustomers> customers = null;

        public MyAdapter(Context context, DataCustomers data, CCustomerGroups g) {
            this.context = context;
            customers = new ArrayList<CCustomers>();
            // Matching customers are copied into a new list, so the filter never changes
            // data.customers itself.
            for (CCustomers c : data.customers) {
                if (c.groupid == g.customergroupid) {
                    customers.add(c);
                }
            }
        }

        public void setData(DataCustomers data, CCustomerGroups g) {
            // With a null group the adapter uses the shared customer list directly and shows every
            // customer.
            if (g == null)
                customers = data.customers;
            else {
                customers = new ArrayList<CCustomers>();
                for (CCustomers c : data.customers) {
                    if (c.groupid == g.customergroupid) {
                        customers.add(c);
                    }
                }
            }
            // notifyDataSetChanged makes the ListView ask again for count and rows after the list
            // is replaced.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public Object getItem(int index) {
            return customers.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row position doubles as its id, so ids follow list order rather than customer
            // ids.
            return index;
        }

        class ViewHolder {
            TextView lbName;
            TextView txtPhone;
            TextView txtAddress;
            TextView txtBigcoin;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewCache;
            View rowView;
            CCustomers thisItem = customers.get(position);
            // A new row is inflated only when there is no recycled view; its child views are
            // stored in a ViewHolder tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                viewCache = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.a1_zapos_item_contacts, null);
                viewCache.lbName = (TextView) rowView.findViewById(R.id.lbName);
                viewCache.txtPhone = (TextView) rowView.findViewById(R.id.txtPhone);
                viewCache.txtAddress = (TextView) rowView.findViewById(R.id.txtAddress);
                viewCache.txtBigcoin = (TextView) rowView.findViewById(R.id.txtBigcoin);

                rowView.setTag(viewCache);
                // Screen-size scaling is applied once, when a row is first inflated, and recycled
                // rows keep it.
                ZScreen.applyScreenSize(rowView);
            } else {
                rowView = convertView;
                viewCache = (ViewHolder) rowView.getTag();
            }
            // Every field is set on each call, because a recycled row still shows the previous
            // customer's text.
            viewCache.lbName.setText(thisItem.getFullname());
            viewCache.txtPhone.setText(thisItem.getTelephone());
            viewCache.txtAddress.setText(thisItem.getAddress());
            // The coin balance is formatted by DBAsync.numberFormat before the " coin" suffix
            // is added.
            viewCache.txtBigcoin.setText(DBAsync.numberFormat(thisItem.bigcoin) + " coin");

            return rowView;
        }
    }
}
