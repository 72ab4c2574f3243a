/*
 * Builds a full-screen report view and adds it to the parent group passed in. On each reload it
 * shows the wallet balance with the company currency symbol, then posts a request to the server.
 * The JSON reply is parsed into Data, and bindData rebuilds the row list 250 ms later. Tapping a
 * row opens one MyMoneyReportsTaskView, which is created on the first tap and reused after that.
 * Taps raised inside that task view are passed on to the listener set through setEvents.
 */
package obronor.com.view.moneys;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.ReportMoneys;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyMoneyReportsView extends BaseMainView {
    ViewGroup main = null;
    /**
     * Stays null until the first row tap. After that the same instance is refocused and given new
     * data, so at most one task view is ever added.
     */
    MyMoneyReportsTaskView pMyMoneyReportsTaskView = null;

    public MyMoneyReportsView(Activity _context, ViewGroup _main) {
        super(_context);
        this.captionText = "BÁO CÁO THU CHI";
        this.isDialog = false;
        this.main = _main;
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = (ViewGroup) inflater.inflate(R.layout.my_chart_report_nib, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        mView.setLayoutParams(params);
        main.addView(this.mView);
        ViewGroup vRefresh = (ViewGroup) this.mView.findViewById(R.id.vRefresh);
        vRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Receives taps forwarded from the task view. It may stay null, and the forwarding code checks
     * for that before calling it.
     */
    MyEvents _event = null;

    public void setEvents(MyEvents event) {
        this._event = event;
    }

    @Override
    public void onReloadData() {
        // When showWarringLocked returns true, the reload stops before the balance label is
        // updated or any request is sent.
        if (this.showWarringLocked("THUCHI")) {
            return;
        }
        TextView lbBalance = (TextView) mView.findViewById(R.id.lbBalance);
        lbBalance.setText(DBAsync.numberFormat(DataWallet.getInstance().getBalance()) + MyLogin.getInstance().company.getCurrencysymbol());
        // The keycode is appended to the query string as it is, after the server base URL and the
        // action parameter.
        DoServerUrl url = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_REPORTMONEYS&keycode=" + MyLogin.getInstance().keycode, new EventDownload() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onStart(String dataCatch) {

            }

            @Override
            public void onFinish(String sdata) {
                try {
                    // With no response body there is nothing to parse, so the current rows are
                    // left as they are.
                    if (sdata == null || sdata == "" || sdata == null) {
                        return;
                    }
                    // A reply that Gson cannot parse throws here; the empty catch swallows it and
                    // the list keeps its previous rows.
                    Gson gson = IClass.gson();
                    Data data = gson.fromJson(sdata, Data.class);
                    bindData(data);

                } catch (Exception ex) {
                }
            }
        });
        MyLogin.getInstance().doPost(url);
    }

    void bindData(final Data data) {
        // The no-argument Handler posts to the Looper of the thread that calls bindData. The list
        // is rebuilt when the 250 ms delay ends, not during this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewGroup vData = (ViewGroup) mView.findViewById(R.id.lvDataView);
                    // Old rows are cleared first, so a reload replaces the list instead of
                    // appending to it.
                    vData.removeAllViews();
                    // If the reply had no "items" field, data.list is null. The loop then throws,
                    // the catch below absorbs it, and the list stays empty after the clear.
                    for (ReportMoneys item : data.list) {
                        item.setEvents(new MyEvents() {
                            @Override
                            public void OnTap(Object sender, String keycode) {
                                ReportMoneys itApp = (ReportMoneys) sender;
                                if (pMyMoneyReportsTaskView == null) {
                                    // The task view goes into the same parent as this screen, not
                                    // inside mView.
                                    pMyMoneyReportsTaskView = new MyMoneyReportsTaskView(context, (ViewGroup) mView.getParent(), itApp);
                                    pMyMoneyReportsTaskView.setFocusExt(MyMoneyReportsView.this, false);
                                    pMyMoneyReportsTaskView.setEvents(new MyEvents() {
                                        @Override
                                        public void OnTap(Object sender, String keycode) {
                                            if (_event != null) {
                                                _event.OnTap(sender, keycode);
                                            }
                                        }
                                    });
                                } else {
                                    // Later taps refocus the existing task view and swap its data
                                    // instead of adding another view.
                                    pMyMoneyReportsTaskView.setFocusExt(MyMoneyReportsView.this, false);
                                    pMyMoneyReportsTaskView.setData(itApp);
                                }
                            }
                        });
                        ViewGroup listItem = item.getView(vData.getContext());
                        vData.addView(listItem);
                    }
                } catch (Exception ex) {

                }
            }
        }, 250);
    }

    /**
     * Matches the reply JSON. status stays -1 and list stays null when the reply lacks those
     * fields.
     */
    class Data {
        @SerializedName("status")
        public int status = -1;
        @SerializedName("items")
        public List<ReportMoneys> list = null;
    }

}
