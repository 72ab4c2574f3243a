/*
 * Shows one restaurant order on an Android POS screen and lets staff change it: add, edit or
 * delete item rows, enter codes from a scanner, split the bill by guest, set customer, sale, tax,
 * close time and note, print, pay, cancel or recover the order. MyOrderNib inflates the layout and
 * holds the widgets, MyAdapterOrderMenu lists the rows grouped by guest, and MyOrderView wires the
 * buttons to handlers. Most handlers call MyOrders or COrders asynchronously between waitstart and
 * waitstop, then call bind to redraw from _order and report the change through
 * delegate.OnDataChanged. The shared fields _order, _guestOrder and printer are read by the
 * handlers and by the posted Runnables, so an order must be set through setOrder or bind before
 * most buttons work.
 */
package obronor.com.zapos.pos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.tools.MyNutNumber;
import obronor.com.tools.dialog_messagebox;
import obronor.com.tools.invoice.MyInvoicePreview;
import obronor.com.tools.printer.MyPrinterGenaralOptionsView;
import obronor.com.tools.printer.MySettingPrinterView;
import obronor.com.tools.printer.MyToPrintBarView;
import obronor.com.tools.printer.Printer;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogChoosePrinter;
import obronor.com.view.popup.DialogChooseSales;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.customers.MyCustomerEditView;
import obronor.com.zapos.customers.MyCustomersSearchView;
import obronor.com.zapos.products.MyMenuView;
import obronor.com.zapos.products.MyProductEditView;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor attaches every listener once; after that the screen changes only through
 * setOrder, bind and refresh, which replace or redraw _order.
 */
