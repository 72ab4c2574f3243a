/*
 * Lets the user create or edit one bar printer's settings on an Android screen by inflating a
 * form, filling it from a PrinterBar and writing each widget change back into a working copy.
 * setPrinter keeps the given object in item, clones it into itemCopy, and sets which fields are
 * shown and editable from the printer type and the logged-in user's role. The add buttons build
 * new PrinterBar objects (cloud, LAN, USB or paired Bluetooth devices) and route them through
 * setPrinter, mostly followed by an OnSaved call to the delegate. save and delete either post the
 * copy as JSON for cloud printers (type 1) or call the PrinterBar's own save/delete. On success,
 * save copies the edits into item and tells the delegate.
 */
package obronor.com.tools.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.DataPrintersBar;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseBarPrintTypes;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogChoosePapeSizes;
import obronor.com.view.popup.DialogChoosePrinter;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Form controller for a single PrinterBar. All edits go to itemCopy; item is changed only once a
 * save succeeds.
 */
public class MyPrinterBarView extends BaseMainView {
    /**
     * Widget holder built in the constructor. Every handler and setPrinter reach the form through
     * it.
     */
    MyPrinterBarNib view;
    Set<BluetoothDevice> pairedDevices;
    /**
     * The object passed to setPrinter, which the delegate receives on save or delete. It is null
     * while the add panel is shown.
     */
    PrinterBar item = null;
    /**
     * Working clone made by setPrinter. The text watchers, switches, seek bar and popups write
     * into it, and save serialises or saves it. Most listeners assume it is non-null.
     */
    PrinterBar itemCopy = null;
    /**
     * Receives OnSaved and OnDeleted with the printer object. Every call site checks it for null
     * first.
     */
    MyEvents delegate = null;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Created on first use by the choose-menus button and reused on later taps.
     */
    MyChooseMenuForPrinterBarView mMyChooseMenuForPrinterBarView;

    /**
     * Counts a device as a printer when every bit of the 263808 mask is also set in the hash code
     * of its Bluetooth class. Extra bits are ignored.
     */
    boolean isAPrinter(BluetoothDevice device) {
        int deviceclass = device.getBluetoothClass().hashCode();
        return (deviceclass & 263808) == 263808;
    }

