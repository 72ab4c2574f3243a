/*
 * Keeps one USB printer connection per attached device and prints bitmaps on it one after another.
 * getUSBConnectionInfo returns the cached instance for a device id, creating it if needed, and
 * clear closes it and drops it from the cache. open must succeed before printing, because it sets
 * the connection and the bulk OUT endpoint that doPrint writes to. print adds an image to a queue
 * and, if no print run is scheduled, posts doPrint on a Handler. doPrint then sends one image per
 * run and reposts itself until the queue is empty or a transfer fails.
 */
package obronor.com.tools.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.zaposvn.LoginActivity;

import java.util.ArrayList;
import java.util.List;

public class USBConnectionInfo {
    /**
     * Process-wide cache of instances, created lazily on the first lookup and searched by device
     * id, so each physical device gets at most one entry.
     */
    static List<USBConnectionInfo> devices = null;
    /**
     * Returns the cached entry whose device id matches, or adds a new unopened one. It returns
     * null for a null device or when any exception is thrown.
     */
    public static USBConnectionInfo getUSBConnectionInfo(Context context,UsbDevice device){
        try{
            if(devices==null){
                devices = new ArrayList<USBConnectionInfo>();
            }
            if(device!=null) {
                for (USBConnectionInfo item : devices) {
                    if (item.usbDevice != null && item.usbDevice.getDeviceId() == device.getDeviceId()) {
                        return item;
                    }
                }
                USBConnectionInfo rs = new USBConnectionInfo(context, device);
                devices.add(rs);
                return rs;
            }
        }catch (Exception ex){}
        return null;
    }
    /**
     * Closes the connection of the entry matching the device id and removes that entry, so a later
     * lookup builds a fresh instance. Nothing happens for a null device or an empty cache.
     */
    public static void clear(UsbDevice device){
        if(devices==null || device==null){
            return;
        }
        for(USBConnectionInfo item:devices){
            if(item.usbDevice!=null && item.usbDevice.getDeviceId()==device.getDeviceId()){
                if(item.usbDeviceConnection!=null){
                    item.usbDeviceConnection.close();
                    item.usbDeviceConnection=null;
                }
                // The method returns straight after the removal, so the for-each loop never
                // advances over the changed list.
                devices.remove(item);
                return;
            }
        }
    }
    Context context;
    UsbDeviceConnection  usbDeviceConnection=null;
    UsbEndpoint mEndpointBulkOut;
    UsbDevice usbDevice=null;
    public USBConnectionInfo(Context context,UsbDevice usbDevice) {
        this.context=context;
        this.usbDevice=usbDevice;
        usbDeviceConnection=null;
    }
    /**
     * Returns true right away if a connection already exists. Otherwise it needs USB permission
     * from the shared manager on LoginActivity and uses the first bulk OUT endpoint of interface
     * 0. It returns false when there is no permission, no such endpoint, or openDevice fails.
     */
    public boolean open(){
        if(usbDeviceConnection!=null){
            return true;
        }else if(usbDevice!=null && LoginActivity.getIntance().mUsbManager.hasPermission(usbDevice)){
            UsbInterface usbInterface = usbDevice.getInterface(0);
            for (int i = 0; i <  usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep =  usbInterface.getEndpoint(i);
                // first bulk endpoint going from host to device
                if (ep.getType() ==  UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.getDirection() ==  UsbConstants.USB_DIR_OUT) {
                    mEndpointBulkOut=ep;
                    usbDeviceConnection = LoginActivity.getIntance().mUsbManager.openDevice(usbDevice);
                    if(usbDeviceConnection!=null){
                        // The true argument asks Android to detach any kernel driver that holds
                        // the interface, so the bulk writes can go through.
                        usbDeviceConnection.claimInterface(usbInterface, true);
                        return true;
                    }
                    return  false;
                }
            }
        }
        return false;
    }
    /**
     * FIFO of images waiting to print; print appends to the end and doPrint takes from the front.
     */
    List<Bitmap> queens=new ArrayList<>();
    /**
     * Non-null only while a doPrint run is scheduled. print checks it so that the queue has a
     * single drain loop.
     */
    Handler handlerPrint=null;
    /**
     * Prints the front image as a series of strips, each in its own bulk transfer. Any exception,
     * including one from a connection that was never opened, clears handlerPrint and shows the
     * message through ZScreen. The failed image is already off the queue, but later images stay
     * queued until the next print call.
     */
    Runnable doPrint=new Runnable() {
        @Override
        public void run() {
            try {
                if(queens.size()>0){
                    Bitmap billImage = queens.get(0);
                    queens.remove(0);
                    // Strips of at most 100 rows keep each transfer small; an image 100 rows high
                    // or shorter is sent whole.
                    Bitmap billImage2s[]=slipBitmaps(billImage,100);
                    for(int i=0;i<billImage2s.length;i++) {
                        byte[] pos_cmd=null;
                        // Images wider than 250 pixels get ESCUtil.selectBitmap mode 2 in front of
                        // the raster data; narrower ones send printBitmap alone.
                        if(billImage.getWidth()>250) {
                                pos_cmd = StringUtils.byteMerger(ESCUtil.selectBitmap(billImage2s[i], 2),
                                        ESCUtil.printBitmap(billImage2s[i], 0));
                        }else{
                                pos_cmd=ESCUtil.printBitmap(billImage2s[i], 0);
                        }
                        // Only the last strip gets five line feeds and the cutter command, so the
                        // paper is cut once per image.
                        if(i==billImage2s.length-1) {
                            pos_cmd=StringUtils.byteMerger(pos_cmd,ESCUtil.nextLine(5));
                            pos_cmd=StringUtils.byteMerger(pos_cmd,ESCUtil.cutter());
                        }
                        // A negative result from bulkTransfer (5000 ms timeout) is turned into an
                        // exception, which drops into the catch below.
                        int sent = usbDeviceConnection.bulkTransfer(mEndpointBulkOut,pos_cmd,pos_cmd.length , 5000);
                        if(sent<0){
                            throw new Exception("USB print transfer failed");
                        }
                    }
                    // More queued images are printed 250 ms later; with an empty queue the handler
                    // is cleared so the next print call starts a new run.
                    if(queens.size()>0){
                        handlerPrint.postDelayed(doPrint,250);
                    }else{
                        handlerPrint=null;
                    }
                }else{
                    handlerPrint=null;
                }
            }catch (Exception ex){
                handlerPrint=null;
                try {
                    ZScreen.getInstance().doWaiting(ex.getMessage());
                }catch (Exception ex2){
                    ZScreen.getInstance().doWaiting(ex2.getMessage());
                }
            }
        }
    };
    /**
     * Cuts the source into horizontal strips of maxHeight rows, with the last strip taking the
     * remainder. For example, height 250 with maxHeight 100 gives 2 full strips plus a remainder
     * of 50, so 3 strips: rows 0-100, 100-200 and 200-250. A height of maxHeight or less returns
     * the source alone.
     */
    Bitmap[] slipBitmaps(Bitmap source, int maxHeight) {
        int originalHeight = source.getHeight();
        int numberOfStrips = originalHeight / maxHeight;
        if (originalHeight % maxHeight > 0 && numberOfStrips > 0){
            numberOfStrips++;
        }
        if(numberOfStrips>1) {
            Bitmap[] bitmaps = new Bitmap[numberOfStrips];

            for (int i = 0; i < numberOfStrips; i++) {
                originalHeight = source.getHeight();
                int startY = maxHeight * i;
                int endY = Math.min(startY + maxHeight, originalHeight); // Ensure we don't go beyond the image height
                int height = endY - startY; // Calculate height accordingly

                if (height > 0) { // Only create the bitmap if the height is valid
                    bitmaps[i] = Bitmap.createBitmap(source, 0, startY, source.getWidth(), height);
                }
            }

            return bitmaps;
        }else{
            return new Bitmap[]{source};
        }
    }
    /**
     * Queues the image and calls events.OnSaved at once. This only confirms the image was queued,
     * not printed.
     */
    public void print(Bitmap billImage, MyEvents events){
        queens.add(billImage);
        // The Handler binds to the calling thread's looper, so print has to be called from a
        // thread that has one, such as the UI thread.
        if(handlerPrint==null){
            handlerPrint=new Handler();
            handlerPrint.postDelayed(doPrint,10);
        }
        if(events!=null){
            events.OnSaved(this);
        }
    }
}