public class MyOrderView extends BaseMainView {
    /**
     * Holds every widget of the inflated layout, and also the nib's own reference to the order
     * used by the note field.
     */
    MyOrderNib view;
    MyCustomersSearchView mMyCustomersSearchView;
    MyToPrintBarView myMyToPrintBarView;
    /**
     * Created on first use by showAddMenu inside view.vMenu, then reused; its selection opens the
     * number tool.
     */
    MyMenuView mMyMenuView = null;
    MyChooseBookingExtView mMyChooseBookingView;
    MyCustomerEditView mMyCustomerEditView = null;
    MyProductEditView mMyMenusEditView = null;
    MyOrderPaymentView mMyOrderPaymentView = null;
    NumSelectToolsView mNumSelectToolsView = null;
    /**
     * The order on screen. bind, setOrder and onKeyEnter replace it; most handlers read it without
     * a null check, so they rely on an order having been set first.
     */
    COrders _order = null;
    /**
     * Guest that new rows are added to when the bill is split; null means no guest, which gives
     * the row guestid -1. setOrder and onTapShareBill clear it, and bind clears it when the order
     * id changes.
     */
    CGuestOrders _guestOrder = null;
    /**
     * Owner that receives OnDataChanged after the order changes here; it may be null, so every
     * call checks it.
     */
    MyEvents delegate = null;
    /**
     * Set while a cancel request from onTapHuyThemMon is pending, so a second tap returns early;
     * both callbacks reset it.
     */
    boolean isBuzy = false;
    /**
     * Set by setOpenOrdesList; with it set, onTapPrint prints at once when exactly one printer is
     * configured instead of showing the chooser.
     */
    boolean isOpenOrderList = false;
    /**
     * A null container falls back to the shared popup view of ZScreen, so the nib and the number
     * tool are both attached there.
     */
    public MyOrderView(Activity context, ViewGroup main, MyEvents event){
        super(context);
        if(main == null) main = ZScreen.getInstance().getPopup();
        delegate = event;
        // Caption taken from the orders string resource, upper-cased with the default locale.
        captionText = context.getString(R.string.zapos_orders).toUpperCase();
        view = new MyOrderNib(context, main);
        // The header menu lists different actions depending on the order status and the user role;
        // the branches treat btn.id as the position of the tapped entry in the list built just
        // before.
        view.bMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No menu for an unsaved order, whose id is negative, or when no order is set.
                if (_order == null || _order.orderid < 0) return;
                // Open orders, status "ON" or "NA": roles 4 and 3 get add and print, role 2 also
                // gets payment, and any other role also gets cancel. Every branch here returns, so
                // the code after this block only sees other statuses.
                if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA")) {
                    // dang mo tiep
                    if (MyLogin.getInstance().user.role == 4 || MyLogin.getInstance().user.role == 3) {
                        // Entry 0 is add and entry 1 is print, matching the btn.id checks in the
                        // handler below.
                        List<String> list = new ArrayList<>();
                        list.add(context.getString(R.string.zapos_add_new_item_));
                        list.add(context.getString(R.string.zapos_print_order__f11));
                        // p is the screen position of the header's top-left corner.
                        Point p = convertToScreenPoint(new Point(0, 0), view.vHeader);
                        int w = (int) context.getResources().getDimension(R.dimen.dp160);
                        // The popup's right edge lines up with the header's right edge and its top
                        // sits just under the header: with the header at x 0, 800 px wide, and w
                        // 320 px, the popup starts at x 480.
                        DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                                list,
                                new Point(p.x + view.vHeader.getMeasuredWidth() - w, p.y + view.vHeader.getMeasuredHeight()),
                                w,
                                (int) context.getResources().getDimension(R.dimen.dp45),
                                5,
                                new MyEvents() {
                                    @Override
                                    public void OnTap(Object sender, String keycode) {
                                        ItemView btn = (ItemView) sender;
                                        // Builds a blank row for this order and hands it to
                                        // didEditRequet, which decides between the row editor and
                                        // the number tool.
                                        if (btn.id == 0) {
                                            COrdersMenuItems menu = new COrdersMenuItems(context);
                                            menu.companyid = _order.companyid;
                                            menu.orderid = _order.orderid;
                                            menu.ordername = _order.ordername;
                                            // A temporary itemid marks a row not yet saved,
                                            // which didSaveRequest adds locally instead of saving.
                                            // menuitemid -2 is the id didEditRequet checks
                                            // together with barapply "SA".
                                            menu.itemid = COrdersMenuItems.newTempId();
                                            menu.menuitemid = -2;
                                            menu.quantity = 1;
                                            didEditRequet(menu);
                                        } else if (btn.id == 1) {// in bill
                                            // Printing needs a saved order, so the id is checked
                                            // again before onTapPrint.
                                            if (_order.orderid >= 0)
                                                onTapPrint(view.bPrint);
                                        }
                                    }
                                });
                        dialog.show();
                        return;
                    } else if (MyLogin.getInstance().user.role == 2) {
                        // Role 2 adds payment between add and print, so print moves to position 2.
                        List<String> list = new ArrayList<>();
                        list.add(context.getString(R.string.zapos_add_new_item_));
                        list.add(context.getString(R.string.zapos_payment));
                        list.add(context.getString(R.string.zapos_print_order__f11));
                        Point p = convertToScreenPoint(new Point(0, 0), view.vHeader);
                        int w = (int) context.getResources().getDimension(R.dimen.dp160);
                        DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                                list,
                                new Point(p.x + view.vHeader.getMeasuredWidth() - w, p.y + view.vHeader.getMeasuredHeight()),
                                w,
                                (int) context.getResources().getDimension(R.dimen.dp45),
                                5,
                                new MyEvents() {
                                    @Override
                                    public void OnTap(Object sender, String keycode) {
                                        ItemView btn = (ItemView) sender;
                                        if (btn.id == 0) {
                                            COrdersMenuItems menu = new COrdersMenuItems(context);
                                            menu.companyid = _order.companyid;
                                            menu.orderid = _order.orderid;
                                            menu.ordername = _order.ordername;
                                            menu.itemid = COrdersMenuItems.newTempId();
                                            menu.menuitemid = -2;
                                            menu.quantity = 1;
                                            didEditRequet(menu);
                                        } else if (btn.id == 1) {
                                            // Opens the payment view for the current order.
                                            pay(_order);
                                        } else if (btn.id == 2) {
                                            onTapPrint(view.bPrint);
                                        }
                                    }
                                });
                        dialog.show();
                        return;
                    } else {
                        // Four entries: add, payment, cancel and print, in that order.
                        List<String> list = new ArrayList<>();
                        list.add(context.getString(R.string.zapos_add_new_item_));
                        list.add(context.getString(R.string.zapos_payment));
                        list.add(context.getString(R.string.zapos_cancel_order));
                        list.add(context.getString(R.string.zapos_print_order__f11));
                        Point p = convertToScreenPoint(new Point(0, 0), view.vHeader);
                        int w = (int) context.getResources().getDimension(R.dimen.dp160);
                        DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                                list,
                                new Point(p.x + view.vHeader.getMeasuredWidth() - w, p.y + view.vHeader.getMeasuredHeight()),
                                w,
                                (int) context.getResources().getDimension(R.dimen.dp45),
                                5,
                                new MyEvents() {
                                    @Override
                                    public void OnTap(Object sender, String keycode) {
                                        ItemView btn = (ItemView) sender;
                                        if (btn.id == 0) {
                                            COrdersMenuItems menu = new COrdersMenuItems(context);
                                            menu.companyid = _order.companyid;
                                            menu.orderid = _order.orderid;
                                            menu.ordername = _order.ordername;
                                            menu.itemid = COrdersMenuItems.newTempId();
                                            menu.menuitemid = -2;
                                            menu.quantity = 1;
                                            didEditRequet(menu);
                                        } else if (btn.id == 1) {
                                            pay(_order);
                                        } else if (btn.id == 2) {
                                            // Cancel asks for confirmation first; only the "OK"
                                            // key from the message box starts the request.
                                            new dialog_messagebox(context,
                                                    context.getString(R.string.zapos_are_you_sure_to_delete_this_item),
                                                    new MyEvents() {
                                                        @Override
                                                        public void OnTap(Object sender, String keycode) {
                                                            if (keycode.equals("OK")) {
                                                                // waitstart is matched by waitstop in both the
                                                                // success and the failure callback.
                                                                waitstart();
                                                                _order.cancelOrderAsync(context, new MyEvents() {
                                                                    @Override
                                                                    public void OnDeleted(Object sender) {
                                                                        super.OnDeleted(sender);
                                                                        // The order passed back by the cancel call becomes
                                                                        // _order through bind, then the owner is told.
                                                                        bind((COrders) sender);
                                                                        if (delegate != null) delegate.OnDataChanged(sender);
                                                                        waitstop();
                                                                    }

                                                                    @Override
                                                                    public void OnFail(Object sender) {
                                                                        super.OnFail(sender);
                                                                        waitstop();
                                                                        // On failure the order on screen is left as it was
                                                                        // and the user is asked to try again.
                                                                        Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).show();
                                        } else if (btn.id == 3) {
                                            if (_order.orderid >= 0) onTapPrint(view.bPrint);
                                        }
                                    }
                                });
                        dialog.show();
                        return;
                    }
                }
                // Here the order is not open. Any role above 0 only gets printing; only role 0 or
                // lower reaches the recovery and cancel menus below.
                if (MyLogin.getInstance().user.role > 0) {
                    List<String> list = new ArrayList<>();
                    list.add(context.getString(R.string.zapos_print_order__f11));
                    Point p = convertToScreenPoint(new Point(0, 0), view.vHeader);
                    int w = (int) context.getResources().getDimension(R.dimen.dp160);
                    DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                            list,
                            new Point(p.x + view.vHeader.getMeasuredWidth() - w, p.y + view.vHeader.getMeasuredHeight()),
                            w,
                            (int) context.getResources().getDimension(R.dimen.dp45),
                            5,
                            new MyEvents() {
                                @Override
                                public void OnTap(Object sender, String keycode) {
                                    ItemView btn = (ItemView) sender;
                                    if (btn.id == 0 && _order.orderid >= 0) onTapPrint(view.bPrint);
                                }
                            });
                    dialog.show();
                    return;
                }
                // A paid order, status "OF", offers recovery, cancel and print.
                if (_order.orderstatus.equals("OF")) {
                    List<String> list = new ArrayList<>();
                    list.add(context.getString(R.string.zapos_recovery_order));
                    list.add(context.getString(R.string.zapos_cancel_order));
                    list.add(context.getString(R.string.zapos_print_order__f11));
                    Point p = convertToScreenPoint(new Point(0, 0), view.vHeader);
                    int w = (int) context.getResources().getDimension(R.dimen.dp160);
                    DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                            list,
                            new Point(p.x + view.vHeader.getMeasuredWidth() - w, p.y + view.vHeader.getMeasuredHeight()),
                            w,
                            (int) context.getResources().getDimension(R.dimen.dp45),
                            5,
                            new MyEvents() {
                                @Override
                                public void OnTap(Object sender, String keycode) {
                                    ItemView btn = (ItemView) sender;
                                    if (btn.id == 0) {
                                        new dialog_messagebox(context,
                                                context.getString(R.string.zapos_are_you_sure_you_want_to_perform_the_order_recovery_function),
                                                new MyEvents() {
                                                    @Override
                                                    public void OnTap(Object sender, String keycode) {
                                                        if (keycode.equals("OK")) {
                                                            waitstart();
                                                            // undo is the recovery call; its OnSaved passes back
                                                            // the order, which is redrawn and reported.
                                                            _order.undo(context, new MyEvents() {
                                                                @Override
                                                                public void OnSaved(Object sender) {
                                                                    super.OnSaved(sender);
                                                                    bind((COrders) sender);
                                                                    if (delegate != null) delegate.OnDataChanged(sender);
                                                                    waitstop();
                                                                }

                                                                @Override
                                                                public void OnFail(Object sender) {
                                                                    super.OnFail(sender);
                                                                    waitstop();
                                                                    Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }).show();
                                    } else if (btn.id == 1) {
                                        new dialog_messagebox(context,
                                                context.getString(R.string.zapos_are_you_sure_to_delete_this_item),
                                                new MyEvents() {
                                                    @Override
                                                    public void OnTap(Object sender, String keycode) {
                                                        if (keycode.equals("OK")) {
                                                            waitstart();
                                                            // Same cancel flow as for open orders, with
                                                            // confirmation and the wait indicator.
                                                            _order.cancelOrderAsync(context, new MyEvents() {
                                                                @Override
                                                                public void OnDeleted(Object sender) {
                                                                    super.OnDeleted(sender);
                                                                    bind((COrders) sender);
                                                                    if (delegate != null) delegate.OnDataChanged(sender);
                                                                    waitstop();
                                                                }

                                                                @Override
                                                                public void OnFail(Object sender) {
                                                                    super.OnFail(sender);
                                                                    waitstop();
                                                                    Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }).show();
                                    } else if (btn.id == 2) {
                                        if (_order.orderid >= 0) onTapPrint(view.bPrint);
                                    }
                                }
                            });
                    dialog.show();
                    return;
                } else if (_order.orderstatus.equals("DE")) {
                    List<String> list = new ArrayList<>();
                    list.add(context.getString(R.string.zapos_recovery_order));
                    list.add(context.getString(R.string.zapos_print_order__f11));
                    Point p = convertToScreenPoint(new Point(0, 0), view.vHeader);
                    int w = (int) context.getResources().getDimension(R.dimen.dp160);
                    DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context,
                            list,
                            new Point(p.x + view.vHeader.getMeasuredWidth() - w, p.y + view.vHeader.getMeasuredHeight()),
                            w,
                            (int) context.getResources().getDimension(R.dimen.dp45),
                            5,
                            new MyEvents() {
                                @Override
                                public void OnTap(Object sender, String keycode) {
                                    ItemView btn = (ItemView) sender;
                                    if (btn.id == 0) {
                                        new dialog_messagebox(context,
                                                context.getString(R.string.zapos_are_you_sure_you_want_to_perform_the_order_recovery_function),
                                                new MyEvents() {
                                                    @Override
                                                    public void OnTap(Object sender, String keycode) {
                                                        if (keycode.equals("OK")) {
                                                            waitstart();
                                                            // Recovery of a cancelled order uses the same undo
                                                            // call and callbacks as for a paid one.
                                                            _order.undo(context, new MyEvents() {
                                                                @Override
                                                                public void OnSaved(Object sender) {
                                                                    super.OnSaved(sender);
                                                                    bind((COrders) sender);
                                                                    if (delegate != null) delegate.OnDataChanged(sender);
                                                                    waitstop();
                                                                }

                                                                @Override
                                                                public void OnFail(Object sender) {
                                                                    super.OnFail(sender);
                                                                    waitstop();
                                                                    Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }

                                                    }
                                                }).show();
                                    } else if (btn.id == 1) {
                                        if (_order.orderid >= 0) onTapPrint(view.bPrint);
                                    }
                                }
                            });
                    dialog.show();
                    return;
                }

            }
        });
        view.bExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back only removes this view from focus; the order is not saved here.
                onTapGoBack(v);
            }
        });

        view.bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not on iPad layouts; there the nib hides the buttons that depend on this check.
                if (!LoginActivity.isIpad) {
                    // The booking chooser is built once, attached to this view's parent, and
                    // reused on later taps; choosing an entry loads that order through setOrder.
                    if (mMyChooseBookingView == null)
                        mMyChooseBookingView = new MyChooseBookingExtView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object sender) {
                                super.OnSelectChanged(sender);
                                setOrder((COrders) sender);
                            }
                        });
                    mMyChooseBookingView.setFocusExt(MyOrderView.this, false);
                }
            }
        });
        // On iPad the nib hides vViewOn and vAddM, so no listeners are attached to them.
        if (!LoginActivity.isIpad) {
            view.vViewOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTapSearch(v);
                }
            });
            view.vAddM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddMenu(false);
                }
            });
        }
        view.bPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapPayment(v);
            }
        });

        view.bEditGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditCustomer(null);
            }
        });
        view.bSearchGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapSearchGuest(v);
            }
        });
        view.bPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapPrint(v);
            }
        });
        view.bPrintTempBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapPrintBillTemp(v);
            }
        });
        // toolbar
        view.bApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the order's pending rows through MyOrders.applyOrder.
                onTapChuyenMon(v);
            }
        });
        view.bClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the rows that have not been applied yet.
                onTapHuyThemMon(v);
            }
        });
        view.bShareBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapShareBill(v);
            }
        });
        // thong tin order

        view.bPrintTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kitchen tickets are only offered for status "ON"; "NA" orders are excluded here
                // even though other edits allow them.
                if (_order == null || !_order.orderstatus.equals("ON")) return;
                // The print bar view is created once on the popup layer and given the current
                // order each time.
                if (myMyToPrintBarView == null)
                    myMyToPrintBarView = new MyToPrintBarView(context, ZScreen.getInstance().getPopup());
                myMyToPrintBarView.setOrder(_order);
                myMyToPrintBarView.setFocusExt(MyOrderView.this, true);
            }
        });

        view.vTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The date and time dialog covers vScreen: it gets that view's screen position,
                // width and height, and starts from the order's current close date, hour and
                // minute.
                Point p = convertToScreenPoint(new Point(0, 0), view.vScreen);
                new DialogCustomDateTime(context,
                        _order.getDDMMYYYYTo(),
                        _order.getHTo(),
                        _order.getMTo(),
                        p, view.vScreen.getMeasuredWidth(), view.vScreen.getMeasuredHeight(), new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String keycode) {

                        // keycode carries the chosen time as text; only a changed value is stored,
                        // shown and saved.
                        if (!_order.timeclose.equals(keycode)) {
                            _order.timeclose = keycode;
                            view.lbTimeValue.setText(_order.timeclose);
                            // The save runs about 100 ms later through the Handler, after this
                            // dialog callback has returned.
                            new Handler().postDelayed(saving, 100);
                        }
                    }
                });
            }
        });
        view.vSaleOF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sale and tax can only be changed while the order is "ON" or "NA".
                if (_order == null) return;
                if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA")) {
                    Point p = convertToScreenPoint(new Point(0, 0), view.vSaleOF);
                    String txtNotApply = context.getResources().getString(R.string.zapos_do_not_apply);
                    // The sale chooser opens just below vSaleOF, as wide as it, with rows dp45
                    // high.
                    Point pSG = new Point(p.x, p.y + view.vSaleOF.getMeasuredHeight());
                    int sgW = view.vSaleOF.getMeasuredWidth();
                    int sgH = (int) context.getResources().getDimension(R.dimen.dp45);
                    MyEvents listener = new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object sender) {
                            CSales a = (CSales) sender;
                            // A null choice or the sale already set changes nothing; otherwise the
                            // sale id and its value are copied to the order.
                            if (a != null && _order.saleid != a.saleid) {
                                _order.saleid = a.saleid;
                                _order.salevalue = a.salevalue;
                                // savingandreload saves the order and then downloads it again, so
                                // totals computed on the server are shown.
                                new Handler().postDelayed(savingandreload, 100);
                            }
                        }
                    };
                    // The two choosers differ only in the boolean flag: false for sales here, true
                    // for taxes below.
                    new DialogChooseSales(context, txtNotApply, false, pSG, sgW, sgH, listener).show();
                }

            }
        });
        view.vTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_order == null) return;
                if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA")) {
                    Point p = convertToScreenPoint(new Point(0, 0), view.vTax);
                    String txtNotApply = context.getResources().getString(R.string.zapos_do_not_apply);
                    Point pSG = new Point(p.x, p.y + view.vTax.getMeasuredHeight());
                    int sgW = view.vTax.getMeasuredWidth();
                    int sgH = (int) context.getResources().getDimension(R.dimen.dp45);
                    MyEvents listener = new MyEvents() {
                        @Override
                        public void OnSelectChanged(Object sender) {
                            CSales a = (CSales) sender;
                            // The chosen entry's saleid is stored as the order's taxid; no value
                            // is copied, unlike the sale chooser.
                            if (a != null && _order.taxid != a.saleid) {
                                _order.taxid = a.saleid;
                                new Handler().postDelayed(savingandreload, 100);
                            }
                        }
                    };
                    new DialogChooseSales(context, txtNotApply, true, pSG, sgW, sgH, listener).show();
                }
            }
        });
        view.bSaveNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden until the note text changes again; the text itself was
                // already copied into the order by the note's TextWatcher.
                view.bSaveNote.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(saving, 100);
            }
        });
        //Number select tool
        mNumSelectToolsView = new NumSelectToolsView(context, main, new MyEvents() {

            @Override
            public void OnTap(Object sender, String keycode) {
                super.OnTap(sender, keycode);
                // Each tap on a number in the number tool goes to tapIndex with the tapped button.
                tapIndex((MyNutNumber) sender);
            }
        });

        // kich hoat
        setGoBack(true);
    }

    public COrders getOrder() {
        // Returns the order shown, or null when none is set.
        return this._order;
    }

    /**
     * Two orders count as equal when their ordername strings match; false if either is null. It
     * overloads Object.equals rather than overriding it, so collections do not use it.
     */
    public boolean equals(COrders order) {
        if (_order == null || order == null) return false;
        return _order.ordername.equals(order.ordername);
    }

    /**
     * true makes this view act as a dialog: the exit button shows and the left button hides; false
     * does the reverse.
     */
    public void setGoBack(boolean val) {
        this.isDialog = val;
        view.bLeft.setVisibility(val ? View.GONE : View.VISIBLE);
        view.bExit.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches to the order-list mode: bLeft shows the list icon, the ticket, temporary-bill,
     * add-item and exit buttons hide, and onTapPrint may print without the chooser.
     */
    public void setOpenOrdesList() {
        // Looks up the image inside bLeft by the id icon.
        ImageView img = view.bLeft.findViewById(androidx.media.R.id.icon);
        img.setImageResource(R.drawable.za_icon_list);
        isOpenOrderList = true;
        isDialog = false;
        view.bPrintTicket.setVisibility(View.GONE);
        view.bPrintTempBill.setVisibility(View.GONE);
        view.vAddM.setVisibility(View.GONE);
        view.bExit.setVisibility(View.GONE);
        view.bLeft.setVisibility(View.VISIBLE);
    }

    public void onTapSearch(View sender) {
        // Closes the row editor before opening the menu search, so both are not on screen at once.
        if (mMyOrderMenuItemEditView != null) {
            mMyOrderMenuItemEditView.setUnFocusExt();
        }
        // Search only makes sense for orders that can still take items.
        if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))
            showAddMenu(true);
    }

    /**
     * Adds one unit of a menu item to the open order, for the selected guest if any, and redraws.
     */
    public void addMenuToOrder(CMenuItems menu) {
        if (_order != null && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {

            COrdersMenuItems order = new COrdersMenuItems(menu);
            order.companyid = _order.companyid;
            order.orderid = _order.orderid;
            order.ordername = _order.ordername;
            order.quantity = 1;
            order.guestid = _guestOrder != null ? _guestOrder.guestid : -1;
            // Combo pricing: when the order has a combo and the item is not in it, the row is
            // priced at the combo value. For example, a combo with salevalue 0 makes an outside
            // item cost 0. Items with a negative id skip this.
            if (menu.menuitemid >= 0) {
                CSales a = _order.comboIndexOfOrder();
                if (a != null) {
                    if (!a.checkInMenu(menu.menuitemid)) {
                        order.price = a.salevalue;
                    }
                }
            }
            // true is passed here, while the number tool's add passes false; the flag's effect
            // lives in addItem.
            _order.addItem(order, _guestOrder, true);
            bind(_order);
        }
    }

    /**
     * Applies a number tapped in the number tool to the row or menu item it was opened for.
     */
    void tapIndex(MyNutNumber btn) {
        // A null button or the number 0 opens the full editor instead of changing the quantity.
        if (btn == null || btn.getNum().intValue() == 0) {
            // kiem tra cong them
            if (mNumSelectToolsView._ordersMenuItem != null && mNumSelectToolsView._ordersMenuItem.isEdit()) {
                didEditRequet(mNumSelectToolsView._ordersMenuItem);
                if (mMyMenuView != null) mMyMenuView.setUnFocusExt();
            } else {
                COrdersMenuItems order = new COrdersMenuItems(mNumSelectToolsView._menuItem);
                order.companyid = _order.companyid;
                order.orderid = _order.orderid;
                order.ordername = _order.ordername;
                order.quantity = 1;
                if (mNumSelectToolsView._menuItem.menuitemid >= 0) {
                    CSales a = _order.comboIndexOfOrder();
                    if (a != null) {
                        if (!a.checkInMenu(mNumSelectToolsView._menuItem.menuitemid)) {
                            order.price = a.salevalue;
                        }
                    }
                }
                didEditRequet(order);
                // The menu list is closed after handing over to the editor.
                if (mMyMenuView != null) mMyMenuView.setUnFocusExt();
            }
            return;
        }
        // A row not yet saved, with a negative itemid, just takes the new quantity; only the list
        // is redrawn, nothing is sent.
        if (mNumSelectToolsView._ordersMenuItem != null && mNumSelectToolsView._ordersMenuItem.itemid < 0) {
            mNumSelectToolsView._ordersMenuItem.quantity = btn.getNum().intValue();
            mMyAdapterOrderMenu.notifyDataSetChanged();
        } else if (mNumSelectToolsView._ordersMenuItem != null && btn.getNum().intValue() < mNumSelectToolsView._ordersMenuItem.quantity) {
            mNumSelectToolsView._ordersMenuItem.quantity = btn.getNum().intValue();
            COrdersMenuItems o = mNumSelectToolsView._ordersMenuItem.clone();
            o.quantity = btn.getNum().intValue();
            didSaveRequest(o);
        } else {
            COrdersMenuItems order = new COrdersMenuItems(mNumSelectToolsView._menuItem);
            order.companyid = _order.companyid;
            order.orderid = _order.orderid;
            order.ordername = _order.ordername;
            order.quantity = mNumSelectToolsView._ordersMenuItem != null ? btn.getNum().intValue() - mNumSelectToolsView._ordersMenuItem.quantity : btn.getNum().intValue();
            order.guestid = _guestOrder != null ? _guestOrder.guestid : -1;
            if (mNumSelectToolsView._menuItem.menuitemid >= 0) {
                CSales a = _order.comboIndexOfOrder();
                if (a != null) {
                    if (!a.checkInMenu(mNumSelectToolsView._menuItem.menuitemid)) {
                        order.price = a.salevalue;
                    }
                }
            }
            _order.addItem(order, _guestOrder, false);
            bind(_order);
        }
    }

    /**
     * Invoice preview, created once on the popup layer and reused for every order.
     */
    MyInvoicePreview myInvoicePreview;

    /**
     * Shows the preview when the print preview option is on, or when no printer is configured;
     * otherwise picks a printer and prints the current order.
     */
    void onTapPrint(View btn) {
        if (MyPrinterGenaralOptionsView.isPrintPreview(context)) {
            if (myInvoicePreview == null)
                myInvoicePreview = new MyInvoicePreview(context, ZScreen.getInstance().getPopup());
            myInvoicePreview.setOrder(_order);
            myInvoicePreview.setFocusExt(this, true);
        } else {
            if (btn == null) btn = view.bPrint;
            List<Printer> list = Printer.getPrinters(context);
            if (list == null || list.size() <= 0) {
                if (myInvoicePreview == null)
                    myInvoicePreview = new MyInvoicePreview(context, ZScreen.getInstance().getPopup());
                myInvoicePreview.setOrder(_order);
                myInvoicePreview.setFocusExt(this, true);
                return;
            } else if (list.size() < 1) {
                openSetting();
            } else if (isOpenOrderList && list.size() == 1) {
                printer = list.get(0);
                if (printer != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(doPrint, 100);
                }
            } else {
                // The printer chooser opens under the tapped button, its right edge aligned with
                // the button's right edge.
                Point p = convertToScreenPoint(new Point(0, 0), btn);
                int w = (int) context.getResources().getDimension(R.dimen.dp160);
                DialogChoosePrinter dialog = new DialogChoosePrinter(context,
                        list,
                        new Point(p.x + btn.getMeasuredWidth() - w, p.y + btn.getMeasuredHeight()),
                        w,
                        new MyEvents() {
                            @Override
                            public void OnTap(Object sender, String keycode) {
                                // The chosen printer is stored in the printer field, which doPrint
                                // reads about 100 ms later.
                                printer = (Printer) sender;
                                if (printer != null) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(doPrint, 100);
                                }
                            }
                        });
                dialog.show();
            }
        }
    }

    /**
     * Prints a temporary bill. With no printer configured nothing happens; with one it prints at
     * once, in any mode; with more the chooser opens under the button.
     */
    void onTapPrintBillTemp(View btn) {
        List<Printer> list = Printer.getPrinters(context);
        if (list == null || list.size() <= 0) {
            return;
        } else if (list.size() < 1) {
            openSetting();
        } else if (list.size() == 1) {
            printer = list.get(0);
            if (printer != null) {
                Handler handler = new Handler();
                handler.postDelayed(doPrintBillTemp, 100);
            }
        } else {
            Point p = convertToScreenPoint(new Point(0, 0), btn);
            int w = (int) context.getResources().getDimension(R.dimen.dp160);
            DialogChoosePrinter dialog = new DialogChoosePrinter(context,
                    list,
                    new Point(p.x + btn.getMeasuredWidth() - w, p.y + btn.getMeasuredHeight()),
                    w,
                    new MyEvents() {
                        @Override
                        public void OnTap(Object sender, String keycode) {
                            printer = (Printer) sender;
                            if (printer != null) {
                                Handler handler = new Handler();
                                handler.postDelayed(doPrintBillTemp, 100);
                            }
                        }
                    });
            dialog.show();
        }
    }

    void onTapShareBill(View sender) {
        // Split billing can only be toggled on a saved order that is still open.
        if (_order.orderid >= 0 && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {
            _order.setIsShareBill(!_order.isSharebill);
            // The guest groups change with the toggle, so the selected guest is dropped and bind
            // rebuilds the groups.
            _guestOrder = null;
            bind(_order);
        }
    }

    void onTapPayment(View sender) {
        // Payment is only opened for status "ON" or "NA".
        if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))
            pay(_order);
    }

    void onTapSearchGuest(View sender) {
        // The customer search view is created once in this view's parent and reused.
        if (mMyCustomersSearchView == null)
            mMyCustomersSearchView = new MyCustomersSearchView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                @Override
                public void OnSelectChanged(Object sender) {
                    super.OnSelectChanged(sender);

                    // A null selection is ignored; a customer with a negative id is sent to the
                    // editor so it can be created first.
                    if (sender == null) return;
                    CCustomers a = (CCustomers) sender;
                    if (a == null || a.customerid < 0)
                        setEditCustomer(a);
                    else {
                        if (_order.customerid != a.customerid) {
                            _order.customerid = a.customerid;
                            _order.customer = a;
                            boolean reload = false;
                            // A customer in a group gets the group's sale, but only if the order
                            // is open and has no sale yet (saleid -1). Example: group sale 7 on an
                            // order with saleid -1 sets saleid 7, copies that sale's value if it
                            // is found, and reloads.
                            if (a.groupid > 0 && _order.saleid == -1 && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {
                                CCustomerGroups g = DataCustomers.getInstance().getGroup(a);
                                if (g != null) {
                                    _order.saleid = g.saleid;
                                    CSales s = CSales.getByID(g.saleid);
                                    if (s != null) _order.salevalue = s.salevalue;
                                    reload = true;
                                }
                            }
                            // Only a changed customer is saved; the reload variant is used when a
                            // sale was applied, so totals come back from the server.
                            new Handler().postDelayed(reload ? savingandreload : saving, 100);
                        }
                    }
                }
            });
        mMyCustomersSearchView.setFocusExt(this, false);
    }

    /**
     * Opens the customer editor for a, or for the order's current customer when a is null, or for
     * a new blank customer when neither exists.
     */
    void setEditCustomer(CCustomers a) {
        if (mMyCustomerEditView == null) {
            mMyCustomerEditView = new MyCustomerEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                @Override
                public void OnSaved(Object sender) {
                    super.OnSaved(sender);
                    if (sender != null) {
                        CCustomers ok = (CCustomers) sender;
                        // A saved customer different from the order's is attached and the order is
                        // saved; the same customer only has its name label refreshed.
                        if (_order.customerid != ok.customerid) {
                            _order.customerid = ok.customerid;
                            _order.customer = ok;
                            waitstart();
                            new Handler().postDelayed(saving, 100);
                        } else {
                            view.lbGuestName.setText(ok.getFullname());
                        }
                    }
                }
            });
        }
        if (a == null && _order.customerid >= 0)
            a = DataCustomers.getInstance().getCustomer(_order.customerid);
        if (a == null)
            a = new CCustomers(context);
        mMyCustomerEditView.setCustomer(a);
        mMyCustomerEditView.setFocusExt(this, true);
    }

    /**
     * Opens the payment view for o; the view is created once and its callback always acts on the
     * current _order.
     */
    void pay(COrders o) {
        if (mMyOrderPaymentView == null)
            mMyOrderPaymentView = new MyOrderPaymentView(context, ZScreen.getInstance().getPopup(), new MyEvents() {

                @Override
                public void OnSaved(Object sender) {
                    super.OnSaved(sender);
                    // A paid order leaves the open list by id, as the table map's own payment does,
                    // so the map frees its tables even when a reload replaced the list's copy.
                    if (!_order.orderstatus.equals("ON")) MyOrders.getInstance().clearByID(_order.orderid);
                    // setOrder with the same order object recalculates and redraws the screen, and
                    // the owner is notified.
                    setOrder(_order);
                    if (delegate != null) delegate.OnDataChanged(_order);
                }
            });
        mMyOrderPaymentView.setOrder(o);
        mMyOrderPaymentView.setFocusExt(this, true);
    }

    /**
     * Opens the menu list inside vMenu for open orders; picking an item opens the number tool for
     * it. isSearch switches the list to search mode.
     */
    void showAddMenu(boolean isSearch) {
        try {
            if (_order == null || !(_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA")))
                return;
            if (mMyMenuView == null)
                mMyMenuView = new MyMenuView(context, view.vMenu, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object sender) {
                        super.OnSelectChanged(sender);
                        final CMenuItems m = (CMenuItems) sender;
                        mNumSelectToolsView.setFocusExt(MyOrderView.this, true);
                        mNumSelectToolsView.setMenuItem(m);
                    }
                });
            mMyMenuView.setOrder(_order);
            mMyMenuView.setFocusExt(this, false);
            mMyMenuView.setSearch(isSearch);
        } catch (Exception e) {

        }
    }

    @Override
    public void onOrderReload(long orderId) {
        if (_order != null && _order.orderid == orderId) refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        if (_order != null) {
            waitstart();
            // The request goes to the logged-in server with action RES_DOWNLOAD and the session
            // keycode, plus the posted key tblOrders_M and the order id.
            DoServerUrl download = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
                @Override
                public void onStart(String link) {
                }

                @Override
                public void onFinish(String data) {
                    try {
                        if (data != null && data != "" && data != null) {
                            Gson gson = IClass.gson();
                            // The reply is parsed as JSON into a new COrders with the shared Gson
                            // setup; setDataFromDictionary runs on it before its data is copied
                            // into the existing _order through replaceBy.
                            COrders obj = gson.fromJson(data, COrders.class);
                            if (_order != null && obj != null) {
                                obj.setDataFromDictionary();
                                // _order keeps the same object, so other holders of it see the new
                                // data; the order store is then written to local storage with
                                // MyOrders.Write.
                                _order.replaceBy(obj);
                                bind(_order);
                                if (delegate != null) delegate.OnDataChanged(_order);
                                MyOrders.getInstance().Write(context);
                            }
                        }
                    } catch (Exception e) {

                    }
                    waitstop();
                }

                @Override
                public void onError(String error) {
                    waitstop();
                    Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                }
            });
            download.addParaPost("key", "tblOrders_M");
            download.addParaPost("orderid", "" + _order.orderid);
            MyLogin.getInstance().doPost(download);
        }
    }

    @Override
    public void onReloadData() {
        // Redraws the order, and for open orders registers an event with the menu store through
        // MyMenus.setEvent.
        bind(_order);
        if (_order != null && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {
            MyMenus.getInstance().setEvent(context, new MyEvents(this) {
                @Override
                public void OnDataChanged(Object sender) {
                    super.OnDataChanged(sender);
                }
            });
        }
    }

    @Override
    public void onTapM() {
        super.onTapM();
        // The M shortcut opens the menu list, the same as the add-item button.
        showAddMenu(false);
    }

    /**
     * Handles a code typed or scanned by keyboard: finds the menu item and adds it to the order,
     * creating the order first when it is not saved yet.
     */
    @Override
    public void onKeyEnter(String code) {
        super.onKeyEnter(code);
        // An unsaved order is first created through MyOrders.newOrder; once saved, onKeyEnter runs
        // again with the same code, now on the saved order.
        if (_order != null && _order.orderid < 0) {
            waitstart();
            MyOrders.getInstance().newOrder(context, null, new MyEvents() {
                @Override
                public void OnFail(Object sender) {
                    super.OnFail(sender);
                    waitstop();
                }

                @Override
                public void OnSaved(Object sender) {
                    super.OnSaved(sender);
                    _order = (COrders) sender;
                    bind(_order);
                    onKeyEnter(code);
                    waitstop();
                }
            });
        } else if (_order != null && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {
            double qty = 0;
            // The code is first looked up as a full item number.
            CMenuItems m = MyMenus.getInstance().getMenuByNo(code);
            if (m == null && code.length() > 6) {
                // weighed barcode: 5 quantity digits before the last character
                try {
                    // Example: for 2001234012505, sq is 01250, giving quantity 1.25, and the item
                    // is looked up by 2001234; a parse failure leaves quantity 0 and the item
                    // unfound.
                    String sq = code.substring(code.length() - 6, code.length() - 1);
                    String sm = code.substring(0, code.length() - 6);
                    qty = Double.parseDouble(sq) / 1000;
                    m = MyMenus.getInstance().getMenuByNo(sm);
                } catch (Exception e) {

                }
            }
            // A quantity of 0, from a plain code or a zero weight, counts as one unit.
            if (qty == 0) qty = 1;
            if (m != null) {
                COrdersMenuItems order = null;
                // A product outside the order's combo is priced at the combo value, in the
                // existing-row match below and on a new row alike.
                CSales combo = m.menuitemid >= 0 ? _order.comboIndexOfOrder() : null;
                boolean comboPriced = combo != null && !combo.checkInMenu(m.menuitemid);
                double scanPrice = comboPriced ? combo.salevalue : m.price;
                // A scan joins an existing row only if both item id and price match, so rows
                // priced differently stay separate.
                for (COrdersMenuItems b : _order.orderItems) {
                    if (b != null && b.menuitemid == m.menuitemid && b.price == scanPrice) {
                        order = b;
                        break;
                    }
                }
                // No matching row: a new row with the scanned quantity is sent through
                // MyOrders.addNew, then the order is redrawn.
                if (order == null) {
                    order = new COrdersMenuItems(m);
                    order.companyid = _order.companyid;
                    order.orderid = _order.orderid;
                    order.ordername = _order.ordername;
                    order.quantity = qty;
                    order.guestid = _guestOrder != null ? _guestOrder.guestid : -1;
                    if (comboPriced) order.price = combo.salevalue;
                    waitstart();
                    MyOrders.getInstance().addNew(context, _order, order, new MyEvents() {
                        @Override
                        public void OnFail(Object sender) {
                            super.OnFail(sender);
                            waitstop();
                        }

                        @Override
                        public void OnSaved(Object sender) {
                            super.OnSaved(sender);
                            waitstop();
                            bind(_order);
                        }
                    });
                } else {
                    // A matching row grows by the scanned quantity and is saved through
                    // didSaveRequest, which saves it on the server when its itemid is not
                    // negative.
                    order.quantity += qty;
                    didSaveRequest(order);
                }
            }
        }

    }

    /**
     * Printer chosen for the next print; set just before doPrint or doPrintBillTemp is posted.
     */
    Printer printer;

    public void onTapGoBack(View sender) {
        setUnFocusExt();
    }

    /**
     * Hides the keyboard and closes the menu list if it is showing.
     */
    public void onTapScreen(View sender) {
        hideKeyboard();
        if (mMyMenuView != null && mMyMenuView.isFocus())
            mMyMenuView.setUnFocusExt();
    }

    /**
     * Applies the order's pending rows through MyOrders.applyOrder and shows the order it returns.
     */
    public void onTapChuyenMon(View sender) {
        onTapScreen(sender);
        waitstart();
        MyOrders.getInstance().applyOrder(context, _order, new MyEvents() {
            @Override
            public void OnDataChanged(Object sender) {
                super.OnDataChanged(sender);
                try {
                    bind((COrders) sender);
                    if (delegate != null) delegate.OnDataChanged(sender);
                    waitstop();
                } catch (Exception e) {
                    waitstop();
                }

            }

            @Override
            public void OnFail(Object sender) {
                waitstop();
                // On failure the order is downloaded again, so the screen matches the server.
                refresh();
            }
        });

    }

    /**
     * Removes the rows not yet applied: local temporary rows are dropped first, and if getTemp
     * still reports some, the server is asked to cancel them.
     */
    public void onTapHuyThemMon(View sender) {
        _order.removeAllTempItem();
        if (_order.getTemp() > 0) {
            // isBuzy blocks a second cancel request while one is running.
            if (isBuzy) return;
            isBuzy = true;
            onTapScreen(sender);
            _order.sysCancelByQRMenuToServer(context, new MyEvents() {
                @Override
                public void OnDataChanged(Object sender) {
                    super.OnDataChanged(sender);
                    bind((COrders) sender);
                    isBuzy = false;
                    if (delegate != null) delegate.OnDataChanged(sender);
                }

                @Override
                public void OnFail(Object sender) {
                    isBuzy = false;
                    refresh();
                }
            });
        } else {
            // With nothing left to cancel on the server, only the local removal is shown.
            bind(_order);
        }
    }

    /**
     * Makes order the shown order and updates the buttons for its status; null shows the intro
     * panel instead.
     */
    public void setOrder(COrders order) {
        _guestOrder = null;
        // The first branch runs for any non-null order, and also when null replaces a shown order;
        // the else branch only runs when both are null.
        if (_order != order || (_order != null && order != null && _order.orderid == order.orderid)) {
            _order = order;
            if (order != null) {
                // The screen is redrawn only when reCalPayOnLine returns true.
                if (_order.reCalPayOnLine())
                    bind(_order);
            }
            // The number tool is closed when another order is loaded.
            if (mNumSelectToolsView != null)
                mNumSelectToolsView.setUnFocusExt();
        } else {
            if (mMyAdapterOrderMenu != null)
                mMyAdapterOrderMenu.notifyDataSetChanged();
        }
        if (_order != null) {

            // The temporary-bill button follows the print option: enabled with an orange
            // background, or gray when the option is off.
            view.bPrintTempBill.setEnabled(MyPrinterGenaralOptionsView.isPrintTemp(context));
            view.bPrintTempBill.setBackgroundResource(view.bPrintTempBill.isEnabled() ? R.drawable.za_rounded_corner_all_orange :
                    R.drawable.za_rounded_corner_all_gray);
            // Payment is green for "ON" orders and olive for other statuses; ticket and
            // temporary-bill buttons are only shown for "ON".
            view.bPayment.setBackgroundResource(order.orderstatus.equals("ON") ? R.drawable.za_rounded_corner_all_green :
                    R.drawable.za_rounded_corner_all_olive);
            view.bPrintTempBill.setVisibility(order.orderstatus.equals("ON") ? View.VISIBLE : View.GONE);
            view.bPrintTicket.setVisibility(order.orderstatus.equals("ON") ? View.VISIBLE : View.GONE);
            view.vIntro.setVisibility(View.GONE);
            view.vScreen.setVisibility(View.VISIBLE);
        } else {
            view.vIntro.setVisibility(View.VISIBLE);
            view.vScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Posted through a Handler about 100 ms after a printer is chosen; it prints only when both
     * printer and order are set, and swallows print errors.
     */
    Runnable doPrint = new Runnable() {
        @Override
        public void run() {
            try {
                if (printer != null && _order != null)
                    MyOrders.getInstance().print(printer, _order);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Same as doPrint, but prints the temporary bill.
     */
    Runnable doPrintBillTemp = new Runnable() {
        @Override
        public void run() {
            try {
                if (printer != null && _order != null)
                    MyOrders.getInstance().printBillTemp(printer, _order);
            } catch (Exception e) {

            }
        }
    };
    MySettingPrinterView mMySettingPrinterView;

    /**
     * Public entry for printing, such as a shortcut key; unsaved or missing orders are ignored.
     */
    public void doPrint() {
        if (_order == null || _order.orderid < 0) return;
        onTapPrint(view.bPrint);
    }

    /**
     * Public entry for payment; unsaved or missing orders are ignored.
     */
    public void doPayment() {
        if (_order == null || _order.orderid < 0) return;
        pay(_order);
    }

    /**
     * Opens the printer settings as a dialog on the popup layer, creating the view once.
     */
    public void openSetting() {
        if (mMySettingPrinterView == null)
            mMySettingPrinterView = new MySettingPrinterView(context, ZScreen.getInstance().getPopup());
        mMySettingPrinterView.setDialog();
        mMySettingPrinterView.setFocusExt(this, true);
    }



    /**
     * Created on the first bind and reused for every later order.
     */
    MyAdapterOrderMenu mMyAdapterOrderMenu = null;

    /**
     * Redraws the whole screen from order, which becomes _order; a null order is ignored.
     */
    void bind(COrders order) {
        if (order == null) return;

        // The menu list is closed when a different order object is shown.
        if (mMyMenuView != null && _order != order) mMyMenuView.setUnFocusExt();
        // The selected guest belongs to the previous order, so it is cleared when the order id
        // changes.
        if (_order != null && _order.orderid != order.orderid)
            _guestOrder = null;
        _order = order;
        view.setOrder(_order);
        if (mMyAdapterOrderMenu == null) {
            mMyAdapterOrderMenu = new MyAdapterOrderMenu(context);
            view.table.setAdapter(mMyAdapterOrderMenu);
            // The child click listener is attached once, with the adapter.
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Taps only act on "ON" and "NA" orders, and the listener always returns
                    // false.
                    if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA")) {
                        COrdersMenuItems order = (COrdersMenuItems) mMyAdapterOrderMenu.getChild(groupPosition, childPosition);
                        // An editable row whose menu item is known opens the number tool loaded
                        // with both item and row, so a number changes that row; if the item is not
                        // found, the row editor opens.
                        if (order.isEdit()) {
                            CMenuItems m = CMenuItems.getByID(order.menuitemid);
                            if (m != null) {
                                mNumSelectToolsView.setMenuItem(m);
                                mNumSelectToolsView.setOrdersMenuItem(order);
                                mNumSelectToolsView.setFocusExt(MyOrderView.this, true);
                            } else {
                                didEditRequet(order);
                            }
                        } else {
                            // A non-editable row opens the number tool with only its menu item, so
                            // a number adds a new row.
                            CMenuItems m = CMenuItems.getByID(order.menuitemid);
                            if (m != null) {
                                mNumSelectToolsView.setMenuItem(m);
                                mNumSelectToolsView.setFocusExt(MyOrderView.this, true);
                            }
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
        mMyAdapterOrderMenu.setOrder(_order);
        int gLength = mMyAdapterOrderMenu.getGroupCount();
        // Expands every group, indexes 0 to gLength - 1, so all rows are visible.
        for (int i = 1; i <= gLength; i++)
            view.table.expandGroup(i - 1);
        // While the order has temporary rows the apply/clear bar is shown; otherwise it is hidden.
        if (_order.getTemp() > 0) {
            showQuestion();
        } else if (view.vQuestionView != null) {
            view.vQuestionView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves _order through MyOrders.save and redraws from the local copy; posted after changes to
     * the close time, customer or note.
     */
    Runnable saving = new Runnable() {
        @Override
        public void run() {
            try {
                waitstart();
                MyOrders.getInstance().save(context, _order, new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        bind(_order);
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object sender) {
                        super.OnFail(sender);
                        waitstop();
                    }
                });
            } catch (Exception e) {

            }
        }
    };

    /**
     * Saves _order and then downloads it again with refresh, for changes such as sale or tax that
     * alter totals.
     */
    Runnable savingandreload = new Runnable() {
        @Override
        public void run() {
            try {
                waitstart();
                MyOrders.getInstance().save(context, _order, new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        refresh();
                        waitstop();
                    }

                    @Override
                    public void OnFail(Object sender) {
                        super.OnFail(sender);
                        waitstop();
                    }
                });
            } catch (Exception e) {

            }
        }
    };

    /**
     * Runs only when the bar is hidden, so the slide-in animation is not started again on each
     * bind.
     */
    void showQuestion() {
        if (view.vQuestionView.getVisibility() == View.GONE) {
            view.vQuestionView.setVisibility(View.VISIBLE);
            view.vQuestionView.bringToFront();
            // Load the animation defines in XML file
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Set the animation on the custom view
            view.vQuestionView.setAnimation(anim);
        }
    }

    /**
     * Rows grouped by guest: with split billing on, each entry of order.guests is a group, and
     * otherwise group 0 alone is shown.
     */
    class MyAdapterOrderMenu extends BaseExpandableListAdapter {

        Context context = null;
        COrders order = null;

        public MyAdapterOrderMenu(Context context) {
            this.context = context;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids come from itemid for rows and from the position for groups.
            return true;
        }

        /**
         * The list is redrawn only for a non-null order.
         */
        public void setOrder(COrders order) {
            this.order = order;
            if (order != null)
                this.notifyDataSetChanged();
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        /**
         * Returns the row at section and row, or null when the order, guest list or rows are
         * missing or a position is out of range; exceptions also give null.
         */
        @Override
        public Object getChild(int section, int row) {
            try {
                if (order == null || order.guests == null || order.guests.get(section).orderItems == null ||
                        section >= order.guests.size() || row >= order.guests.get(section).orderItems.size())
                    return null;
                return order.guests.get(section).orderItems.get(row);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getChildId(int section, int row) {
            COrdersMenuItems o = (COrdersMenuItems) getChild(section, row);
            // -1 stands for a position with no row.
            return o != null ? o.itemid : -1;
        }

        @Override
        public View getChildView(int section, int row, boolean b, View convertView, ViewGroup viewGroup) {
            COrdersMenuItems a = (COrdersMenuItems) getChild(section, row);
            ViewOrderMenuItemHolder holder;
            if (a != null) {
                // Row views are inflated once and then recycled, with their widgets kept in a
                // holder in the tag.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.my_order_menu_item_cell, null);
                    holder = new ViewOrderMenuItemHolder();
                    holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                    holder.lbComments = (TextView) convertView.findViewById(R.id.lbComments);
                    holder.lbQty = (TextView) convertView.findViewById(R.id.lbQty);
                    holder.lbTotal = (TextView) convertView.findViewById(R.id.lbTotal);
                    holder.bDel = (ImageView) convertView.findViewById(R.id.bDel);
                    holder.bEdit = (ImageView) convertView.findViewById(R.id.bEdit);
                    holder.imPhoto = (ImageView) convertView.findViewById(R.id.imPhoto);
                    holder.swPending = (Switch) convertView.findViewById(R.id.swPending);
                    convertView.setTag(holder);
                    ZScreen.applyScreenSize(convertView);
                } else {
                    holder = (ViewOrderMenuItemHolder) convertView.getTag();
                }
                holder.lbName.setText(a.getMenuNameExt());
                holder.lbComments.setText(a.getDescription());
                // Rows with barapply "TI" or "TO" hold hours in quantity and show them as a clock:
                // quantity 1.5 gives 90 minutes, hour = 30 and min = 1, shown as "01:30".
                if (a.barapply.equals("TI") || a.barapply.equals("TO")) {
                    int minutes = (int) (a.quantity * 60);
                    int hour = (minutes % 60);
                    int min = (minutes - hour) / 60;
                    holder.lbQty.setText("" + (min < 10 ? "0" : "") + min + ":" + (hour < 10 ? "0" : "") + hour);
                    holder.lbTotal.setText("= " + DBAsync.numberFormat(a.quantity * a.getPriceExt()));
                    holder.imPhoto.setImageResource(R.drawable.za_rounded_corner_all_white);
                } else {
                    // Other rows show quantity times unit price; both row types show the product
                    // as the total.
                    holder.lbQty.setText(DBAsync.numberFormat(a.quantity) + " x " + DBAsync.numberFormat(a.getPriceExt()));
                    holder.lbTotal.setText("= " + DBAsync.numberFormat(a.quantity * a.getPriceExt()));
                }

                // Rows with a negative menuitemid have no menu item and so no photo is loaded.
                if (a.menuitemid >= 0) {
                    CMenuItems m = CMenuItems.getByID(a.menuitemid);
                    if (m != null) {
                        m.loadPhoto(holder.imPhoto);
                    }
                }
                // Three cases: an editable row on a closed order is locked, an editable row on an
                // open order gets delete and edit buttons, and any other row is locked; "TI"/"TO"
                // rows show clock icons instead of locks.
                if (a.isEdit() && !(order.orderstatus.equals("ON") || order.orderstatus.equals("NA"))) {
                    holder.bEdit.setEnabled(false);
                    if (a.barapply.equals("TI") || a.barapply.equals("TO")) {
                        holder.bDel.setImageResource(R.drawable.mk_alarm_clock);
                        holder.bEdit.setImageResource(a.barapply.equals("TI") ? R.drawable.za_icon_time_running : R.drawable.za_icon_time_continue);
                        holder.bDel.setVisibility(View.VISIBLE);
                    } else {
                        holder.bDel.setVisibility(View.GONE);
                        holder.bEdit.setImageResource(R.drawable.za_icon_lock);
                        holder.bDel.setImageResource(R.drawable.za_icon_lock);
                    }
                } else if (a.isEdit() && (order.orderstatus.equals("ON") || order.orderstatus.equals("NA"))) {
                    // The row is stored in the button tags, so a recycled view acts on the row it
                    // now shows and not on an older one.
                    holder.bDel.setTag(a);
                    holder.bDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didDeleteRequet(v.getTag());
                        }
                    });
                    holder.bEdit.setTag(a);
                    holder.bEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didEditRequet(v.getTag());
                        }
                    });

                    holder.bDel.setImageResource(R.drawable.za_icon_remove);
                    holder.bEdit.setImageResource(R.drawable.za_icon_edit);
                    holder.bDel.setVisibility(View.VISIBLE);
                    holder.bEdit.setEnabled(true);
                } else {
                    holder.bEdit.setEnabled(false);
                    if (a.barapply.equals("TI") || a.barapply.equals("TO")) {
                        holder.bDel.setImageResource(R.drawable.mk_alarm_clock);
                        holder.bEdit.setImageResource(a.barapply.equals("TI") ? R.drawable.za_icon_time_running : R.drawable.za_icon_time_continue);
                        holder.bDel.setVisibility(View.VISIBLE);
                    } else {
                        holder.bDel.setVisibility(View.GONE);
                        holder.bEdit.setImageResource(R.drawable.za_icon_lock);
                        holder.bDel.setImageResource(R.drawable.za_icon_lock);
                    }
                }

                convertView.setBackgroundColor(Color.WHITE);
                // Editable rows on open orders get a green background unless barapply is "SA",
                // which stays white.
                if (a.isEdit() && (order.orderstatus.equals("ON") || order.orderstatus.equals("NA")))
                    convertView.setBackgroundColor(a.barapply.equals("NA") ? Color.parseColor("#cdffcc") : (a.barapply.equals("SA") ? Color.WHITE : Color.parseColor("#cdffcc")));


                // Name colour: on open editable rows it follows barapply ("NA", "SA" red, others);
                // elsewhere "OF" rows are gray and the rest black. Quantity and total copy it.
                if (a.isEdit() && (order.orderstatus.equals("ON") || order.orderstatus.equals("NA")))
                    holder.lbName.setTextColor(a.barapply.equals("NA") ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : (a.barapply.equals("SA") ? Color.RED : context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1)));
                else
                    holder.lbName.setTextColor(a.barapply.equals("OF") ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY) : Color.BLACK);
                holder.lbQty.setTextColor(holder.lbName.getCurrentTextColor());
                holder.lbTotal.setTextColor(holder.lbName.getCurrentTextColor());

                // Rows not yet saved, with a negative itemid, override colour and background so
                // they stand out.
                if (a.itemid < 0) {
                    holder.lbName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                    convertView.setBackgroundColor(Color.parseColor("#e5dda8"));
                }
                // The tag is cleared before setChecked, so the listener left from an earlier
                // binding finds no row and returns instead of sending a change.
                holder.swPending.setTag(null);
                // The switch only shows on rows that are not editable and not "TI"/"TO"; it is on
                // for barapply "ON" and dimmed otherwise.
                holder.swPending.setVisibility(a.isEdit() || a.barapply.equals("TI") || a.barapply.equals("TO") ? View.GONE : View.VISIBLE);
                holder.swPending.setChecked(a.barapply.equals("ON") ? true : false);
                holder.swPending.setAlpha(a.barapply.equals("ON") ? 1.0f : 0.5f);
                holder.swPending.setTag(a);
                holder.swPending.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        COrdersMenuItems o = (COrdersMenuItems) compoundButton.getTag();
                        // Rows with a negative itemid are not sent; for a saved row, "ON" calls
                        // finish and any other value notfinish, and the list redraws after the
                        // reply.
                        if (o == null || o.itemid < 0) return;
                        if (o.barapply.equals("ON"))
                            o.finish(context, new MyEvents() {
                                @Override
                                public void OnDataChanged(Object sender) {
                                    super.OnDataChanged(sender);
                                    notifyDataSetChanged();
                                }
                            });
                        else
                            o.notfinish(context, new MyEvents() {
                                @Override
                                public void OnDataChanged(Object sender) {
                                    super.OnDataChanged(sender);
                                    notifyDataSetChanged();
                                }
                            });

                    }
                });

            }
            try {
                // Each shown row and guest gets the current order id written into it.
                if (_order != null && a != null) a.orderid = _order.orderid;

            } catch (Exception e) {

            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int section) {
            if (order == null) return 0;
            // A guest without a row list counts as zero rows.
            if (order.guests.get(section).orderItems == null) return 0;
            return order.guests.get(section).orderItems.size();
        }

        @Override
        public Object getGroup(int section) {
            if (order == null) return null;
            return order.guests.get(section);
        }

        @Override
        public int getGroupCount() {
            if (order == null) return 0;
            // With split billing on and three guests this returns 3; with it off it returns 1, so
            // only guests.get(0) is shown.
            return order.isSharebill ? order.guests.size() : 1;
        }

        @Override
        public long getGroupId(int section) {
            return (long) section;
        }

        @Override
        public View getGroupView(int section, boolean b, View convertView, ViewGroup viewGroup) {
            ViewGuestHolder holder;
            CGuestOrders a = (CGuestOrders) getGroup(section);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.zapos_guest_header_cell, null);
                holder = new ViewGuestHolder();
                holder.vContent = convertView.findViewById(R.id.vContent);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbTotals = (TextView) convertView.findViewById(R.id.lbTotals);
                holder.bAddMenu = convertView.findViewById(R.id.bAddMenu);
                holder.bAddGuest = convertView.findViewById(R.id.bAddGuest);
                holder.bDelGuest = convertView.findViewById(R.id.bDelGuest);
                holder.bMore = convertView.findViewById(R.id.bMore);
                holder.imPhoto = convertView.findViewById(R.id.imPhoto);
                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else
                holder = (ViewGuestHolder) convertView.getTag();
            // The header's buttons, name and total are only set up in split-bill mode; otherwise
            // vContent is hidden.
            if (order.isSharebill) {
                holder.bAddGuest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        didTapAddGuest();
                    }
                });
                holder.bAddMenu.setTag(a);
                holder.bAddMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        didTapAddMenuToGuest((CGuestOrders) v.getTag());
                    }
                });
                holder.bDelGuest.setTag(a);
                holder.bDelGuest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        didTapRemoveGuest((CGuestOrders) v.getTag());
                    }
                });
                // The group with a negative guestid is labelled with the order name, plus the
                // table name when there is one; real guests show their own name.
                if (a.guestid < 0) {
                    if (order.getTablename() != null && !order.getTablename().equals(""))
                        holder.lbName.setText(order.ordername + " - " + order.getTablename());
                    else
                        holder.lbName.setText(order.ordername);
                } else
                    holder.lbName.setText(a.guestname);
                // The header total adds sumTotal of each row, which is given the order for its
                // calculation.
                double totals = 0;
                for (COrdersMenuItems o : a.orderItems) {
                    totals += o.sumTotal(order);
                }
                holder.lbTotals.setText(DBAsync.numberFormat(totals));
                // Add-guest only shows on the negative-id group; delete only on real guests while
                // the order has more than two groups; the more button only on real guests.
                holder.bAddGuest.setVisibility(a.guestid < 0 ? View.VISIBLE : View.GONE);
                holder.bDelGuest.setVisibility(a.guestid >= 0 && _order.guests.size() > 2 ? View.VISIBLE : View.GONE);
                holder.bMore.setVisibility(a.guestid >= 0 ? View.VISIBLE : View.GONE);
            }

            holder.vContent.setVisibility(order.isSharebill ? View.VISIBLE : View.GONE);
            a.orderid = _order.orderid;
            return convertView;
        }

        class ViewGuestHolder {
            ViewGroup vContent, bAddMenu, bAddGuest, bDelGuest, bMore, imPhoto;
            TextView lbName, lbTotals;
        }

        class ViewOrderMenuItemHolder {
            ImageView bDel, bEdit, imPhoto;
            Switch swPending;
            TextView lbName, lbComments, lbQty, lbTotal;
        }
    }

    /**
     * Selects the guest whose header was tapped, so addMenuToOrder puts new rows on that guest,
     * then opens the menu list.
     */
    void didTapAddMenuToGuest(CGuestOrders a) {
        _guestOrder = a;
        if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))
            showAddMenu(false);
    }

    /**
     * Adds a guest named from the current group count, so two groups give "Guest 3"; it is added
     * to the local list only after the server saves it.
     */
    void didTapAddGuest() {
        if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA")) {
            final CGuestOrders guest = new CGuestOrders(context);
            guest.guestname = "Guest " + (_order.guests.size() + 1);
            guest.updateAsync(context, _order.orderid, new MyEvents() {
                @Override
                public void OnSaved(Object sender) {
                    super.OnSaved(sender);
                    _order.guests.add(guest);
                    bind(_order);
                    if (delegate != null) delegate.OnDataChanged(_order);
                }
            });
        }
    }

    /**
     * Deletes the guest on the server and then downloads the order again instead of changing the
     * local list.
     */
    void didTapRemoveGuest(final CGuestOrders a) {
        if (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))
            a.deleteAsync(context, _order.orderid, new MyEvents() {
                @Override
                public void OnDeleted(Object sender) {
                    super.OnDeleted(sender);
                    refresh();
                }
            });
    }

    /**
     * Saves one row: a row with a negative itemid is only added to the local order; a saved row
     * goes to the server, and the order is redrawn if reCalPayOnLine returns true.
     */
    void didSaveRequest(Object sender) {
        if (sender instanceof COrdersMenuItems && _order != null) {
            final COrdersMenuItems o = (COrdersMenuItems) sender;
            if (o.itemid < 0) {
                // them moi
                _order.addItem(o, null, false);
                bind(_order);

            } else {
                waitstart();
                MyOrders.getInstance().save(context, o, new MyEvents() {
                    @Override
                    public void OnSaved(Object sender) {
                        super.OnSaved(sender);
                        if (_order.reCalPayOnLine())
                            bind(_order);
                        if (delegate != null) delegate.OnDataChanged(_order);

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
    }

    /**
     * Opens a row for editing on an open order: rows that isEdit rejects go to the number tool,
     * and the others to the row editor, whose callbacks lead back to this view.
     */
    void didEditRequet(Object sender) {
        if (sender instanceof COrdersMenuItems && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {
            COrdersMenuItems menu = (COrdersMenuItems) sender;
            // A row with barapply "SA" and menuitemid -2 is left alone.
            if (menu.barapply.equals("SA") && menu.menuitemid == -2) return;
            if (!menu.isEdit()) {
                CMenuItems m = CMenuItems.getByID(menu.menuitemid);
                if (m != null) {
                    mNumSelectToolsView.setFocusExt(this, true);
                    mNumSelectToolsView.setMenuItem(m);
                }
            } else {
                // The editor is created once; its save, delete and reload requests lead to
                // didSaveRequest, didDeleteRequet and refresh here.
                if (mMyOrderMenuItemEditView == null)
                    mMyOrderMenuItemEditView = new MyOrderMenuItemEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                        @Override
                        public void didSaveRequest(Object sender) {
                            super.didSaveRequest(sender);
                            MyOrderView.this.didSaveRequest(sender);
                        }

                        @Override
                        public void OnDeleted(Object sender) {
                            super.OnDeleted(sender);
                            if (sender instanceof COrdersMenuItems)
                                _order.clear((COrdersMenuItems) sender);
                            bind(_order);
                            if (delegate != null) delegate.OnDataChanged(_order);
                        }

                        @Override
                        public void didDeleteRequet(Object sender) {
                            super.didDeleteRequet(sender);
                            MyOrderView.this.didDeleteRequet(sender);
                        }

                        @Override
                        public void didReloadRequet() {
                            super.didReloadRequet();
                            refresh();
                        }

                        @Override
                        public void OnSaved(Object sender) {
                            super.OnSaved(sender);
                            bind(_order);
                        }
                    });
                mMyOrderMenuItemEditView.setMenu(menu);
                mMyOrderMenuItemEditView.setOrder(_order);
                mMyOrderMenuItemEditView.setFocusExt(this, false);
            }
        }
    }

    MyOrderMenuItemEditView mMyOrderMenuItemEditView = null;

    /**
     * Deletes a row on an open order: an unsaved row is set to quantity 0 and passed back to
     * addItem locally; a saved row needs confirmation and a server delete first.
     */
    void didDeleteRequet(Object sender) {
        if (sender instanceof COrdersMenuItems && (_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"))) {
            final COrdersMenuItems menu = (COrdersMenuItems) sender;
            if (menu.itemid < 0) {
                menu.setQuantity(0);
                _order.addItem(menu, null, true);
                if (mMyAdapterOrderMenu != null) mMyAdapterOrderMenu.notifyDataSetChanged();
                if (delegate != null) delegate.OnDataChanged(_order);
            } else
                new dialog_messagebox(context,
                        context.getString(R.string.zapos_are_you_sure_to_delete_this_item),
                        new MyEvents() {
                            @Override
                            public void OnTap(Object sender, String keycode) {
                                if (keycode.equals("OK")) {
                                    waitstart();
                                    MyOrders.getInstance().delete(context, menu, new MyEvents() {
                                        @Override
                                        public void OnDeleted(Object sender) {
                                            super.OnDeleted(sender);
                                            // The row is cleared locally only after the server
                                            // reports it deleted.
                                            _order.clear(menu);
                                            if (_order.reCalPayOnLine())
                                                bind(_order);
                                            if (delegate != null) delegate.OnDataChanged(_order);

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

        }

    }

    /**
     * Inflates the order layout, keeps its widgets and fills the header from an order; the widgets
     * are public so the outer view can wire them.
     */
    class MyOrderNib {
        public ViewGroup topView, vScreen, vIntro, vMenu, bMenu, bLeft, bExit, vViewOn;
        public ImageView bMenuImg;
        public ViewGroup bEditGuest, bSearchGuest, bPrint, bPrintTicket, bPrintTempBill;
        public ViewGroup vOrderView, vInfoOrder, bPayment, bShareBill;
        public ImageView bIconShare;
        public TextView lbOrderNo, lbOrderStatus, lbGuestName, lbWaiterName, lbSaleOFText, lbSaleOFValue, lbTaxText, lbTaxValue,
                lbTimeText, lbTimeValue, lbTotalsText, lbTotals;
        public EditText tfNote;
        public ViewGroup vHeader, vSaleOF, vTax, vTime, vNote;
        public ViewGroup vTopSearch;
        public ExpandableListView table;
        public ViewGroup vAddM, vQuestionView, bApply, bClearAll, bSaveNote;
        /**
         * The nib's own order reference, set by setOrder and used by the note watcher.
         */
        COrders _order;

        public MyOrderNib(Activity context, ViewGroup view) {
            // The inflated root is stored in the view field mView that the outer view also uses,
            // for its parent and for hiding.
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_layout_myorder_nib, null);
            vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
            vIntro = (ViewGroup) mView.findViewById(R.id.vIntro);
            vMenu = (ViewGroup) mView.findViewById(R.id.vMenu);
            bMenu = (ViewGroup) mView.findViewById(R.id.bMenu);
            bLeft = (ViewGroup) mView.findViewById(R.id.bLeft);
            bExit = (ViewGroup) mView.findViewById(R.id.bExit);
            vViewOn = (ViewGroup) mView.findViewById(R.id.vViewOn);
            bMenuImg = (ImageView) mView.findViewById(R.id.bMenuImg);
            bEditGuest = (ViewGroup) mView.findViewById(R.id.bEditGuest);
            bSearchGuest = (ViewGroup) mView.findViewById(R.id.bSearchGuest);
            bPrint = (ViewGroup) mView.findViewById(R.id.bPrint);
            bPrintTicket = (ViewGroup) mView.findViewById(R.id.bPrintTicket);
            bPrintTempBill = (ViewGroup) mView.findViewById(R.id.bPrintTempBill);
            vOrderView = (ViewGroup) mView.findViewById(R.id.vOrderView);
            vInfoOrder = (ViewGroup) mView.findViewById(R.id.vInfoOrder);
            bPayment = (ViewGroup) mView.findViewById(R.id.bPayment);
            bIconShare = (ImageView) mView.findViewById(R.id.bIconShare);
            bShareBill = (ViewGroup) mView.findViewById(R.id.bShareBill);
            lbOrderNo = (TextView) mView.findViewById(R.id.lbOrderNo);
            lbOrderStatus = (TextView) mView.findViewById(R.id.lbOrderStatus);
            lbGuestName = (TextView) mView.findViewById(R.id.lbGuestName);
            lbWaiterName = (TextView) mView.findViewById(R.id.lbWaiterName);
            lbSaleOFText = (TextView) mView.findViewById(R.id.lbSaleOFText);
            lbSaleOFValue = (TextView) mView.findViewById(R.id.lbSaleOFValue);
            lbTaxText = (TextView) mView.findViewById(R.id.lbTaxText);
            lbTaxValue = (TextView) mView.findViewById(R.id.lbTaxValue);
            lbTimeText = (TextView) mView.findViewById(R.id.lbTimeText);
            lbTimeValue = (TextView) mView.findViewById(R.id.lbTimeValue);
            lbTotalsText = (TextView) mView.findViewById(R.id.lbTotalsText);
            lbTotals = (TextView) mView.findViewById(R.id.lbTotals);
            tfNote = (EditText) mView.findViewById(R.id.tfNote);
            vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);
            vSaleOF = (ViewGroup) mView.findViewById(R.id.vSaleOF);
            vTax = (ViewGroup) mView.findViewById(R.id.vTax);
            vTime = (ViewGroup) mView.findViewById(R.id.vTime);
            vNote = (ViewGroup) mView.findViewById(R.id.vNote);
            vTopSearch = (ViewGroup) mView.findViewById(R.id.vTopSearch);
            table = (ExpandableListView) mView.findViewById(R.id.table);
            vAddM = (ViewGroup) mView.findViewById(R.id.vAddM);
            vQuestionView = (ViewGroup) mView.findViewById(R.id.vQuestionView);
            bApply = (ViewGroup) mView.findViewById(R.id.bApply);
            bClearAll = (ViewGroup) mView.findViewById(R.id.bClearAll);
            bSaveNote = (ViewGroup) mView.findViewById(R.id.bSaveNote);
            tfNote.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each edit copies the note into the order and shows the save button; before
                    // the first order is set the exception is swallowed.
                    try {
                        _order.setDescription(editable.toString());
                        bSaveNote.setVisibility(View.VISIBLE);

                    } catch (Exception e) {

                    }
                }
            });
            // iPad layouts hide the add, search and exit controls.
            if(LoginActivity.isIpad){
                vViewOn.setVisibility(View.GONE);
                vAddM.setVisibility(View.GONE);
                bExit.setVisibility(View.GONE);
            }
            // The intro panel shows until setOrder on the outer view gets an order.
            vIntro.setVisibility(View.VISIBLE);
            vScreen.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lps);
            mView.setClickable(true);
            // The root fills the container, and being clickable it keeps taps from reaching views
            // behind it.
            view.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

        /**
         * Fills the header from order; null leaves it unchanged.
         */
        public void setOrder(COrders order) {
            _order = order;
            if (order != null) {
                // The order number is red for an unsaved order, in colour C1 for "ON" or "NA", and
                // gray otherwise.
                lbOrderNo.setTextColor(order.orderid < 0 ? Color.RED : (_order.orderstatus.equals("ON") || order.orderstatus.equals("NA") ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY)));

                // Shows ordername, or the id when the name is empty; with a table name, name and
                // table are shown together.
                lbOrderNo.setText(!_order.ordername.equals("") ? _order.ordername : "" + _order.orderid);
                if(_order.getTablename() != null && !_order.getTablename().equals("")) lbOrderNo.setText(_order.ordername + " " + _order.getTablename());
                // Status text comes from the string resources opening, paid, cancel and orders for
                // "ON", "OF", "DE" and "NA"; other statuses give an empty string.
                String status = order.orderstatus.equals("ON") ? context.getString(R.string.zapos_opening) :
                        (_order.orderstatus.equals("OF") ? context.getString(R.string.zapos_paid) :
                                _order.orderstatus.equals("DE") ? context.getString(R.string.zapos_cancel) :
                                        _order.orderstatus.equals("NA") ? context.getString(R.string.zapos_orders) : "");
                lbOrderStatus.setText(status);
                lbWaiterName.setText(CWorkers.getWorkerName(_order.workerid));
                lbOrderStatus.setTextColor(lbOrderNo.getTextColors());
                // The name is cleared first and filled when the async customer lookup answers; an
                // order without a customer shows the zapos_flt text.
                if (_order.customerid >= 0) {
                    lbGuestName.setText("");
                    DataCustomers.getInstance().find(context, _order.customerid, new MyEvents(){
                        @Override
                        public void OnSelectChanged(Object sender) {
                            super.OnSelectChanged(sender);
                            if(sender instanceof  CCustomers){
                                CCustomers mCCustomers = (CCustomers) sender;
                                lbGuestName.setText(mCCustomers.getFullname());
                            }
                        }
                    });
                }
                else lbGuestName.setText(context.getString(R.string.zapos_flt));
                // -1 means no sale; an id not found among the sales shows "...". Tax follows the
                // same rule.
                if (_order.saleid != -1) {
                    CSales b = CSales.getByID(_order.saleid);
                    if (b != null) lbSaleOFValue.setText(b.getSalename());
                    else lbSaleOFValue.setText("...");
                } else {
                    lbSaleOFValue.setText(context.getString(R.string.zapos_do_not_apply));
                }
                if (_order.taxid != -1) {
                    CSales b = CSales.getByID(_order.taxid);
                    if (b != null) lbTaxValue.setText(b.getSalename());
                    else lbTaxValue.setText("...");

                } else {
                    lbTaxValue.setText(context.getString(R.string.zapos_do_not_apply));
                }
                lbTimeValue.setText(_order.timeclose);
                // setText fires the note watcher, which shows the save button, so hiding it is
                // done after this line.
                tfNote.setText(_order.getDescription());
                bSaveNote.setVisibility(View.INVISIBLE);
                lbTotals.setText(DBAsync.numberFormat(_order.totalpay));
                // The header menu and printing need a saved order, one whose id is not negative.
                bMenu.setVisibility(_order.orderid < 0 ? View.GONE : View.VISIBLE);
                bPrint.setEnabled(_order.orderid >= 0);
                bPayment.setEnabled(_order.orderid >= 0);
                // vViewOn's enabled state serves as the "order is open" flag for the controls that
                // follow.
                vViewOn.setEnabled(_order.orderstatus.equals("ON") || _order.orderstatus.equals("NA"));
                vSaleOF.setEnabled(vViewOn.isEnabled());
                vTime.setEnabled(vViewOn.isEnabled());
                // This is the final state for payment: open orders only, and only for role 2 or
                // lower.
                bPayment.setEnabled(vViewOn.isEnabled() && MyLogin.getInstance().user.role <= 2);
                bShareBill.setEnabled(vViewOn.isEnabled());
                // Sale, tax and time values are colour C2 when editable and gray when locked.
                lbTimeValue.setTextColor(vTime.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
                lbSaleOFValue.setTextColor(vTime.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
                lbTaxValue.setTextColor(vTime.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_TEXT_COLOR_GRAY));
                // The share icon shows on or off for open orders and a lock otherwise; the menu
                // icon changes the same way.
                bIconShare.setImageResource(bShareBill.isEnabled() ? (_order.isSharebill ? R.drawable.za_icon_share_on : R.drawable.za_icon_share_of) : R.drawable.za_icon_lock);
                bMenuImg.setImageResource(bShareBill.isEnabled() ? R.drawable.za_icon_menu : R.drawable.za_icon_menu_b);
            }
        }

    }

}
