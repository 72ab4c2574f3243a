/*
 * Represents one CParts record: contact fields plus an in-memory list of CWorkers. It is saved to
 * and soft-deleted from tblParts through MyLogin.doPost. The name is kept encoded and read or
 * written through getPartname and setPartname, and lookups by id use the DataParts singleton.
 * getItemView builds a new list cell on each call and sends taps to the MyEvents given.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataParts;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CParts extends IClass {
    @SerializedName("companyid")
    public int companyid = -1;      //Ma quan ly
    @SerializedName("partid")
    public int partid = -1;         //Ma bo phan
    @SerializedName("partname")
    String partname = "'";      //ten bp
    @SerializedName("email")
    public String email = "";
    @SerializedName("telephone")
    public String telephone = "";
    @SerializedName("fax")
    public String fax = "";
    @SerializedName("status")
    public String status = "ON";        //Trang thai
    /**
     * Held only in memory here: toJSONString does not send it and replaceBy does not copy it.
     */
    @SerializedName("workers")
    public List<CWorkers> workers = null;  //ListView nhan vien

    public CParts(Context context) {
        super(context);
        workers = new ArrayList<>();
    }

    /**
     * Starts with an empty worker list, then copies only what replaceBy copies.
     */
    public CParts(CParts src) {
        super(src.context);
        workers = new ArrayList<>();
        this.replaceBy(src);
    }

    public void setPartname(String pname) {
        this.partname = EncodeUrl(pname);
    }

    public String getPartname() {
        return DeEncodeUrl(this.partname);
    }

    /**
     * Contact fields are written as stored, so the encoded partname stays encoded; the workers
     * list is not included.
     */
    public String toJSONString() {
        String res = "{";
        res += "\"companyid\":" + this.companyid + ",";
        res += "\"partid\":" + this.partid + ",";
        res += "\"partname\":\"" + this.partname + "\",";

        res += "\"telephone\":\"" + this.telephone + "\",";
        res += "\"email\":\"" + this.email + "\",";
        res += "\"fax\":\"" + this.fax + "\",";

        res += "\"status\":\"" + this.status + "\"";
        res += "}";
        return res;
    }

    @Override
    public CParts clone() {
        // The clone gets only companyid, partid and partname. email, telephone, fax and status
        // keep their defaults, and workers starts empty.
        CParts dst = new CParts(this.context);
        dst.replaceBy(this);
        return dst;
    }

    public void replaceBy(CParts item) {
        this.companyid = item.companyid;
        this.partid = item.partid;
        this.partname = item.partname;
    }

    public static CParts getByID(int id) {
        return DataParts.getInstance().get(id);
    }

    /**
     * Scans DataParts.parts in order and returns the decoded name of the first part with that id,
     * or "" when none matches.
     */
    public static String getNameByID(int ID) {
        for (CParts g : DataParts.getInstance().parts) {
            if (g.partid == ID) {
                return g.getPartname();
            }
        }
        return "";
    }

    /**
     * Removes every worker whose accountid equals w's, so all duplicates with that accountid go;
     * matching is by accountid, not by object identity.
     */
    public void remove(CWorkers w) {
        // Iterator removal avoids ConcurrentModificationException
        Iterator<CWorkers> it = this.workers.iterator();
        while (it.hasNext()) {
            CWorkers cc = it.next();
            if (cc.accountid == w.accountid) {
                it.remove();
            }
        }
    }

    /**
     * Soft delete: status is "DE" while the payload is built, and it is restored from statusTmp if
     * the post fails.
     */
    public void delete(MyEvents ievent) {
        String statusTmp = this.status;
        this.status = "DE";
        MyLogin.getInstance().doPost("tblParts", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object obj) {
                if (ievent != null) {
                    ievent.OnDeleted(CParts.this);
                }
            }

            @Override
            public void onError(Object object, String error) {
                CParts.this.status = statusTmp;
                if (ievent != null) {
                    ievent.OnFail(CParts.this);
                }
            }
        });
    }

    /**
     * A negative partid is replaced by a new DBAsync.InitID id before the post, and the new id
     * stays set even if the post fails.
     */
    public void save(MyEvents ievent) {
        if (this.partid < 0) {
            this.partid = DBAsync.InitID();
        }
        MyLogin.getInstance().doPost("tblParts", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object obj) {
                if (ievent != null) {
                    ievent.OnSaved(CParts.this);
                }
            }

            @Override
            public void onError(Object object, String error) {
                if (ievent != null) {
                    ievent.OnFail(CParts.this);
                }
            }
        });
    }

    /**
     * Inflates a new cell on every call with no caching, so each call also attaches a new touch
     * listener to a new view.
     */
    public ViewGroup getItemView(Context context, final MyEvents ievent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//Tạo view từ layout
        ViewGroup viewgroup = (ViewGroup) inflater.inflate(R.layout.a1_zapos_item_groups_3, null);

        TextView lb = (TextView) viewgroup.findViewById(R.id.lbName);
        lb.setText(this.getPartname());

        TextView lbSale = (TextView) viewgroup.findViewById(R.id.txtSaleName);
        lbSale.setText("None");

        // A partid of -2 marks the cell with a lock icon and shows the name in red.
        if (this.partid == -2) {
            ImageView img = (ImageView) viewgroup.findViewById(androidx.media.R.id.icon);
            img.setImageResource(R.drawable.za_icon_lock);
            lb.setTextColor(Color.RED);
        }

        // Fires OnTap on ACTION_UP with the stored, still-encoded partname as the tag. It returns
        // true for every touch event, so the view consumes them all. ievent is not null-checked
        // and must be non-null.
        viewgroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event != null)
                        ievent.OnTap(CParts.this, CParts.this.partname);
                }
                return true;
            }
        });
        return viewgroup;
    }

}
