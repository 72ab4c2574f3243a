/*
 * Sends one request to the server and reports its outcome once. Callers build the body with add
 * and addParaPost, then start it with call, which posts through a shared Volley queue and reports
 * to a CallBack, or through post or get, which report to the EventDownload given at construction.
 * Replies are classified by searching the raw body for status -500, -100 or 0: -500 is retried or
 * reported, -100 clears the company and opens the login screen, 0 is success, and anything else is
 * an error carrying the server's message. The isNotReposnd flag is shared by the reply, error and
 * timeout paths and marks the request done, so once it is set later outcomes are dropped.
 */
package obronor.com.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.events.CallBack;
import obronor.com.events.EventDownload;
import obronor.com.restaurant.R;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.untils.Until;
import obronor.com.zaposvn.LoginActivity;
import obronor.com.zaposvn.MyApp;

import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.File;

public class DoServerUrl {
    Context context;
    String url;
    EventDownload _EventDownload = null;
    MultipartEntityBuilder builder = null;
    /**
     * Key and data of the last add call; addParaPost leaves them unchanged.
     */
    String key = "", data = "";
    /**
     * Set once an outcome has been reported; call resets it to false before sending.
     */
    boolean isNotReposnd = false;

    public String keyup;

    /**
     * One queue for the whole process, built from the application context so it does not hold on
     * to the activity that first asked for it; the synchronized getter makes two first callers
     * still share one queue.
     */
    private static RequestQueue requestQueue;

    private static synchronized RequestQueue queue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The server's message in a refused reply, or the generic failure text when the reply has
     * none or cannot be read.
     */
    private String failureMessage(String response) {
        try {
            MyReturn mr = (new Gson()).fromJson(response, MyReturn.class);
            if (mr != null && mr.mess != null && !mr.mess.isEmpty()) return mr.mess;
        } catch (Exception ex) {
        }
        return context.getString(R.string.zapos_failure_please_do_it_again);
    }

    public DoServerUrl(Context content, String url, EventDownload event) {
        _EventDownload = event;
        this.context = content;
        // The language is joined with "&", so the url passed in should already have a query part,
        // for example "...?a=1" becomes "...?a=1&lang=" followed by the language.
        this.url = url + "&lang=" + LoginActivity.lang;
    }

    public DoServerUrl(Context content, String url) {
        this.context = content;
        this.url = url + "&lang=" + LoginActivity.lang;
    }

    /**
     * Appends a UTF-8 plain-text part, creating the builder on first use; failures are swallowed,
     * so the part is simply missing from the body.
     */
    public void add(String key, String data) {
        try {
            this.key = key;
            this.data = data;
            if (builder == null) {
                builder = MultipartEntityBuilder.create();
            }
            ContentType contentTypeStr = ContentType.create("text/plain", "UTF-8");
            builder.addTextBody(key, data, contentTypeStr);
        } catch (Exception ex) {
        }

    }

