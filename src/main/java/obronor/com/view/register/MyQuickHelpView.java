/*
 * Builds a hidden full-parent help panel. Its back button hides the panel again, and its web
 * button opens a help web view over the same parent. MyLoginView creates it and reveals it with
 * showFaceIn.
 */
package obronor.com.view.register;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.systems.MyHelpWebView;

public class MyQuickHelpView extends BaseMainView
{
	// ================= Bien ======================
	MyQuickHelpNib view;
	MyHelpWebView pMyHelpWebView = null;
	
	// ================= Ham ======================
	public MyQuickHelpView(final Activity context, ViewGroup vParentView){
		super(context);
		// The nib attaches mView hidden, so the panel stays out of sight until shown.
		view = new MyQuickHelpNib(context, vParentView);
		view.bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFaceOut();
			}
		});

		view.bWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The web view is created on first tap only. setUrl runs on every tap, so a reused
				// view reloads the help address with the app name as its title.
				if(pMyHelpWebView==null) pMyHelpWebView = new MyHelpWebView(context, (ViewGroup)mView.getParent(), "http://www.help-site.example", context.getString(R.string.app_name));
				pMyHelpWebView.setUrl("http://www.help-site.example", context.getString(R.string.app_name));
				pMyHelpWebView.showFaceIn();
			}
		});
	}
	
	class MyQuickHelpNib
	{
		ViewGroup vMain, bWeb, bBack;
		// ======== Khoi tao mac dinh ==================
		public MyQuickHelpNib(final Activity context, ViewGroup vParentView)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup)inflater.inflate(R.layout.zapos_licence_view, null);
			// GONE rather than INVISIBLE, so the panel takes no layout space until it is shown.
			mView.setVisibility(View.GONE);

			vMain = (ViewGroup)mView.findViewById(R.id.vMain);
			bBack = (ViewGroup)mView.findViewById(R.id.bBack);
			bWeb = (ViewGroup)mView.findViewById(R.id.bWeb);

			RelativeLayout.LayoutParams Pr = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			mView.setLayoutParams(Pr);
			mView.setClickable(true);

			vParentView.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}
}
