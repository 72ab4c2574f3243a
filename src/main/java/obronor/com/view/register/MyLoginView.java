/*
 * Builds the login screen inside the given parent, fills in saved credentials (falling back to
 * "admin"), and wires up its controls. Language, screen-orientation and scale choices are saved to
 * preferences or local storage and then applied through LoginActivity, either by setLocale or by a
 * restart. login() shows a wait state and calls MyLogin. When the connection starts, it saves the
 * credentials and starts LoginActivity, and either callback ends the wait. The nested MyLoginNib
 * inflates a landscape or portrait layout, sets mView and attaches it to the parent, so it must
 * run before anything touches mView or the controls.
 */
package obronor.com.view.register;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseLanguageView;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zaposvn.LoginActivity;

public class MyLoginView extends BaseMainView
{
	// ================= Bien ======================
	MyLoginNib view;

	// ================= Ham ======================
	public MyLoginView(final Activity context, ViewGroup vParentView){
		super(context);
		isDialog = false;
		// Must come first: the nib inflates mView and looks up every control used by the lines
		// below.
		view = new MyLoginNib(context , vParentView);

		// The seek bar holds the scale times ten and the cast truncates, so a zScale of 1.25 gives
		// progress 12.
		view.xScaleScrren.setProgress((int) (ZScreen.zScale * 10));

		String emaillogin = MySaveLocal.get(context, "emaillogin");

		// A null or empty saved value falls back to "admin". The password below follows the same
		// rule.
		if(emaillogin!=null && !emaillogin.isEmpty())
			view.tfEmail.setText(emaillogin);
		else
			view.tfEmail.setText("admin");

		String password = MySaveLocal.get(context, "password");
		if(password!=null && !password.isEmpty())
			view.tfPassword.setText(password);
		else
			view.tfPassword.setText("admin");

		view.vLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Places the dialog directly under vLanguage: at its screen origin moved down by
				// its measured height, at the same width, with rows dp45 high.
				Point p = convertToScreenPoint(new Point(0, 0), view.vLanguage);
				DialogChooseLanguageView dialogChooseLanguageView = new DialogChooseLanguageView(context, new Point(p.x, p.y + view.vLanguage.getMeasuredHeight()) ,
						view.vLanguage.getMeasuredWidth(),
						(int)context.getResources().getDimension(R.dimen.dp45),
						new MyEvents() {
							@Override
							public void OnSelectChanged(Object data) {
								// The chosen row's name is the language key, which is stored under
								// "lang" and then applied to the context.
								ItemView itemView = (ItemView)data;
								SharedPreferences languageSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
								languageSharedPreferences.edit().putString("lang", itemView.name).commit();
								LoginActivity.getIntance().setLocale(context, itemView.name);
							}
						});
				dialogChooseLanguageView.show();
			}
		});

		//bSwitchScreen
		view.bSwitchScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String screen = MySaveLocal.get(context, "screen");
				// Toggles the saved value. Missing or empty becomes LANDSCAPE, PORTRAIT becomes
				// LANDSCAPE, and any other value, LANDSCAPE included, becomes PORTRAIT. The value
				// is saved and then the activity restarts.
				if(screen == null || screen.isEmpty())
				{
					screen = "LANDSCAPE";
				}
				else if(screen.equals("PORTRAIT"))
				{
					screen = "LANDSCAPE";
				}
				else
				{
					screen = "PORTRAIT";
				}
				MySaveLocal.Save(context, "screen", screen);
				LoginActivity.getIntance().restart();
			}
		});

		view.bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		view.bHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help view is created on first tap, attached to the same parent as the login
				// view, and reused on later taps.
				if(pMyQuickHelpView==null) pMyQuickHelpView = new MyQuickHelpView(context, (ViewGroup)mView.getParent());
				pMyQuickHelpView.showFaceIn();
			}
		});

		view.bRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.getIntance().setRegister();
			}
		});

		view.xScaleScrren.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Saving only when the drag ends means one restart per adjustment rather than one per
			// step.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences screenSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Both keys store progress divided by ten as text, so progress 12 saves "1.2" for
				// the screen scale and for the font scale.
				screenSharedPreferences.edit().putString("xscale_screen", "" + ((double) view.xScaleScrren.getProgress()) / 10.0).commit();
				screenSharedPreferences.edit().putString("fscale_font", "" + ((float)view.xScaleScrren.getProgress()) / 10.0f ).commit();

				LoginActivity.getIntance().restart();
			}
		});
	}

	MyQuickHelpView pMyQuickHelpView;

	public void login()
	{
		// The wait state starts before the request, and each callback below ends it.
		waitstart();
		MyLogin.getInstance().login(context, getEmail(), getPassword(), new MyEvents() {
			@Override
			public void OnStartConnectToServer(Object data) {
				super.OnStartConnectToServer(data);
				// Credentials are saved only on this callback, taken from the fields as they are
				// at that moment.
				MySaveLocal.Save(context, "emaillogin", getEmail());
				MySaveLocal.Save(context, "password", getPassword());
				LoginActivity.getIntance().start();
				waitstop();
			}

			@Override
			public void OnFail(Object data) {
				super.OnFail(data);
				waitstop();
			}
		});
	}
	@Override
	public void setFocus() {
		super.setFocus();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Real metrics give the full display size. The label then shows density, the pixel size of
		// dp1, and the width and height in pixels, for example "2.0,1=2.0; 1080x1920".
		context.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		String text1size = "" + context.getResources().getDimension(R.dimen.dp1);
		String text2size = "" + context.getResources().getDisplayMetrics().density;
		view.lbScreenSize.setText(text2size + ",1=" + text1size + "; " + width + "x" + height);
	}

	public String getEmail()
	{
		return view.tfEmail.getText().toString();
	}

	public String getPassword()
	{
		return view.tfPassword.getText().toString();
	}

	class MyLoginNib
	{
		public EditText tfEmail;
		public EditText tfPassword; 
		public SeekBar xScaleScrren;
		public TextView bLogin;
		public TextView bHelp;
		public TextView bTerms;
		public TextView bRegister;
		public ImageView iLang;
		public ViewGroup vLanguage, vView, vLogin, bSwitchScreen;
		public TextView lbTextLanguage;
		public TextView lbScreenSize;
		
		// ======== Khoi tao mac dinh ==================
		public MyLoginNib(final Activity context, ViewGroup vParentView)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// LoginActivity.isIpad selects the landscape layout; otherwise the portrait one is
			// used.
			mView = (ViewGroup)inflater.inflate(LoginActivity.isIpad? R.layout.zapos_landscape_layout_login_nib: R.layout.zapos_portrait_layout_login_nib, null);

			vView = (ViewGroup)mView.findViewById(R.id.vView);

			bLogin = (TextView)mView.findViewById(R.id.bLogin);
			bHelp = (TextView)mView.findViewById(R.id.bHelp);

			bTerms = (TextView)mView.findViewById(R.id.bTerms);

			vLogin = (ViewGroup)mView.findViewById(R.id.vLogin);
			bRegister = (TextView)mView.findViewById(R.id.bRegister);

			vLanguage = (ViewGroup)mView.findViewById(R.id.vLanguage);

			bSwitchScreen = (ViewGroup)mView.findViewById(R.id.bSwitchScreen);

			lbTextLanguage = (TextView)mView.findViewById(R.id.lbTextLanguage);
			lbScreenSize = (TextView)mView.findViewById(R.id.lbScreenSize);

			iLang = (ImageView)mView.findViewById(R.id.iLang);

			tfEmail = (EditText)mView.findViewById(R.id.tfEmail);
			tfPassword = (EditText)mView.findViewById(R.id.tfPassword);
			xScaleScrren = (SeekBar)mView.findViewById(R.id.xScaleScrren);

			lbTextLanguage.setText(DialogChooseLanguageView.getLanguageText(context, LoginActivity.lang));
			iLang.setImageResource(DialogChooseLanguageView.getFlagResID(LoginActivity.lang));

			RelativeLayout.LayoutParams Pr = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// The view fills its parent, and being clickable it consumes touches instead of
			// passing them to views behind it.
			mView.setLayoutParams(Pr);
			mView.setClickable(true);

			vParentView.addView(mView);
			// Scaling is applied after the view is attached to the parent.
			ZScreen.applyScreenSize(mView);
		}
	}
}
