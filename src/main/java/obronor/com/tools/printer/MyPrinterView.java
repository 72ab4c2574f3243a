/*
 * Drives an editor for a single printer record. One panel offers buttons to add a cloud, LAN, USB
 * or Bluetooth printer, and a second panel edits the chosen record. Each add path builds a Printer
 * and passes it to setPrinter, which keeps it in item, clones it into itemCopy and fills the
 * fields. From then on, text watchers and popup choosers write only into itemCopy. save() and
 * delete() send itemCopy either through a post to "tblBillPrinters" (type 1) or through the
 * Printer's own save/delete. Only on success is the result copied back into item and reported to
 * the delegate, so setPrinter must run before any field or popup is used.
 */
package obronor.com.tools.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.DataPrintersBar;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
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

public class MyPrinterView extends BaseMainView {
    MyPrinterNib view;
    /**
     * Record handed to the delegate; it changes only through replaceBy or a status update after a
     * successful save or delete, never directly from the edit fields.
     */
    Printer item=null; // current value
    Printer itemCopy=null; // current value copy
    /**
     * Optional listener; every call to it is null-checked, and it receives OnSaved when a printer
     * is added or saved and OnDeleted when one is removed.
     */
    MyEvents  delegate=null;
    public MyPrinterView(final Activity context, ViewGroup screen, MyEvents _delegate){
        super(context);
        delegate =_delegate;
        isDialog=true;
        // The nib inflates the layout and adds it to screen; it must exist before the listeners
        // below are attached to its child views.
        view=new MyPrinterNib(context, screen);
        view.bDel .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no copy (the add panel is showing) the tap does nothing. A copy with
                // printerid -1, which the cloud-add path sets, is dropped at once without
                // confirmation or any remote call; any other id asks for confirmation first.
                if(itemCopy!=null) {
                    if (itemCopy.printerid == -1) {
                        if (delegate != null) delegate.OnDeleted(item);
                        itemCopy = null;
                    } else {
                        String title = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);

                        MyEvents e1 = new MyEvents() {
                            @Override
                            public void OnTap(Object param, String Value) {
                                // Only the exact value "OK" from the message box runs delete();
                                // any other value leaves the record untouched.
                                if (Value.equals("OK")) {
                                    delete();
                                }
                            }

                        };
                        new dialog_messagebox(context, title, e1).show();
                    }
                }
            }
        });

        view.bAddPrinterCloud .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached, non-empty cloud list opens a chooser directly; otherwise the list is
                // requested from the server and this tap shows only a toast.
                if(Printer.installedPrintersCloud!=null&&Printer.installedPrintersCloud.size()>0) {
                    Point globalPoint=MyPrinterView.this.convertToScreenPoint(new Point(0,0),view.bAddPrinterCloud);
                    int w =(int)context .getResources().getDimension(R.dimen.dp200);
                    // The popup's right edge lines up with the button's right edge and its top
                    // sits just below the button; e.g. button at (500,200), 300 wide and 60 high,
                    // with w=400 gives x=400, y=260.
                    int x=globalPoint.x+view.bAddPrinterCloud.getMeasuredWidth()-w;
                    int y=globalPoint.y+ view.bAddPrinterCloud.getMeasuredHeight();
                    DialogChoosePrinter dialog=new DialogChoosePrinter(context, Printer.installedPrintersCloud, new Point(x,y),w, new MyEvents(){
                        @Override
                        public void OnTap(Object param, String Value) {
                            // The tapped entry becomes a new type-1 record with printerid -1, and
                            // the delegate gets OnSaved right away, before anything is posted to
                            // the server.
                            Printer p=(Printer)param;
                            Printer item= new Printer("",1);
                            item.email=p.email;
                            item.printerid=-1;
                            item.Printername=p.getPrintername();
                            setPrinter(item);
                            if (delegate != null) delegate.OnSaved(item);
                        }
                    });
                    dialog.show();
                }else{
                    ZCloudSV. getInstance() .get("printer","bill", new CallBack(){
                        @Override
                        public void onFinish(Object result) {
                            try {
                                Gson gson = IClass.gson();
                                DataPrintersBar printersBar = gson.fromJson(result.toString(), DataPrintersBar.class);
                                // Names are tagged with a shortened, uppercased email:
                                // "shop1234@x" becomes "SHOP1...", so printer "P1" shows as
                                // "P1/SHOP1...". An email of five characters or fewer is only
                                // uppercased.
                                String name=printersBar.email;
                                if(name.length()>5)name=name.substring(0,5)+"...";
                                name=name.toUpperCase();
                                // Each fetched printer is forced to type 1, given the account
                                // email and registered through Printer.addInstalledPrinters; no
                                // chooser is opened from this callback.
                                if(printersBar.installedPrinters!=null) {
                                    for (Printer p : printersBar.installedPrinters) {
                                        p.type = 1;
                                        p.Printername = p.Printername+ "/" + name;
                                        p.email = printersBar.email;
                                        Printer.addInstalledPrinters(p);
                                    }
                                }
                            }catch (Exception r){
                                Toast.makeText(context,r.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onError(Object result, String message) {

                        }
                    });
                    // Shown immediately after the request is issued, whatever the request later
                    // returns.
                    Toast.makeText(context,"Vui lòng mở ZaPOS trên máy tính có kết nối với máy in và thử lại!",Toast.LENGTH_SHORT).show();
                }

            }
        });


        view.bAddPrinterLAN .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 is the LAN/Wi-Fi layout; "NAME" is the placeholder that the USB address
                // chooser later treats as unnamed.
                Printer item= new Printer("NAME",2);
                setPrinter(item);
                if (delegate != null) delegate.OnSaved(item);
            }
        });
        view.bAddPrinterUSB .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Printer item= new Printer("NAME", 3);

                // The first USB printer entry, when present, fills both name and address; with
                // none, the record keeps the "NAME" placeholder and an empty address field.
                List<String>  list=LoginActivity.getIntance().getUsbPrinterList();
                if(list!=null&&list.size()>0) {
                    item.Printername=list.get(0);
                    item.address=list.get(0);
                }
                setPrinter(item);
                if (delegate != null) delegate.OnSaved(item);
            }
        });
        view.lbPrinterAddress .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address label opens one of two choosers depending on type. Cloud records get
                // the cloud printer list, and only for role 0. Other types get the USB device
                // list; setPrinter shows this label only for type 1 and types 3 and above.
                if(item.type==1){
                   if(Printer.printersCloud!=null&& obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0) {
                       Point globalPoint=MyPrinterView.this.convertToScreenPoint(new Point(0,0),view.lbPrinterAddress);
                       // Here the popup width is scaled by ZScreen.zScale, unlike the cloud-add
                       // popup, which uses the raw dimension.
                       int w =(int)(ZScreen.zScale*context .getResources().getDimension(R.dimen.dp200));
                       int x=globalPoint.x+view.lbPrinterAddress.getMeasuredWidth()-w;
                       int y=globalPoint.y+ view.lbPrinterAddress.getMeasuredHeight();
                       DialogChoosePrinter dialog=new DialogChoosePrinter(context, Printer.printersCloud, new Point(x,y),w, new MyEvents(){
                           @Override
                           public void OnTap(Object param, String Value) {
                               Printer p=(Printer)param;
                               view.tfPrintName.setText(p.getPrintername());
                               view.lbPrinterAddress.setText(p.getPrintername());
                               // The picked cloud name goes only into the copy (the name field's
                               // watcher writes the same value again); nothing is stored until
                               // save() runs.
                               itemCopy.Printername = p.getPrintername();
                           }
                       });
                       dialog.show();
                   }
                }else {
                    List<String> list = LoginActivity.getIntance().getUsbDeviceList();
                    Point globalPoint = MyPrinterView.this.convertToScreenPoint(new Point(0, 0), view.lbPrinterAddress);
                    int w = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp200));
                    int x = globalPoint.x + view.lbPrinterAddress.getMeasuredWidth() - w;
                    int y = globalPoint.y + view.lbPrinterAddress.getMeasuredHeight();
                    int h = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp45));
                    DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context, list, new Point(x, y), w, h, 5, new MyEvents() {
                        @Override
                        public void OnTap(Object param, String Value) {
                            view.lbPrinterAddress.setText(Value);
                            itemCopy.address=Value;
                            // A blank or "NAME" placeholder is replaced by the chosen address;
                            // e.g. choosing "USB1" while the name is "NAME" sets both name and
                            // address to "USB1". A name the user typed is kept.
                            if(itemCopy.Printername.equals("")||itemCopy.Printername.equals("NAME")){
                                itemCopy.Printername=itemCopy.address;
                                view.tfPrintName.setText(itemCopy.Printername);
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });


        view.bAddPrinterBLT .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the wait state, then runs the Bluetooth search 1000 ms later through a
                // Handler on the current thread's looper; searchPrinterBluetooth ends the wait
                // itself.
                waitstart();
                Handler handler = new Handler();
                handler.postDelayed(searchBLT,1000);
            }
        });

        view.vPageSize .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page size can be edited for any non-cloud record, and for cloud records only
                // when the user's role is 0.
                if(itemCopy!=null && (itemCopy.type!=1||obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0)) {
                    Point globalPoint=MyPrinterView.this.convertToScreenPoint(new Point(0,0),view.vPageSize);
                    int w =(int)(context .getResources().getDimension(R.dimen.dp200));
                    int x=globalPoint.x+view.vPageSize.getMeasuredWidth()-w;
                    int y=globalPoint.y+ view.vPageSize.getMeasuredHeight();
                    DialogChoosePapeSizes dialog=new DialogChoosePapeSizes(context, new Point(x,y),w, new MyEvents(){
                        @Override
                        public void OnTap(Object param, String Value) {
                            super.OnTap(param, Value);
                            view.lbPagesizeName.setText((String)param);
                            // Value carries the numeric size that is stored in pagesize, while
                            // param carries the display name kept in PageName; Value must parse as
                            // an int or the tap throws.
                            itemCopy.pagesize = Integer.parseInt(Value);
                            itemCopy.PageName=(String)param;
                        }

                        @Override
                        public void OnSelectChanged(Object params) {
                            super.OnSelectChanged(params);
                            view.lbPagesizeName.setText((String)params);
                        }
                    });
                    dialog.show();
                }
            }
        });
        view.vPrinterType   .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemCopy!=null) {
                    // The list order matters: if the rows carry ids 0 to 3 in list order, id+3
                    // gives types 3 to 6, the same values setPrinter labels Thermal, Label, Mobile
                    // and EPSON.
                    List<String> list = new ArrayList<>();
                    list.add("Thermal printer");
                    list.add("Label printer");
                    list.add("Mobile printer");
                    list.add("EPSON printer");
                    Point globalPoint = MyPrinterView.this.convertToScreenPoint(new Point(0, 0), view.vPrinterType);
                    int w = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp200));
                    int x = globalPoint.x + view.vPrinterType.getMeasuredWidth() - w;
                    int y = globalPoint.y + view.vPrinterType.getMeasuredHeight();
                    int h = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp45));
                    DialogChooseMenuPopup dialog = new DialogChooseMenuPopup(context, list, new Point(x, y), w, h, 5, new MyEvents() {
                        @Override
                        public void OnTap(Object param, String Value) {
                            ItemView itemView = (ItemView) param;
                            view.lbPrinterType.setText(Value);
                            itemCopy.type = itemView.id + 3;
                        }
                    });
                    dialog.show();
                }

            }
        });

    }
    /**
     * Posted by the Bluetooth add button; any exception from the search is swallowed here.
     */
    Runnable searchBLT=new Runnable(){
        @Override
        public void run() {
            try {
                searchPrinterBluetooth();
            }catch (Exception r){
            }
        }
    };
    /**
     * Posted by save() for non-cloud types. The Printer persists itself; on success the edits are
     * copied into item and the delegate is told, and on failure a toast asks the user to retry.
     * Both outcomes end the wait.
     */
    Runnable doSave=new Runnable(){
        @Override
        public void run() {
            try {
                if(itemCopy!=null&&!itemCopy.Printername.equals("")) {
                    itemCopy.save(context, new MyEvents() {
                        @Override
                        public void OnSaved(Object param) {
                            item.replaceBy(itemCopy);
                            if (delegate != null) delegate.OnSaved(item);
                            waitstop();
                        }

                        @Override
                        public void OnFail(Object param) {
                            waitstop();
                            Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                        }
                    });
                }
            }catch (Exception r){
               waitstop();
            }

        }
    };
    /**
     * Reads the device's class-of-device bits from BluetoothClass.hashCode. Because mask and
     * target are the same constant, the test passes only when every bit of that constant is set in
     * the device's class.
     */
    boolean isAPrinter(BluetoothDevice d) {
        int printer =0x40680;
        int mask =0x40680;
        int cod = d.getBluetoothClass().hashCode();
        cod=cod & mask;
        return cod == printer;
    }

    BluetoothAdapter mBluetoothAdapter;
    Set<BluetoothDevice> pairedDevices;
    /**
     * Builds the chooser from already bonded devices only; no discovery scan is started. If the
     * adapter is off, the enable request is launched, but the search carries on at once with
     * whatever getBondedDevices returns at that moment.
     */
    void searchPrinterBluetooth(){
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                waitstop();
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivityForResult(enableBtIntent, 0);
            }
            pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                List<Printer> printers = new ArrayList<>();
                for (BluetoothDevice b : pairedDevices) {
                    if (isAPrinter(b)) {
                        // Bluetooth records are type 0, carry the BluetoothDevice itself and start
                        // with font size 0.
                        Printer p = new Printer(b.getName(), 0);
                        p.device = b;
                        p.fontsize = 0;
                        printers.add(p);
                    }
                }
                // This loop adds every paired device not already matched above, so matched
                // printers come first and the list is never empty while any device is
                // paired.
                for (BluetoothDevice b : pairedDevices) {
                    if (isAPrinter(b)) continue;
                    Printer p  = new Printer(b.getName(), 0);
                    p.device = b;
                    p.fontsize = 0;
                    printers.add(p);
                }
                // The wait ends before a chooser opens. Two or more entries give a chooser, one
                // entry is selected directly, and the list cannot be empty inside this branch.
                waitstop();
                if (printers.size() > 1) {
                    Point globalPoint=MyPrinterView.this.convertToScreenPoint(new Point(0,0),view.bAddPrinterBLT);
                    int w =(int)context .getResources().getDimension(R.dimen.dp200);
                    int x=globalPoint.x+view.bAddPrinterBLT.getMeasuredWidth()-w;
                    int y=globalPoint.y+ view.bAddPrinterBLT.getMeasuredHeight();
                    DialogChoosePrinter dialog=new DialogChoosePrinter(context, printers, new Point(x,y),w, new MyEvents(){
                        @Override
                        public void OnTap(Object param, String Value) {
                            Printer item = (Printer)param;
                            // A Bluetooth pick only loads the editor; unlike the LAN, USB and
                            // cloud paths, the delegate is not notified until save().
                            setPrinter(item);
                        }
                    });
                    dialog.show();
                } else if (printers.size() == 1) {
                    setPrinter(printers.get(0));
                }
            } else {
                // Reached only when no device at all is bonded.
                Until.showToast(context, "Bluetooth printer not found!");
            }
        }catch(Exception e){
        }
        // Runs after the normal path and after a swallowed exception; the no-adapter case already
        // ended the wait before returning.
        waitstop();
    }



    /**
     * null shows the add panel and hides the editor, leaving itemCopy as it was. A non-null
     * printer is cloned into itemCopy before any setText call: each setText fires a watcher that
     * writes into itemCopy, so the clone must exist first.
     */
    public void setPrinter(Printer _printer){
        item=_printer;
        if(item==null) {
            view.vInit.setVisibility(View.VISIBLE);
            view.vMain.setVisibility(View.GONE);
        }else{
            view.vInit.setVisibility(View.GONE);
            view.vMain.setVisibility(View.VISIBLE);

            itemCopy=new Printer(item);

            view.tfPrintName.setText(item.getPrintername());
            // Puts the cursor at the end of the loaded text.
            int pos=view.tfPrintName.getText().length();
            view.tfPrintName.setSelection(pos);

            view.tfPrinterAddress.setText(""+item.address);
            int pos2=view.tfPrinterAddress.getText().length();
            view.tfPrinterAddress.setSelection(pos2);
            view.lbPrinterAddress.setText(""+item.address);

            view.tfNumCopy.setText(""+item.numcopy);
            view.tfLeft.setText(""+item.vleft);
            view.tfRight.setText(""+item.vright);
            // The seek bar's maximum is 20, so a font size outside 0..20 leaves the bar at its
            // previous position while itemCopy keeps the stored value.
            if(item.fontsize>=0&&item.fontsize<=view.sbFontSize.getMax()){
                view.sbFontSize.setProgress(item.fontsize);
            }

            // Default label from the numeric size; the cloud case below replaces it with the
            // stored PageName.
            view.lbPagesizeName.setText(DialogChoosePapeSizes.getPaperName(item.pagesize));
            switch (item.type){
                case -1:
                // Type -1 shares the Bluetooth layout. The address is read-only and, when a device
                // is attached, shows its hardware address; that setText also copies the address
                // into itemCopy through the watcher.
                case 0:  //Buetooth
                    view.tfPrintName.setEnabled(false);
                    view.tfNumCopy.setEnabled(true);
                    view.tfLeft.setEnabled(true);
                    view.tfRight.setEnabled(true);
                    view.lbPagesizeName.setEnabled(true);
                    view.tfPrinterAddress.setEnabled(false);
                    view.tfPrinterAddress.setVisibility(View.VISIBLE);
                    view.lbPrinterAddress.setVisibility(View.GONE);
                    if(item.device!=null) view.tfPrinterAddress.setText(item.device.getAddress());
                    view.vPrinterType.setVisibility(View.GONE);
                    break;
                case 1:  //Cloud
                    view.lbPrinterAddress.setText(item.getPrintername());
                    view.lbPagesizeName.setText(item.PageName);
                    view.tfPrintName.setEnabled(false);
                    // Cloud records are editable only for role 0; every other role sees them
                    // read-only and greyed.
                    view.tfNumCopy.setEnabled(obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0);
                    view.tfLeft.setEnabled(obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0);
                    view.tfRight.setEnabled(obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0);
                    view.lbPrinterAddress.setEnabled(obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0);
                    view.lbPagesizeName.setEnabled(obronor.com.DBAsync.Base.MyLogin.getInstance().user.role==0);
                    view.tfPrinterAddress.setEnabled(false);
                    view.tfPrinterAddress.setVisibility(View.GONE);
                    view.lbPrinterAddress.setVisibility(View.VISIBLE);

                    view.vPrinterType.setVisibility(View.GONE);
                    break;
                case 2:  //Wifi,LAN
                    view.tfPrintName.setEnabled(true);
                    view.tfNumCopy.setEnabled(true);
                    view.tfLeft.setEnabled(true);
                    view.tfRight.setEnabled(true);
                    view.lbPagesizeName.setEnabled(true);
                    view.tfPrinterAddress.setEnabled(true);
                    view.tfPrinterAddress.setVisibility(View.VISIBLE);
                    view.lbPrinterAddress.setVisibility(View.GONE);

                    view.vPrinterType.setVisibility(View.GONE);
                    break;
                // Catches type 3 and every other unmatched value. The inner switch sets the type
                // label only for 3 to 6; other values keep whatever text the label had.
                default: //USB, EPSON
                    view.tfPrintName.setEnabled(true);
                    view.tfNumCopy.setEnabled(true);
                    view.tfLeft.setEnabled(true);
                    view.tfRight.setEnabled(true);
                    view.lbPagesizeName.setEnabled(true);
                    view.tfPrinterAddress.setEnabled(false);
                    view.lbPrinterAddress.setEnabled(true);
                    view.tfPrinterAddress.setVisibility(View.GONE);
                    view.lbPrinterAddress.setVisibility(View.VISIBLE);

                    view.vPrinterType.setVisibility(View.VISIBLE);
                    switch (item.type){
                        case 3:
                            view.lbPrinterType.setText("Thermal printer");
                            break;
                        case 4:
                            view.lbPrinterType.setText("Label printer");
                            break;
                        case 5:
                            view.lbPrinterType.setText("Mobile printer");
                            break;
                        case 6:
                            view.lbPrinterType.setText("EPSON printer");
                            break;
                    }
            }
            // Enabled fields get the normal text colour and disabled ones get grey, so these lines
            // must follow the switch that sets the enabled states.
            view.tfPrintName.setTextColor(view.tfPrintName.isEnabled()? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2):context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.tfNumCopy.setTextColor(view.tfNumCopy.isEnabled()? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2):context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.tfLeft.setTextColor(view.tfLeft.isEnabled()? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2):context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.tfRight.setTextColor(view.tfRight.isEnabled()? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2):context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.lbPrinterAddress.setTextColor(view.lbPrinterAddress.isEnabled()? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2):context.getResources().getColor(R.color.ZA_COLOR_GRAY));
            view.lbPagesizeName.setTextColor(view.lbPagesizeName.isEnabled()? context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2):context.getResources().getColor(R.color.ZA_COLOR_GRAY));

            // Unsaved records (negative id) can always be removed. Saved ones need role below 2;
            // e.g. printerid 5 with role 2 gives a disabled button and a lock icon, while
            // printerid -1 with role 3 stays removable.
            view.bDel.setEnabled(item.printerid<0 ||obronor.com.DBAsync.Base.MyLogin.getInstance().user.role<2?true:false);
            view.iDel.setImageResource(item.printerid>=0 &&obronor.com.DBAsync.Base.MyLogin.getInstance().user.role>=2?R.drawable.za_icon_lock:R.drawable.za_icon_remove);
            view.icon.setImageResource(item.iconResourceID(context));
        }
        // Runs in both branches, so the add panel's cloud button is also greyed out for role 2 and
        // above.
        view.bAddPrinterCloud .setEnabled(obronor.com.DBAsync.Base.MyLogin.getInstance().user.role<2?true:false);
        view.bAddPrinterCloud.setBackgroundResource(view.bAddPrinterCloud.isEnabled() ? R.drawable.za_rounded_corner_all_blue: R.drawable.za_rounded_corner_all_gray);
    }
    /**
     * Does nothing without a copy or with an empty name. Cloud records are posted straight to
     * "tblBillPrinters" under their email; other types save through doSave one second after the
     * wait starts.
     */
    public void save(){
        if(itemCopy!=null&&!itemCopy.Printername.equals("")){
            if(itemCopy.type == 1){
                // The new id is written into the copy before posting, so a failed post leaves that
                // id in place and a retry posts the same id.
                if(itemCopy.printerid<0)
                    itemCopy.printerid= DBAsync.InitID();
                waitstart();
                obronor.com.DBAsync.Base.MyLogin.getInstance().doPost("tblBillPrinters", itemCopy.email, itemCopy.toJSONString(), new CallBack(){
                    @Override
                    public void onFinish(Object call) {
                        waitstop();

                        item.replaceBy(itemCopy);
                        if(delegate!=null) delegate.OnSaved(item);
                    }

                    @Override
                    public void onError(Object call, String er) {
                        waitstop();
                        // "TIMEOUT" and "x" give the network-error toast and "er" the invalid-data
                        // toast; any other error code only ends the wait.
                        if(er != null && er.equals("TIMEOUT")) {
                            Toast.makeText(context, context.getString(R.string.zapos_error_please_check_your_network_connection_), Toast.LENGTH_LONG).show();
                        }
                        if(er != null && er.equals("x")) {
                            Toast.makeText(context,context.getString(R.string.zapos_error_please_check_your_network_connection_), Toast.LENGTH_LONG).show();
                        }
                        if(er != null && er.equals("er")) {
                            Toast.makeText(context,context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }else {
                waitstart();
                Handler handler = new Handler();
                handler.postDelayed(doSave,1000);
            }
        }
    }
    /**
     * Expects itemCopy to be set; the only caller in this class, the confirmed delete path, checks
     * that first. Cloud records are soft-deleted by posting status "DE", and other types call the
     * Printer's own delete.
     */
    public void delete(){
        if(itemCopy.type==1){
            waitstart();

            itemCopy.status="DE";
            obronor.com.DBAsync.Base.MyLogin.getInstance().doPost("tblBillPrinters", itemCopy.email, itemCopy.toJSONString(), new CallBack(){
                @Override
                public void onFinish(Object call) {
                    waitstop();

                    // Only on success does item take the "DE" status; a failure puts the copy back
                    // to "ON", so a later save does not post it as deleted.
                    item.status="DE";
                    if(delegate!=null) delegate.OnDeleted(item);
                }

                @Override
                public void onError(Object call, String er) {
                    waitstop();
                    itemCopy.status="ON";
                    if(er != null && er.equals("x")) {
                        Toast.makeText(context, context.getString(R.string.zapos_error_please_check_your_network_connection_), Toast.LENGTH_LONG).show();
                    }
                    if(er != null && er.equals("er")) {
                        Toast.makeText(context,context.getString(R.string.zapos_invalid_data), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else {
            itemCopy.delete(context, new MyEvents() {
                @Override
                public void OnDeleted(Object param) {
                    // Clearing the copy leaves the delete button inactive until setPrinter loads
                    // another record.
                    itemCopy=null;
                    if (delegate != null) delegate.OnDeleted(item);
                }

                @Override
                public void OnFail(Object param) {
                    Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                }
            });
        }
    }

    /**
     * Shows the panel of add-printer buttons.
     */
    public void addNew(){
        setPrinter(null);
    }
    /**
     * Inflates the printer layout, looks up its child views and attaches text and seek-bar
     * listeners that mirror each edit into the outer itemCopy. The finished view is then added to
     * the given parent at full size.
     */
    class  MyPrinterNib{
        public ImageView icon;
        public EditText tfPrintName, tfNumCopy,tfLeft,tfRight, tfPrinterAddress;
        public ImageView iDel;
        public TextView lbPagesizeName,lbPrinterType;
        public TextView lbPrinterAddress;
        public SeekBar sbFontSize;
        public ViewGroup bDel,bAddPrinterCloud,bAddPrinterLAN, bAddPrinterUSB, bAddPrinterBLT, vPageSize, vPrinterType, vInit, vMain;
        public MyPrinterNib(final Activity activity, ViewGroup vParent) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // mView is the outer view's root field; it is assigned here and used by everything
            // below.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_layout_printerview_nib, null);
            vInit=(ViewGroup) mView.findViewById(R.id.vInit);
            vMain=(ViewGroup) mView.findViewById(R.id.vMain);

            tfNumCopy =(EditText) mView.findViewById(R.id.tfNumCopy);
            tfNumCopy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field counts as 0 copies. Integer.parseInt has no catch here, so
                    // text it cannot parse throws out of the watcher.
                    if(!s.toString().equals(""))
                        itemCopy.numcopy=Integer.parseInt(s.toString());
                    else
                        itemCopy.numcopy=0;
                }
            });

            tfLeft =(EditText) mView.findViewById(R.id.tfLeft);
            tfLeft.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text resets the margin to 0. Text that does not parse, such as "-"
                    // while typing, keeps the previous value, while "1." parses as 1.0.
                    if(!s.toString().equals(""))
                        try {
                            itemCopy.vleft=Double.parseDouble(s.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    else
                        itemCopy.vleft=0;
                }
            });

            tfRight =(EditText) mView.findViewById(R.id.tfRight);
            tfRight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    if(!s.toString().equals(""))
                        try {
                            itemCopy.vright=Double.parseDouble(s.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    else
                        itemCopy.vright=0;
                }
            });
            lbPagesizeName=(TextView)mView.findViewById(R.id.lbPagesizeName);
            vPrinterType=(ViewGroup)mView.findViewById(R.id.vPrinterType);
            lbPrinterType=(TextView)mView.findViewById(R.id.lbPrinterType);

            lbPrinterAddress=(TextView)mView.findViewById(R.id.lbPrinterAddress);
            vPageSize=(ViewGroup)mView.findViewById(R.id.vPageSize);

            sbFontSize=(SeekBar) mView.findViewById(R.id.sbFontSize);
            // The limit of 20 also sets the range that setPrinter accepts when loading a stored
            // font size.
            sbFontSize.setMax(20);
            sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onStopTrackingTouch(SeekBar arg0) { }
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    // Only user drags are copied; the setProgress call in setPrinter does not
                    // write back into itemCopy.
                    if(fromUser) {
                        itemCopy.fontsize=progressValue;
                    }
                }
            });
            icon =(ImageView) mView.findViewById(androidx.media.R.id.icon);
            iDel=(ImageView) mView.findViewById(R.id.iDel);

            bDel =(ViewGroup)mView.findViewById(R.id.bDel);
            bAddPrinterCloud =(ViewGroup)mView.findViewById(R.id.bAddPrinterCloud);
            bAddPrinterLAN =(ViewGroup)mView.findViewById( R.id.bAddPrinterLAN);
            bAddPrinterUSB  =(ViewGroup)mView.findViewById(R.id.bAddPrinterUSB);
            bAddPrinterBLT =(ViewGroup)mView.findViewById(R.id.bAddPrinterBLT);

            tfPrintName =(EditText) mView.findViewById(R.id.tfPrintName);
            tfPrintName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Mirrors every change, including setText from setPrinter and the popup
                    // choosers, so the copy's name always matches the field.
                    itemCopy.Printername = s.toString();

                }
            });
            tfPrinterAddress =(EditText) mView.findViewById(R.id.tfPrinterAddress);
            tfPrinterAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // A non-empty address also refreshes the icon from the copy; clearing the
                    // field blanks the address but leaves the icon as it was.
                    if(!s.toString().equals("")){
                        itemCopy.address=s.toString();
                        icon.setImageResource(itemCopy.iconResourceID(activity));
                    }
                    else
                        itemCopy.address="";
                }
            });
            RelativeLayout.LayoutParams v = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(v);
            // A clickable root consumes touches, so taps on empty areas do not reach the views
            // beneath this panel.
            mView.setClickable(true);
            vParent.addView(mView);
            // Called after the view is attached, so the screen-size adjustment acts on the full
            // inflated tree.
            ZScreen.applyScreenSize(mView);
        }
    }
}
