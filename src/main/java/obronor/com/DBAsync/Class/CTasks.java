/*
 * Represents a task record that is posted to the tblTasks table through MyLogin's doPost, sent to
 * the server by the RES_SAVETASK and RES_DELTASK action URLs, and drawn as a list row. The name is
 * held URL-encoded and decoded by getTaskname, so the accessors are the way in and out. save and
 * delete serialize the current fields with toJSONString, so changes must be made before calling
 * them. delete switches status to DE first and puts the old value back on failure. Results come
 * back through MyEvents callbacks, each skipped when the listener is null.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.untils.Until;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class CTasks extends IClass {
    public int color;
    public double per;
    /**
     * taskid and groupid default to -1. save treats a negative taskid as unsaved and assigns a
     * fresh one.
     */
    @SerializedName("taskid")
    public int taskid = -1;
    @SerializedName("groupid")
    public int groupid = -1;
    @SerializedName("taskname")
    String taskname = "";

    @SerializedName("money")
    public double totalmoney = 0;

    @SerializedName("status")
    public String status = "ON";

    public CTasks(Context context) {
        super(context);
    }

    /**
     * Copy constructor: shares the source's context and copies the persisted fields through
     * replaceBy.
     */
    public CTasks(CTasks obj) {
        super(obj.context);
        this.replaceBy(obj);
    }

    public String getTaskname() {
        return DeEncodeUrl(taskname);
    }

    public void setTaskname(String taskname) {
        this.taskname = EncodeUrl(taskname);
    }


    /**
     * Builds the JSON by concatenation in the fixed key order taskid, taskname, groupid, status.
     * The stored, already encoded taskname is passed through EncodeUrl as it is written, and
     * totalmoney is left out.
     */
    public String toJSONString() {
        String tk = "{";
        tk += "\"taskid\":" + this.taskid + ",";
        tk += "\"taskname\":\"" + EncodeUrl(this.taskname) + "\",";
        tk += "\"groupid\":" + this.groupid + ",";
        tk += "\"status\":\"" + this.status + "\"";
        tk += "}";
        return tk;
    }


    @Override
    public CTasks clone() {
        CTasks mClone = new CTasks(this.context);
        mClone.replaceBy(this);
        return mClone;
    }

    /**
     * Copies the five persisted fields; color and per are not copied, and the name is copied in
     * its stored encoded form.
     */
    public void replaceBy(CTasks item) {

        this.taskid = item.taskid;
        this.groupid = item.groupid;
        this.taskname = item.taskname;
        this.totalmoney = item.totalmoney;
        this.status = item.status;

    }


    /**
     * Status is set to DE before serializing so the posted JSON carries it. After success the
     * object keeps status DE, and OnDeleted receives this same instance.
     */
    public void delete(final MyEvents events) {
        // Kept so the error callback can roll the status back.
        final String tmpStatus = this.status;
        this.status = "DE";
        MyLogin.getInstance().doPost("tblTasks", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) events.OnDeleted(CTasks.this);
            }

            @Override
            public void onError(Object call, String er) {
                // Restore the previous status when the delete fails
                CTasks.this.status = tmpStatus;
                if (events != null) events.OnFail(CTasks.this);
            }
        });
    }


    /**
     * A never-saved task (taskid below 0) gets an id from DBAsync.InitID before the JSON is built,
     * so the posted record and this object share that id. Repeated saves post the same taskid.
     */
    public void save(final MyEvents events) {
        if (this.taskid < 0) this.taskid = DBAsync.InitID();
        MyLogin.getInstance().doPost("tblTasks", "", this.toJSONString(), new CallBack() {
            @Override
            public void onFinish(Object call) {
                if (events != null) events.OnSaved(CTasks.this);
            }

            @Override
            public void onError(Object call, String er) {
                // The error text er is not passed on; the listener only gets this instance.
                if (events != null) events.OnFail(CTasks.this);
            }
        });
    }

    /*IO ACTION --> SERVER */

    public void updateAsync(final Context context, final MyEvents event) {
        // Posts taskid, the decoded taskname and groupid as form parameters to RES_SAVETASK, with
        // the session keycode in the query string. Unlike save, the name goes out decoded.
        String action = "RES_SAVETASK";
        String url = MyLogin.getInstance().getServer() + "?action=" + action + "&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doserver = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String data) {
                // A null reply ends silently: neither taskid nor the listener is touched.
                if (data != null) {
                    MyReturn mr;
                    Gson gson = IClass.gson();
                    mr = gson.fromJson(data, MyReturn.class);
                    // The reply is parsed as MyReturn and its idd replaces taskid, so a task sent
                    // with -1 takes the id the server returns.
                    taskid = mr.idd;
                    if (event != null) event.OnSaved(CTasks.this);
                }
            }

            @Override
            public void onError(String message) {
                // Failures only show a toast; the listener gets no OnFail here.
                Until.showToast(context, message);
            }

            @Override
            public void onStart(String data) {

            }

        });

        // Parameters are added after the callback is built and before doPost sends the request.
        doserver.addParaPost("taskid", "" + this.taskid);
        doserver.addParaPost("taskname", "" + this.getTaskname());
        doserver.addParaPost("groupid", "" + this.groupid);
        MyLogin.getInstance().doPost(doserver);

    }

    /**
     * Asks the server to delete by taskid through RES_DELTASK; unlike delete, status is not
     * changed locally.
     */
    public void deleteAsync(final Context context, final MyEvents event) {
        String action = "RES_DELTASK";
        String url = MyLogin.getInstance().getServer() + "?action=" + action + "&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doserver = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String data) {
                if (data != null) {
                    // OnDeleted fires only when the reply is non-null.
                    if (event != null) event.OnDeleted(CTasks.this);
                }
            }

            @Override
            public void onError(String message) {
                Until.showToast(CTasks.this.view.getContext(), message);
            }

            @Override
            public void onStart(String data) {
            }

        });
        doserver.addParaPost("taskid", "" + this.taskid);
        MyLogin.getInstance().doPost(doserver);
    }


    // Get gia tri
    public ViewGroup getView(final Context context, final MyEvents event) {
            // A new row is inflated on every call and is not attached to a parent.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.res_item_task, null);
            TextView lbName = (TextView) view.findViewById(R.id.lbName);
            lbName.setText(this.getTaskname());
            TextView txtTotals = (TextView) view.findViewById(R.id.txtTotals);
            // For example, totalmoney 1500 shows as the numberFormat text of 1500 followed by the
            // logged-in company's currency symbol.
            txtTotals.setText(DBAsync.numberFormat(this.totalmoney) + " " + MyLogin.getInstance().company.getCurrencysymbol());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row sends OnTap with the tag TAP.
                    if (event != null) event.OnTap(CTasks.this, "TAP");
                }
            });
            ImageView btnDone = (ImageView) view.findViewById(R.id.imgEditor);
            // The imgEditor slot shows the ok icon in this row.
            btnDone.setImageResource(R.drawable.za_icon_ok);
        return view;
    }



    /**
     * Uses the same layout as getView but for picking. The totals text is cleared, and a click
     * reports OnSelectChanged instead of OnTap.
     */
    public ViewGroup getItemView(final Context context, final MyEvents event) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.res_item_task, null);
        TextView lbName = (TextView) view.findViewById(R.id.lbName);
        lbName.setText(this.getTaskname());
        TextView txtTotals = (TextView) view.findViewById(R.id.txtTotals);
        txtTotals.setText("");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) event.OnSelectChanged(CTasks.this);
            }
        });
        return view;
    }


}
