/*
 * Shows a full-screen searchable list of partners as a slide-in popup using the shared
 * MyAdapterPartners adapter, and passes the tapped item to the MyEvents callback given at
 * construction. The nib inflates the layout into the inherited mView and adds it, hidden, to the
 * host group. setFocusExt makes it visible, and bind then creates the adapter on first use or
 * calls its refresh on later opens. The add button opens a MyPartnerView on the ZScreen popup
 * group. A pick closes the popup unless mulselection is true.
 */
package obronor.com.zapos.stores.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.Genaral.MyPartnerView;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.zapos.common.MyAdapterPartners;

public class MyChoosePartnerView extends BaseMainView {

	MyChooseMTypesNib view;
	MyPartnerView mMyPartnerView;

	public MyChoosePartnerView(Activity context, ViewGroup main,
			MyEvents event) {
		super(context);

		this.event = event;
		// The nib is built first because its constructor assigns mView, which the touch listener
		// below depends on.
		view = new MyChooseMTypesNib(context, main);

		// A finger-up on the background closes the popup; returning true consumes the event so it
		// does not reach the parent group.
		mView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setUnFocusExt();
				}
				return true;
			}
		});

		view.bAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The partner view is created on the first tap and reused for every later tap.
				if (mMyPartnerView == null) {
					mMyPartnerView = new MyPartnerView(
							context, ZScreen.getInstance().getPopup());
				}
				mMyPartnerView.setFocusExt(MyChoosePartnerView.this, true);
			}
		});
		
		view.tfTextSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Nothing is filtered until bind has created the adapter.
				if (pMyAdapter != null){
					pMyAdapter.getFilter().filter(s.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	class MyChooseMTypesNib {
		ViewGroup bAdd;
		public EditText tfTextSearch;
		
		@SuppressWarnings("deprecation")
		public MyChooseMTypesNib(Activity context, ViewGroup screen) {
			mView = (ViewGroup) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.zapos_folder_popup_search, null);
			
			this.bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
			this.tfTextSearch = (EditText)mView.findViewById(R.id.tfTextSearch);

			mView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			mView.setLayoutParams(l);
			mView.setClickable(true);
			screen.addView(mView);
			ZScreen.applyScreenSize(mView);
		}
	}

	@Override
	public void setFocusExt(BaseView prev, boolean animation) {
		// The method acts only when the popup is hidden, so repeated calls while it is open do
		// nothing. With animation, bind runs after the slide-in ends; without it, bind runs at
		// once.
		if (mView.getVisibility() == View.GONE) {
			mView.setVisibility(View.VISIBLE);
			mView.bringToFront();
			if (animation == true) {
				mView.clearAnimation();
				Animation animation1 = AnimationUtils.loadAnimation(context,
						R.anim.slide_in_right);
				animation1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						bind();
					}
				});
				mView.setAnimation(animation1);
			} else {
				bind();
			}
		}
	}

	@Override
	public void setUnFocusExt() {
		if (mView.getVisibility() == View.VISIBLE) {
			mView.clearAnimation();
			mView.setAnimation(AnimationUtils.loadAnimation(context,
					R.anim.slide_out_right));
			mView.setVisibility(View.GONE);
		}
	}

	MyAdapterPartners pMyAdapter = null;

	void bind() {
		// The first call creates the adapter and attaches the click handler once; every later call
		// only asks the adapter to refresh.
		if (pMyAdapter == null) {
			ListView listView = (ListView) mView.findViewById(R.id.lst_list);
			pMyAdapter = new MyAdapterPartners(context);
			listView.setAdapter(pMyAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int postion, long arg3) {

					// The item comes from the adapter at the tapped position and is passed to the
					// callback only if one was supplied.
					if (event != null)
						event.OnSelectChanged(pMyAdapter.getItem(postion));

					
					// When mulselection is true the popup stays open for further picks.
					if (mulselection == false) {
						setUnFocusExt();
					}
				}
			});
		}
		else{
			pMyAdapter.refresh();
		}
	}

	MyEvents event;
	public boolean mulselection = false;
}
