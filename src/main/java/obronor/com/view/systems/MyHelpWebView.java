/*
 * Shows a help or web page in a full-size overlay added to the given screen. Each constructor
 * first builds MyHelpWebNib, which inflates the layout into the inherited mView, so the caption
 * lookup that follows depends on that order. The constructors only set the caption, record url and
 * wire the exit and like buttons; nothing loads until setUrl is called.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zaposvn.LoginActivity;

public class MyHelpWebView extends BaseMainView {
    String url ="";
    MyHelpWebNib view;
    /**
     * Leaves url empty and wires only the exit button.
     */
    public MyHelpWebView(Activity _context, ViewGroup screen, String caption) {
        super(_context);
        view = new MyHelpWebNib(_context,screen);
        TextView txtCaption = (TextView) mView.findViewById(R.id.txtCaption);
        txtCaption.setText(caption);
        view.vExit.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                MyHelpWebView.this.setUnFocusExt();
            }
        });
    }
    public MyHelpWebView(final Activity _context, ViewGroup screen, String pagename, String caption) {
        super(_context);
        // Builds the help page address from pagename and LoginActivity.lang and stores it in url.
        url ="http://www.help-site.example/help_"+pagename+"_"+ LoginActivity.lang+".htm";
        view = new MyHelpWebNib(_context,screen);
        TextView txtCaption = (TextView) mView.findViewById(R.id.txtCaption);
        txtCaption.setText(caption);
        view.vExit.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                MyHelpWebView.this.setUnFocusExt();
            }
        });

        // Opens the app's store listing through an ACTION_VIEW intent; a failure, such as no
        // activity handling the intent, is swallowed, so the tap does nothing.
        view.vLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW).setData(Uri
                            .parse("https://play.google.com/store/apps/details?id=obronor.com.zaposvn"));
                    _context.startActivity(marketIntent);
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Wires the buttons the same way as the page-name constructor, but keeps the given _url as it
     * is.
     */
    public MyHelpWebView(ViewGroup screen, final Activity _context, String _url, String caption) {
        super(_context);
        url =_url;


        view = new MyHelpWebNib(_context,screen);
        TextView txtCaption = (TextView) mView.findViewById(R.id.txtCaption);
        txtCaption.setText(caption);
        view.vExit.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                MyHelpWebView.this.setUnFocusExt();
            }
        });

        view.vLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW).setData(Uri
                            .parse("https://play.google.com/store/apps/details?id=obronor.com.zaposvn"));
                    _context.startActivity(marketIntent);
                } catch (Exception e) {
                }
            }
        });

    }
    /**
     * Sets the caption, enables JavaScript and loads Url. Installing a WebViewClient keeps link
     * navigation inside this WebView instead of passing it to another app, and its error callback
     * ignores load errors.
     */
    public void setUrl(String Url,String caption) {
        url = Url;
        TextView txtCaption = (TextView) mView.findViewById(R.id.txtCaption);
        txtCaption.setText(caption);

        WebView mWebView = (WebView) mView.findViewById(R.id.mWebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view,int errorCode,
                                        String description,String failingUrl) {


            }
        });
        mWebView.loadUrl(url);
        mWebView.requestFocus();
    }
    /**
     * Holds the like and exit buttons of the inflated layout.
     */
    class MyHelpWebNib {

        public ViewGroup vLike;
        public ViewGroup vExit;

        public MyHelpWebNib(Activity _context, ViewGroup screen) {
            LayoutInflater li = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Assigns the outer view's mView, which the constructors and setUrl query afterwards.
            mView = (ViewGroup) li.inflate(R.layout.zapos_help_webview, null);
            vLike = (ViewGroup) mView.findViewById(R.id.vLike);
            vExit = (ViewGroup) mView.findViewById(R.id.vExit);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            mView.setLayoutParams(p);

            // A clickable root consumes touches, so views under the overlay in screen do not react
            // to them.
            mView.setClickable(true);

            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }

}
