/*
 * Represents a material category with an id, a URL-encoded name and a status, and handles its
 * storage and display. save and delete post toJSONString to the "tblMaterialTypes" table via
 * MyLogin and report to an optional listener. delete marks the type "DE" and restores the old
 * status on failure. getView builds a selectable tab whose highlight is tracked by the static
 * focus field, so one type at a time shows as selected; getItemView builds a plain tappable row.
 * indexOfText matches search text against both the decoded name and its MyConvertFont.VNo form.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MyConvertFont;

import com.google.gson.annotations.SerializedName;

public class CMaterialTypes extends IClass {
	public @SerializedName("companyid")
	int companyid = -1;
	public @SerializedName("materialtypeid")
	int materialtypeid = -1;
	@SerializedName("materialtypename")
	String materialtypename = "";
	@SerializedName("status")
	public String status = "ON";
	String materialnameEn = "";
	public ViewGroup view = null;

	public String getMaterialtypename() {
		return this.DeEncodeUrl(materialtypename);
	}

	public void setMaterialtypename(String value) {
		materialtypename = this.EncodeUrl(value);
	}

	public String getMaterialnameEn() {
		// Computed from the decoded name on first use and reused while it stays set.
		if (materialnameEn == "" || materialnameEn == null) {
			materialnameEn = MyConvertFont
					.VNo(this.getMaterialtypename());
		}
		return materialnameEn;
	}

	public CMaterialTypes(Context context) {
		super(context);
	}

	public CMaterialTypes(CMaterialTypes object) {
		super(object.context);
		this.replaceBy(object);
	}

	@Override
	public CMaterialTypes clone() {
		CMaterialTypes nData = new CMaterialTypes(context);
		nData.replaceBy(this);
		return nData;
	}

	/**
	 * status is not copied, so a clone or copy-constructed type starts as "ON".
	 */
	public void replaceBy(CMaterialTypes item) {
		this.companyid = item.companyid;
		this.materialtypeid = item.materialtypeid;
		this.materialtypename = item.materialtypename;
	}

	public static CMaterialTypes getByID(int iid) {
		return DataMaterialTypes.getInstance().get(iid);
	}

	ViewGroup fvIcon = null;

	/**
	 * The previous selection is unhighlighted first; its unFocus also clears the static field,
	 * which is then set to this.
	 */
	public void focus() {
		if (focus != null)
			focus.unFocus();
		if (fvIcon != null) {
			TextView lbName = (TextView) fvIcon.findViewById(R.id.lbName);
			lbName.setTextColor(Color.WHITE);
			ViewGroup background = (ViewGroup) fvIcon.findViewById(R.id.bg);
			background.setBackground(fvIcon.getContext().getResources()
					.getDrawable(R.drawable.za_rounded_corner_all_orange));
		}
		focus = this;
	}

	public void unFocus() {
		if (fvIcon != null) {
			TextView lbName = (TextView) fvIcon.findViewById(R.id.lbName);
			lbName.setTextColor(fvIcon.getContext().getResources()
					.getColor(R.color.ZA_TEXT_COLOR_C1));
			ViewGroup background = (ViewGroup) fvIcon.findViewById(R.id.bg);
			background.setBackground(fvIcon.getContext().getResources()
					.getDrawable(R.drawable.za_rounded_corner_all_white));
		}
		// Clears the shared selection even when this instance was not the selected one.
		focus = null;
	}

	public static CMaterialTypes focus = null;

	public ViewGroup getView(Context context, final MyEvents event, boolean focus) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept so focus and unFocus can recolor the cell later; building a new view replaces the
		// old one.
		fvIcon = (ViewGroup) inflater.inflate(R.layout.my_categories_cell,
				null);
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		fvIcon.setLayoutParams(params);
		TextView lbName = (TextView) fvIcon.findViewById(R.id.lbName);
		lbName.setText(this.getMaterialtypename());
		fvIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				focus();
				if (event != null) {
					event.OnSelectChanged(CMaterialTypes.this);
				}
			}
		});

		return fvIcon;
	}

	public ViewGroup getItemView(final Context tcontext,
			final MyEvents ievent) {
		LayoutInflater inflater = (LayoutInflater) tcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.my_text_cell, null);
		TextView lbName = (TextView) v.findViewById(R.id.lbName);
		lbName.setText(this.getMaterialtypename());
		// Returning true consumes every touch, and only ACTION_UP reports a tap; ievent is used
		// without a null check, so it must be given.
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ievent.OnTap(CMaterialTypes.this,
							getMaterialtypename());
				}
				return true;
			}
		});
		return v;
	}

	public boolean indexOfText(String text) {
		// text must not be null. The whole phrase is tried first against both names; failing that,
		// every space-separated word must appear in one of them, so "red wine" matches a name
		// "wine red dry" since each word is found.
		text = text.toLowerCase();
		String mName = getMaterialnameEn().toLowerCase();
		String mName1 = getMaterialtypename().toLowerCase();
		if (mName.indexOf(text) >= 0 || mName1.indexOf(text) >= 0)
			return true;
		String[] textArray = text.split(" ");
		for (String subText : textArray) {
			if (mName.toLowerCase().indexOf(subText) >= 0
					|| mName1.indexOf(subText) >= 0) {
			} else
				return false;
		}
		return true;
	}

	public void save(final MyEvents event) {
		// A new id is drawn before serializing so the posted JSON carries it.
		if (materialtypeid < 0) {
			materialtypeid = DBAsync.InitID();
		}
		MyLogin.getInstance().doPost("tblMaterialTypes", "", toJSONString(),
				new CallBack() {

					@Override
					public void onFinish(Object call) {
						if (event != null)
							event.OnSaved(CMaterialTypes.this);
					}

					@Override
					public void onError(Object call, String er) {
						if (event != null)
							event.OnFail(CMaterialTypes.this);
					}
				});
	}

	public void delete(final MyEvents events) {
		// Kept so the error path can undo the soft delete locally.
		final String tmpStatus = this.status;
		this.status = "DE";
		MyLogin.getInstance().doPost("tblMaterialTypes", "", toJSONString(),
				new CallBack() {

					@Override
					public void onFinish(Object call) {
						if (events != null)
							events.OnDeleted(CMaterialTypes.this);
					}

					@Override
					public void onError(Object call, String er) {
						status = tmpStatus;
						if (events != null)
							events.OnFail(CMaterialTypes.this);
					}
				});
	}

	public String toJSONString() {
		String str2 = "{\"companyid\":" + companyid + ",";
		str2 += "\"materialtypeid\":" + materialtypeid + ",";
		str2 += "\"materialtypename\":\"" + EncodeUrl(materialtypename) + "\",";
		str2 += "\"status\":\"" + status + "\"";

		return str2 + "}";
	}
}
