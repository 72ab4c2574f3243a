/*
 * Lists the PrinterBar entries as selectable rows and edits the selected one in an embedded
 * MyPrinterBarView. The list comes from PrinterBar.getPrinters. The editor's delete and save
 * events update that list and call onReloadData, which rebuilds the rows and refocuses the printer
 * the editor is showing. The refresh button fetches printer/bar data from ZCloudSV. It marks the
 * returned entries with type 1 and the account email, drops stale type-1 entries from the local
 * list and merges the fresh ones in. If the request fails, it drops every type-1 entry instead.
 * The save, add and back buttons delegate to the editor or to the base view.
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

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.List;

public class MyPrintersBarView extends BaseMainView {

    MyPrintersBarNib view;
    MyPrinterBarView myPrinterBarView;
    /**
     * Working copy of the rows. It is replaced wholesale on each reload or refresh, so changes
     * made to it last only until the next PrinterBar.getPrinters call.
     */
    List<PrinterBar> printers;

    public MyPrintersBarView(final Activity context, ViewGroup screen) {
        super(context);

        isDialog = false;
        captionText = "Ca\u0300i \u0111\u0103\u0323t ma\u0301y in phi\u00ea\u0301u".toUpperCase();

        view = new MyPrintersBarNib(context, screen);
        printers = PrinterBar.getPrinters(context);
        if (myPrinterBarView == null) {
            myPrinterBarView = new MyPrinterBarView(context, view.vPrinter, new MyEvents() {
                @Override
                public void OnDeleted(Object obj) {
                    super.OnDeleted(obj);
                    // Matching uses equals through indexOf and remove. A deleted object that is
                    // not in the list is ignored, and the selection step below still runs.
                    if (obj != null && obj instanceof PrinterBar && printers != null && printers.indexOf(obj) >= 0) {
                        printers.remove(obj);
                    }
                    // The editor moves to the first remaining printer, or is cleared when none is
                    // left. onReloadData then refocuses whatever the editor now holds.
                    if (printers == null || printers.size() == 0) {
                        myPrinterBarView.setPrinter(null);
                    } else {
                        myPrinterBarView.setPrinter(printers.get(0));
                    }
                    onReloadData();
                }

                @Override
                public void OnSaved(Object obj) {
                    super.OnSaved(obj);
                    // A null or non-PrinterBar save is ignored entirely, without even a reload.
                    if (obj != null && obj instanceof PrinterBar) {
                        PrinterBar item = (PrinterBar) obj;
                        // A printer not already in the list is added (indexOf matches by equals);
                        // the rows are rebuilt either way, so a saved name shows at once.
                        if (printers != null && printers.indexOf(item) < 0) {
                            printers.add(item);
                        }
                        onReloadData();
                    }
                }
            });
        }

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNew();
            }
        });
        view.bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is paired with a waitstop at the end of both onFinish and onError, so the
                // wait state ends whether the request succeeds, fails or throws while parsing.
                waitstart();
                ZCloudSV.getInstance().get("printer", "bar", new CallBack() {
                    @Override
                    public void onFinish(Object cm) {
                        try {
                            Gson g = IClass.gson();
                            DataPrintersBar printersbar = g.fromJson(cm.toString(), DataPrintersBar.class);
                            // short account tag appended to the printer names
                            String cm3 = printersbar.email;
                            if (printersbar.email.length() > 5) {
                                cm3 = printersbar.email.substring(0, 5) + "...";
                            }
                            cm3 = cm3.toUpperCase();

                            if (printersbar.installedPrinters != null) {
                                // Each installed printer gets the same tag and account and is
                                // registered through Printer.addInstalledPrinters. Every fetched
                                // bar below is then given this same list.
                                for (Printer item : printersbar.installedPrinters) {
                                    item.type = 1;
                                    item.Printername = item.Printername + "/" + cm3;
                                    item.email = printersbar.email;
                                    Printer.addInstalledPrinters(item);
                                }
                            }

                            printers = PrinterBar.getPrinters(context);
                            if (printers != null) {
                                // Drops type-1 entries of this account, since fresh copies are
                                // appended below, and type-1 entries of any company other than the
                                // logged-in one. The index advances only when nothing is removed,
                                // because remove shifts later items down. For [A type 1 with the
                                // same email, B type 0], A goes, B moves to index 0 and is checked
                                // next.
                                int i = 0;
                                while (i < printers.size()) {
                                    PrinterBar printerBar = printers.get(i);
                                    if (printerBar.type == 1 && printerBar.email.equals(printersbar.email)) {
                                        printers.remove(printerBar);
                                    } else if (printerBar.type == 1 && printerBar.companyid != MyLogin.getInstance().company.companyid) {
                                        printers.remove(printerBar);
                                    } else {
                                        i++;
                                    }
                                }
                            }
                            // Starts from the printer the editor already shows. If that is a
                            // type-1 printer whose printerid matches a fetched one, it is swapped
                            // for the fresh object; an empty editor takes the first fetched bar.
                            // Because && binds tighter than ||, the test reads: null, OR (type 1
                            // AND same id).
                            PrinterBar firstItem = myPrinterBarView.item;
                            for (PrinterBar item : printersbar.printerBars) {
                                item.type = 1;
                                item.email = printersbar.email;
                                item.Printername = item.Printername + "/" + cm3.toUpperCase();
                                item.installedPrinters = printersbar.installedPrinters;
                                printers.add(item);
                                if (firstItem == null || firstItem.type == 1 && firstItem.printerid == item.printerid) {
                                    firstItem = item;
                                }
                            }
                            // Rows are rebuilt from scratch, and each row's select event loads its
                            // printer into the editor. The row whose printerid matches the chosen
                            // printer gets focus, or simply the first row when nothing is chosen.
                            // For example, with the editor on printerid 7, the row with printerid
                            // 7 is focused and passed to setPrinter.
                            view.scroll.removeAllViews();
                            for (PrinterBar item : printers) {
                                view.scroll.addView(
                                        item.getPrinterView(context, new MyEvents() {
                                            @Override
                                            public void OnSelectChanged(Object obj) {
                                                super.OnSelectChanged(obj);
                                                myPrinterBarView.setPrinter((PrinterBar) obj);
                                            }
                                        }));
                                if (firstItem == null || firstItem.printerid == item.printerid) {
                                    item.focus();
                                    firstItem = item;
                                }
                            }
                            myPrinterBarView.setPrinter(firstItem);
                        } catch (Exception ex) {
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        waitstop();
                    }

                    @Override
                    public void onError(Object o, String err) {
                        // On a failed request every type-1 entry is removed, not only those of one
                        // account. The error text is ignored, and the first remaining row is
                        // focused regardless of the previous selection.
                        printers = PrinterBar.getPrinters(context);
                        if (printers != null) {
                            int i = 0;
                            while (i < printers.size()) {
                                PrinterBar printerBar = printers.get(i);
                                if (printerBar.type == 1) {
                                    printers.remove(printerBar);
                                } else {
                                    i++;
                                }
                            }
                        }
                        PrinterBar firstItem = null;
                        view.scroll.removeAllViews();
                        for (PrinterBar item : printers) {
                            view.scroll.addView(
                                    item.getPrinterView(context, new MyEvents() {
                                        @Override
                                        public void OnSelectChanged(Object obj) {
                                            super.OnSelectChanged(obj);
                                            myPrinterBarView.setPrinter((PrinterBar) obj);
                                        }
                                    }));
                            if (firstItem == null) {
                                item.focus();
                                firstItem = item;
                            }
                        }
                        myPrinterBarView.setPrinter(firstItem);
                        waitstop();
                    }
                });
            }
        });

        // Users whose role is 2 or higher cannot refresh from the server; the same threshold
        // disables switches in the general options view.
        view.bRefresh.setVisibility((MyLogin.getInstance().user.role >= 2) ? View.GONE : View.VISIBLE);
        myPrinterBarView.showFaceIn();
    }

    @Override
    public void onReloadData() {
        super.onReloadData();

        // Assigns and tests in one step. When getPrinters returns null, the old rows and selection
        // are left as they are.
        if ((printers = PrinterBar.getPrinters(context)) != null) {
            view.scroll.removeAllViews();
            // Keeps the editor's current printer selected by matching printerid; if the editor is
            // empty, the first row is chosen.
            PrinterBar firstItem = myPrinterBarView.item;
            for (PrinterBar item : printers) {
                view.scroll.addView(
                        item.getPrinterView(context, new MyEvents() {
                            @Override
                            public void OnSelectChanged(Object obj) {
                                super.OnSelectChanged(obj);
                                myPrinterBarView.setPrinter((PrinterBar) obj);
                            }
                        }));
                if (firstItem == null || firstItem.printerid == item.printerid) {
                    item.focus();
                    firstItem = item;
                }
            }
            myPrinterBarView.setPrinter(firstItem);
        }
    }

    @Override
    public void setFocusExt(BaseView prevView, boolean animation) {
        super.setFocusExt(prevView, animation);
        // The header is shown only in dialog mode. The constructor sets isDialog to false, so the
        // header stays hidden unless that flag is changed before focusing.
        view.vHeader.setVisibility(isDialog ? View.VISIBLE : View.GONE);
    }

    public void addNew() {
        myPrinterBarView.addNew();
    }

    public void save() {
        // The save is delegated only when the editor reports focus; otherwise the button does
        // nothing.
        if (myPrinterBarView.isFocus()) {
            myPrinterBarView.save();
        }
    }

    class MyPrintersBarNib {

        public ViewGroup bSave;
        public ViewGroup bBack;
        public ViewGroup vHeader;
        ViewGroup scroll;
        ViewGroup bRefresh;
        ViewGroup bAdd;
        ViewGroup vPrinter;

        public MyPrintersBarNib(Activity context, ViewGroup vRoot) {
            // Inflated without a parent, sized to fill its RelativeLayout parent and made
            // clickable so touches do not fall through. Unlike the options view, it is not hidden
            // here.
            mView = (ViewGroup) (
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_layout_printersbarview_nib, null);
            scroll = mView.findViewById(R.id.scroll);
            bRefresh = mView.findViewById(R.id.bRefresh);

            vPrinter = mView.findViewById(R.id.vPrinter);

            vHeader = mView.findViewById(R.id.vHeader);
            bAdd = mView.findViewById(R.id.bAdd);
            bSave = mView.findViewById(R.id.bSave);
            bBack = mView.findViewById(R.id.bBack);

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(relativeParams);
            mView.setClickable(true);
            vRoot.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
