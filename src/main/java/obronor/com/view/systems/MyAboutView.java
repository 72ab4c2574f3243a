/*
 * Shows an About screen whose layout the nib inflates and attaches to the given container. Back
 * leaves the screen, and the web button opens an embedded help web page, reusing one MyHelpWebView
 * across taps.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

public class MyAboutView extends BaseMainView {
    MyAboutNib view;
    MyHelpWebView pMyHelpWebView=null;
    public MyAboutView(final Activity context, ViewGroup screen) {
        super(context);
        // The nib must be built first: it assigns mView, which the findViewById lookups below
        // read.
        view=new MyAboutNib(context,screen);
        ViewGroup bBack=(ViewGroup)mView.findViewById(R.id.bBack);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        ViewGroup bWeb=(ViewGroup)mView.findViewById(R.id.bWeb);
        bWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on the first tap only; later taps reuse the same popup view.
                if(pMyHelpWebView==null) {
                    pMyHelpWebView=new MyHelpWebView(
                            context,
                            ZScreen.getInstance().getPopup(),
                            "http://www.pos-vendor.example",
                            context.getString(R.string.app_name));
                }
                // The URL and title are set on every tap, including the first, so a reused view
                // always reloads this page before it is focused over the About screen.
                pMyHelpWebView.setUrl("http://www.pos-vendor.example",context.getString(R.string.app_name));
                pMyHelpWebView.setFocusExt(MyAboutView.this, true);
            }
        });
    }
    class MyAboutNib {
        public MyAboutNib(final Activity context, ViewGroup screen) {
            // Inflate view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Written into the outer view's inherited mView field, not a local, so the outer
            // constructor can find the buttons in it.
            mView = (ViewGroup) inflater.inflate(R.layout.activity_about, null);
            // Add to masterView
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable full-screen root consumes taps, so they do not fall through to views
            // underneath.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
