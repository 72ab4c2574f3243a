/*
 * Shows an edit panel for one order line, with name, comments, price, quantity, discount and
 * toppings, plus a move-to panel that sends the line to another guest of a shared bill or to
 * another order. The outer view keeps the caller's COrdersMenuItems and the parent MyEvents
 * listener. The inner nib inflates the layout into the given screen and binds its inputs to a
 * clone, so edits stay off the original until Apply. Apply either moves the line through the item
 * or MyOrders, or hands it to the parent through didSaveRequest. Delete removes a saved line on
 * the server or asks the parent to drop an unsaved one.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.products.MyProductEditView;

public class MyOrderMenuItemEditView extends BaseMainView {

    /**
     * Its constructor assigns the inherited mView, so it has to be built before mView gets its
     * click listener below.
     */
    MyOrderMenuItemEditNib view;
    COrdersMenuItems item = null;
    /**
     * Parent listener that receives save, delete and reload requests; onTapApply checks it for
     * null before using it.
     */
    MyEvents event = null;
    /**
     * The caller's item, left unchanged until Apply; view._menu holds the clone that the inputs
     * edit.
     */
    COrdersMenuItems _menu = null;
    COrders _order = null;
    /**
     * Product editor opened from bAddTopping, created on the first tap and reused after that.
     */
    MyProductEditView mMyMenusEditView = null;

    public MyOrderMenuItemEditView(Activity context, ViewGroup screen, MyEvents event) {
        super(context);

        view = new MyOrderMenuItemEditNib(context, screen);

        // Tapping the backdrop closes the panel, as bClose and bCancel do; none of them write
        // edits back, because only onTapApply copies the clone into _menu.
        this.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapDelete(v);
            }
        });
        view.bApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapApply(v);
            }
        });
        view.bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bAddTopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only lines linked to a catalog item (menuitemid >= 0) open the product editor;
                // the nib shows a lock icon for the others.
                if (_menu == null || _menu.menuitemid < 0) {
                    return;
                }
                final CMenuItems item = MyMenus.getInstance().getMenu(_menu.menuitemid);
                if (item == null) {
                    return;
                }

                // The popup container from ZScreen hosts the editor, so it is created once and
                // shown again on later taps.
                if (mMyMenusEditView == null) {
                    mMyMenusEditView = new MyProductEditView(context, ZScreen.getInstance().getPopup(), null);
                }
                mMyMenusEditView.setFocusExt(MyOrderMenuItemEditView.this, false);
                mMyMenusEditView.setMenu(item);

            }
        });
        view.vMoveTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropdown is placed just below vMoveTo, as wide as it, with rows dp45 high;
                // origin is vMoveTo's top-left corner in screen coordinates.
                Point origin = convertToScreenPoint(new Point(0, 0), view.vMoveTo);
                // On a shared bill the target is a guest of this order, otherwise another order.
                // The chosen object is kept as vMoveTo's tag, and its type decides which move
                // onTapApply performs.
                if (_order.isSharebill) {
                    DialogChooseOrderGuests popupWindow = new DialogChooseOrderGuests(context, _order, new Point(origin.x, origin.y + view.vMoveTo.getMeasuredHeight()), view.vMoveTo.getMeasuredWidth(),
                            (int) context.getResources().getDimension(R.dimen.dp45),
                            new MyEvents() {
                                @Override
                                public void OnTap(Object sender, String action) {
                                    CGuestOrders guest = (CGuestOrders) sender;
                                    view.vMoveTo.setTag(guest);
                                    view.lbMoveToValue.setText(guest.guestname);
                                }
                            });
                    popupWindow.show();
                } else {
                    // With no loaded orders list there is nothing to pick, so the tap does
                    // nothing.
                    if (MyOrders.getInstance().orders == null)
                        return;
                    DialogChooseOrders popupWindow = new DialogChooseOrders(context, new Point(origin.x, origin.y + view.vMoveTo.getMeasuredHeight()), view.vMoveTo.getMeasuredWidth(),
                            (int) context.getResources().getDimension(R.dimen.dp45),
                            new MyEvents() {
                                @Override
                                public void OnTap(Object sender, String action) {
                                    COrders order = (COrders) sender;
                                    view.vMoveTo.setTag(order);
                                    view.lbMoveToValue.setText(order.ordername);
                                }
                            });
                    popupWindow.show();
                }
            }
        });

        this.event = event;
        mView.setVisibility(View.GONE);
    }

    /**
     * The nib gets a clone, so typing never touches the caller's object; with null, _menu is
     * cleared but the nib keeps showing the previous line.
     */
    public void setMenu(COrdersMenuItems _menu) {
        this._menu = _menu;
        if (_menu != null) {
            view.setMenu(_menu.clone());
        }
    }

    /**
     * The vMoveTo click reads _order.isSharebill, so this must be called before the move-to panel
     * is used.
     */
    public void setOrder(COrders _order) {
        this._order = _order;
        // This resets the target and its label to the placeholder for the new order.
        view.vMoveTo.setTag(null);
        view.lbMoveToValue.setText("___________");
    }

     /**
      * When the move-to panel is open, Apply moves the line; otherwise it saves the edits. Each
      * successful path closes the panel, while rejected input leaves it open with a toast.
      */
     void onTapApply(View sender) {
        if (view.vMoveTo.getVisibility() == View.VISIBLE) {
            // Nothing picked in the dropdown yet, so the move is refused and the panel stays open.
            if (view.vMoveTo.getTag() == null) {
                Toast.makeText(context, context.getString(R.string.zapos_please_choose), Toast.LENGTH_LONG).show();
                return;
            } else {
                if (view.vMoveTo.getTag() instanceof CGuestOrders) {
                    CGuestOrders guest = (CGuestOrders) view.vMoveTo.getTag();
                    // A guest with a negative id, or the guest who already owns the line, is not a
                    // valid target.
                    if (view._menu == null || guest.guestid < 0 || guest.guestid == view._menu.guestid) {
                        Toast.makeText(context, context.getString(R.string.zapos_you_have_not_selected_the_invoice_to_send_to__please_check_and_do_it_again), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Every waitstart here is matched by waitstop in both the success and the
                    // failure callback, so the wait indicator cannot be left running.
                    waitstart();
                    view._menu.moveToGuestAsync(context, guest.guestid, new MyEvents() {
                        @Override
                        public void OnSaved(Object sender) {
                            super.OnSaved(sender);
                            waitstop();
                            // After the move the parent is asked to reload its lists, then the
                            // panel closes.
                            if (MyOrderMenuItemEditView.this.event != null) {
                                MyOrderMenuItemEditView.this.event.didReloadRequet();
                            }
                            setUnFocusExt();
                        }

                        @Override
                        public void OnFail(Object sender) {
                            super.OnFail(sender);
                            waitstop();
                        }
                    });

                    return;
                }

                if (view.vMoveTo.getTag() instanceof COrders) {
                    COrders order = (COrders) view.vMoveTo.getTag();
                    // Moving to the order the line already belongs to is refused, with the same
                    // message as for guests.
                    if (view._menu == null || order.orderid == view._menu.orderid) {
                        Toast.makeText(context, context.getString(R.string.zapos_you_have_not_selected_the_invoice_to_send_to__please_check_and_do_it_again), Toast.LENGTH_LONG).show();
                        return;
                    }

                    waitstart();

                    MyEvents event = new MyEvents() {
                        @Override
                        public void OnSaved(Object sender) {
                            super.OnSaved(sender);
                            waitstop();
                            if (MyOrderMenuItemEditView.this.event != null) {
                                MyOrderMenuItemEditView.this.event.didReloadRequet();
                            }
                            setUnFocusExt();
                        }

                        @Override
                        public void OnFail(Object sender) {
                            super.OnFail(sender);
                            waitstop();
                            Toast.makeText(context, context.getString(R.string.zapos_failure__please_do_it_again), Toast.LENGTH_LONG).show();
                        }
                    };
                    // MyOrders performs the move and reports through the callback above; on
                    // failure the panel stays open and a toast asks to retry.
                    MyOrders.getInstance().moveMenu(context, view._menu, order, event);

                    return;
                }
            }
        } else {
            if (MyOrderMenuItemEditView.this.event != null) {
                // Example: original quantity 2, already sent to the bar, edited to 5. A new line
                // with quantity 5 - 2 = 3 and barapply "NA" is sent, and the original is left
                // unchanged.
                if (!_menu.barapply.equals("NA") && view._menu.quantity > _menu.oldQuantity) {
                    // Items already sent to the bar: the added quantity goes out as a new item
                    COrdersMenuItems newMenu = new COrdersMenuItems(view._menu);
                    // A negative itemid marks the item as not yet saved, which is the same test
                    // onTapDelete uses to skip the server delete.
                    newMenu.itemid = COrdersMenuItems.newTempId();
                    newMenu.barapply = "NA";
                    newMenu.quantity = view._menu.quantity - _menu.quantity;
                    event.didSaveRequest(newMenu);
                } else {
                    // The edits are copied into the caller's own object, so the parent receives
                    // the same reference it passed to setMenu.
                    _menu.replaceBy(view._menu);
                    MyOrderMenuItemEditView.this.event.didSaveRequest(_menu);
                }
            }
            setUnFocusExt();
        }
    }

     void onTapDelete(View sender) {
        // A non-negative itemid means the line is saved, so a confirmation dialog comes first and
        // then a server delete.
        if (_menu.itemid >= 0) {
            new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents() {
                @Override
                public void OnTap(Object sender, String action) {
                    // Only the "OK" action deletes; any other answer leaves the line and the panel
                    // as they are.
                    if (action.equals("OK")) {
                        waitstart();
                        MyOrders.getInstance().delete(context, _menu, new MyEvents() {
                            @Override
                            public void OnDeleted(Object sender) {
                                super.OnDeleted(sender);
                                // The parent is told about the deletion with the original object,
                                // not the clone, and only after the server confirms it.
                                MyOrderMenuItemEditView.this.event.OnDeleted(_menu);
                                setUnFocusExt();
                                waitstop();
                            }
                            @Override
                            public void OnFail(Object sender) {
                                super.OnFail(sender);
                                waitstop();
                            }
                        });
                    }
                }
            }).show();
        } else {
            // An unsaved line is closed and handed to the parent for removal, with no confirmation
            // and no server call.
            setUnFocusExt();
            event.didDeleteRequet(_menu);
        }
    }

    /**
     * Inflates the layout, looks up its widgets, and binds the input fields two-way to its own
     * _menu, which is the clone from the outer setMenu.
     */
    class MyOrderMenuItemEditNib {
        public ViewGroup vMain;
        public TextView lbCaptionText, lbNameText, lbQtyText, lbPriceText, lbSaleOFText, lbMoveToText, lbMoveToValue, lbToppingText;
        COrdersMenuItems _menu = null;
        public ViewGroup bDel, bApply, bCancel, bClose, bIcon, bAddTopping;
        public ImageView bAddToppingImg, bShare;
        public ViewGroup bAdd, bDec;
        public EditText tfName;
        public TextView tfQty;
        public EditText tfPrice;
        public EditText tfComments;
        public EditText tfSaleOF;
        public ViewGroup vPrices;
        public ViewGroup vMoveTo, vContentTopping, vContentToppingL1, vContentToppingL2;

        public MyOrderMenuItemEditNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with no parent, so its layout params are set explicitly further
            // down before it is added to screen.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_layout_ordermenuitem_edit_nib, null);

            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            mView.setVisibility(View.GONE);

            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);
            lbQtyText = (TextView) mView.findViewById(R.id.lbQtyText);
            lbPriceText = (TextView) mView.findViewById(R.id.lbPriceText);
            lbSaleOFText = (TextView) mView.findViewById(R.id.lbSaleOFText);
            lbMoveToText = (TextView) mView.findViewById(R.id.lbMoveToText);
            lbMoveToValue = (TextView) mView.findViewById(R.id.lbMoveToValue);
            lbToppingText = (TextView) mView.findViewById(R.id.lbToppingText);

            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bCancel = (ViewGroup) mView.findViewById(R.id.bCancel);
            bClose = (ViewGroup) mView.findViewById(R.id.bClose);
            bIcon = (ViewGroup) mView.findViewById(R.id.bIcon);
            bAddTopping = (ViewGroup) mView.findViewById(R.id.bAddTopping);
            bAddToppingImg = (ImageView) mView.findViewById(R.id.bAddToppingImg);
            bShare = (ImageView) mView.findViewById(R.id.bShare);

            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bDec = (ViewGroup) mView.findViewById(R.id.bDec);

            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfQty = (EditText) mView.findViewById(R.id.tfQty);
            tfPrice = (EditText) mView.findViewById(R.id.tfPrice);
            tfComments = (EditText) mView.findViewById(R.id.tfComments);
            tfSaleOF = (EditText) mView.findViewById(R.id.tfSaleOF);
            vPrices = (ViewGroup) mView.findViewById(R.id.vPrices);
            vMoveTo = (ViewGroup) mView.findViewById(R.id.vMoveTo);
            vContentTopping = (ViewGroup) mView.findViewById(R.id.vContentTopping);
            vContentToppingL1 = (ViewGroup) mView.findViewById(R.id.vContentToppingL1);
            vContentToppingL2 = (ViewGroup) mView.findViewById(R.id.vContentToppingL2);

            bShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches between move mode and price mode. vPrices always takes the opposite
                    // state of vMoveTo, the name field is locked and greyed while moving, and the
                    // icon turns into a close mark.
                    vMoveTo.setVisibility(vMoveTo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    vPrices.setVisibility(vMoveTo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    tfName.setEnabled(vPrices.getVisibility() == View.VISIBLE);
                    tfName.setTextColor(tfName.getContext().getResources().getColor(tfName.isEnabled() ? R.color.ZA_TEXT_COLOR_C2 : R.color.ZA_COLOR_GRAY));
                    bShare.setImageResource(vMoveTo.getVisibility() == View.GONE ? R.drawable.za_icon_share : R.drawable.ic_close);
                }
            });
            bAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    incClicked(v);
                }
            });
            bDec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decClicked(v);
                }
            });

            // The watchers write into this nib's _menu. setMenu assigns _menu before calling
            // setText, so the echoed values land in the new clone.
            tfName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    _menu.setMenuname(s.toString());
                }
            });
            tfComments.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    _menu.setDescription(s.toString());
                }
            });
            tfQty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text counts as quantity 1. Text that does not parse, such as "1.2.3",
                    // throws, and the exception is swallowed, so the previous quantity stays.
                    try {
                        if (!s.toString().equals("")) {
                            _menu.setQuantity(Double.parseDouble(s.toString()));
                        } else {
                            _menu.setQuantity(1);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            tfPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (!s.toString().equals("")) {
                            // Empty price counts as 0; unparsable text leaves the last parsed
                            // price in place.
                            _menu.setPrice(Double.parseDouble(s.toString()));
                        } else {
                            _menu.setPrice(0);
                        }
                    } catch (Exception e) {
                    }
                }

            });
            tfSaleOF.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (!s.toString().equals("")) {
                            // Same rule for the discount value: empty gives 0, and bad text keeps
                            // the previous value.
                            _menu.setSaleofvalue(Double.parseDouble(s.toString()));
                        } else {
                            _menu.setSaleofvalue(0);
                        }
                    } catch (Exception e) {
                    }
                }

            });

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable overlay takes the taps itself, so touches do not reach the views
            // underneath it.
            mView.setClickable(true);
            // The overlay joins the screen container once, at construction, and is shown or hidden
            // afterwards rather than added again.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
            Until.addAdsView(context, (ViewGroup) mView.findViewById(R.id.adViewArea));
        }

        public void setMenu(COrdersMenuItems _menu) {
            this._menu = _menu;
            if (_menu != null) {
                tfName.setText(_menu.getMenuname());
                tfComments.setText(_menu.getDescription());
                tfPrice.setText("" + _menu.price);
                tfQty.setText("" + _menu.quantity);
                tfSaleOF.setText("" + _menu.saleofvalue);
                // Toppings are offered only for lines linked to a catalog item; unlinked lines get
                // a lock icon and no topping area.
                if (_menu.menuitemid >= 0) {
                    bAddToppingImg.setImageResource(R.drawable.za_icon_add_b);
                    CMenuItems item = CMenuItems.getByID(_menu.menuitemid);
                    // Both rows are emptied first, so reopening the panel does not stack the
                    // toppings of the previous line.
                    vContentToppingL1.removeAllViews();
                    vContentToppingL2.removeAllViews();
                    int w_l1 = 0, w_l2 = 0;
                    if (item != null && item.getMenuTOC().size() > 0) {
                        vContentTopping.setVisibility(View.VISIBLE);
                        // Spread toppings over two rows, always filling the narrower one
                        for (CCategories.MenuTOPCOM com : item.getMenuTOC()) {
                            ViewGroup sub_view = com.getView(context);
                            // measure(0, 0) means unspecified size, which gives each topping view
                            // its natural width for the balancing below.
                            sub_view.measure(0, 0);
                            // Example with widths 100, 60, 50: the first goes to row 1 (0 <= 0),
                            // the second to row 2 (100 > 0), and the third to row 2 (100 > 60),
                            // giving row widths of 100 and 110.
                            if (w_l1 <= w_l2) {
                                vContentToppingL1.addView(sub_view);
                                w_l1 += sub_view.getMeasuredWidth();
                            } else {
                                vContentToppingL2.addView(sub_view);
                                w_l2 += sub_view.getMeasuredWidth();
                            }
                            // Each topping is bound to the clone, so topping choices follow the
                            // same rule as the text fields and reach the original only on Apply.
                            com.setOrdersMenuItem(_menu);
                        }
                    } else {
                        vContentTopping.setVisibility(View.GONE);
                    }
                } else {
                    bAddToppingImg.setImageResource(R.drawable.za_icon_lock);
                    vContentTopping.setVisibility(View.GONE);
                }
            }
            // Each opening starts in price mode with the name editable, matching the state that
            // the bShare toggle expects.
            vMoveTo.setVisibility(View.GONE);
            vPrices.setVisibility(View.VISIBLE);
            tfName.setEnabled(true);
            tfName.setTextColor(tfName.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            bShare.setImageResource(R.drawable.za_icon_share);
        }

         /**
          * Quantity never drops below 1. setText fires the quantity watcher, which parses the same
          * number back into _menu.
          */
         void decClicked(View sender) {
             if (_menu != null) {
                 if (_menu.quantity > 1) {
                     _menu.quantity--;
                     tfQty.setText("" + _menu.quantity);
                 }
             } else {
                 if (_menu.quantity > 1) {
                     _menu.quantity--;
                     tfQty.setText("" + _menu.quantity);
                 }
             }
         }

         /**
          * No upper bound applies; the displayed text is refreshed and then parsed back by the
          * quantity watcher.
          */
         void incClicked(View sender) {
             if (_menu != null) {
                 _menu.quantity++;
                 tfQty.setText("" + _menu.quantity);
             } else {
                 _menu.quantity++;
                 tfQty.setText("" + _menu.quantity);
             }
         }
    }
}