    /**
     * Runs on the UI thread through searchBLT, after the Bluetooth button has called waitstart. It
     * lists bonded devices with printers first. With two or more it shows a chooser, with exactly
     * one it uses that device directly, and with none it changes nothing. Any exception is
     * swallowed, and the trailing waitstop still ends the wait.
     */
    void searchPrinterBluetooth() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                // BluetoothAdapter.getDefaultAdapter returns null when the device has no
                // Bluetooth, so the wait ends with no change.
                waitstop();
                return;
            }
            // Ask the user to turn Bluetooth on
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request is fire-and-forget. Bonded devices are read straight after,
                // without waiting for the user's answer.
                context.startActivityForResult(enableBtIntent, 0);
            }
            pairedDevices = mBluetoothAdapter.getBondedDevices();

            // If there are paired devices
            if ((pairedDevices != null) &&
                    (pairedDevices.size() > 0)) {

                // Each entry is created with type 0, so setPrinter later treats it as a Bluetooth
                // printer and shows the device address.
                List<PrinterBar> printerbars = new ArrayList<>();
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    if (isAPrinter(device)) {
                        // The device name becomes the printer name. The BluetoothDevice is kept so
                        // setPrinter can show its hardware address.
                        PrinterBar printerbar = new PrinterBar(context, device.getName(), 0);
                        printerbar.device = device;
                        printerbar.fontsize = 0;
                        printerbars.add(printerbar);
                    }
                }

                // Second pass adds the bonded devices that failed the class test. Printers
                // therefore come first in the list, and other devices can still be picked.
                for (BluetoothDevice device : pairedDevices) {
                    if (isAPrinter(device)) continue;
                    PrinterBar printerbar = new PrinterBar(context, device.getName(), 0);
                    printerbar.device = device;
                    printerbar.fontsize = 0;
                    printerbars.add(printerbar);
                }
                waitstop();

                // Example of the popup position: a button at x=500 that is 120 px wide, with a 200
                // px popup, gives 500+120-200 = 420. The popup's right edge lines up with the
                // button's right edge, and its top sits at the button's bottom.
                if (printerbars.size() > 1) {
                    Point pos = convertToScreenPoint(new Point(0, 0), view.bAddPrinterBLT);
                    int width = (int) (context.getResources().getDimension(R.dimen.dp200));
                    DialogChoosePrinter pr = new DialogChoosePrinter(context, new MyEvents() {
                        @Override
                        public void OnTap(Object context, String name) {
                            // The chooser passes the picked PrinterBar in the context parameter.
                            // Each menu item is linked with -1 before the printer is shown, as the
                            // LAN button also does.
                            PrinterBar printer = (PrinterBar) context;
                            for (CMenuItems item : MyMenus.getInstance().menus) {
                                printer.addMenuID(item.menuitemid, -1);
                            }
                            setPrinter(printer);
                        }
                    }, printerbars, new Point(pos.x + view.bAddPrinterBLT.getMeasuredWidth() - width, pos.y + view.bAddPrinterBLT.getMeasuredHeight()), width);
                    pr.show();
                } else if (printerbars.size() == 1) {
                    // A single candidate skips the chooser. Unlike the LAN and cloud buttons, no
                    // delegate OnSaved call is made here.
                    setPrinter(printerbars.get(0));
                }

            }
        } catch (Exception ignored) {

        }
        // Reached on the normal path and after a swallowed exception, so the wait indicator is
        // cleared either way.
        waitstop();
    }

    /**
     * Posted with a one-second delay by the Bluetooth add button. The outer catch keeps any
     * exception from reaching the Handler's looper.
     */
    Runnable searchBLT = new Runnable() {
        @Override
        public void run() {
            try {
                searchPrinterBluetooth();
            } catch (Exception ignored) {
            }
        }
    };


    /**
     * Inflates the printer form, looks up its widgets and attaches listeners that write into the
     * enclosing itemCopy. It then sets role-based enabling and adds the form to root.
     */
    class MyPrinterBarNib {
        public ViewGroup vInit;
        public ViewGroup vMain;
        public EditText tfPrintName;
        public EditText tfNumCopy;
        public EditText tfLeft;
        public EditText tfRight;
        public TextView lbPagesizeName;
        public ViewGroup vPrintType;
        public TextView lbPrinTypeValue;
        public ViewGroup vPrinterType;
        public TextView lbPrinterType;
        public ViewGroup vPageSize;
        public ViewGroup vFontSize;
        public Switch swAutoPrint15s;
        public Switch swLockmenu;
        public Switch swPrintCancel;
        public Switch swPrintMoving;
        public ImageView icon;
        public ImageView iDel;
        public ViewGroup bDel;
        public ViewGroup bChooseMenus;
        public EditText tfPrinterAddress;
        public TextView lbPrinterAddress;
        public ViewGroup bAddPrinterCloud;
        public ViewGroup bAddPrinterLAN;
        public ViewGroup bAddPrinterUSB;
        public ViewGroup bAddPrinterBLT;
        public SeekBar sbFontSize;

        /**
         * The form is attached to root right away, so building the view also shows it.
         */
        public MyPrinterBarNib(final Activity context, ViewGroup root) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_layout_printerbarview_nib, null);
            vInit = mView.findViewById(R.id.vInit);
            vMain = mView.findViewById(R.id.vMain);
            tfNumCopy = mView.findViewById(R.id.tfNumCopy);
            // These watchers also fire when setPrinter calls setText. That is why setPrinter must
            // assign itemCopy before filling the fields, and why refills store the same values
            // back.
            tfNumCopy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text stores 0 copies, and "12" stores 12. The text is parsed with
                    // Integer.parseInt.
                    if (!s.toString().equals("")) {
                        itemCopy.numcopy = Integer.parseInt(s.toString());
                    } else {
                        itemCopy.numcopy = 0;
                    }
                }
            });
            tfLeft = mView.findViewById(R.id.tfLeft);
            tfLeft.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A value that does not parse keeps the previous margin. For example, typing
                    // "-2" passes through "-", which fails and is ignored, then stores -2.0.
                    // Clearing the field stores 0.
                    if (!s.toString().equals("")) {
                        try {
                            itemCopy.vleft = Double.parseDouble(s.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        itemCopy.vleft = 0;
                    }
                }
            });
            tfRight = mView.findViewById(R.id.tfRight);
            tfRight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().equals("")) {
                        try {
                            itemCopy.vright = Double.parseDouble(s.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        itemCopy.vright = 0;
                    }
                }
            });
            lbPagesizeName = mView.findViewById(R.id.lbPagesizeName);
            vPrintType = mView.findViewById(R.id.vPrintType);
            vPrinterType = mView.findViewById(R.id.vPrinterType);
            lbPrinterAddress = mView.findViewById(R.id.lbPrinterAddress);
            lbPrinterType = mView.findViewById(R.id.lbPrinterType);
            vPageSize = mView.findViewById(R.id.vPageSize);
            vFontSize = mView.findViewById(R.id.vFontSize);
            lbPrinTypeValue = mView.findViewById(R.id.lbPrinTypeValue);
            icon = mView.findViewById(R.id.icon);
            iDel = mView.findViewById(R.id.iDel);
            bDel = mView.findViewById(R.id.bDel);
            bChooseMenus = mView.findViewById(R.id.bChooseMenus);
            bAddPrinterCloud = mView.findViewById(R.id.bAddPrinterCloud);
            bAddPrinterLAN = mView.findViewById(R.id.bAddPrinterLAN);
            bAddPrinterUSB = mView.findViewById(R.id.bAddPrinterUSB);
            bAddPrinterBLT = mView.findViewById(R.id.bAddPrinterBLT);

            tfPrintName = mView.findViewById(R.id.tfPrintName);
            // Which field receives the typed name depends on the copy's current type.
            tfPrintName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Cloud printers keep the edited name as their number
                    if (itemCopy.type==1){
                        itemCopy.PrinterNo = s.toString();
                    }else{
                        itemCopy.Printername = s.toString();
                    }
                }
            });

            tfPrinterAddress = mView.findViewById(R.id.tfPrinterAddress);
            tfPrinterAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a non-empty address refreshes the icon from itemCopy. Clearing the
                    // field stores "" and leaves the icon as it was.
                    if (itemCopy != null) {
                        if (!s.toString().equals("")) {
                            itemCopy.address = s.toString();
                            icon.setImageResource(itemCopy.iconResourceID(context));
                        } else {
                            itemCopy.address = "";
                        }

                    }

                }
            });

            swAutoPrint15s = mView.findViewById(R.id.swAutoPrint15s);
            // The null guard lets the switch change state before any printer has been set.
            swAutoPrint15s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (itemCopy != null) {
                        itemCopy.printerstatus = isChecked;
                    }
                }
            });
            swLockmenu = mView.findViewById(R.id.swLockmenu);
            swLockmenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (itemCopy != null) {
                        itemCopy.lockmenu = b;
                    }
                }
            });
            swPrintCancel = mView.findViewById(R.id.swPrintCancel);
            swPrintCancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (itemCopy != null) {
                        itemCopy.printcancel = b;
                    }

                }
            });
            swPrintMoving = mView.findViewById(R.id.swPrintMoving);
            swPrintMoving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (itemCopy != null) {
                        itemCopy.printmoving = b;
                    }

                }
            });
            sbFontSize = mView.findViewById(R.id.sbFontSize);
            // Limits fontsize values set from the seek bar to 0..20. setPrinter checks against the
            // same maximum.
            sbFontSize.setMax(20);
            sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean b) {
                    // Only user drags are stored. The setProgress call in setPrinter passes false
                    // and so does not write into itemCopy.
                    if (b && itemCopy != null) {
                        itemCopy.fontsize = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) {

                }
            });
            // Roles 0 and 1 may change these switches and delete. Role 2 and higher get disabled
            // controls.
            swAutoPrint15s.setEnabled(MyLogin.getInstance().user.role < 2);
            swLockmenu.setEnabled(MyLogin.getInstance().user.role < 2);
            swPrintCancel.setEnabled(MyLogin.getInstance().user.role < 2);
            swPrintMoving.setEnabled(MyLogin.getInstance().user.role < 2);
            bDel.setEnabled(MyLogin.getInstance().user.role < 2);
            // Shows a lock instead of the delete icon for restricted roles. setPrinter later
            // refines this per printer.
            if (MyLogin.getInstance().user.role >= 2) {
                iDel.setImageResource(R.drawable.za_icon_lock);
            }
            // The form fills its parent.
            RelativeLayout.LayoutParams _lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(_lp);
            // A clickable root consumes touches, so taps on empty parts of the form do not reach
            // views beneath it in root.
            mView.setClickable(true);

            root.addView(mView);
            ZScreen.applyScreenSize(mView);

        }

    }

    /**
     * Builds the form and wires every button. Nothing is shown in the fields until setPrinter or
     * addNew is called.
     */
    public MyPrinterBarView(final Activity context, ViewGroup root, MyEvents _delegate) {
        super(context);
        delegate = _delegate;

        view = new MyPrinterBarNib(context, root);
        // Delete button. A printerid of -1 marks a printer never stored, so it is dropped without
        // asking. Stored printers need confirmation first.
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCopy != null) {
                    // For an unsaved entry only the copy is cleared. The delegate gets the
                    // original item so it can remove it from its own list.
                    if (itemCopy.printerid == -1) {
                        itemCopy = null;
                        if (delegate != null) {
                            delegate.OnDeleted(item);
                        }
                    } else {
                        String mess = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                        MyEvents evt = new MyEvents() {
                            @Override
                            public void OnTap(Object context, String name) {
                                // delete() runs only when the message box reports "OK".
                                if (name.equals("OK")) {
                                    delete();
                                }
                            }
                        };
                        dialog_messagebox dlg = new dialog_messagebox(context, mess, evt);
                        dlg.show();
                    }

                }
            }
        });

        // Cloud add. If a list of installed cloud printers is already cached, a chooser is shown.
        // Otherwise the printer list is requested from the server and a toast is shown.
        view.bAddPrinterCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Printer.installedPrintersCloud != null && Printer.installedPrintersCloud.size() > 0) {
                    Point pos = convertToScreenPoint(new Point(0, 0), view);
                    int width = (int) (context.getResources().getDimension(R.dimen.dp200));
                    // The cloud chooser passes the picked Printer in the context parameter.
                    DialogChoosePrinter pr = new DialogChoosePrinter(context, Printer.installedPrintersCloud, new Point(pos.x + view.getMeasuredWidth() - width, pos.y + view.getMeasuredHeight()), width, new MyEvents() {
                        @Override
                        public void OnTap(Object context, String name) {
                            Printer printer = (Printer) context;
                            // Type 1 marks a cloud printer. Its email is kept because save and
                            // delete post with it.
                            PrinterBar bar = new PrinterBar(MyPrinterBarView.this.context, "", 1);
                            bar.email = printer.email;
                            // -1 makes save() assign a fresh id through DBAsync.InitID and lets
                            // bDel drop the entry without confirmation.
                            bar.printerid = -1;
                            bar.Printername = printer.getPrintername();
                            // PrinterNo starts equal to the printer name. setPrinter shows it in
                            // tfPrintName for cloud printers.
                            bar.PrinterNo = bar.Printername;
                            setPrinter(bar);
                            // The delegate hears OnSaved as soon as the entry is created, before
                            // anything is posted. The post happens only when save() is called.
                            if (delegate != null) {
                                delegate.OnSaved(bar);
                            }
                        }
                    });
                    pr.show();
                } else {
                    // The "printer","bar" request result is parsed as DataPrintersBar. onError
                    // ignores failures, so a failed request leaves only the toast below.
                    ZCloudSV.getInstance().get("printer", "bar", new CallBack() {
                        @Override
                        public void onFinish(Object result) {
                            try {
                                Gson gson = IClass.gson();
                                DataPrintersBar data = gson.fromJson(result.toString(), DataPrintersBar.class);
                                String email_shortname = (data.email.length() > 5 ? data.email.substring(0, 5) + "..." : data.email).toUpperCase();
                                if (data.installedPrinters != null) {
                                    for (Printer set : data.installedPrinters) {
                                        set.type = 1;
                                        set.Printername = set.Printername + "/" + email_shortname;
                                        set.email = data.email;
                                        Printer.addInstalledPrinters(set);
                                    }
                                }
                            } catch (Exception err) {
                                // Any parse or null error in the response ends in a toast with the
                                // exception message. Printers already added before the failure
                                // stay added.
                                Toast.makeText(context, err.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Object context, String error) {

                        }
                    });

                    // Shown immediately after the request is sent, without waiting for its result.
                    Toast.makeText(context, "Vui lo\u0300ng m\u01a1\u0309 ZaPOS tr\u00ean ma\u0301y ti\u0301nh co\u0301 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i ma\u0301y in va\u0300 th\u01b0\u0309 la\u0323i!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // LAN add. It creates a type 2 printer with the placeholder name "NAME", links every menu
        // item with -1 and reports it as saved.
        view.bAddPrinterLAN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrinterBar bar = new PrinterBar(context, "NAME", 2);
                for (CMenuItems item : MyMenus.getInstance().menus) {
                    bar.addMenuID(item.menuitemid, -1);
                }
                setPrinter(bar);
                if (delegate != null) {
                    delegate.OnSaved(bar);
                }
            }
        });

        // USB add. It creates a type 3 printer. When the activity reports USB printers, the first
        // one is used as both name and address. Otherwise the placeholder "NAME" stays.
        view.bAddPrinterUSB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrinterBar bar = new PrinterBar(context, "NAME", 3);
                List<String> list = LoginActivity.getIntance().getUsbPrinterList();
                if(list!=null&&list.size()>0) {
                    bar.Printername = list.get(0);
                    bar.address = list.get(0);

                }
                setPrinter(bar);
                if (delegate != null) {
                    delegate.OnSaved(bar);
                }
            }
        });
        // Tapping the address label picks a value from a popup. The branch is chosen by item.type,
        // the type the printer had when set, not by later edits to itemCopy.type.
        view.lbPrinterAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cloud printers can be re-pointed only by role 0, and only when
                // Printer.printersCloud is not null. The picked name goes into Printername, while
                // PrinterNo is left unchanged.
                if (item.type == 1) {
                    if (Printer.printersCloud != null && MyLogin.getInstance().user.role == 0) {
                        Point pos = convertToScreenPoint(new Point(0, 0), MyPrinterBarView.this.view.lbPrinterAddress);
                        // Unlike the chooser widths in the add handlers, this width is multiplied
                        // by ZScreen.zScale.
                        int width = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp200));
                        DialogChoosePrinter pr = new DialogChoosePrinter(context, Printer.printersCloud, new Point(pos.x + MyPrinterBarView.this.view.lbPrinterAddress.getMeasuredWidth() - width, pos.y + MyPrinterBarView.this.view.lbPrinterAddress.getMeasuredHeight()), width, new MyEvents() {
                            @Override
                            public void OnTap(Object context, String name) {
                                Printer printer = (Printer) context;
                                MyPrinterBarView.this.view.lbPrinterAddress.setText(printer.getPrintername());
                                itemCopy.Printername = printer.getPrintername();
                            }
                        });
                        pr.show();
                    }
                } else {

                    // Other types pick from the activity's USB device list, with item height dp45
                    // (scaled) and 5 as the last numeric popup argument.
                    List<String> list = LoginActivity.getIntance().getUsbDeviceList();
                    Point pos = convertToScreenPoint(new Point(0, 0), MyPrinterBarView.this.view.lbPrinterAddress);
                    int width = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp200));
                    DialogChooseMenuPopup pr = new DialogChooseMenuPopup(context, list, new Point(pos.x + MyPrinterBarView.this.view.lbPrinterAddress.getMeasuredWidth() - width, pos.y + MyPrinterBarView.this.view.lbPrinterAddress.getMeasuredHeight()), width, (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp45)), 5, new MyEvents() {
                        @Override
                        public void OnTap(Object context, String name) {
                            MyPrinterBarView.this.view.lbPrinterAddress.setText(name);
                            itemCopy.address = name;
                            // A device choice also becomes the name when the name is still empty
                            // or the "NAME" placeholder. Setting tfPrintName then runs its
                            // watcher, which stores the name again.
                            if(itemCopy.Printername.equals("") || itemCopy.Printername.equals("NAME")) {
                                itemCopy.Printername = itemCopy.address;
                                MyPrinterBarView.this.view.tfPrintName.setText(itemCopy.Printername);
                            }
                        }
                    });
                    pr.show();

                }
            }
        });
        // Bluetooth add. It starts the wait indicator, then runs searchBLT one second later.
        view.bAddPrinterBLT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitstart();
                // Handler() binds to the looper of the thread running onClick, so the search runs
                // on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(searchBLT, 1000);

            }
        });

        // Page size can be changed for any non-cloud printer. For cloud printers only role 0 may
        // change it.
        view.vPageSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCopy != null && (itemCopy.type != 1 || MyLogin.getInstance().user.role == 0)) {
                    Point pos = convertToScreenPoint(new Point(0, 0), MyPrinterBarView.this.view.vPageSize);
                    int width = (int) (context.getResources().getDimension(R.dimen.dp200));
                    DialogChoosePapeSizes pr = new DialogChoosePapeSizes(context, new Point(pos.x + MyPrinterBarView.this.view.vPageSize.getMeasuredWidth() - width, pos.y + MyPrinterBarView.this.view.vPageSize.getMeasuredHeight()), width, new MyEvents() {
                        @Override
                        public void OnTap(Object context, String name) {
                            super.OnTap(context, name);
                            MyPrinterBarView.this.view.lbPagesizeName.setText((String) context);
                            // The popup's OnTap passes the page name as context and the numeric
                            // size as name. Both are stored so setPrinter can show PageName for
                            // cloud printers and getPaperName(pagesize) for the others.
                            itemCopy.pagesize = Integer.parseInt(name);
                            itemCopy.PageName = (String) context;
                        }

                        // Moving the selection only previews the name on the label. itemCopy
                        // changes only in OnTap.
                        @Override
                        public void OnSelectChanged(Object context) {
                            super.OnSelectChanged(context);
                            MyPrinterBarView.this.view.lbPagesizeName.setText((String) context);
                        }
                    });
                    pr.show();
                }
            }
        });
        view.vPrintType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCopy != null) {
                    Point pos = convertToScreenPoint(new Point(0, 0), MyPrinterBarView.this.view.vPrintType);
                    int width = (int) (context.getResources().getDimension(R.dimen.dp200));
                    // Print-type chooser. OnTap's context is the display label and name is the
                    // numeric style id.
                    DialogChooseBarPrintTypes pr = new DialogChooseBarPrintTypes(context, new Point(pos.x + MyPrinterBarView.this.view.vPrintType.getMeasuredWidth() - width, pos.y + MyPrinterBarView.this.view.vPrintType.getMeasuredHeight()), width, new MyEvents() {
                        @Override
                        public void OnTap(Object context, String name) {
                            super.OnTap(context, name);
                            MyPrinterBarView.this.view.lbPrinTypeValue.setText((String) context);
                            // The stored number is what setPrinter later turns back into a label
                            // with DialogChooseBarPrintTypes.getStyleName.
                            itemCopy.printtype = Integer.parseInt(name);
                        }
                    });
                    pr.show();
                }
            }
        });
        // Printer-type chooser for types 3..6. The labels here match the ones setPrinter shows in
        // its default branch.
        view.vPrinterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCopy != null) {
                    // List order sets the type. For example, position 1 "Label printer" gives type
                    // 4, which setPrinter labels "Label printer".
                    List<String> list = new ArrayList<String>();
                    list.add("Thermal printer");
                    list.add("Label printer");
                    list.add("Mobile printer");
                    list.add("EPSON printer");
                    Point pos = convertToScreenPoint(new Point(0, 0), MyPrinterBarView.this.view.vPrinterType);
                    int width = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp200));
                    DialogChooseMenuPopup pr = new DialogChooseMenuPopup(context, list, new Point(pos.x + MyPrinterBarView.this.view.vPrinterType.getMeasuredWidth() - width, pos.y + MyPrinterBarView.this.view.vPrinterType.getMeasuredHeight()), width, (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp45)), 5, new MyEvents() {
                        @Override
                        public void OnTap(Object context, String name) {
                            // The popup passes the tapped ItemView as context and its text as
                            // name.
                            ItemView item = (ItemView) context;
                            MyPrinterBarView.this.view.lbPrinterType.setText(name);
                            // list positions map to printer types 3..6
                            itemCopy.type = item.id + 3;
                        }
                    });
                    pr.show();
                }
            }
        });
        // Opens the menu picker for itemCopy, so menu links chosen there become part of the
        // unsaved copy.
        view.bChooseMenus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCopy != null) {
                    if (mMyChooseMenuForPrinterBarView == null) {
                        mMyChooseMenuForPrinterBarView = new MyChooseMenuForPrinterBarView(context, ZScreen.getInstance().getPopup());
                    }
                    // The picker is given the copy, not item, so its changes are kept only when
                    // save succeeds.
                    mMyChooseMenuForPrinterBarView.setPrinter(itemCopy);
                    mMyChooseMenuForPrinterBarView.setFocusExt(MyPrinterBarView.this, true);

                }
            }
        });
    }

    /**
     * Saves a non-cloud printer through PrinterBar.save. It is posted with a one-second delay by
     * save(), which has already started the wait indicator.
     */
    Runnable doSave = new Runnable() {
        @Override
        public void run() {
            try {
                // An empty name skips the save entirely.
                if (itemCopy != null && !itemCopy.Printername.equals("")) {
                    itemCopy.save(context, new MyEvents() {
                        @Override
                        public void OnSaved(Object context) {
                            // Only after a successful save are the edits copied into the original
                            // object, which the delegate then receives.
                            item.replaceBy(itemCopy);
                            if (delegate != null) {
                                delegate.OnSaved(item);
                            }
                            // When auto-print is switched on, printing is triggered right after
                            // saving, through MyOrders.doPrintTicket.
                            if (item.printerstatus) {
                                MyOrders.getInstance().doPrintTicket();
                            }

                            waitstop();
                        }

                        @Override
                        public void OnFail(Object context) {
                            // A failed save keeps both item and itemCopy as they were, so the user
                            // can retry with the same edits.
                            waitstop();
                            Until.showToast(MyPrinterBarView.this.context, MyPrinterBarView.this.context.getString(R.string.zapos_failure__please_do_it_again));
                        }
                    });
                }

            } catch (Exception ignored) {
                // Exceptions thrown while starting the save also clear the wait indicator.
                waitstop();
            }

        }
    };

    /**
     * Shows a printer, or the add panel when null. The panels vInit and vMain are exchanged by
     * visibility, and the cloud add button is enabled by role in both cases.
     */
    public void setPrinter(PrinterBar _item) {

        item = _item;
        // Null keeps itemCopy as it was. Only the visible panel and the menu button colour change.
        if (_item == null) {
            view.vInit.setVisibility(View.VISIBLE);
            view.vMain.setVisibility(View.GONE);
            view.bChooseMenus.setBackgroundResource(R.drawable.za_rounded_corner_all_lgray);
        } else {
            view.vInit.setVisibility(View.GONE);
            view.vMain.setVisibility(View.VISIBLE);
            // The copy must exist before the setText calls below, because each of them fires a
            // watcher that writes into itemCopy.
            itemCopy = new PrinterBar(_item);
            // Non-cloud printers show their name. Cloud printers get their PrinterNo in case 1
            // instead.
            if(itemCopy.type != 1) {
                view.tfPrintName.setText(itemCopy.getPrintername());
                // Puts the cursor at the end of the filled text.
                int pos = view.tfPrintName.getText().length();
                view.tfPrintName.setSelection(pos);
            }
            view.tfNumCopy.setText(itemCopy.numcopy + "");
            int pos = view.tfNumCopy.getText().length();
            view.tfNumCopy.setSelection(pos);
            // Appending "" turns the value into text for the field and the label.
            view.tfPrinterAddress.setText(itemCopy.address + "");
            pos = view.tfPrinterAddress.getText().length();
            view.tfPrinterAddress.setSelection(pos);
            view.lbPrinterAddress.setText(itemCopy.address + "");
            // Margins appear in Java's double form, so 0 shows as "0.0" and parses back to 0.0.
            view.tfLeft.setText(itemCopy.vleft + "");
            view.tfRight.setText(itemCopy.vright + "");
            // Page size and print type labels are looked up from their stored numbers.
            view.lbPagesizeName.setText(DialogChoosePapeSizes.getPaperName(itemCopy.pagesize));
            view.lbPrinTypeValue.setText(DialogChooseBarPrintTypes.getStyleName(itemCopy.printtype));
            // Sets visibility and editability by type: -1 and 0 are fixed-name device printers, 1
            // is cloud, 2 is LAN with an editable address, and everything else is 3..6.
            // vPrinterType is hidden in every branch.
            switch (itemCopy.type) {
                case -1:
                case 0: {
                    view.tfPrintName.setEnabled(false);
                    view.tfNumCopy.setEnabled(true);
                    view.tfLeft.setEnabled(true);
                    view.tfRight.setEnabled(true);
                    view.lbPagesizeName.setEnabled(true);
                    view.tfPrinterAddress.setEnabled(false);
                    view.tfPrinterAddress.setVisibility(View.VISIBLE);
                    view.lbPrinterAddress.setVisibility(View.GONE);
                    view.vPrinterType.setVisibility(View.GONE);
                    // The device's hardware address replaces the stored one. The watcher copies it
                    // into itemCopy.address even though the field is disabled.
                    if (itemCopy.device != null) {
                        view.tfPrinterAddress.setText(itemCopy.device.getAddress());
                    }
                    view.sbFontSize.setEnabled(true);
                    break;
                }
                // Cloud printers: the name field holds PrinterNo and the address label holds the
                // printer name. Only role 0 may edit them, and font size cannot be changed.
                case 1: {

                    // Setting this text runs the name watcher, which stores the same text back
                    // into PrinterNo because the type is 1.
                    view.tfPrintName.setText(itemCopy.PrinterNo);
                    pos = view.tfPrintName.getText().length();
                    view.tfPrintName.setSelection(pos);
                    view.lbPrinterAddress.setText(itemCopy.getPrintername());
                    view.lbPagesizeName.setText(itemCopy.PageName);

                    // Role 0 alone may edit a cloud printer's fields.
                    view.tfPrintName.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.tfNumCopy.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.tfLeft.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.tfRight.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.lbPrinterAddress.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.lbPagesizeName.setEnabled(MyLogin.getInstance().user.role == 0);

                    view.tfPrinterAddress.setEnabled(false);
                    view.tfPrinterAddress.setVisibility(View.GONE);
                    view.lbPrinterAddress.setVisibility(View.VISIBLE);
                    view.vPrinterType.setVisibility(View.GONE);
                    view.sbFontSize.setEnabled(false);
                    break;
                }
                // LAN printers: role 0 edits the name, copies, margins and page size, while any
                // role may edit the typed address.
                case 2: {
                    view.tfPrintName.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.tfNumCopy.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.tfLeft.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.tfRight.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.lbPrinterAddress.setEnabled(MyLogin.getInstance().user.role == 0);
                    view.lbPagesizeName.setEnabled(MyLogin.getInstance().user.role == 0);


                    view.tfPrinterAddress.setEnabled(true);
                    view.tfPrinterAddress.setVisibility(View.VISIBLE);
                    view.lbPrinterAddress.setVisibility(View.GONE);
                    view.vPrinterType.setVisibility(View.GONE);
                    view.sbFontSize.setEnabled(true);
                    break;
                }
                // Types 3..6 use the address label (picked from the USB list) instead of the text
                // field. Other unknown types get no printer-type label.
                default:
                    view.tfPrintName.setEnabled(true);
                    view.tfNumCopy.setEnabled(true);
                    view.tfLeft.setEnabled(true);
                    view.tfRight.setEnabled(true);
                    view.lbPagesizeName.setEnabled(true);
                    view.tfPrinterAddress.setEnabled(false);
                    view.tfPrinterAddress.setVisibility(View.GONE);
                    view.lbPrinterAddress.setVisibility(View.VISIBLE);
                    view.vPrinterType.setVisibility(View.GONE);
                    view.sbFontSize.setEnabled(true);
                    // Shows the printer kind matching the chooser order.
                    switch (itemCopy.type){
                        case 3:{
                            view.lbPrinterType.setText("Thermal printer");
                            break;
                        }
                        case 4:{
                            view.lbPrinterType.setText("Label printer");
                            break;
                        }
                        case 5:{
                            view.lbPrinterType.setText("Mobile printer");
                            break;
                        }
                        case 6:{
                            view.lbPrinterType.setText("EPSON printer");
                            break;
                        }
                    }
                    break;
            }
            // Greys out the text of disabled fields so locked values look read-only.
            view.tfPrintName.setTextColor(view.tfPrintName.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.tfNumCopy.setTextColor(view.tfNumCopy.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.tfLeft.setTextColor(view.tfLeft.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.tfRight.setTextColor(view.tfRight.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.lbPrinterAddress.setTextColor(view.lbPrinterAddress.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.lbPagesizeName.setTextColor(view.lbPagesizeName.isEnabled() ? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2) : context.getResources().getColor(R.color.ZA_COLOR_GRAY));

            // setChecked fires the switch listeners, which store the same values back into
            // itemCopy.
            view.swAutoPrint15s.setChecked(itemCopy.printerstatus);
            view.swLockmenu.setChecked(itemCopy.lockmenu);
            view.swPrintCancel.setChecked(itemCopy.printcancel);
            view.swPrintMoving.setChecked(itemCopy.printmoving);
            // Only a font size within 0..20 moves the seek bar. For example, 25 leaves the bar
            // where it was, while itemCopy keeps 25 until the user drags.
            if (item.fontsize >= 0 && item.fontsize <= view.sbFontSize.getMax()) {
                view.sbFontSize.setProgress(item.fontsize);
            }
            view.bChooseMenus.setBackgroundResource(R.drawable.za_rounded_corner_all_green);
            // Unsaved printers (negative id) can always be removed. Stored ones only by roles 0
            // and 1, which is matched by the lock icon below.
            view.bDel.setEnabled(itemCopy.printerid < 0 || MyLogin.getInstance().user.role < 2);
            // The lock icon replaces the remove icon exactly when deletion is disabled.
            view.iDel.setImageResource(itemCopy.printerid >= 0 && MyLogin.getInstance().user.role >= 2 ? R.drawable.za_icon_lock : R.drawable.za_icon_remove);
            view.icon.setImageResource(itemCopy.iconResourceID(context));

        }
        // Only roles below 2 may add cloud printers.
        view.bAddPrinterCloud.setEnabled(MyLogin.getInstance().user.role < 2);
        view.bAddPrinterCloud.setBackgroundResource(view.bAddPrinterCloud.isEnabled() ? R.drawable.za_rounded_corner_all_blue : R.drawable.za_rounded_corner_all_gray);
    }

    /**
     * Saves itemCopy if it has a non-empty name. Cloud printers are posted as JSON, and all other
     * types go through doSave after a one-second delay.
     */
    public void save() {
        if (itemCopy != null && !itemCopy.Printername.equals("")) {
            // Cloud printers are posted to "tblPrinters" under their account email instead of
            // using PrinterBar.save.
            if (itemCopy.type == 1) {
                if (itemCopy.printerid < 0) {
                    // A new cloud printer gets its id here, before serialising, so the posted JSON
                    // carries it.
                    itemCopy.printerid = DBAsync.InitID();
                }
                waitstart();
                // On success the edits replace item's values and the delegate hears OnSaved.
                // Unlike doSave, no ticket print is triggered.
                MyLogin.getInstance().doPost("tblPrinters", itemCopy.email, itemCopy.toJSONString(), new CallBack() {
                    @Override
                    public void onFinish(Object context) {
                        waitstop();

                        item.replaceBy(itemCopy);
                        if (delegate != null) {
                            delegate.OnSaved(item);
                        }

                    }

                    @Override
                    public void onError(Object context, String error) {
                        waitstop();
                        // The error code "x" means a network failure and "er" means invalid data.
                        // Other codes end the wait without a message.
                        if (error != null && error.equals("x")) {
                            Toast.makeText(MyPrinterBarView.this.context, MyPrinterBarView.this.context.getString(R.string.zapos_error_please_check_your_network_connection_), Toast.LENGTH_LONG).show();
                        }
                        if (error != null && error.equals("er")) {
                            Toast.makeText(MyPrinterBarView.this.context, MyPrinterBarView.this.context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {

                // The wait indicator stays on until doSave's callbacks call waitstop.
                waitstart();
                Handler handler = new Handler();
                handler.postDelayed(doSave, 1000);
            }
        }

    }

    /**
     * Deletes the current printer. It assumes itemCopy is set, which the bDel handler checks
     * before calling. Cloud printers are marked deleted by posting; the others use
     * PrinterBar.delete.
     */
    public void delete() {
        if (itemCopy.type == 1) {
            waitstart();
            // The status is set before toJSONString, so the posted record carries the deleted
            // mark.
            itemCopy.status = "DE";
            MyLogin.getInstance().doPost("tblPrinters", itemCopy.email, itemCopy.toJSONString(), new CallBack() {
                @Override
                public void onFinish(Object context) {
                    waitstop();
                    // item is marked only after the server accepts, then the delegate removes it.
                    item.status = "DE";
                    if (delegate != null) {
                        delegate.OnDeleted(item);
                    }

                }

                @Override
                public void onError(Object context, String error) {
                    waitstop();
                    // On failure the copy goes back to "ON", so a later save does not post it as
                    // deleted.
                    itemCopy.status = "ON";
                    if (error != null && error.equals("x")) {
                        Toast.makeText(MyPrinterBarView.this.context, MyPrinterBarView.this.context.getString(R.string.zapos_error_please_check_your_network_connection_), Toast.LENGTH_LONG).show();
                    }
                    if (error != null && error.equals("er")) {
                        Toast.makeText(MyPrinterBarView.this.context, MyPrinterBarView.this.context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // Non-cloud delete. On success the copy is dropped and the delegate gets the original
            // item. On failure both stay so the user can retry.
            itemCopy.delete(context, new MyEvents() {
                @Override
                public void OnFail(Object context) {
                    Until.showToast(MyPrinterBarView.this.context, MyPrinterBarView.this.context.getString(R.string.zapos_failure__please_do_it_again));
                }

                @Override
                public void OnDeleted(Object context) {
                    // Clearing the copy makes the bDel handler and the guarded listeners ignore
                    // the form afterwards.
                    itemCopy = null;
                    if (delegate != null) {
                        delegate.OnDeleted(item);
                    }
                }
            });
        }
    }

    /**
     * Shows the add panel by passing null to setPrinter. itemCopy is left as it was.
     */
    public void addNew() {
        setPrinter(null);
    }

}