    public void addParaPost(String key, String data) {
        try {
            if (builder == null) {
                builder = MultipartEntityBuilder.create();
            }
            ContentType contentTypeStr = ContentType.create("text/plain", "UTF-8");
            builder.addTextBody(key, data, contentTypeStr);
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike the text overloads, this one does not catch, so a failure while building the file
     * part reaches the caller.
     */
    public void addParaPost(String key, File image) {
        if (builder == null) {
            builder = MultipartEntityBuilder.create();
        }
        FileBody fileBody = new FileBody(image);
        builder.addPart(key, fileBody);
    }

    public void run() {
        MyLogin.getInstance().doPost(this);
    }

    /**
     * True only while the app has a current activity; requests are neither sent nor timed out
     * otherwise.
     */
    boolean focus() {
        return (MyApp.getIntance() != null && MyApp.getIntance().getCurrentActivity() != null);
    }

    void callAPI() {
        // An empty body gets a placeholder part so that the request always has a builder.
        if (builder == null) {
            addParaPost("zapos", "ZaPOS");
        }
        // Every call adds an online part taken from the cloud connection state.
        addParaPost("online", ZCloudSV.getInstance().isConnected() ? "True" : "False");
        post(url, callBack);
        // Watchdog: 30 seconds after sending, if no outcome has been reported and an activity is
        // still current, the request is marked done, swichServer runs and the callback gets "-1",
        // or "-100" when the url contains RES_LOGINZAPOS; any later reply is then ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!focus()) {
                    return;
                }
                if (!isNotReposnd) {
                    isNotReposnd = true;
                    MyLogin.getInstance().swichServer();
                    if (callBack != null && url.indexOf("RES_LOGINZAPOS") < 0) {
                        callBack.onError(DoServerUrl.this, "-1");
                    } else if (callBack != null) {
                        callBack.onError(DoServerUrl.this, "-100");
                    }
                    if (_EventDownload != null) {
                        _EventDownload.onError(context.getString(R.string.zapos_failure_please_do_it_again));
                    }
                }

            }
        }, 30000);
    }

    CallBack callBack = null;

    public void call(CallBack event) {
        callBack = event;
        // With no current activity nothing is sent and the callback gets "-1" at once.
        if (focus()) {
            isNotReposnd = false;
            callAPI();
        } else {
            if (callBack != null) {
                callBack.onError(DoServerUrl.this, "-1");
            }
        }
    }

    public void post(final String urlWithPostfix) {
        try {
            MultipartRequest postRequest = new MultipartRequest(urlWithPostfix, builder, new Response.Listener<String>() {
                public void onResponse(String response) {
                    // A -500 reply never reaches the listener; it is retried after 5 seconds as
                    // long as the request is not yet marked done.
                    if (response.indexOf("\"status\":-500") >= 0) {
                        if (isNotReposnd) {
                            return;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                post(url);
                            }
                        }, 5000);
                        return;
                    }
                    // Only the first non-500 reply reaches the EventDownload; when none is set,
                    // replies are dropped here.
                    if (_EventDownload != null) {
                        if (isNotReposnd) {
                            return;
                        }
                        isNotReposnd = true;
                        // On -100 the company is cleared and the login screen is opened over a
                        // cleared stack, with NEW_TASK needed because the context may not be an
                        // activity; the EventDownload gets neither onFinish nor onError.
                        if (response.indexOf("\"status\":-100") >= 0) {
                            Until.showToast(context, context.getString(R.string.zapos_account_already_logged_in_on_another_device));
                            MyLogin.getInstance().company = null;
                            Intent i = new Intent(context, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                            return;
                        }
                        if (response.indexOf("\"status\":0") >= 0) {
                            _EventDownload.onFinish(response);
                        } else {
                            _EventDownload.onError(failureMessage(response));
                        }

                    }
                }
            }, new Response.ErrorListener() {
                // Transport failure: marks the request done, reports the generic failure, switches
                // server and posts again after 2 seconds.
                public void onErrorResponse(VolleyError error) {
                    if (!isNotReposnd) {
                        isNotReposnd = true;
                        if (_EventDownload != null) {
                            _EventDownload.onError(context.getString(R.string.zapos_failure_please_do_it_again));
                        }
                        MyLogin.getInstance().swichServer();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                post(urlWithPostfix);
                            }
                        }, 2000);
                    }
                }
            });

            // Volley grows the timeout by the multiplier on each retry, so the first attempt waits
            // 150 s and the single retry 150 + 150 × 1.0 = 300 s.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(150000, 1, 1.0f));
            queue(context).add(postRequest);
        } catch (Exception ex) {
            if (!isNotReposnd) {
                isNotReposnd = true;
                MyLogin.getInstance().swichServer();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        post(urlWithPostfix);
                    }
                }, 2000);
            }
        }
    }

    public void post(final String urlWithPostfix, final CallBack event) {
        try {
            MultipartRequest postRequest = new MultipartRequest(urlWithPostfix, builder, new Response.Listener<String>() {
                public void onResponse(String response) {
                    // Once the watchdog or an earlier outcome has marked the request done, replies
                    // are ignored.
                    if (isNotReposnd) {
                        return;
                    }
                    // Here -500 is reported to the callback as "-500" and not retried.
                    if (response.indexOf("\"status\":-500") >= 0) {
                        if (event != null) {
                            event.onError(DoServerUrl.this, "-500");
                        }
                        return;
                    }
                    // The CallBack gets the status code as text for -500, -100 and transport
                    // errors and the server message otherwise; the EventDownload, when set, is
                    // told as well.
                    if (event != null) {
                        if (response.indexOf("\"status\":-100") >= 0) {
                            event.onError(DoServerUrl.this, "-100");
                        } else {
                            if (response.indexOf("\"status\":0") >= 0) {
                                event.onFinish(DoServerUrl.this);
                            } else {
                                event.onError(DoServerUrl.this, failureMessage(response));
                            }

                        }
                    }
                    // After the callback has been told, -100 also logs out: a toast, the company
                    // cleared and the login screen opened.
                    if (response.indexOf("\"status\":-100") >= 0) {
                        Until.showToast(context, context.getString(R.string.zapos_account_already_logged_in_on_another_device));
                        MyLogin.getInstance().company = null;
                        Intent i = new Intent(context, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        return;
                    }
                    if (_EventDownload != null) {
                        if (response.indexOf("\"status\":0") >= 0) {
                            _EventDownload.onFinish(response);
                        } else {
                            _EventDownload.onError(failureMessage(response));
                        }
                    }

                    // Marked done only after both listeners were told, which also disarms the
                    // watchdog.
                    isNotReposnd = true;
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    if (!isNotReposnd) {
                        isNotReposnd = true;
                        if (event != null) {
                            event.onError(DoServerUrl.this, "-1");
                        }
                        if (_EventDownload != null) {
                            _EventDownload.onError(context.getString(R.string.zapos_failure_please_do_it_again));
                        }
                        MyLogin.getInstance().swichServer();
                    }
                }
            });

            // Here the first attempt waits 300 s and the retry 600 s, so on a slow server the
            // 30-second watchdog in callAPI reports the failure long before Volley gives up.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 1, 1.0f));
            queue(context).add(postRequest);
        } catch (Exception ex) {
            // If building or queuing the request throws, it is marked done, swichServer runs and
            // the same post is repeated after 2 seconds.
            if (!isNotReposnd) {
                isNotReposnd = true;
                MyLogin.getInstance().swichServer();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        post(urlWithPostfix, event);
                    }
                }, 2000);
            }
        }
    }

    public void get(String urlWithPostfix) {
        Handler m_Handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                // DID_ERROR only marks the request done when an EventDownload is set. It reports
                // nothing.
                switch (mesg.what) {
                    case HttpConnection.DID_ERROR:
                        if (_EventDownload == null) {
                            return;
                        }
                        if (isNotReposnd) {
                            return;
                        }
                        isNotReposnd = true;
                        break;
                    case HttpConnection.DID_SUCCEED: {
                        String response = mesg.obj.toString();
                        // A -500 reply is retried after 5 seconds while the request is not marked
                        // done.
                        if (response.indexOf("\"status\":-500") >= 0 && !isNotReposnd) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    get(url);
                                }
                            }, 5000);
                            return;
                        }
                        if (_EventDownload != null) {
                            // Here the status must open the body, so {"status":0,...} succeeds
                            // while {"code":1,"status":0} goes to onError.
                            if (response.startsWith("{\"status\":0")) {
                                if (isNotReposnd) {
                                    return;
                                }
                                isNotReposnd = true;
                                _EventDownload.onFinish(response);
                            } else if (response.startsWith("{\"status\":-100")) {
                                MyLogin.getInstance().company = null;
                                Intent i = new Intent(context, LoginActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            } else {
                                if (isNotReposnd) {
                                    return;
                                }
                                isNotReposnd = true;
                                _EventDownload.onError(failureMessage(response));
                            }
                        }
                        break;
                    }
                }
            }
        };
        // Both kinds of result come back through the handler, so the switch above runs on the
        // thread that created it.
        HttpConnection hh = new HttpConnection(m_Handler);
        hh.get(urlWithPostfix, 0);
    }
}
