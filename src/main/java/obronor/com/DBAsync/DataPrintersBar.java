/*
 * Holds one shared set of printer settings: a few flags, an email and three printer lists, named
 * for Gson by their SerializedName tags. Nothing here loads, downloads or notifies.
 */
package obronor.com.DBAsync;

import android.content.Context;

import obronor.com.Data.IClass;
import obronor.com.tools.printer.Printer;
import obronor.com.tools.printer.PrinterBar;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DataPrintersBar extends IClass {
    static DataPrintersBar _instance;

    /**
     * Created on first use with LoginActivity.getIntance() as its context, then reused.
     */
    public static DataPrintersBar getInstance() {
        if (_instance == null)
            _instance = new DataPrintersBar(LoginActivity.getIntance());

        return _instance;
    }

    @SerializedName("status")
    public int status = -1;
    @SerializedName("email")
    public String email = "";
    @SerializedName("lockafterprintbill")
    public boolean lockafterprintbill = true;
    @SerializedName("intamtinh")
    public boolean intamtinh = true;

    @SerializedName("closeafterprintbill")
    public boolean closeafterprintbill = false;
    /**
     * All three lists start empty, not null, so callers can iterate them before any data is filled
     * in.
     */
    @SerializedName("installedprinters")
    public List<Printer> installedPrinters = new ArrayList<>();
    @SerializedName("printerbars")
    public List<PrinterBar> printerBars = new ArrayList<>();
    @SerializedName("printers")
    public List<Printer> printers = new ArrayList<>();

    DataPrintersBar(Context context) {
        super(context);
    }

    @Override
    public boolean Write(Context context) {
        return true;
    }
}
