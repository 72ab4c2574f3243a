/*
 * Full-screen view for the notes of one task in a ReportMoneys: it inflates the notes layout into
 * main, captions it with the task's name and closes on the back button. onReloadData posts
 * accountid, the report's fromtime and totime, and the task's taskid with the login keycode on the
 * RES_GETREPORTNOTEMONEYS4 action. setData swaps the report and refreshes the caption without
 * reloading, and setEvents stores a handler in _event.
 */
package obronor.com.view.moneys;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.ReportMoneys;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

public class MyMoneyNotesTaskView extends BaseMainView {
    /**
     * _data must be non-null with its task set, since the caption is read from data.task right
     * away.
     */
    public MyMoneyNotesTaskView(final Activity context, ViewGroup main, ReportMoneys _data) {
        super(context);
        isDialog = false;
        data = _data;
        this.main = main;
        mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.abires_layout_notes, null);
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

        ((TextView) mView.findViewById(R.id.txtCaptionText)).setText(data.task.getTaskname());
    }

    ReportMoneys data = null;
    ViewGroup main = null;

    public void setEvents(MyEvents e) {
        _event = e;
    }

    /**
     * Unlike setData in MyMoneyReportsTaskView, this does not reload. The caption is reset even
     * when the same object is passed, so a task changed on it still shows.
     */
    public void setData(ReportMoneys _data) {
        if (data != _data) {
            data = _data;
        }
        ((TextView) mView.findViewById(R.id.txtCaptionText)).setText(data.task.getTaskname());
    }

    /**
     * Posted as the accountid parameter; nothing in this view changes it from -1.
     */
    int accountid = -1;
    MyEvents _event = null;

    @Override
    public void onReloadData() {
        DoServerUrl https = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_GETREPORTNOTEMONEYS4&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onFinish(String dataCatch) {
                try {
                    if (dataCatch == null || dataCatch == "" || dataCatch == null) return;
                    Gson g = IClass.gson();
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
        // Parameters are added after the request object is built and before doPost sends it;
        // data.task must be set because its taskid is posted.
        https.addParaPost("accountid", "" + accountid);
        https.addParaPost("fromtime", data.fromtime);
        https.addParaPost("totime", data.totime);
        https.addParaPost("taskid", "" + data.task.taskid);
        MyLogin.getInstance().doPost(https);
    }
}
