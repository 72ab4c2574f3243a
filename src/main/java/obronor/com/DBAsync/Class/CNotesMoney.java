/*
 * Holds one money transaction (deposit, withdraw or move between two accounts) as Gson-mapped
 * fields. It has helpers to copy and compare the record and to edit its "HH:mm dd/MM/yyyy" time
 * string by character position. toJSONString builds the payload that save, saveDebit and delete
 * post to the server's RES_UPLOAD action under the key tblNoteMoneys. getView builds one cached
 * timeline cell and sends taps and long presses to the MyEvents held in _event, which both
 * setEvents and getView replace. Results of network calls come back only through the MyEvents
 * callbacks.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataWallet;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CNotesMoney extends IClass {

    @SerializedName("companyid")
    public int companyid = -1;      //Ma quan ly
    @SerializedName("noteid")
    public long noteid = -1;    //Ma giao dich
    @SerializedName("accountid")
    public int accountid = -1;    //Ma tai khoan
    @SerializedName("toaccountid")
    public int toaccountid = -1;    //Ma tai khoan nhan
    @SerializedName("description")
    String note = "";                   //Noi dung giao dich
    @SerializedName("status")
    public String status = "ON";        //Trang thai
    @SerializedName("taskid")
    public int taskid = -1;    //Ma du an
    @SerializedName("inorout")
    public int inorout = 1;        //0 = Deposit/1 = Withdraw/2 = Move
    @SerializedName("totalmoney")
    public double money = 0;        //Tong tien
    @SerializedName("billid")
    public int billid  = -1;        // Ma hoa don
    @SerializedName("orderid")
    public long orderid  = -1;        // Ma order
    @SerializedName("workerid")
    public int workerid = -1;        //Ma nhan vien lap
    @SerializedName("inotetime")
    public String notetime = "";           //Thoi gian giao dich (HH:mm dd/MM/yyyy)
    @SerializedName("lastmodify")
    public String lastmodify = "00:00 01/01/2016";   //Lan sua cuoi
    /**
     * Listener for the cell's tap and long press, read at the moment the event fires, so a later
     * setEvents or getView call changes who is notified.
     */
    MyEvents _event = null;
    /**
     * Cell built by the first getView call; every later call returns this same instance.
     */
    ViewGroup view = null;

    /**
     * Stamps notetime with the current device time in the same layout the time helpers slice by
     * position.
     */
    public CNotesMoney(Context context) {
        super(context);
        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        notetime = df.format(c.getTime());
        this.inorout = 1;
    }

    /**
     * Copies every field replaceBy copies, then overwrites companyid with the logged-in company's
     * id, so MyLogin's company must be set before this runs.
     */
    public CNotesMoney(Context context, CNotesMoney src) {
        super(context);
        this.replaceBy(src);
        this.companyid = MyLogin.getInstance().company.companyid;
    }

    // Copies the accounts, direction and task; the time is set to now
    public CNotesMoney(CNotesMoney src) {
        // Fields not copied keep their defaults, so noteid stays -1, money 0 and the note text
        // empty.
        super(src.context);
        this.accountid = src.accountid;
        this.inorout = src.inorout;
        this.toaccountid = src.toaccountid;
        this.notetime = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
        this.taskid = src.taskid;
    }

    public String getNote() {
        return DeEncodeUrl(this.note);
    }

    public void setNote(String mn) {
        this.note = EncodeUrl(mn);
    }

    public Date getLastUpdate(){
        return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(this.lastmodify);
    }

    @Override
    public CNotesMoney clone() {
        // The current-time stamp set by this constructor is overwritten by replaceBy; status,
        // workerid, _event and the cached view are not copied, so the clone starts with status
        // "ON" and no cell.
        CNotesMoney dst = new CNotesMoney(this.context);
        dst.replaceBy(this);
        return dst;
    }

    /**
     * Copies stored values as they are, including the encoded note; status and workerid are left
     * untouched.
     */
    public void replaceBy(CNotesMoney src) {
        this.companyid = src.companyid;
        this.noteid = src.noteid;
        this.money = src.money;
        this.note = src.note;
        this.accountid = src.accountid;
        this.inorout = src.inorout;
        this.toaccountid = src.toaccountid;
        this.notetime = src.notetime;
        this.taskid = src.taskid;
        this.orderid = src.orderid;
        this.billid = src.billid;
        this.lastmodify  = src.lastmodify;
    }

    /**
     * Compares the same fields replaceBy copies, except lastmodify; money is compared as exact
     * doubles, and note and notetime go through TextUtils.equals, which counts two nulls as equal.
     */
    public boolean equalsExt(CNotesMoney other) {
        if (this.companyid != other.companyid)
            return false;
        if (this.noteid != other.noteid)
            return false;
        if (this.money != other.money)
            return false;
        if (!TextUtils.equals(this.note, other.note))
            return false;
        if (this.accountid != other.accountid)
            return false;
        if (this.inorout != other.inorout)
            return false;
        if (this.toaccountid != other.toaccountid)
            return false;
        if (!TextUtils.equals(this.notetime, other.notetime))
            return false;
        if (this.taskid != other.taskid)
            return false;
        if (this.orderid != other.orderid)
            return false;
        if (this.billid != other.billid)
            return false;
        return true;
    }

    public String getDDMMYYYYTo() {
        // substring(5) drops the five-character "HH:mm" prefix and trim removes the separating
        // space; a non-empty notetime shorter than five characters throws
        // StringIndexOutOfBoundsException.
        return !"".equals(this.notetime) ? this.notetime.substring(5).trim() : "01/01/2017";
    }

    /**
     * Keeps the first five characters, the time, and appends a space plus date. With an empty
     * notetime the date alone is stored, with no time prefix.
     */
    public void setDDMMYYYYTo(String date) {
        if (!"".equals(this.notetime)) {
            this.notetime = this.notetime.substring(0, 5) + " " + date;
        } else {
            this.notetime = date;
        }
    }

    /**
     * Replaces the first five characters with time and keeps the rest, including the space, so
     * time must be exactly "HH:mm"; any other length shifts the positions getHTo, getMTo and
     * getDDMMYYYYTo read.
     */
    public void setTimeTo(String time) {
        if (!"".equals(this.notetime)) {
            this.notetime = time + this.notetime.substring(5);
        } else {
            this.notetime = time;
        }
    }
    /**
     * Hours are characters 0-1 and minutes 3-4 around the colon: for a notetime starting "09:45",
     * getHTo gives "09" and getMTo gives "45"; an empty notetime yields "00".
     */
    public String getHTo(){
        return !"".equals(this.notetime)?this.notetime.substring(0,2):"00";
    }
    public String getMTo(){
        return !"".equals(this.notetime)?this.notetime.substring(3,5):"00";
    }
    public String toJSONString() {
        String res = "{";
        res += "\"companyid\":" + this.companyid + ",";
        res += "\"noteid\":" + this.noteid + ",";
        res += "\"totalmoney\":" + this.numToString(this.money) + ",";
        res += "\"accountid\":" + this.accountid + ",";
        res += "\"toaccountid\":" + this.toaccountid + ",";
        res += "\"taskid\":" + this.taskid + ",";
        res += "\"inorout\":" + this.inorout + ",";
        res += "\"description\":\"" + this.note + "\",";
        res += "\"inotetime\":\"" + this.notetime + "\",";
        res += "\"billid\":" + this.billid + ",";
        res += "\"orderid\":" + this.orderid + ",";
        res += "\"status\":\"" + this.status + "\",";
        res += "\"lastmodify\":\"" + this.lastmodify + "\"";
        res += "}";
        return res;
    }

    public void setEvents(MyEvents event) {
        this._event = event;
    }

    /**
     * Builds the cell only once. Later calls just swap the listener, so the cell keeps showing the
     * values from its first build even if fields change afterwards.
     */
    public ViewGroup getView(final Context context, MyEvents ievent) {
        this._event = ievent;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//Tạo view từ layout
            view = (ViewGroup) inflater.inflate(R.layout.my_timeline_note_money_cell, null);
            TextView lb = (TextView) view.findViewById(R.id.lbTime);
            // Shows the first five characters, the HH:mm part, only when notetime is longer than
            // five characters; otherwise "00:00".
            lb.setText(this.notetime!=null && this.notetime.length()>5?this.notetime.substring(0, 5):"00:00");

            TextView lbTotals = (TextView) view.findViewById(R.id.lbTotals);
            // The sign follows inorout: "+" for 0, "-" for 1 and "<->" for any other value. It is
            // followed by the formatted amount and the logged-in company's currency symbol.
            lbTotals.setText((this.inorout == 0 ? "+" : this.inorout == 1 ? "-" : "<->") + DBAsync.numberFormat(this.money) + " " + MyLogin.getInstance().company.getCurrencysymbol());

            lb = (TextView) view.findViewById(R.id.lbNotes);
            lb.setText(this.getNote());

            lb = (TextView) view.findViewById(R.id.lbWalletName);
            lb.setText(DataWallet.getInstance().getName(this.accountid));

            // For a move, the target wallet's name is appended to give "source=>target".
            if (this.inorout == 2) {
                lb.setText(lb.getText() + "=>" + DataWallet.getInstance().getName(this.toaccountid));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_event != null)
                        _event.OnTap(CNotesMoney.this, "TAP");
                }
            });

            ImageView imgQueue = (ImageView) view.findViewById(R.id.imgQueue);
            imgQueue.setImageResource(this.inorout == 0 ? R.drawable.arrow_1 : this.inorout == 1 ? R.drawable.arrow_0 : R.drawable.arrow_2);

            // Only a note tied to neither an order nor a bill gets a long press that sends "DEL"
            // to the listener; linked notes have no long-press handler.
            if (this.orderid==-1 && this.billid == -1) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (_event != null)
                            _event.OnTap(CNotesMoney.this, "DEL");
                        return true;
                    }
                });
            }

            // Deposits and moves use colour C1 and withdrawals C2; any other inorout value keeps
            // the layout's default colour.
            if (this.inorout == 0) {
                lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
            }
            if (this.inorout == 1) {
                lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            }
            if (this.inorout == 2) {
                lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
            }

            return view;
        } else
            return view;
    }


    /**
     * Posts this note the same way save does, plus a debitid parameter set to pObjToMove's noteid.
     * OnSaved fires only for a non-null reply, so a null reply without an error fires neither
     * callback.
     */
    public void saveDebit(final Context context,CNotesMoney pObjToMove, final MyEvents ievent) {
        String url = MyLogin.getInstance().getServer() + "?action=RES_UPLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doPost = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String dataCatch) {
                if (dataCatch != null) {
                    if (ievent != null)
                        ievent.OnSaved(CNotesMoney.this);
                }
            }

            @Override
            public void onError(String error) {
                if (ievent != null)
                    ievent.OnFail(CNotesMoney.this);
            }

            @Override
            public void onStart(String dataCatch) {

            }
        });
        doPost.addParaPost("key", "tblNoteMoneys");
        doPost.addParaPost("debitid", "" + pObjToMove.noteid);
        doPost.addParaPost("data", this.toJSONString());
        MyLogin.getInstance().doPost(doPost);
    }

    /**
     * Uploads the whole record as the data parameter under key tblNoteMoneys; ievent may be null,
     * in which case the result is ignored.
     */
    public void save(final Context context, final MyEvents ievent) {
        String url = MyLogin.getInstance().getServer() + "?action=RES_UPLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doPost = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String dataCatch) {
                if (dataCatch != null) {
                    if (ievent != null)
                        ievent.OnSaved(CNotesMoney.this);
                }
            }

            @Override
            public void onError(String error) {
                if (ievent != null)
                    ievent.OnFail(CNotesMoney.this);
            }

            @Override
            public void onStart(String dataCatch) {

            }
        });
        doPost.addParaPost("key", "tblNoteMoneys");
        doPost.addParaPost("data", this.toJSONString());
        MyLogin.getInstance().doPost(doPost);
    }

    /**
     * Soft delete: status becomes "DE" before save so that toJSONString sends it. On failure
     * status is set back to "ON" whatever it was before. ievent is called without a null check, so
     * it must be non-null.
     */
    public void delete(final Context context, final MyEvents ievent) {
        this.status = "DE";
        this.save(context, new MyEvents() {
            @Override
            public void OnSaved(Object item) {
                super.OnSaved(item);
                ievent.OnDeleted(item);
            }

            @Override
            public void OnFail(Object item) {
                super.OnFail(item);
                CNotesMoney.this.status = "ON";
                ievent.OnFail(item);
            }
        });
    }

}
