/*
 * Builds the bill-printer settings screen: a scrolling list of printer rows, a detail panel
 * (MyPrinterView) for the selected printer and a general-options panel
 * (MyPrinterGenaralOptionsView). Local printers come from Printer.getPrinters and are held in the
 * printers field, while cloud printers (type 1) sit in the static Printer.printersCloud list and
 * are fetched from ZCloudSV when Refresh is tapped. onReloadData and the refresh callbacks clear
 * and rebuild the rows, choose one printer as the selection and hand it to setPrinter, which
 * updates both panels. The detail panel's save and delete events change the printers list and then
 * call onReloadData, which reads myPrinterView.item, so the detail panel must exist before any
 * reload.
 */
package obronor.com.tools.printer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.DataPrintersBar;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.zapos.common.MyTopBarView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.List;

public class MyPrintersView extends BaseMainView {



    public MyPrintersView(Activity context, ViewGroup screen) {
        super(context);

        // The escaped caption string is upper-cased once here and shown as the screen title.
        this.captionText = "Ca\u0300i \u0111\u0103\u0323t ma\u0301y in ho\u0301a \u0111\u01a1n".toUpperCase();
        // With isDialog false, setFocusExt keeps the header hidden.
        this.isDialog = false;

        this.view = new MyPrintersNib(context, screen);
        this.printers = Printer.getPrinters(context);

        if (myPrinterView == null) {
            // The fields are still null inside the constructor, so this branch always runs and
            // wires the detail panel into the vPrinter container.
            myPrinterView = new MyPrinterView(context, this.view.vPrinter, new MyEvents() {
                @Override
                public void OnDeleted(Object sender) {
                    super.OnDeleted(sender);
                    if (sender != null && sender instanceof Printer) {
                        if (printers != null) {
                            if (printers.indexOf(sender) >= 0) {
                                printers.remove(sender);
                            }
                        }
                    }
                    onReloadData();
                    Printer last = printers != null && printers.size() > 0 ? printers.get(0) : null;
                    setPrinter(last);
                }


                @Override
                public void OnSaved(Object sender) {
                    super.OnSaved(sender);

                    if (sender != null && sender instanceof Printer) {
                        Printer objPrint = (Printer) sender;
                        if (objPrint.type == 1) {
                            // The email is shortened to five characters for the name suffix, e.g.
                            // "abcdefgh" becomes "ABCDE..." and a printer named "P1" becomes
                            // "P1/ABCDE...".
                            String sPrinter = objPrint.email.length() > 5 ? objPrint.email.substring(0, 5) + "..." : objPrint.email;
                            sPrinter = sPrinter.toUpperCase();
                            objPrint.Printername = objPrint.getPrintername() + "/" + sPrinter.toUpperCase();
                            Printer.addPrinterCloud(objPrint);
                        } else {
                            if (printers != null) {
                                if (printers.indexOf(sender) < 0) {
                                    printers.add(objPrint);

                                }
                            }
                        }


                        onReloadData();
                    }
                }
            });
        }

        if (this.mMyTopBarView == null) {
            this.mMyTopBarView = new MyTopBarView(context, new MyEvents() {
                @Override
                public void OnTap(Object sender, String txt) {
                    super.OnTap(sender, txt);

                    // The tap text is parsed as a tab index; text that is not a number makes
                    // Integer.parseInt throw NumberFormatException. Only index 0 is acted on, and
                    // it reopens the general-options panel with no previous view.
                    int k = Integer.parseInt(txt);
                    switch (k) {
                        case 0:
                            if (myMyPrinterGenaralOptionsView != null) {
                                myMyPrinterGenaralOptionsView.prev = null;
                                myMyPrinterGenaralOptionsView.showFaceIn();
                            }
                            break;
                    }
                }

            });
            this.mMyTopBarView.addPage(this.view.tabOptions);
            this.mMyTopBarView.addPage(this.view.tabQRPay);
            this.mMyTopBarView.addPage(this.view.tabLogo);
            this.mMyTopBarView.addPage(this.view.tabFooter);

            this.mMyTopBarView.setFocus(0);

        }
        this.view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPrintersView.this.setUnFocusExt();
            }
        });
        this.view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPrintersView.this.save();
            }
        });
        this.view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPrintersView.this.addNew();
            }
        });

        this.view.bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wait indicator started here is stopped in both onFinish and onError.
                MyPrintersView.this.waitstart();
                ZCloudSV.getInstance().get("printer", "bill", new CallBack() {
                    @Override
                    public void onFinish(Object data) {
                        try {
                            // Any exception from parsing or later steps in this block is shown as
                            // a toast. waitstop still runs because it sits after the catch.
                            DataPrintersBar printersBill = IClass.gson().fromJson(data.toString(), DataPrintersBar.class);
                            String sPrintername = printersBill.email.length() > 5 ? printersBill.email.substring(0, 5) + "..." : printersBill.email;
                            sPrintername = sPrintername.toUpperCase();
                            int i = 0;
                            if (printersBill.installedPrinters != null) {
                                for (Printer obj : printersBill.installedPrinters) {
                                    obj.type = 1;
                                    obj.Printername = obj.Printername + "/" + sPrintername.toUpperCase();
                                    obj.email = printersBill.email;
                                    Printer.addInstalledPrinters(obj);
                                }
                            }

                            // Reloads local storage, then prunes cloud entries. Entries for the
                            // responding account's email are dropped because the response re-adds
                            // them, and entries with a non-empty email but another companyid are
                            // also dropped. The index advances only when nothing was removed, so
                            // no entry is skipped.
                            MyPrintersView.this.printers = Printer.getPrinters(context);
                            if (MyPrintersView.this.printers != null) {
                                i = 0;
                                while (i < MyPrintersView.this.printers.size()) {
                                    Printer obj = MyPrintersView.this.printers.get(i);
                                    if (obj.type == 1 && obj.email.equals(printersBill.email)) {
                                        MyPrintersView.this.printers.remove(obj);
                                    } else if (obj.type == 1 && !"".equals(obj.email)) {
                                        if (obj.companyid != MyLogin.getInstance().company.companyid) {
                                            MyPrintersView.this.printers.remove(obj);
                                        } else
                                            i++;
                                    } else
                                        i++;
                                }
                            }

                            // Starts from the panel's current printer. A null selection, or a
                            // cloud printer whose printerid matches a fresh object, is replaced by
                            // that fresh object, so stale cloud objects are not kept as the
                            // selection.
                            Printer lastSelect = MyPrintersView.this.myPrinterView.item;
                            // Each cloud printer copies the account-level email, print options and
                            // installed-printer list from the response, so setPrinter can show
                            // those options without local storage.
                            for (Printer obj : printersBill.printers) {
                                obj.type = 1;
                                obj.email = printersBill.email;
                                obj.lockafterprintbill = printersBill.lockafterprintbill;
                                obj.intamtinh = printersBill.intamtinh;
                                obj.closeafterprintbill = printersBill.closeafterprintbill;
                                obj.Printername = obj.Printername + "/" + sPrintername.toUpperCase();
                                obj.installedPrinters = printersBill.installedPrinters;
                                Printer.addPrinterCloud(obj);

                                if (lastSelect == null || (lastSelect != null && lastSelect.type == 1 && lastSelect.printerid == obj.printerid))
                                    lastSelect = obj;
                            }

                            MyPrintersView.this.view.scroll.removeAllViews();

                            for (Printer obj : MyPrintersView.this.printers) {
                                // Cloud entries are skipped here because they are drawn from
                                // Printer.printersCloud below.
                                if (obj.type == 1)
                                    continue;
                                MyPrintersView.this.view.scroll.addView(obj.getPrinterView(context, new MyEvents() {
                                    @Override
                                    public void OnSelectChanged(Object sender) {
                                        super.OnSelectChanged(sender);
                                        MyPrintersView.this.setPrinter((Printer) sender);
                                    }
                                }));
                                // If nothing is selected yet, the first row drawn becomes the
                                // selection; after that, only a row with the same printerid takes
                                // it over and gets focus.
                                if (lastSelect == null || (lastSelect != null && lastSelect.printerid == obj.printerid)) {
                                    lastSelect = obj;
                                    obj.focus();
                                }
                            }
                            List<Printer> printersCloud = Printer.printersCloud;
                            if (printersCloud != null) {
                                for (Printer obj : printersCloud) {
                                    // Cloud printers with a negative printerid get no row.
                                    if (obj.printerid >= 0) {
                                        MyPrintersView.this.view.scroll.addView(obj.getPrinterView(context, new MyEvents() {
                                            @Override
                                            public void OnSelectChanged(Object sender) {
                                                super.OnSelectChanged(sender);
                                                MyPrintersView.this.setPrinter((Printer) sender);
                                            }
                                        }));
                                        if (lastSelect == null || (lastSelect != null && lastSelect.printerid == obj.printerid)) {
                                            lastSelect = obj;
                                            obj.focus();
                                        }
                                    }

                                }
                            }

                            MyPrintersView.this.setPrinter(lastSelect);
                        } catch (Exception ex) {
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        MyPrintersView.this.waitstop();
                    }

                    @Override
                    public void onError(Object call, String msg) {
                        // On a failed fetch, all cloud entries (type 1) are removed from the list,
                        // and only local rows are drawn.
                        MyPrintersView.this.printers = Printer.getPrinters(context);
                        if (MyPrintersView.this.printers != null) {
                            int i = 0;
                            while (i < MyPrintersView.this.printers.size()) {
                                Printer obj = MyPrintersView.this.printers.get(i);
                                if (obj.type == 1)
                                    MyPrintersView.this.printers.remove(obj);
                                else
                                    i++;
                            }
                        }

                        // Starting from null makes the first local row the selection; the earlier
                        // selection is not matched by printerid here.
                        Printer lastSelect = null;
                        MyPrintersView.this.view.scroll.removeAllViews();
                        for (Printer obj : MyPrintersView.this.printers) {
                            if (obj.type == 1)
                                continue;
                            MyPrintersView.this.view.scroll.addView(obj.getPrinterView(context, new MyEvents() {
                                @Override
                                public void OnSelectChanged(Object sender) {
                                    super.OnSelectChanged(sender);
                                    MyPrintersView.this.setPrinter((Printer) sender);
                                }
                            }));
                            if (lastSelect == null) {
                                lastSelect = obj;
                                obj.focus();
                            }
                        }

                        MyPrintersView.this.setPrinter(lastSelect);
                        MyPrintersView.this.waitstop();
                    }
                });
            }
        });

    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        if (myMyPrinterGenaralOptionsView == null) {
            myMyPrinterGenaralOptionsView = new MyPrinterGenaralOptionsView(context, this.view.main);
            myMyPrinterGenaralOptionsView.showFaceIn();
        }
        if (this.printers != null) {

            this.view.scroll.removeAllViews();

            Printer lastSelect = MyPrintersView.this.myPrinterView.item;
            for (Printer obj : printers) {
                if (obj.type == 1)
                    continue;
                // Local entries with a negative printerid are hidden, which matches the cloud-row
                // rule below.
                if (obj.printerid < 0)
                    continue;
                this.view.scroll.addView(obj.getPrinterView(context, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object sender) {
                        super.OnSelectChanged(sender);
                        MyPrintersView.this.setPrinter((Printer) sender);
                    }
                }));
                // If the panel had no printer, the first drawn row is selected. Otherwise a row
                // whose printerid equals the current selection's takes focus, and a later match
                // overrides an earlier one.
                if (lastSelect == null || (lastSelect != null && lastSelect.printerid == obj.printerid)) {
                    lastSelect = obj;
                    obj.focus();
                }

            }

            List<Printer> printersCloud = Printer.printersCloud;
            if (printersCloud != null) {
                for (Printer obj : printersCloud) {
                    if (obj.printerid >= 0) {
                        view.scroll.addView(obj.getPrinterView(context, new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object sender) {
                                super.OnSelectChanged(sender);
                                MyPrintersView.this.setPrinter((Printer) sender);
                            }
                        }));

                        if (lastSelect == null || (lastSelect != null && lastSelect.printerid == obj.printerid)) {
                            lastSelect = obj;
                            obj.focus();
                        }
                    }
                }
            }

            this.setPrinter(lastSelect);

        }

    }

    @Override
    public void setFocusExt(BaseView prev, boolean animation) {
        super.setFocusExt(prev, animation);
        // The header is visible only when the screen runs as a dialog.
        this.view.vHeader.setVisibility(this.isDialog ? View.VISIBLE : View.GONE);
    }

    public void save() {

        // Save is delegated only while the detail panel has focus; otherwise the tap does nothing.
        if (this.myPrinterView.isFocus()) {
            this.myPrinterView.save();
        }
    }

    public void addNew() {
        myPrinterView.addNew();
    }

    //region=====*Layout*=====

    class MyPrintersNib {
        ViewGroup scroll;
        ViewGroup main;
        public ViewGroup vHeader;
        ViewGroup bAdd;
        public ViewGroup bSave;
        public ViewGroup bBack;
        ViewGroup bRefresh;
        ViewGroup vPrinter;
        ViewGroup tabOptions;
        ViewGroup tabQRPay;
        ViewGroup tabLogo;
        ViewGroup tabFooter;

        public MyPrintersNib(Activity context, ViewGroup screen) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated root is stored in mView, which the lookups and layout calls below rely
            // on.
            mView = (ViewGroup) mInflater.inflate(R.layout.zapos_layout_printersview_nib, null);

            this.scroll = mView.findViewById(R.id.scroll);
            this.main = mView.findViewById(R.id.main);
            this.vHeader = mView.findViewById(R.id.vHeader);
            this.bAdd = mView.findViewById(R.id.bAdd);
            this.bSave = mView.findViewById(R.id.bSave);
            this.bBack = mView.findViewById(R.id.bBack);
            this.bRefresh = mView.findViewById(R.id.bRefresh);
            this.vPrinter = mView.findViewById(R.id.vPrinter);
            this.tabOptions = mView.findViewById(R.id.tabOptions);
            this.tabQRPay = mView.findViewById(R.id.tabQRPay);
            this.tabLogo = mView.findViewById(R.id.tabLogo);
            this.tabFooter = mView.findViewById(R.id.tabFooter);


            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            mView.setLayoutParams(lparams);

            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);

        }
    }

    //endregion


    void setPrinter(Printer select) {
        if (this.myPrinterView != null) this.myPrinterView.setPrinter(select);
        if (this.myMyPrinterGenaralOptionsView != null) {
            if (select != null) {
                if (select.type == 1) {
                    this.myMyPrinterGenaralOptionsView.setEnabled(false);
                    this.myMyPrinterGenaralOptionsView.setLockAfterPrint(select.lockafterprintbill);
                    this.myMyPrinterGenaralOptionsView.setPrintTemp(select.intamtinh);
                    this.myMyPrinterGenaralOptionsView.setCloseAfterPrint(select.closeafterprintbill);
                } else {
                    this.myMyPrinterGenaralOptionsView.setEnabled(true);
                    this.myMyPrinterGenaralOptionsView.setLockAfterPrint(MyPrinterGenaralOptionsView.isLockAfterPrint(context));
                    this.myMyPrinterGenaralOptionsView.setPrintTemp(MyPrinterGenaralOptionsView.isPrintTemp(context));
                    this.myMyPrinterGenaralOptionsView.setCloseAfterPrint(MyPrinterGenaralOptionsView.isCloseAfterPrint(context));
                }
            } else {
                this.myMyPrinterGenaralOptionsView.setEnabled(false);
                this.myMyPrinterGenaralOptionsView.setLockAfterPrint(MyPrinterGenaralOptionsView.isLockAfterPrint(context));
                this.myMyPrinterGenaralOptionsView.setPrintTemp(MyPrinterGenaralOptionsView.isPrintTemp(context));
                this.myMyPrinterGenaralOptionsView.setCloseAfterPrint(MyPrinterGenaralOptionsView.isCloseAfterPrint(context));
            }
        }
    }

    /**
     * The working list of printers: local entries plus any cloud entries loaded by
     * Printer.getPrinters.
     */
    List<Printer> printers;
    MyPrinterView myPrinterView;
    MyPrinterGenaralOptionsView myMyPrinterGenaralOptionsView;
    MyPrintersNib view;
    MyTopBarView mMyTopBarView;
}
