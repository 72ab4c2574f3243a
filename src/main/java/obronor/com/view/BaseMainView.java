/*
 * Concrete BaseView with empty hooks for data reload, settings taps and order reload, which
 * subclasses can override. It only adds printer bookkeeping: onPrinter adds or removes type-1
 * entries named printerName in the list returned by Printer.getPrinters.
 */
package obronor.com.view;

import android.app.Activity;
import android.graphics.Bitmap;

import obronor.com.tools.printer.Printer;

import java.util.List;

public class BaseMainView extends BaseView {
    public BaseMainView(Activity context) {
        super(context);
    }
    /**
     * Lets the caller set isDialog. The one-argument constructor keeps BaseView's default of true.
     */
    public BaseMainView(Activity context, boolean isDialog) {
        super(context);
        this.isDialog=isDialog;
    }
    @Override
    public void refresh() {

    }

    @Override
    public void onReloadData() {

    }

    @Override
    public void onTapAppSetting() {

    }

    @Override
    public void onTapM() {

    }

    @Override
    public void onKeyEnter(String barcode){
        super.onKeyEnter(barcode);
    }
    @Override
    public void onPhoto(Bitmap photo){
        super.onPhoto(photo);
    }
    /**
     * When isLogin is true, it adds a type-1 printer with this name unless one already exists.
     * Otherwise it removes every type-1 entry with the name. An empty name does nothing. It uses
     * the activity if set, else mView's context, and returns early if neither is available.
     */
    @Override
    public void onPrinter(String printerName,boolean isLogin){
        if(context==null && mView==null){
            return;
        }
        List<Printer> printers= Printer.getPrinters(context!=null?context:mView.getContext());
        if(isLogin){
            if(!printerName.equals("")) {
               for(int i=0;i<printers.size();i++){
                   Printer printer=printers.get(i);
                   if(printer.type==1 && printer.Printername.equals(printerName)){
                       return;
                   }
               }
                printers.add(new Printer(printerName, 1));
            }
        }else{
            if(!printerName.equals("")) {
                int i=0;
                // The index only moves on when nothing was removed, because a removal shifts the
                // next element into slot i. This way consecutive duplicates are all deleted.
                while(i<printers.size()){
                    Printer printer=printers.get(i);
                    if(printer.type==1 && printer.Printername.equals(printerName)){
                        printers.remove(i);
                    }else{
                        i++;
                    }
                }
            }
        }
    }
    @Override
    public void onOrderReload(long ordid) {

    }
}
