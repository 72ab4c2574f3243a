/*
 * Drives a point-of-sale table map. Floors from the MyFloors singleton are drawn as table grids,
 * and open orders from MyOrders are painted onto their tables. Taps on tables select, open,
 * create, move, merge, cancel, pay or print orders. What a tap means depends on shared state: the
 * static action mode, the static CTables.TableActived and this view's orderActived. onReloadData
 * registers the listeners through which server data arrives: a floor change rebuilds the map
 * through initMapView, and an order change repaints through applyViewOrder, which first rebuilds
 * xFloor, an extra floor holding ON orders that have no visible table. When a delegate is given,
 * selection changes go to it instead of to the popup order editor.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CFloors;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersTables;
import obronor.com.DBAsync.Class.CTables;
import obronor.com.DBAsync.MyFloors;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEventTableView;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.tools.dialog_messagebox;
import obronor.com.tools.invoice.MyInvoicePreview;
import obronor.com.tools.printer.MyPrinterGenaralOptionsView;
import obronor.com.tools.printer.Printer;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseFloor;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogChoosePrinter;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.List;

public class MyPosView extends BaseMainView {

    /**
     * Mode that decides how table taps and the Apply button are read: NORMAL selects and opens
     * orders, MOVE_TABLE collects a target table for the active order, and MEGER_ORDER collects
     * tables to merge into it.
     */
    public enum ACTION {
        NORMAL,
        NEW_ORDER,
        MOVE_TABLE,
        MEGER_ORDER
    }

    /**
     * Static, so every MyPosView shares one mode and it outlives any single instance. The move and
     * merge menu items set it; onTapApply and the cancel path of onTapSetting put it back to
     * NORMAL.
     */
    public static ACTION action = ACTION.NORMAL;
    /**
     * Printer picked in the printer chooser. doPrint reads it when it runs, 100 ms after the pick.
     */
    Printer printer;

    /**
     * Extra floor built by appLyNO to hold placeholder tables for ON orders with no visible table.
     * It is set back to null when floor data changes, so the next repaint creates a fresh one.
     * onReloadData reads a non-null value as a sign that the map has already been built.
     */
    CFloors xFloor = null;
    /**
     * Floor filter: -1 shows all floors, and any other value shows only the floor with that id. It
     * is loaded and saved under a key that includes the company id.
     */
    int byFloorid = -1;

    /**
     * Order the user is working on. Taps, menu items and server callbacks replace or clear it, and
     * applyViewOrder swaps in the newest instance with the same orderid so the reference keeps up
     * with repaints.
     */
    COrders orderActived = null;
    /**
     * When non-null, selection changes are reported to this listener, and showOrder hands orders
     * to it instead of opening MyOrderView.
     */
    MyEvents delegate;

    //Quản lý
    MyOrderView mMyOrderView = null;
    /**
     * This popup and the ones around it are built on first use and reused afterwards, so the
     * listener given at creation stays the only one.
     */
    MyInvoicePreview myInvoicePreview = null;
    MyOrderPaymentView mMyOrderPaymentView = null;
    MyTableEditView mMyTableEditView = null;
    /**
     * Number of columns each floor grid is drawn with. It defaults to 5 for company type below 3
     * and to 1 otherwise, and a saved column choice replaces it.
     */
    int col = 1;

    /**
     * Tick counter for autoHide: showTip sets it to 0, and each one-second tick adds one until it
     * reaches 3.
     */
    int iDex = 0;

    /**
     * Inflates the map screen layout into the outer mView, looks up every control, sets the
     * starting visibility and the role-based state, and attaches the result to screen.
     */
    class MyPosNib {
        public ViewGroup vEditMap, vHeader, vFilterByFloor;
        public TextView lbByFloorName, lbNameText;

        public ViewGroup bAddNewOrder, bAddMap, bExitAddMap, bRefresh, bEdit, bSwitchGrids;
        public ViewGroup vMapView, lvWarringApply, btnTapApply, vTapSetting;
        public TextView lbTextMsg, lbCaptionApply, lbWarring;
        public ImageView vTapSettingImg;

        public MyPosNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; it is attached to screen only at the end, after its
            // layout params are set.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_layout_my_pos_nib, null);
            vEditMap = (ViewGroup) mView.findViewById(R.id.vEditMap);
            vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);
            vFilterByFloor = (ViewGroup) mView.findViewById(R.id.vFilterByFloor);
            lbByFloorName = (TextView) mView.findViewById(R.id.lbByFloorName);
            lbNameText = (TextView) mView.findViewById(R.id.lbNameText);

            bAddNewOrder = (ViewGroup) mView.findViewById(R.id.bAddNewOrder);
            bAddMap = (ViewGroup) mView.findViewById(R.id.bAddMap);
            bExitAddMap = (ViewGroup) mView.findViewById(R.id.bExitAddMap);
            bRefresh = (ViewGroup) mView.findViewById(R.id.bRefresh);
            bEdit = (ViewGroup) mView.findViewById(R.id.bEdit);
            bSwitchGrids = (ViewGroup) mView.findViewById(R.id.bSwitchGrids);

            vMapView = (ViewGroup) mView.findViewById(R.id.vMapView);
            lvWarringApply = (ViewGroup) mView.findViewById(R.id.lvWarringApply);
            btnTapApply = (ViewGroup) mView.findViewById(R.id.btnTapApply);
            vTapSetting = (ViewGroup) mView.findViewById(R.id.vTapSetting);
            lbTextMsg = (TextView) mView.findViewById(R.id.lbTextMsg);
            lbCaptionApply = (TextView) mView.findViewById(R.id.lbCaptionApply);
            lbWarring = (TextView) mView.findViewById(R.id.lbWarring);
            vTapSettingImg = (ImageView) mView.findViewById(R.id.vTapSettingImg);

            //init

            vEditMap.setVisibility(View.GONE);
            // The map always starts with the normal header showing and the edit bar hidden; bEdit
            // and bExitAddMap swap them later.
            vHeader.setVisibility(View.VISIBLE);

            // Only role 0 may add floors. Other roles see the button disabled and get the
            // administrator-only warning text.
            bAddMap.setEnabled(MyLogin.getInstance().user.role == 0);
            if (MyLogin.getInstance().user.role != 0)
                lbWarring.setText(context.getResources().getString(R.string.zapos_optional__only_the_administrator_account_has_the_right_to_change));

            // The manual refresh button is shown only when LoginActivity.isIpad is true.
            bRefresh.setVisibility(LoginActivity.isIpad ? View.VISIBLE : View.GONE);

            //resize screen
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            // Fills the whole parent, so the map covers the screen area it is added to.
            mView.setLayoutParams(lParams);

            //add event click
            mView.setClickable(true);

            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

    MyPosNib view;
    MyEventTableView eventTableView;

    /**
     * Builds the nib, restores the column count and the floor filter, wires every header button,
     * and creates eventTableView, the handler that initMapView later gives to the floors. No data
     * is loaded here; onReloadData and refresh do that.
     */
    public MyPosView(final Activity context, ViewGroup screen, final MyEvents events) {
        super(context);

        delegate = events;
        captionText = context.getString(R.string.zapos_map_service).toUpperCase();
        isDialog = false;

        view = new MyPosNib(context, screen);

        //init

        col = (MyLogin.getInstance().company.typeid < 3 ? 5 : 1);
        // A saved column choice overrides the default. For example, a stored "3" draws every floor
        // with three columns.
        String obj = MySaveLocal.get(context, "column");
        if (obj != null && obj != "") col = Integer.parseInt(obj);
        orderActived = null;

        try {
            // The filter is stored per company id, so each company gets back its own last floor.
            // Read or parse errors are swallowed, and the filter stays at -1, meaning all floors.
            String xx = MySaveLocal.get(context, "byFloorid_" + MyLogin.getInstance().company.companyid);
            if (!xx.equals("")) byFloorid = Integer.parseInt(xx);
        } catch (Exception ex) {
        }

        // Enters edit mode. It swaps the header for the edit bar and puts every floor except id -2
        // into editor state. The loop is skipped when MyFloors has no instance.
        view.bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.vEditMap.setVisibility(View.VISIBLE);
                view.vHeader.setVisibility(View.GONE);

                if (MyFloors.getInstance() != null) {
                    for (CFloors floor : MyFloors.getInstance().getFloors()) {
                        if (floor.getFloorid() != -2) {
                            floor.setEditor(true);
                        }
                    }
                }
            }
        });
        // Leaves edit mode, the mirror of bEdit. It brings the header back and takes every floor
        // except id -2 out of editor state.
        view.bExitAddMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.vEditMap.setVisibility(View.GONE);
                view.vHeader.setVisibility(View.VISIBLE);

                if (MyFloors.getInstance() != null) {
                    for (CFloors floor : MyFloors.getInstance().getFloors()) {
                        if (floor.getFloorid() != -2) {
                            floor.setEditor(false);
                        }
                    }
                }
            }
        });
        // Starts an order that is not tied to any table, through onTapM.
        view.bAddNewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapM();
            }
        });
        // Adds a floor only for company type below 3, role 0 and an existing MyFloors instance. In
        // every other case the button acts like bAddNewOrder and starts an order without a table.
        view.bAddMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyLogin.getInstance().company.typeid < 3 && MyLogin.getInstance().user.role == 0
                        && MyFloors.getInstance() != null) {
                    String name = context.getString(R.string.app_name);
                    final CFloors floor = new CFloors(context, name);

                    // The new floor goes first in the floor list and first in the map, so list
                    // order and view order stay matched.
                    MyFloors.getInstance().getFloors().add(0, floor);

                    view.vMapView.addView(floor.getView(context, view.vMapView, col), 0);
                    floor.setFocusEdit();
                    // The handler is attached directly because initMapView, which normally hands
                    // it to the floors, does not run again here.
                    floor.setEvent(eventTableView);
                } else {
                    onTapM();
                }
            }
        });
        view.bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts a sync. The result arrives through the MyOrders listener registered
                // in onReloadData.
                MyOrders.getInstance().startSynFromServer();
            }
        });
        // Offers 1 to 10 columns in a popup anchored below the button, with its right edge lined
        // up with the button's right edge.
        view.bSwitchGrids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> list = new ArrayList<String>();
                list.add(context.getString(R.string.zapos_1_column));
                list.add(context.getString(R.string.zapos_2_column));
                list.add(context.getString(R.string.zapos_3_column));
                list.add(context.getString(R.string.zapos_4_column));
                list.add(context.getString(R.string.zapos_5_column));
                list.add(context.getString(R.string.zapos_6_column));
                list.add(context.getString(R.string.zapos_7_column));
                list.add(context.getString(R.string.zapos_8_column));
                list.add(context.getString(R.string.zapos_9_column));
                list.add(context.getString(R.string.zapos_10_column));

                Point vv = convertToScreenPoint(new Point(0, 0), view.bSwitchGrids);
                // Popup width and item height are dimension resources scaled by ZScreen.zScale.
                int w = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp100));
                Activity context_t = context;
                // Right-aligns the popup. For a button at x 800 that is 100 wide and a popup 200
                // wide, x is 700. y places the popup just under the button.
                int x = vv.x + view.bSwitchGrids.getMeasuredWidth() - w;
                int y = vv.y + view.bSwitchGrids.getMeasuredHeight();
                Point pp = new Point(x, y);
                int h = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp40));

                MyEvents catchitem = new MyEvents() {
                    @Override
                    public void OnTap(Object obj, String eventname) {
                        ItemView iv = (ItemView) obj;
                        // col is the item id plus one, so with ids following the list order the
                        // first item gives 1 column and the tenth gives 10. The choice is saved as
                        // a string, then the map is redrawn after 500 ms with the wait indicator
                        // showing; update stops the indicator.
                        col = iv.id + 1;
                        MySaveLocal.Save(context, "column", "" + col);
                        waitstart();
                        new Handler().postDelayed(update, 500);
                    }
                };
                DialogChooseMenuPopup dlg = new DialogChooseMenuPopup(context_t, list, pp, w, h, 5, catchitem);
                dlg.show();
            }
        });
        view.vTapSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapSetting(v);
            }
        });
        view.btnTapApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapApply(v);
            }
        });

        // Handler for taps on real floor tables; appLyNO gives xFloor placeholders a close copy of
        // it. Each callback reads action, orderActived and CTables.TableActived to decide what the
        // gesture means.
        eventTableView = new MyEventTableView() {
            @Override
            public void OnLongTouch(CTables obj) {
                // A long press on an occupied table selects both the table and its order and opens
                // the action menu. In NORMAL the tip panel is hidden first, because showMenuFull
                // does nothing while that panel is visible on an occupied table.
                if (obj.getOrders() != null) {
                    if (action == ACTION.NORMAL)
                        hideMenuTip();

                    CTables.TableActived = obj;
                    orderActived = obj.getOrders();

                    showMenuFull();
                } else {
                    // On a free table, the order selection is cleared only in NORMAL, so a move or
                    // merge in progress keeps its order. The tip then shows the current state.
                    if (action == ACTION.NORMAL)
                        orderActived = null;

                    showTip(context.getString(R.string.zapos_failure__please_do_it_again));
                }
            }

            @Override
            public void OnOneTouch(CTables obj) {
                // Negative table ids go straight to onTapSetting. That method opens the table
                // editor for role 0 when the table has no order, and otherwise cancels back to
                // NORMAL.
                if (obj.getTableid() < 0) {
                    CTables.TableActived = obj;
                    onTapSetting(null);

                    return;
                }

                // During a move, any tapped table, free or occupied, is only focused. The marks
                // are what onTapApply later gathers as targets.
                if (orderActived != null && obj.getOrders() != null && action == ACTION.MOVE_TABLE) {
                    obj.setFocus();

                    return;
                }

                if (orderActived != null && obj.getOrders() == null && action == ACTION.MOVE_TABLE) {

                    obj.setFocus();

                    return;
                }

                // During a merge, tables not showing the active order are marked as candidates. A
                // tap on one of the active order's own tables falls through every check and does
                // nothing.
                if (orderActived != null && obj.getOrders() != orderActived && action == ACTION.MEGER_ORDER) {
                    obj.setFocus();

                    return;
                }

                // In NORMAL on an occupied table, two outcomes are possible. A second tap on the
                // selected table while the tip panel is showing opens the order. Otherwise the tap
                // selects the order and holds its tables, then either informs the delegate or
                // shows the tip.
                if (obj.getOrders() != null && action == ACTION.NORMAL) {
                    //neu bi doi order
                    if (obj == CTables.TableActived && view.lvWarringApply.getVisibility() != View.GONE) {
                        MyFloors.getInstance().applyOrderHold(obj.getOrders());
                        hideMenuTip();
                        showOrder(obj.getOrders());
                    } else {
                        orderActived = obj.getOrders();

                        obj.setFocus();
                        MyFloors.getInstance().applyOrderHold(orderActived);
                        if (delegate != null) {
                            hideMenuTip();
                            delegate.OnSelectChanged(orderActived);
                        } else {
                            showTip(context.getString(R.string.zapos_failure__please_do_it_again));
                        }
                    }

                } else if (action == ACTION.NORMAL) {
                    // A free table in NORMAL clears the order selection, tells the delegate null,
                    // focuses the table and shows the tip. With no active order, the tip's caption
                    // reads open.
                    orderActived = null;

                    if (delegate != null)
                        delegate.OnSelectChanged(null);

                    obj.setFocus();
                    showTip(context.getString(R.string.zapos_failure__please_do_it_again));
                }
            }

            @Override
            public void OnDupTouch(CTables obj) {
                //Code add new order
                if (obj.getOrders() != null) {
                    if (action == ACTION.NORMAL)
                        hideMenuTip();

                    // Focuses every table of the order on its floor before the order is opened.
                    obj.getFloor().applyOrderFocus(obj.getOrders());

                    CTables.TableActived = obj;
                    orderActived = obj.getOrders();

                    showOrder(orderActived);
                } else {

                    hideMenuTip();
                    // A double tap on a free table creates a new order for it on the server.
                    newOrder(obj);
                }
            }

            @Override
            public void OnEventUnFocus(CTables obj) {
                // Unfocus is passed to the floor with the whole order, not only the touched table.
                if (obj.getOrders() != null)
                    obj.getFloor().applyOrderUnFocus(obj.getOrders());
            }

            @Override
            public void OnDelete(CTables obj) {
                // The map is redrawn only when MyFloors reports that it removed the table.
                if (MyFloors.getInstance().remove(obj) == true) {
                    waitstart();
                    new Handler().postDelayed(update, 500);
                }
            }

            @Override
            public void OnEditor(CTables obj) {
                // Selects the table first, so that onTapSetting edits this one.
                CTables.TableActived = obj;
                onTapSetting(null);
            }
        };
    }

    /**
     * Shows the wait indicator and starts an order sync. The listener from onReloadData stops the
     * indicator when data or a failure arrives.
     */
    @Override
    public void refresh() {
        super.refresh();
        waitstart();
        MyOrders.getInstance().startSynFromServer();
    }

    /**
     * Registers this view's listeners on both singletons. If the map was built before, it then
     * clears floor focus and repaints the orders.
     */
    @Override
    public void onReloadData() {
        MyFloors.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnStartConnectToServer(Object obj) {
                super.OnStartConnectToServer(obj);
                waitstart();
            }

            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);

                // Dropping xFloor makes appLyNO build a new one. init is posted to run 10 ms
                // later, and the wait indicator stops right away without waiting for it.
                xFloor = null;
                new Handler().postDelayed(init, 10);

                waitstop();
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);

                waitstop();
            }
        });
        MyOrders.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnStartConnectToServer(Object obj) {
                super.OnStartConnectToServer(obj);
                waitstart();
            }

            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);

                // A refreshed copy of the active order replaces the old reference. The copy goes
                // to the delegate, and also to an open editor if that editor shows the same order
                // id. Other orders only trigger the repaint below.
                if (orderActived != null && obj instanceof COrders) {
                    COrders zz = (COrders) obj;
                    if (zz.orderid == orderActived.orderid) {
                        orderActived = zz;
                        if (delegate != null)
                            delegate.OnSelectChanged(orderActived);

                        if (mMyOrderView != null && mMyOrderView._order != null && mMyOrderView._order.orderid == orderActived.orderid)
                            mMyOrderView.setOrder(orderActived);
                    }
                }

                //reset view order
                applyViewOrder();
                waitstop();
            }

            @Override
            public void OnFail(Object obj) {
                super.OnFail(obj);
                waitstop();
            }
        });

        // Runs only when the map was already built. It clears focus on every floor except id -2
        // and repaints orders, so coming back to this view shows the current state.
        if (xFloor != null) {
            for (CFloors floor : MyFloors.getInstance().getFloors()) {
                if (floor.getFloorid() != -2) {
                    floor.setUnFocus();
                }
            }
            applyViewOrder();
        }
    }

    /**
     * Opens a fresh ON order with no table through showOrder.
     */
    @Override
    public void onTapM() {
        super.onTapM();
        COrders ord = new COrders(context);
        ord.orderstatus = "ON";
        showOrder(ord);
    }

    /**
     * init rebuilds the map. update does the same and then stops the wait indicator, so update is
     * posted after a waitstart call.
     */
    Runnable init = new Runnable() {
        @Override
        public void run() {
            initMapView();
        }
    };
    Runnable update = new Runnable() {
        @Override
        public void run() {
            initMapView();

            waitstop();
        }
    };

    /**
     * Hides the tip panel after about four seconds. Each one-second tick raises iDex until it
     * reaches 3, and the next tick hides the panel and calls hideImenu(false), but only if the
     * mode is still NORMAL and this view is BaseMainView.actived. If showTip runs while the panel
     * is already showing, it resets iDex to 0, which lengthens the running countdown instead of
     * starting a second one.
     */
    void autoHide() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iDex < 3) {
                    iDex++;
                    autoHide();
                } else if (action == ACTION.NORMAL && BaseMainView.actived == MyPosView.this) {
                    if (view.lvWarringApply.getVisibility() == View.VISIBLE) {
                        view.lvWarringApply.setVisibility(View.GONE);
                        view.lvWarringApply.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom));
                    }
                    ZScreen.getInstance().hideImenu(false);
                }
            }
        }, 1000);
    }

    /**
     * Shows the bottom tip panel and fills it from the current state. The text is one of four: the
     * order number, table and close time for an active order in NORMAL; a choose-table prompt
     * during a move or merge, with the table name for company type below 3; the table name for a
     * selected table with no active order when company type is below 3; or the plain prompt.
     */
    private void showTip(String msg) {
        ZScreen.getInstance().hideImenu(true);
        iDex = 0;
        // Only a hidden panel slides in. In NORMAL this also starts the auto-hide countdown;
        // during a move or merge the panel stays until Apply or cancel.
        if (view.lvWarringApply.getVisibility() == View.GONE) {
            view.lvWarringApply.setVisibility(View.VISIBLE);
            view.lvWarringApply.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));

            if (action == ACTION.NORMAL)
                autoHide();
        }
        if (orderActived != null) {

            if (action != ACTION.MOVE_TABLE && action != ACTION.MEGER_ORDER) {
                view.lbTextMsg.setText(context.getString(R.string.zapos_no) + " " + orderActived.ordername + " " + orderActived.getTablename() + "\n" + context.getString(R.string.zapos_time) + ": " + orderActived.timeclose);
            } else {
                view.lbTextMsg.setText(context.getString(R.string.zapos_pleasechoosetable) + " " + (MyLogin.getInstance().company.typeid < 3 ? context.getString(R.string.zapos_table) + " " + orderActived.getTablename() : ""));
            }
        } else if (CTables.TableActived != null && MyLogin.getInstance().company.typeid < 3) {
            view.lbTextMsg.setText(context.getString(R.string.zapos_table) + " " + CTables.TableActived.getTablename());
        } else {
            view.lbTextMsg.setText(context.getString(R.string.zapos_pleasechoosetable));
        }

        // Caption and colors show what Apply will do: print for an active order in NORMAL, OK to
        // confirm a move or merge, and open to start an order.
        if (action == ACTION.NORMAL && orderActived != null) {
            view.lbCaptionApply.setText(context.getString(R.string.zapos_print));

            view.lbCaptionApply.setBackgroundColor(Color.parseColor("#04b2eb"));
            view.lvWarringApply.setBackgroundColor(Color.rgb(255, 95, 0));
        } else {
            view.lbCaptionApply.setBackgroundColor(Color.rgb(0, 255, 0));
            view.lvWarringApply.setBackgroundColor(Color.rgb(54, 54, 54));

            if (action != ACTION.NORMAL)
                view.lbCaptionApply.setText(R.string.zapos_ok);
            else
                view.lbCaptionApply.setText(R.string.zapos_open_);
        }

        //neu la chinh sua floor
        if (CTables.TableActived == null || CTables.TableActived.getOrders() != null || MyLogin.getInstance().user.role != 0) {
            // The settings button shows options only in the case where onTapSetting opens the
            // table editor, which is a free selected table and role 0. Otherwise it shows close,
            // and tapping it cancels.
            view.vTapSettingImg.setImageResource(R.drawable.za_icon_close);
        } else {
            view.vTapSettingImg.setImageResource(R.drawable.mk_options);
        }
    }

    /**
     * Opens the table editor for a free selected table when the user has role 0. In any other case
     * it acts as cancel: action goes back to NORMAL, the tip hides, every focus and hold is
     * cleared and the ZScreen menu is shown again.
     */
    public void onTapSetting(View v) {
        //neu la chinh sua floor
        if (CTables.TableActived != null && CTables.TableActived.getOrders() == null && MyLogin.getInstance().user.role == 0) {
            //editor table
            if (mMyTableEditView == null) {
                mMyTableEditView = new MyTableEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void OnSaved(Object obj) {
                        super.OnSaved(obj);
                        // A table given another floor moves to that floor's list, which the map is drawn from.
                        CTables tb = (CTables) obj;
                        CFloors f = MyFloors.getInstance().getFloorByID(tb.floorid);
                        if (f != null && tb.getFloor() != f) {
                            MyFloors.getInstance().remove(tb);
                            f.getTables().add(tb);
                        }

                        // The map is redrawn 500 ms later under the wait indicator, which update
                        // stops.
                        waitstart();
                        new Handler().postDelayed(update, 500);
                    }

                    @Override
                    public void OnDeleted(Object obj) {
                        super.OnDeleted(obj);

                        waitstart();
                        // Only a CTables result is removed from MyFloors; the redraw is scheduled
                        // in any case.
                        if (obj instanceof CTables) {
                            CTables tb = (CTables) obj;
                            MyFloors.getInstance().remove(tb);
                        }
                        new Handler().postDelayed(update, 500);
                    }
                });
            }

            hideMenuTip();
            // The editor always gets the current CTables.TableActived, so callers set that field
            // before calling onTapSetting.
            mMyTableEditView.setTable(CTables.TableActived);
            mMyTableEditView.setFocusExt(this, false);
        } else {
            action = ACTION.NORMAL;
            hideMenuTip();
            unSelAll();
            ZScreen.getInstance().hideImenu(false);
        }
    }

    /**
     * Acts on the tip panel's Apply button according to action. In NORMAL it creates an order for
     * a free selected table, or prints the active order. In MOVE_TABLE and MEGER_ORDER it sends
     * the marked table ids to the server. Except when it prints, it always ends by going back to
     * NORMAL and clearing every mark, without waiting for the server to answer.
     */
    public void onTapApply(View v) {
        ZScreen.getInstance().hideImenu(false);

        //buoc dat hang
        if (action == ACTION.NORMAL && CTables.TableActived != null && CTables.TableActived.getOrders() == null) {
            //add new order
            newOrder(CTables.TableActived);
        }

        //buoc in
        if (action == ACTION.NORMAL && CTables.TableActived != null && orderActived != null) {

            // Printing returns early, so the mode and the marks are kept.
            print(v);
            return;
        }

        //buoc move toi ban khac
        if (action == ACTION.MOVE_TABLE && orderActived != null && CTables.TableActived != null && CTables.TableActived.getOrders() == null) {
            // A move needs a free selected table. Marked ids from every floor are joined with
            // dashes, so tables 4 and 7 give "4-7". With no marks the string stays empty and
            // nothing is sent.
            final List<Integer> sels = new ArrayList<Integer>();
            for (int i = 0; i < MyFloors.getInstance().getFloors().size(); i++) {
                sels.addAll(MyFloors.getInstance().getFloors().get(i).getListTableIdChoose());
            }

            String txt = "";
            for (int k = 0; k < sels.size(); k++) {
                if (txt != "")
                    txt = txt + "-" + sels.get(k).toString();
                else
                    txt = sels.get(k).toString();
            }

            if (txt != "") {
                waitstart();
                final COrders ord = orderActived;
                orderActived.moveToTables(context, txt, new MyEvents() {
                    @Override
                    public void OnSaved(Object obj) {
                        // The order is the one active when Apply was tapped, even if the
                        // selection changes before the server answers.
                        clearViewOrder(ord.orderid);

                        // Locally the order is moved onto the first marked table only. The sync
                        // that follows brings back the server's version.
                        if (sels.size() > 0) {
                            CTables tb = MyFloors.getInstance().getTableByID(sels.get(0));

                            if (tb != null) {
                                ord.tables.clear();
                                ord.tables.add(new COrdersTables(context, ord, tb));

                                applyViewOrder();
                                // The changed order list is also written to local storage before
                                // the sync starts.
                                MyOrders.getInstance().Write(context);
                            }
                        }

                        MyOrders.getInstance().startSynFromServer();

                        waitstop();
                    }

                    @Override
                    public void OnFail(Object obj) {
                        waitstop();
                        Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        //buoc merge ban
        if (action == ACTION.MEGER_ORDER && orderActived != null && MyFloors.getInstance().getFloors() != null) {

            // A merge takes every marked table and does not require the selected table to be free.
            // The same dash-joined id string is built.
            final List<Integer> sels = new ArrayList<Integer>();
            for (int i = 0; i < MyFloors.getInstance().getFloors().size(); i++) {
                sels.addAll(MyFloors.getInstance().getFloors().get(i).getListTableIdChoose());
            }

            String txt = "";
            for (int k = 0; k < sels.size(); k++) {
                if (txt != "")
                    txt = txt + "-" + sels.get(k).toString();
                else
                    txt = sels.get(k).toString();
            }

            if (txt != "") {
                waitstart();
                final COrders ord = orderActived;
                orderActived.megerOrderAndTables(context, txt, new MyEvents() {
                    @Override
                    public void OnSaved(Object obj) {
                        clearViewOrder(ord.orderid);

                        // Locally the order ends up owning exactly the marked tables that MyFloors
                        // can still find by id. Ids with no matching table are dropped.
                        if (sels.size() > 0) {
                            ord.tables.clear();

                            for (Integer li : sels) {
                                CTables tb = MyFloors.getInstance().getTableByID(li);
                                if (tb != null) {
                                    ord.tables.add(new COrdersTables(context, ord, tb));
                                }
                            }

                            applyViewOrder();
                        }

                        MyOrders.getInstance().startSynFromServer();

                        waitstop();
                    }

                    @Override
                    public void OnFail(Object obj) {
                        waitstop();
                        Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        //doi active view
        action = ACTION.NORMAL;
        // This runs right after the requests are sent, so the marks are cleared while the server
        // calls are still pending. The captured sels and ord keep the callbacks working.
        hideMenuTip();
        unSelAll();
    }

    /**
     * Passes the order to MyOrders.apply, rebuilds xFloor, then paints this one order on the
     * floors. Views of other orders are not cleared first.
     */
    public void apply(COrders order) {
        MyOrders.getInstance().apply(order);
        appLyNO();
        applyViewOrder(order);
    }

    /**
     * A null order becomes a new ON order. With a delegate, the order is only recorded as active
     * and reported. Without one, the order editor popup is created on first use and opened, and
     * any data change in it repaints the map.
     */
    void showOrder(COrders order) {
        if (order == null) {
            order = new COrders(context);
            order.orderstatus = "ON";
        }
        if (delegate != null) {
            orderActived = order;
            delegate.OnSelectChanged(order);
        } else {
            //show edit order
            if (mMyOrderView == null) {
                mMyOrderView = new MyOrderView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void OnDataChanged(Object obj) {
                        super.OnDataChanged(obj);

                        applyViewOrder();
                    }
                });
            }
            mMyOrderView.setOrder(order);
            orderActived = order;
            mMyOrderView.setFocusExt(this, true);
        }
    }

    /**
     * Opens the payment popup for orderActived as it is at call time.
     */
    void openPay() {
        if (mMyOrderPaymentView == null) {
            mMyOrderPaymentView = new MyOrderPaymentView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                @Override
                public void OnSaved(Object obj) {
                    super.OnSaved(obj);
                    COrders order = (COrders) obj;

                    // After a save, an order still ON is synced again from the server, and any
                    // other status drops it from MyOrders by id. In both cases the selection is
                    // cleared and the map repainted.
                    if (order.orderstatus.equals("ON")) {
                        MyOrders.getInstance().startSynFromServer();
                    } else {
                        MyOrders.getInstance().clearByID(order.orderid);
                    }
                    orderActived = null;
                    applyViewOrder();
                }
            });
        }
        mMyOrderPaymentView.setOrder(orderActived);
        mMyOrderPaymentView.setFocusExt(this, true);
    }

    /**
     * Asks the server to create an order for table, sending orderid -1 and the table's id. The
     * reply JSON is parsed into a COrders and named after the table. It is then added to MyOrders,
     * sent as a create command through ZCloudSV, opened and painted.
     */
    void newOrder(final CTables table) {
        waitstart();

        // The wait indicator stays on until onFinish or onError stops it.
        DoServerUrl post = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onError(String errMsg) {
                waitstop();
                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart(String dataCatch) {
            }

            @Override
            public void onFinish(String sdata) {
                waitstop();

                // Nothing happens on an empty answer. A parse failure shows the failure
                // message, after the wait indicator has already stopped.
                if (sdata != null && sdata != "") {
                    if (sdata != null) {
                        try {
                            // Parsed with the shared Gson from IClass, then setDataFromDictionary
                            // finishes filling the order from the parsed data.
                            COrders order = (IClass.gson()).fromJson(sdata, COrders.class);
                            order.setDataFromDictionary();
                            order.setTablename(table.getTablename());

                            MyOrders.getInstance().orders.add(order);

                            // Command fields are joined with '|': the user's email, keycode,
                            // order, create and the new id. So order 42 ends in
                            // "|order|create|42".
                            String cmd = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|create|" + order.orderid;
                            ZCloudSV.getInstance().emit("command", cmd);

                            showOrder(order);
                            applyViewOrder(order);
                        } catch (Exception ex) {
                            Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Fixed parameters for the create request: the table key name and -1 as the order id,
        // together with the chosen table id.
        post.addParaPost("key", "tblOrders_M");
        post.addParaPost("orderid", "-1");
        post.addParaPost("tableid", table.getTableid() + "");
        MyLogin.getInstance().doPost(post);
    }

    /**
     * Detaches and unfocuses the table view of every MyOrders entry with this id. A moved or
     * merged order therefore no longer shows on its old table before the new layout is painted.
     */
    void clearViewOrder(long orderid) {
        for (int i = 0; i < MyOrders.getInstance().orders.size(); i++) {
            if (MyOrders.getInstance().orders.get(i).orderid == orderid && MyOrders.getInstance().orders.get(i).TableView != null) {
                MyOrders.getInstance().orders.get(i).TableView.setOrdersView(null);
                MyOrders.getInstance().orders.get(i).TableView.setUnFocus();
            }
        }
    }

    /**
     * Removes focus and hold from every table on every floor and on xFloor, then puts focus back
     * on the active order's table so the selection stays visible.
     */
    void unSelAll() {
        for (int k = 0; k < MyFloors.getInstance().getFloors().size(); k++) {
            CFloors floor = MyFloors.getInstance().getFloors().get(k);
            for (int i = 0; i < floor.getTables().size(); i++) {
                CTables ct = floor.getTables().get(i);
                ct.setUnFocus();
                ct.setHold(false);
            }
        }

        if (xFloor != null) {
            for (int i = 0; i < xFloor.getTables().size(); i++) {
                CTables ct = xFloor.getTables().get(i);
                ct.setUnFocus();
                ct.setHold(false);
            }
        }

        if (orderActived != null && orderActived.TableView != null) {
            orderActived.TableView.setFocus();
        }
    }

    /**
     * Opens the order action menu. Role 4 gets the reduced member menu instead. For other roles
     * the delegate learns the selection first. When the selected table has an order and the tip
     * panel is visible, the menu is skipped. Any exception is swallowed.
     */
    void showMenuFull() {
        try {
            if (MyLogin.getInstance().user.role == 4) {
                showMenuFullForMember();
                return;
            }

            if (delegate != null) {
                delegate.OnSelectChanged(orderActived);
            }

            //co the bi trung voi class
            if (CTables.TableActived != null && CTables.TableActived.getOrders() == null)
                hideMenuTip();
            else if (view.lvWarringApply.getVisibility() == View.VISIBLE) return;

            // Orders spanning more than one table get an extra item that removes the selected
            // table. It sits third, so move, merge and print each move down one position, and the
            // switch cases follow this list order.
            if (orderActived != null && orderActived.tables.size() > 1) {
                List<String> list = new ArrayList<String>();
                list.add(context.getString(R.string.zapos_payment));
                list.add(context.getString(R.string.zapos_cancel_order));
                if (CTables.TableActived != null) {
                    list.add(context.getString(R.string.zapos_remove_table) + " " + CTables.TableActived.getTablename());
                } else {
                    list.add(context.getString(R.string.zapos_remove_table));
                }
                list.add(context.getString(R.string.zapos_move));
                list.add(context.getString(R.string.zapos_merge));
                list.add(context.getString(R.string.zapos_print_order__f11));

                // The popup sizes come straight from dimension resources, without the
                // ZScreen.zScale factor used by the column popup.
                int x = (int) context.getResources().getDimension(R.dimen.dp200);
                int y = (int) context.getResources().getDimension(R.dimen.dp40);

                MyEvents eventChart = new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String eventname) {
                        ItemView iv = (ItemView) sender;
                        int id = iv.id;

                        switch (id) {
                            case 0:
                                if (orderActived != null) {

                                    // For this one company id, payment closes the order directly
                                    // on the server instead of opening the payment popup. The
                                    // captured order is marked DE, and the selection is cleared
                                    // only if it still refers to the same order id.
                                    if (MyLogin.getInstance().company.companyid == 12540) {
                                        waitstart();
                                        final COrders ord = orderActived;
                                        orderActived.close(context, new MyEvents() {
                                            @Override
                                            public void OnSaved(Object obj) {

                                                ord.orderstatus = "DE";
                                                if (orderActived != null && orderActived.orderid == ord.orderid)
                                                    orderActived = null;
                                                applyViewOrder();
                                                waitstop();
                                            }

                                            @Override
                                            public void OnFail(Object obj) {
                                                waitstop();
                                                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else openPay();
                                }
                                break;
                            case 1:
                                if (orderActived != null) {
                                    // For the same company id, cancel runs without the
                                    // confirmation dialog. Elsewhere the dialog must answer OK
                                    // first. On success the order is removed from MyOrders, marked
                                    // DE and unselected, and the map is repainted.
                                    if (MyLogin.getInstance().company.companyid == 12540) {
                                        waitstart();
                                        orderActived.cancelOrderAsync(context, new MyEvents() {
                                            @Override
                                            public void OnDeleted(Object obj) {
                                                MyOrders.getInstance().clearByID(orderActived.orderid);
                                                orderActived.orderstatus = "DE";
                                                orderActived = null;
                                                applyViewOrder();
                                                waitstop();
                                            }

                                            @Override
                                            public void OnFail(Object obj) {
                                                waitstop();
                                                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents() {
                                            @Override
                                            public void OnTap(Object sender, String eventname) {
                                                if (eventname.equals("OK")) {
                                                    waitstart();
                                                    orderActived.cancelOrderAsync(context, new MyEvents() {
                                                        @Override
                                                        public void OnDeleted(Object obj) {
                                                            MyOrders.getInstance().clearByID(orderActived.orderid);
                                                            orderActived.orderstatus = "DE";
                                                            orderActived = null;
                                                            applyViewOrder();
                                                            waitstop();
                                                        }

                                                        @Override
                                                        public void OnFail(Object obj) {
                                                            waitstop();
                                                            Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).show();
                                    }
                                }
                                break;
                            case 2: {
                                // The table is captured now because the static
                                // CTables.TableActived can change before the server answers.
                                final CTables tb = CTables.TableActived;
                                if (orderActived != null && tb != null) {
                                    waitstart();
                                    DoServerUrl post = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_DELTABLEFROMORDER&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
                                        @Override
                                        public void onError(String errMsg) {
                                            waitstop();
                                            Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onStart(String dataCatch) {
                                        }

                                        @Override
                                        public void onFinish(String sdata) {
                                            // For any non-null reply, the table's order view is
                                            // cleared and the table's entry is removed from the
                                            // active order's tables. The loop stops at the first
                                            // match, so the list is not iterated after removal. A
                                            // reload command with id -1 is then emitted. If the
                                            // selection was cleared in the meantime, a full sync
                                            // runs instead. Errors are swallowed, and the wait
                                            // indicator stops in every case.
                                            if (sdata != null) {
                                                try {
                                                if (orderActived != null) {
                                                    if (tb != null) tb.setOrdersView(null);
                                                    for (COrdersTables tt : orderActived.tables) {
                                                        if (tt.table_id == tb.getTableid()) {
                                                            orderActived.tables.remove(tt);
                                                            break;
                                                        }
                                                    }

                                                    String cmd = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|-1";
                                                    ZCloudSV.getInstance().emit("command", cmd);
                                                } else
                                                    MyOrders.getInstance().startSynFromServer();
                                                } catch (Exception ex) {
                                                }
                                            }
                                            waitstop();
                                        }
                                    });
                                    // The order id is read from orderActived when the request is
                                    // built, not when the answer arrives.
                                    post.addParaPost("orderid", orderActived.orderid + "");
                                    post.addParaPost("tableid", tb.getTableid() + "");
                                    MyLogin.getInstance().doPost(post);

                                }
                            }
                            break;
                            case 3:
                                if (orderActived != null) {

                                    // Holds the order's tables on their own floor, or on xFloor
                                    // when the order has no table view. It then switches to move
                                    // mode and prompts for a target table.
                                    if (orderActived.TableView != null && orderActived.TableView.getFloor() != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);
                                    else
                                    if (xFloor != null) {
                                        xFloor.applyOrderHold(orderActived);
                                    }
                                    action = ACTION.MOVE_TABLE;
                                    showTip(context.getString(R.string.zapos_pleasechoosetable));
                                }
                                break;
                            case 4:
                                if (orderActived != null) {

                                    // Same as move, but it switches to merge mode, and the prompt
                                    // names the order's table followed by an ellipsis.
                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);
                                    else
                                    if (xFloor != null) {
                                        xFloor.applyOrderHold(orderActived);
                                    }
                                    action = ACTION.MEGER_ORDER;
                                    showTip(context.getString(R.string.zapos_merge) + " " + orderActived.getTablename() + " & ...");
                                }
                                break;
                            case 5:
                                if (orderActived != null) {
                                    // A null view sends print straight to the invoice preview,
                                    // with no printer chooser.
                                    print(null);
                                }
                                break;
                        }
                    }
                };
                DialogChooseMenuPopup box = new DialogChooseMenuPopup(context, list, x, y, eventChart);
                box.show();
            } else {
                // Single-table orders get the same menu without the remove item, so the positions
                // run payment, cancel, move, merge, print.
                List<String> list = new ArrayList<String>();
                list.add(context.getString(R.string.zapos_payment));
                list.add(context.getString(R.string.zapos_cancel_order));
                list.add(context.getString(R.string.zapos_move));
                list.add(context.getString(R.string.zapos_merge));
                list.add(context.getString(R.string.zapos_print_order__f11));

                int x = (int) context.getResources().getDimension(R.dimen.dp200);
                int y = (int) context.getResources().getDimension(R.dimen.dp40);

                MyEvents eventChart = new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String eventname) {
                        ItemView iv = (ItemView) sender;
                        int id = iv.id;

                        switch (id) {
                            case 0:
                                if (orderActived != null) {
                                    // Same company-id split as in the multi-table menu: a direct
                                    // close, or the payment popup.
                                    if (MyLogin.getInstance().company.companyid == 12540) {
                                        waitstart();
                                        orderActived.close(context, new MyEvents() {
                                            @Override
                                            public void OnSaved(Object obj) {

                                                orderActived.orderstatus = "DE";
                                                orderActived = null;
                                                applyViewOrder();
                                                waitstop();
                                            }

                                            @Override
                                            public void OnFail(Object obj) {
                                                waitstop();
                                                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else openPay();
                                }
                                break;
                            case 1:
                                if (orderActived != null) {
                                    if (MyLogin.getInstance().company.companyid == 12540) {
                                        waitstart();
                                        orderActived.cancelOrderAsync(context, new MyEvents() {
                                            @Override
                                            public void OnDeleted(Object obj) {
                                                MyOrders.getInstance().clearByID(orderActived.orderid);
                                                orderActived.orderstatus = "DE";
                                                orderActived = null;
                                                applyViewOrder();
                                                waitstop();
                                            }

                                            @Override
                                            public void OnFail(Object obj) {
                                                waitstop();
                                                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents() {
                                            @Override
                                            public void OnTap(Object sender, String eventname) {
                                                if (eventname.equals("OK")) {
                                                    waitstart();
                                                    orderActived.cancelOrderAsync(context, new MyEvents() {
                                                        @Override
                                                        public void OnDeleted(Object obj) {
                                                            MyOrders.getInstance().clearByID(orderActived.orderid);
                                                            orderActived.orderstatus = "DE";
                                                            orderActived = null;
                                                            applyViewOrder();
                                                            waitstop();
                                                        }

                                                        @Override
                                                        public void OnFail(Object obj) {
                                                            waitstop();
                                                            Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).show();
                                    }
                                }
                                break;
                            case 2:
                                if (orderActived != null) {

                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);
                                    else
                                    if (xFloor != null) {
                                        xFloor.applyOrderHold(orderActived);
                                    }
                                    action = ACTION.MOVE_TABLE;
                                    showTip(context.getString(R.string.zapos_pleasechoosetable));
                                }
                                break;
                            case 3:
                                if (orderActived != null) {

                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);
                                    else
                                    if (xFloor != null) {
                                        xFloor.applyOrderHold(orderActived);
                                    }
                                    action = ACTION.MEGER_ORDER;
                                    showTip(context.getString(R.string.zapos_merge) + " " + orderActived.getTablename() + " & ...");
                                }
                                break;
                            case 4:
                                if (orderActived != null) {
                                    print(null);
                                }
                                break;
                        }
                    }
                };
                DialogChooseMenuPopup box = new DialogChooseMenuPopup(context, list, x, y, eventChart);
                box.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Menu for role 4, with no payment or cancel. Multi-table orders offer remove table, move,
     * merge and print; other orders offer move, merge and print. Compared with the full menu, the
     * remove request shows no wait indicator, tables are held only through the order's own table
     * view, and exceptions are reported through ZScreen.doWaiting.
     */
    void showMenuFullForMember() {
        try {
            //co the bi trung voi class
            if (CTables.TableActived != null && CTables.TableActived.getOrders() == null)
                hideMenuTip();
            else if (view.lvWarringApply.getVisibility() == View.VISIBLE) return;

            if (orderActived != null && orderActived.tables.size() > 1) {
                List<String> list = new ArrayList<String>();
                if (CTables.TableActived != null) {
                    list.add(context.getString(R.string.zapos_remove_table) + " " + CTables.TableActived.getTablename());
                } else {
                    list.add(context.getString(R.string.zapos_remove_table));
                }
                list.add(context.getString(R.string.zapos_move));
                list.add(context.getString(R.string.zapos_merge));
                list.add(context.getString(R.string.zapos_print_order__f11));

                int x = (int) context.getResources().getDimension(R.dimen.dp160);
                int y = (int) context.getResources().getDimension(R.dimen.dp40);

                MyEvents eventChart = new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String eventname) {
                        ItemView iv = (ItemView) sender;
                        int id = iv.id;

                        switch (id) {
                            case 0:
                                if (orderActived != null) {
                                    final CTables tb = CTables.TableActived;
                                    if (orderActived != null && tb != null) {
                                        DoServerUrl post = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_DELTABLEFROMORDER&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
                                            @Override
                                            public void onError(String errMsg) {
                                                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                            }

                                            @Override
                                            public void onStart(String dataCatch) {
                                            }

                                            @Override
                                            public void onFinish(String sdata) {
                                                // Same reply handling as the full menu's remove
                                                // item, minus waitstop, since no wait indicator was
                                                // started.
                                                if (sdata != null) {
                                                    try {
                                                    if (orderActived != null) {
                                                        if (tb != null) tb.setOrdersView(null);
                                                        for (COrdersTables tt : orderActived.tables) {
                                                            if (tt.table_id == tb.getTableid()) {
                                                                orderActived.tables.remove(tt);
                                                                break;
                                                            }
                                                        }

                                                        String cmd = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|-1";
                                                        ZCloudSV.getInstance().emit("command", cmd);
                                                    } else
                                                        MyOrders.getInstance().startSynFromServer();
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            }
                                        });
                                        post.addParaPost("orderid", orderActived.orderid + "");
                                        post.addParaPost("tableid", tb.getTableid() + "");
                                        MyLogin.getInstance().doPost(post);

                                    }
                                }
                                break;
                            case 1:
                                if (orderActived != null) {

                                    // Tables are held only when the order has a table view; an
                                    // order that lives on xFloor switches mode without a hold.
                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);

                                    action = ACTION.MOVE_TABLE;
                                    showTip(context.getString(R.string.zapos_pleasechoosetable));
                                }
                                break;
                            case 2:
                                if (orderActived != null) {

                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);

                                    action = ACTION.MEGER_ORDER;
                                    showTip(context.getString(R.string.zapos_merge) + " " + orderActived.getTablename() + " & ...");
                                }
                                break;
                            case 3:
                                if (orderActived != null) {
                                    print(null);
                                }
                                break;
                        }
                    }
                };
                DialogChooseMenuPopup box = new DialogChooseMenuPopup(context, list, x, y, eventChart);
                box.show();
            } else {
                List<String> list = new ArrayList<String>();
                list.add(context.getString(R.string.zapos_move));
                list.add(context.getString(R.string.zapos_merge));
                list.add(context.getString(R.string.zapos_print_order__f11));

                int x = (int) context.getResources().getDimension(R.dimen.dp160);
                int y = (int) context.getResources().getDimension(R.dimen.dp40);

                MyEvents eventChart = new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String eventname) {
                        ItemView iv = (ItemView) sender;
                        int id = iv.id;

                        switch (id) {
                            case 0:
                                if (orderActived != null) {

                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);

                                    action = ACTION.MOVE_TABLE;
                                    showTip(context.getString(R.string.zapos_pleasechoosetable));
                                }
                                break;
                            case 1:
                                if (orderActived != null) {

                                    if (orderActived.TableView != null)
                                        orderActived.TableView.getFloor().applyOrderHold(orderActived);

                                    action = ACTION.MEGER_ORDER;
                                    showTip(context.getString(R.string.zapos_merge) + " " + orderActived.getTablename() + " & ...");
                                }
                                break;
                            case 2:
                                if (orderActived != null) {
                                    print(null);
                                }
                                break;
                        }
                    }
                };
                DialogChooseMenuPopup box = new DialogChooseMenuPopup(context, list, x, y, eventChart);
                box.show();
            }
        } catch (Exception ex) {
            ZScreen.getInstance().doWaiting(ex.getMessage());
        }
    }

    /**
     * Slides the tip panel out if it is showing, then calls hideImenu(false), the reverse of
     * showTip's hideImenu(true). Errors go to doWaiting.
     */
    void hideMenuTip() {
        try {
            if (view.lvWarringApply.getVisibility() == View.VISIBLE) {
                view.lvWarringApply.setVisibility(View.GONE);
                view.lvWarringApply.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom));
            }
            ZScreen.getInstance().hideImenu(false);
        } catch (Exception ex) {
            ZScreen.getInstance().doWaiting(ex.getMessage());
        }
    }

    /**
     * Full repaint of orders. It rebuilds xFloor, clears the order view from every floor table,
     * paints each ON or NA order and restores the selection. With no active order and a delegate
     * set, the first ON or NA order becomes active and is reported, or null is reported when none
     * is open.
     */
    void applyViewOrder() {
        try {
            appLyNO();
            for (CFloors floor : MyFloors.getInstance().getFloors()) {
                for (CTables ct : floor.getTables()) {
                    ct.setOrdersView(null);
                }
            }


            for (COrders order : MyOrders.getInstance().orders) {
                // Only ON and NA count as open. Tables of orders in any other status stay empty
                // after the clear above.
                if (!(order.orderstatus.equals("ON") || order.orderstatus.equals("NA")))
                    continue;

                applyViewOrder(order);
            }

            // An active order is refocused, or held while a move is pending, so the selection
            // survives the redraw. Once a free table is picked as the move's target, the pick is
            // held instead, since onTapApply reads the picks from the highlight.
            if (orderActived != null) {
                if (action == ACTION.MOVE_TABLE && orderActived.TableView != null)
                    (CTables.TableActived != null && CTables.TableActived.getOrders() == null ? CTables.TableActived : orderActived.TableView).setHold(true);
                else if (orderActived.TableView != null) {
                    orderActived.TableView.setFocus();
                }
            } else if (delegate != null) {
                //get lai orderActived
                for (COrders order : MyOrders.getInstance().orders) {
                    if (order.orderstatus.equals("ON") || order.orderstatus.equals("NA")) {
                        orderActived = order;
                        delegate.OnSelectChanged(order);
                        break;
                    }
                }

                if (orderActived != null && (orderActived.orderstatus.equals("ON") || orderActived.orderstatus.equals("NA")))
                    delegate.OnSelectChanged(orderActived);
                else {
                    delegate.OnSelectChanged(null);
                }
            }
        } catch (Exception ex) {
            ZScreen.getInstance().doWaiting(ex.getMessage());
        }
    }

    /**
     * Paints one order on every floor that has a view. An order not in ON or NA is still passed to
     * each floor's applyOrder, and it is deselected if it is the active one. An open order with no
     * tables is skipped here; appLyNO shows it on xFloor when its status is ON. When the active
     * order has the same id, this instance replaces it.
     */
    void applyViewOrder(COrders order) {
        if (!(order.orderstatus.equals("ON") || order.orderstatus.equals("NA"))) {
            for (CFloors floor : MyFloors.getInstance().getFloors()) {
                if (floor.view != null) {
                    floor.applyOrder(order);
                    if (this.orderActived != null && order.orderid == this.orderActived.orderid)
                        this.orderActived = null;
                }
            }
        } else {
            if (order.tables.size() > 0) {
                for (CFloors floor : MyFloors.getInstance().getFloors()) {
                    if (floor.view != null) {
                        floor.applyOrder(order);
                        if (orderActived != null && order.orderid == orderActived.orderid) {
                            orderActived = order;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the map from MyFloors. It removes all views and adds each floor's grid with col
     * columns, applying the byFloorid filter and leaving out floor id -2. It then wires the floor
     * filter button, sets its label, repaints orders and hands eventTableView to the floors.
     */
    void initMapView() {
        //init
        view.vMapView.removeAllViews();

        for (int k = 0; k < MyFloors.getInstance().getFloors().size(); k++) {
            CFloors floor = MyFloors.getInstance().getFloors().get(k);
            // With a filter set, for example byFloorid 3, every other floor is skipped, and floor
            // 3 is added and focused.
            if (byFloorid != -1 && floor.getFloorid() != byFloorid) continue;

            if (floor.getFloorid() != -2)
                view.vMapView.addView(floor.getView(context, view.vMapView, col));

            if (floor.view != null) {
                floor.view.setVisibility(floor.getFloorid() == byFloorid || byFloorid == -1 ? View.VISIBLE : View.GONE);

                if (byFloorid != -1 && floor.getFloorid() == byFloorid) floor.focus();
            }
        }

        view.vFilterByFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point vv = convertToScreenPoint(new Point(0, 0), view.vFilterByFloor);
                DialogChooseFloor dlg = new DialogChooseFloor(context, new Point(vv.x, vv.y + view.vFilterByFloor.getMeasuredHeight()), view.vFilterByFloor.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45), true, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        CFloors floor = (CFloors)obj;

                        // Choosing the floor already shown only refreshes the label. A different
                        // floor rebuilds the map and saves the new id under the company's key.
                        if (byFloorid != floor.getFloorid()){
                            byFloorid = floor.getFloorid();
                            initMapView();

                            MySaveLocal.Save(context,
                                    "byFloorid_" + MyLogin.getInstance().company.companyid,
                                    "" + byFloorid);
                        }

                        view.lbByFloorName.setText(floor.getFloorname());
                    }
                });
                dlg.show();
            }
        });

        // The label shows the all-floors text for -1, and otherwise the floor name looked up by
        // id.
        if (byFloorid == -1){
            view.lbByFloorName.setText(context.getResources().getString(R.string.zapos_all));
        }else view.lbByFloorName.setText(CFloors.getNameByID(byFloorid));
        applyViewOrder();

        // Routes taps on floor tables to eventTableView; xFloor placeholders keep the handler
        // given in appLyNO.
        MyFloors.getInstance().setEvent(eventTableView);
    }

    /**
     * Rebuilds xFloor with one placeholder table for each ON order that has no visible table, then
     * puts its grid first in the map if it has any tables. NA orders, and ON orders with at least
     * one table that MyFloors reports visible, get no placeholder.
     */
    void appLyNO() {
        if (xFloor != null) xFloor.clearAll();
        if (this.xFloor == null) this.xFloor = new CFloors(context);

        for (COrders order : MyOrders.getInstance().orders) {
            boolean chk = true;

            // An ON order with tables loses its placeholder as soon as MyFloors reports any one of
            // its tables as visible.
            if (order.tables.size() > 0 && order.orderstatus.equals("ON")) {
                for (COrdersTables ctl : order.tables) {
                    if (MyFloors.getInstance().checkVisibleTable(ctl.table_id)) {
                        chk = false;
                    }
                }
            }

            //add view order from server
            if (chk == true && order.orderstatus.equals("ON")) {
                CTables tb = new CTables(context, this.xFloor);
                String txt = order.getTablename();
                // Without a table name, the placeholder shows the last three characters of the
                // order name, so "HD00125" becomes "...125". Names of three characters or fewer
                // leave the label empty.
                if (txt.equals("") && order.ordername.length() > 3) txt = "..." + order.ordername.substring(order.ordername.length() - 3);
                tb.setTablename(txt);
                // The order id doubles as the placeholder's table id, cast to int.
                tb.setTableid((int) order.orderid);
                tb.setOrdersView(order);
                this.xFloor.getTables().add(tb);
                // Placeholder handler that mirrors eventTableView, with some differences. The
                // floor may be null, a double tap on a placeholder without an order does nothing,
                // delete is ignored, and editor or negative-id taps call onTapSetting without
                // selecting the placeholder.
                tb.setEvent(new MyEventTableView() {
                    @Override
                    public void OnLongTouch(CTables obj) {
                        if (obj.getOrders() != null) {
                            if (action == ACTION.NORMAL)
                                hideMenuTip();

                            if (obj.getFloor() != null)
                                obj.getFloor().applyOrderFocus(obj.getOrders());

                            CTables.TableActived = obj;
                            orderActived = obj.getOrders();

                            showMenuFull();
                        } else {
                            if (action == ACTION.NORMAL)
                                orderActived = null;

                            showTip(context.getString(R.string.zapos_failure__please_do_it_again));
                        }
                    }

                    @Override
                    public void OnOneTouch(CTables obj) {
                        if (obj.getTableid() < 0) {
                            onTapSetting(null);

                            return;
                        }

                        if (orderActived != null && obj.getOrders() != null && action == ACTION.MOVE_TABLE) {
                            obj.setFocus();

                            return;
                        }

                        if (orderActived != null && obj.getOrders() == null && action == ACTION.MOVE_TABLE) {

                            obj.setFocus();

                            return;
                        }

                        if (orderActived != null && obj.getOrders() != orderActived && action == ACTION.MEGER_ORDER) {
                            obj.setFocus();

                            return;
                        }

                        if (obj.getOrders() != null && action == ACTION.NORMAL) {
                            //neu bi doi order
                            if (obj == CTables.TableActived && view.lvWarringApply.getVisibility() != View.GONE) {
                                // A second tap on the selected placeholder while the tip shows
                                // opens its order, the same as on real tables.
                                MyFloors.getInstance().applyOrderHold(obj.getOrders());
                                hideMenuTip();
                                showOrder(obj.getOrders());
                            } else {
                                orderActived = obj.getOrders();

                                obj.setFocus();
                                MyFloors.getInstance().applyOrderHold(orderActived);
                                if (delegate != null) {
                                    hideMenuTip();
                                    delegate.OnSelectChanged(orderActived);
                                } else {
                                    showTip(context.getString(R.string.zapos_failure__please_do_it_again));
                                }
                            }

                        } else if (action == ACTION.NORMAL) {
                            orderActived = null;

                            if (delegate != null)
                                delegate.OnSelectChanged(null);

                            obj.setFocus();
                            showTip(context.getString(R.string.zapos_failure__please_do_it_again));
                        }
                    }

                    @Override
                    public void OnDupTouch(CTables obj) {
                        if (obj.getOrders() != null) {
                            if (action == ACTION.NORMAL)
                                hideMenuTip();

                            obj.getFloor().applyOrderFocus(obj.getOrders());

                            CTables.TableActived = obj;
                            orderActived = obj.getOrders();

                            showOrder(orderActived);
                        }
                    }

                    @Override
                    public void OnEventUnFocus(CTables obj) {
                        // Without an order or floor to pass the unfocus to, only the placeholder
                        // itself is unfocused.
                        if (obj.getOrders() != null && obj.getFloor() != null)
                            obj.getFloor().applyOrderUnFocus(obj.getOrders());
                        else
                            obj.setUnFocus();
                    }

                    @Override
                    public void OnDelete(CTables obj) {
                    }

                    @Override
                    public void OnEditor(CTables obj) {
                        onTapSetting(null);
                    }
                });
            }
        }

        // Inserted at index 0, so the placeholders appear above the real floors.
        if (this.xFloor != null && this.xFloor.getTables().size() > 0)
            view.vMapView.addView(this.xFloor.getView(context, view.vMapView, col), 0);
    }

    /**
     * Prints the active order and does nothing without one. A null view, the preview setting or an
     * empty printer list opens the invoice preview instead. Otherwise a printer chooser opens just
     * above v, right-aligned to it, and printing happens through doPrint 100 ms after a printer is
     * picked.
     */
    void print(final View v) {
        if (orderActived == null) return;

        if (MyPrinterGenaralOptionsView.isPrintPreview(context) || v == null) {
            if (myInvoicePreview == null) {
                myInvoicePreview = new MyInvoicePreview(context, ZScreen.getInstance().getPopup());
            }
            myInvoicePreview.setOrder(orderActived);
            myInvoicePreview.setFocusExt(this, true);
            return;
        }

        List<Printer> list = Printer.getPrinters(context);
        if (list == null || list.size() <= 0) {
            if (myInvoicePreview == null) {
                myInvoicePreview = new MyInvoicePreview(context, ZScreen.getInstance().getPopup());
            }
            myInvoicePreview.setOrder(orderActived);
            myInvoicePreview.setFocusExt(this, true);
            return;
        }

        if (list.size() < 1) {
            if (myInvoicePreview == null) {
                myInvoicePreview = new MyInvoicePreview(context, ZScreen.getInstance().getPopup());
            }
            myInvoicePreview.setOrder(orderActived);
            myInvoicePreview.setFocusExt(this, true);
        } else {
            Point vv = convertToScreenPoint(new Point(0, 0), v);
            int w = (int) context.getResources().getDimension(R.dimen.dp160);

            // Right edges line up: for v at x 900 and 120 wide and a chooser 320 wide, x is 700. y
            // lies one button height above v's top.
            int x = vv.x + v.getMeasuredWidth() - w;
            int y = vv.y - v.getMeasuredHeight();
            Point pp = new Point(x, y);

            DialogChoosePrinter dialogChoosePrinter = new DialogChoosePrinter(context, list, pp, w, new MyEvents() {
                @Override
                public void OnTap(Object obj, String eventname) {
                    // The pick is stored in the field because doPrint, which runs later, reads it
                    // there, together with orderActived as it is at that moment.
                    printer = (Printer) obj;

                    if (printer != null) {
                        new Handler().postDelayed(doPrint, 100);
                    }
                }
            });
            dialogChoosePrinter.show();
        }
    }

    /**
     * doPrint does nothing unless both a printer and an active order are set. Errors from printing
     * show the failure message.
     */
    Runnable doPrint = new Runnable() {
        @Override
        public void run() {
            try {
                if (printer != null && orderActived != null) {
                    MyOrders.getInstance().print(printer, orderActived);
                }
            } catch (Exception ex) {
                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
            }
        }
    };
}
