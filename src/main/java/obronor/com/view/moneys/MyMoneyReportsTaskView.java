/*
 * Shows a report of task groups for the time range in a ReportMoneys, split across two tabs by
 * inorout. onReloadData posts fromtime and totime on the RES_GETREPORTTASKS action, parses the
 * JSON reply into MyGroupTask, stores it in pData and calls bind to rebuild the list. Switching
 * tabs sets inorout to 0 or 1 and rebinds from the stored pData without a new request. Each group
 * draws its own view through CGroupTasks.getView, and a tap on a task there stores the task on
 * data and passes the tap on to the handler given to setEvents.
 */
package obronor.com.view.moneys;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.Class.ReportMoneys;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyMoneyReportsTaskView extends BaseMainView {

    /**
     * _data must be non-null, since onReloadData reads its fromtime and totime.
     */
    public MyMoneyReportsTaskView(Activity context, ViewGroup main, ReportMoneys _data) {
        super(context);
        isDialog = false;
        data = _data;
        this.main = main;
        mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.res_money_reports_task, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        mView.setLayoutParams(params);
        this.main.addView(mView);

        ((ViewGroup) mView.findViewById(R.id.bBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });

        ((ViewGroup) mView.findViewById(R.id.tabGhiThu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is rebuilt only when the tab actually changes, but the highlight is set
                // on every tap: the chosen tab's text turns rgb(192, 64, 0) and the other grey.
                if (inorout != 0) {
                    inorout = 0;
                    bind();
                }
                ((TextView) mView.findViewById(R.id.txtGhiChi)).setTextColor(Color.GRAY);
                ((TextView) mView.findViewById(R.id.txtGhiThu)).setTextColor(Color.rgb(192, 64, 0));
            }
        });
        ((ViewGroup) mView.findViewById(R.id.tabGhiChi)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inorout != 1) {
                    inorout = 1;
                    bind();
                }
                ((TextView) mView.findViewById(R.id.txtGhiThu)).setTextColor(Color.GRAY);
                ((TextView) mView.findViewById(R.id.txtGhiChi)).setTextColor(Color.rgb(192, 64, 0));
            }
        });

    }

    ReportMoneys data = null;
    ViewGroup main = null;
    /**
     * Filter used by bind: only groups whose inorout equals this are shown. It starts at 0, the
     * first tab.
     */
    int inorout = 0;

    /**
     * Reloads only when a different object is passed; the same object with changed times makes no
     * new request.
     */
    public void setData(ReportMoneys _data) {
        if (data != _data) {
            data = _data;
            onReloadData();
        }
    }

    public void setEvents(MyEvents e) {
        _event = e;
    }

    MyEvents _event = null;

    @Override
    public void onReloadData() {
        DoServerUrl https = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_GETREPORTTASKS&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onFinish(String dataCatch) {
                try {
                    // A null reply leaves pData and the list as they were. A reply Gson cannot
                    // parse throws inside the try and is caught, with the same result.
                    if (dataCatch == null || dataCatch == "" || dataCatch == null) return;
                    Gson g = IClass.gson();
                    MyGroupTask mMoneyee = g.fromJson(dataCatch, MyGroupTask.class);
                    if (mMoneyee != null) {
                        // pData is replaced only by a non-null parse result, and bind then redraws
                        // from it.
                        pData = mMoneyee;
                        bind();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(String dataError) {

            }

            @Override
            public void onStart(String dataCatch) {

            }
        });
        https.addParaPost("fromtime", data.fromtime);
        https.addParaPost("totime", data.totime);
        MyLogin.getInstance().doPost(https);
    }

    MyGroupTask pData = null;

    /**
     * Shape of the server reply, read by Gson through the SerializedName keys groups and status.
     */
    class MyGroupTask {
        @SerializedName("groups")
        public List<CGroupTasks> groups;
        @SerializedName("status")
        public int status;
    }

    /**
     * Clears and refills lvDataView after 250 ms on a Handler tied to the Looper of the thread
     * that calls bind. If pData is still null, for example when a tab is tapped before any reply,
     * the loop's exception is caught and the list is left cleared.
     */
    void bind() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewGroup group = mView.findViewById(R.id.lvDataView);
                    group.removeAllViews();
                    // Groups are added in reply order, skipping those not on the current tab; with
                    // inorout 1 and groups whose inorout values are 0, 1, 1, the second and third
                    // are added.
                    for (CGroupTasks tasks : pData.groups) {
                        if (inorout == tasks.inorout) {
                            View v = tasks.getView(group.getContext(), new MyEvents() {
                                @Override
                                public void OnTap(Object sender, String tag) {
                                    // The sender is the tapped CTasks. Storing it in data.task
                                    // puts it where MyMoneyNotesTaskView reads its caption and
                                    // taskid, if that view is given this same ReportMoneys.
                                    CTasks task = (CTasks) sender;
                                    MyMoneyReportsTaskView.this.data.task = task;
                                    if (_event != null) {
                                        _event.OnTap(task, tag);
                                    }
                                }
                            });
                            group.addView(v);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 250);
    }


    MyMoneyNotesTaskView mMyMoneyNotesTaskView = null;


}
