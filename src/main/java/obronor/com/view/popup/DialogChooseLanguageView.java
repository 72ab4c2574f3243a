/*
 * Shows a popup that lists languages, each with a flag icon and display name, with the current
 * language first and marked selected, and hands the caller's MyEvents to every row. The current
 * language comes from the "lang" default shared preference; when that is empty it is taken from
 * LocaleHelper and saved back. The popup opens below the anchor point, or above it when the list
 * would pass the bottom of the screen. Two static helpers map a language code to a flag drawable
 * and to a display name, and the rows use both.
 */
package obronor.com.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.LocaleHelper;
import obronor.com.view.popup.items.ItemView;

public class DialogChooseLanguageView extends Dialog implements View.OnClickListener{
	/**
	 * Set from the constructor, though each row is given the constructor's event argument
	 * directly.
	 */
	MyEvents pevent = null;
	/**
	 * Vertical column inside the ScrollView that holds one row per language.
	 */
	LinearLayout content = null;
 /**
  * Matches the code without regard to case, so "EN" and "en" both give flag_usd; any code not
  * listed, such as "nl", gets flag_vnd, the same flag as "vi".
  */
 public static int getFlagResID(String lang){
	 if (lang.equalsIgnoreCase("ar")){
		 return R.drawable.flag_arap;
	 }
	 else if (lang.equalsIgnoreCase("ca")){
		 return R.drawable.flag_ca;
	 }
	 else if (lang.equalsIgnoreCase("hi")){
		 return R.drawable.flag_hi;
	 }
	 else if (lang.equalsIgnoreCase("pt")){
		 return R.drawable.flag_pt;
	 }
	 else if (lang.equalsIgnoreCase("en")){
		return R.drawable.flag_usd;
	 }
	 else if (lang.equalsIgnoreCase("fr")){
		 return R.drawable.flag_fr;
	 }
	 else if (lang.equalsIgnoreCase("ja")){
		 return R.drawable.flag_jpy;
	 }
	 else if (lang.equalsIgnoreCase("ru")){
		 return R.drawable.flag_rub;
	 }
	 else if (lang.equalsIgnoreCase("ko")){
		 return R.drawable.flag_kpw;
	 }
	 else if (lang.equalsIgnoreCase("th")){
		 return R.drawable.flag_thb;
	 }
	 else if (lang.equalsIgnoreCase("zh")){
		 return R.drawable.flag_cny;
	 }
	 else if (lang.equalsIgnoreCase("id")){
		 return R.drawable.flag_id;
	 }
	 else if (lang.equalsIgnoreCase("ms")){
		 return R.drawable.flag_ms;
	 }
	 else if (lang.equalsIgnoreCase("vi")){
		 return R.drawable.flag_vnd;
	 }
	 else if (lang.equalsIgnoreCase("it")){
		 return R.drawable.flag_ita;
	 }
	 else if (lang.equalsIgnoreCase("bg")){
		 return R.drawable.flag_bulgaria;
	 }
	 else if (lang.equalsIgnoreCase("es")){
		 return R.drawable.flag_spa;
	 }
	 else if (lang.equalsIgnoreCase("de")){
		 return R.drawable.flag_ger;
	 }
	 else if (lang.equalsIgnoreCase("lo")){
		 return R.drawable.flag_lao;
	 }
	 else{
		 return R.drawable.flag_vnd;
	 }					 
 }
 /**
  * Codes en, hi, ca, pt, fr, ja, ko, th, ru, zh, id, ms and vi take their names from string
  * resources, so they follow the app's locale, while es, de, bg, lo, it and ar return fixed
  * English words. An unknown code comes back unchanged, so "nl" is shown as "nl".
  */
 public static String getLanguageText(Context context,String data){
	 if (data.equalsIgnoreCase("en")){
		 return context.getString(R.string.zapos_en);
	 }	 		 
	 else if (data.equalsIgnoreCase("hi")){
		return context.getString(R.string.zapos_hi);
	 }
	 else if (data.equalsIgnoreCase("ca")){
		 return context.getString(R.string.zapos_ca);
	 }
	 else if (data.equalsIgnoreCase("pt")){
		 return context.getString(R.string.zapos_pt);
	 }
	 else if (data.equalsIgnoreCase("fr")){
		return context.getString(R.string.zapos_fr);
	 }
	 else if (data.equalsIgnoreCase("ja")){
		 return context.getString(R.string.zapos_ja);
	 }
	 else if (data.equalsIgnoreCase("ko")){
		 return context.getString(R.string.zapos_ko);
	 }
	 else if (data.equalsIgnoreCase("th")){
		 return context.getString(R.string.zapos_th);
	 }
	 else if (data.equalsIgnoreCase("ru")){
		 return context.getString(R.string.zapos_ru);
	 }	 
	 else if (data.equalsIgnoreCase("zh")){
		 return context.getString(R.string.zapos_zh);
	 }
	 else if (data.equalsIgnoreCase("id")){
		 return context.getString(R.string.zapos_ida);
	 }
	 else if (data.equalsIgnoreCase("ms")){
		return context.getString(R.string.zapos_ms);
	 }
	 else if (data.equalsIgnoreCase("vi")){
		 return context.getString(R.string.zapos_vi);
	 }
	 else if (data.equalsIgnoreCase("es")){
		 return "Spanish";
	 }
	 else if (data.equalsIgnoreCase("de")){
		 return "German";
	 }
	 else if (data.equalsIgnoreCase("bg")){
		 return "Bulgarian";
	 }
	 else if (data.equalsIgnoreCase("lo")){
		 return "Lao";
	 }
	 else if (data.equalsIgnoreCase("it")){
		 return "Italian";
	 }
	 else if (data.equalsIgnoreCase("ar")){
		 return "Arabic";
	 }	 	 
	 else{
		 return data;
	 }
 }
 /**
  * height is the height of one row: the panel is six rows tall and each language row is built with
  * it. context must be an Activity, because the constructor casts it to read the screen height.
  */
 public DialogChooseLanguageView(Context context, Point point,int width,int height,MyEvents event){
     super(context, android.R.style.TextAppearance_Theme);
     this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
     pevent = event;
     getWindow().setBackgroundDrawable(new ColorDrawable(0));     
     this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
     ViewGroup m_layout = (ViewGroup)findViewById(R.id.vScreen);
     // Lifting a finger on the background outside the panel closes it; returning true for every
     // action lets the ACTION_UP arrive after ACTION_DOWN.
     m_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					dismiss();
				}
				return true;
			}
		});
     
     
     
     int m_nStatusBarHeigh = ZScreen.getStatusBarHeight(context);     
     RoundedCornerLayout roundView = new RoundedCornerLayout(context);
     roundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));  
     m_layout.addView(roundView);
     // Default top of the panel: the anchor's y minus the status bar height.
     int ypos = point.y - m_nStatusBarHeigh;	
     // Full display metrics of the Activity's window give the screen height in pixels for the
     // check below.
     DisplayMetrics displaymetrics = new DisplayMetrics();
     ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
     int screenHeight = displaymetrics.heightPixels;     
     
     // Open above the anchor point when the list would run past the bottom of the screen
     if (ypos + height * 4 > screenHeight){
    	 // Example: screen 1920, row height 90, status bar 60 and point.y 1700 give ypos 1640, and
    	 // 1640 + 360 > 1920, so ypos becomes 1700 - 630 - 60 = 1010 and the 540-tall panel ends
    	 // at 1550.
    	 ypos = point.y - height * 7 - m_nStatusBarHeigh;
     }
     
     // The frame is two pixels wider than its white child and, like it, six rows tall; more rows
     // scroll.
     setViewRect(roundView, point.x,ypos,width+2,6*height);
     RelativeLayout vChild = new RelativeLayout(context);
     vChild.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));  
     roundView.addView(vChild);
     setViewRect(vChild, 0,0,width,6*height);
          
     // A ScrollView with a vertical LinearLayout, not a ListView, so every language row is built
     // now as a real view.
     ScrollView scroll = new ScrollView(context);
     scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));     
     vChild.addView(scroll);
     
     content = new LinearLayout(context);
     content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
     content.setOrientation(LinearLayout.VERTICAL);
     scroll.addView(content);
     
     
     android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
     // An empty string is the fallback when the key is missing, so the isEmpty test below covers
     // both an absent and a blank setting.
     String deflang = preferences.getString("lang","");
   	 if (deflang==null || deflang.isEmpty()){
   		deflang = LocaleHelper.getLanguage(context);
   		// commit writes the detected language synchronously, so the next time the dialog opens it
   		// reads the same value instead of detecting again.
   		preferences.edit().putString("lang", deflang).commit();   		
   	 }   	
   	 // The current language is listed first and marked as selected
   	ItemView item = new ItemView(deflang,getLanguageText(context, deflang)); content.addView(item.getItemIconView(content.getContext(),getFlagResID(deflang),true,width, height,event));
     
     // Each remaining language is added in fixed order: bg, ca, de, en, fr, ja, ko, es, ms, hi,
     // id, it, lo, pt, th, zh, ru, vi. The one equal to deflang is skipped so it never appears
     // twice. "ar" gets a row only when it is the current language.
     if (!deflang.equals("bg")){
    	item = new ItemView("bg",getLanguageText(context, "bg")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("bg"),false,width, height,event));
     }
     
     if (!deflang.equals("ca")){
     	item = new ItemView("ca",getLanguageText(context, "ca")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("ca"),false,width, height,event));
     }
     if (!deflang.equals("de")){
      item = new ItemView("de",getLanguageText(context, "de")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("de"),false,width, height,event));
     }
     if (!deflang.equals("en")){
      item = new ItemView("en",getLanguageText(context, "en")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("en"),false,width, height,event));
     }
     if (!deflang.equals("fr")){
         item = new ItemView("fr",getLanguageText(context, "fr")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("fr"),false,width, height,event)); 
     }
     if (!deflang.equals("ja")){
     	item = new ItemView("ja",getLanguageText(context, "ja")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("ja"),false,width, height,event));
     }
     if (!deflang.equals("ko")){
     	item = new ItemView("ko",getLanguageText(context, "ko")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("ko"),false,width, height,event));
     }
     if (!deflang.equals("es")){
     item = new ItemView("es",getLanguageText(context, "es")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("es"),false,width, height,event));
     }     
     if (!deflang.equals("ms")){
     item = new ItemView("ms",getLanguageText(context, "ms")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("ms"),false,width, height,event));
     }
     if (!deflang.equals("hi")){
     item = new ItemView("hi",getLanguageText(context, "hi")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("hi"),false,width, height,event));
     }
     if (!deflang.equals("id")){
     item = new ItemView("id",getLanguageText(context, "id")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("id"),false,width, height,event));
     }
     if (!deflang.equals("it")){
     item = new ItemView("it",getLanguageText(context, "it")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("it"),false,width, height,event));
     }
     if (!deflang.equals("lo")){
     item = new ItemView("lo",getLanguageText(context, "lo")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("lo"),false,width, height,event));
     }
     if (!deflang.equals("pt")){
     item = new ItemView("pt",getLanguageText(context, "pt")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("pt"),false,width, height,event));
     }
     if (!deflang.equals("th")){
     item = new ItemView("th",getLanguageText(context, "th")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("th"),false,width, height,event));
     }
     if (!deflang.equals("zh")){
     item = new ItemView("zh",getLanguageText(context, "zh")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("zh"),false,width, height,event));
     }
     if (!deflang.equals("ru")){
     item = new ItemView("ru",getLanguageText(context, "ru")); content.addView(item.getItemIconView(content.getContext(),getFlagResID("ru"),false,width, height,event));
     }
     if (!deflang.equals("vi")){
     // The name comes straight from the zapos_vi resource, which is what getLanguageText returns
     // for "vi".
     item = new ItemView("vi",content.getResources().getString(R.string.zapos_vi)); content.addView(item.getItemIconView(content.getContext(),getFlagResID("vi"),false,width, height,event));
     }
         
     
     
     // Only the white content slides in from the top; the rounded frame and the background appear
     // at once.
     Animation slide = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
     vChild.setAnimation(slide);
     Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
 }
 
 /**
  * Gives v a fixed size and places it at x and y from its RelativeLayout parent's top-left;
  * fractional values are truncated, so 45.7 becomes 45.
  */
 public void setViewRect(View v,float x,float y,float w,float h){
 	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(w), (int)(h));
 	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
 	layoutParams.leftMargin = (int)x;
 	layoutParams.topMargin = (int)y;
 	v.setLayoutParams(layoutParams);  	
 }
 @Override
 public void dismiss(){
 	super.dismiss();
 }
 @Override
 public void onClick(View v) {
     dismiss();
 }
}
