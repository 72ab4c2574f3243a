/*
 * Shows general options: language, screen orientation, and two sliders for screen and font scale.
 * Orientation changes are saved at once through MySaveLocal and only change the label. The sliders
 * are saved only by the reset runnable, which runs three seconds after Save is tapped or a
 * language is chosen. It stores both scales in the default SharedPreferences and restarts through
 * LoginActivity.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseLanguageView;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zaposvn.LoginActivity;

public class MyOptionsScreenView extends BaseMainView {
	MyAboutNib view;
	
	public MyOptionsScreenView(final Activity context, ViewGroup screen) {
		super(context);
		captionText = context.getString(R.string.zapos_general_options).toUpperCase();
		
		view = new MyAboutNib(context,screen);
		
		// The initial label follows the stored "screen" value, or isIpad when none is stored.
		String sc = MySaveLocal.get(context, "screen");
		if (sc == null || sc.equals("")) sc = LoginActivity.isIpad ? "LANDSCAPE" : "PORTRAIT";
		view.lbScreenName.setText(sc);
		view.bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				waitstart();
				// The wait indicator stays up for the 3000 ms delay, and reset stops it just
				// before restarting.
				new Handler().postDelayed(reset, 3000);
			}
		});
		

		// Sliders hold the scale times ten, truncated: a zScale of 1.25 gives progress 12. reset
		// divides by ten again, so that value is stored as 1.2.
		view.xScaleScrren.setProgress((int)(ZScreen.zScale*10.0));
		view.fScaleFont.setProgress((int)(ZScreen.fScale*10));
		
		
		view.bSwitchScreen.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String screen = MySaveLocal.get(context, "screen");
				screen = (screen==null) ? "" : screen;
				
				// Toggles the stored value: PORTRAIT or nothing stored becomes LANDSCAPE, and any
				// other value becomes PORTRAIT.
				screen = screen.equals("PORTRAIT") || screen.equals("")? "LANDSCAPE" : "PORTRAIT";
				view.lbScreenName.setText(screen);
				MySaveLocal.Save(context, "screen", screen);
				
			}
		});
		
		
		view.vLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens directly below the language row: the row's top-left screen
				// point shifted down by its measured height, with the row's width and dp45-high
				// items.
				Point p = convertToScreenPoint(new Point(0,0), view.vLanguage);
			
				DialogChooseLanguageView dialog = new DialogChooseLanguageView(context, new Point(p.x,p.y+view.vLanguage.getMeasuredHeight()), view.vLanguage.getMeasuredWidth(), (int)context.getResources().getDimension(R.dimen.dp45), new MyEvents(){
					@Override
					public void OnSelectChanged(Object obj) {
						ItemView lang = (ItemView)obj;
						
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
						// The chosen item's name is stored under "lang", then the same delayed
						// reset runs, which also saves the current slider values.
						preferences.edit().putString("lang", lang.name).commit();
						
						waitstart();
						new Handler().postDelayed(reset, 3000);
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * Runs on the main thread after the delay. It writes both slider values as decimal strings,
	 * for example progress 12 becomes "1.2", then restarts the app through LoginActivity. Any
	 * exception is ignored, so a failed restart leaves the screen as it is.
	 */
	Runnable reset = new Runnable() {
		@Override
		public void run() {
			try                                                          
            {
				waitstop();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				preferences.edit().putString("xscale_screen", (view.xScaleScrren.getProgress()/10.0)+"").commit();
				preferences.edit().putString("fscale_font", (view.fScaleFont.getProgress()/10.0f)+"").commit();
				
				LoginActivity.getIntance().restart();
            } catch (Exception e) {
            }
		}
	};
	
	
	/**
	 * Inflates the options layout into mView and shows the current language text and flag from
	 * LoginActivity.lang. It then fills its parent, takes touches, is added to the container and
	 * is scaled for the screen.
	 */
	class MyAboutNib {
		public ViewGroup vLanguage;
		public TextView lbTextLanguage;
		public ImageView iLang;
		public ViewGroup bSave;
		public TextView lbScreenName;
		public SeekBar xScaleScrren;
		public SeekBar fScaleFont;
		public ViewGroup bSwitchScreen;
		public MyAboutNib(Activity context, ViewGroup screen) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = (ViewGroup) inflater.inflate(R.layout.zapos_layout_options_screen_nib,null);
			
			vLanguage = (ViewGroup)mView.findViewById(R.id.vLanguage);
			lbTextLanguage = (TextView)mView.findViewById(R.id.lbTextLanguage);
			iLang = (ImageView)mView.findViewById(R.id.iLang);
			bSave = (ViewGroup)mView.findViewById(R.id.bSave);
			lbScreenName= (TextView)mView.findViewById(R.id.lbScreenName);
			xScaleScrren = (SeekBar)mView.findViewById(R.id.xScaleScrren);
			fScaleFont = (SeekBar)mView.findViewById(R.id.fScaleFont);
			bSwitchScreen = (ViewGroup)mView.findViewById(R.id.bSwitchScreen);
			
			lbTextLanguage.setText(DialogChooseLanguageView.getLanguageText(context, LoginActivity.lang));
			iLang.setImageResource(DialogChooseLanguageView.getFlagResID(LoginActivity.lang));
			
			
			RelativeLayout.LayoutParams lp_full = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(lp_full);
			mView.setClickable(true);
			screen.addView(mView);
			
			
			ZScreen.applyScreenSize(mView);
		}
	}
}
