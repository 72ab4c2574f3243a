/*
 * Abstract base for app screens, each wrapping a ViewGroup (mView) that shares a parent container
 * with other screens. The static fields actived and focus track the current screen. The setFocus
 * variants make this view visible and bring it to front, hide or animate out the others, and then
 * post the load runnable, which calls onReloadData after a delay. prev records the screen to go
 * back to, and setUnFocusExt uses it to restore that screen. The class also shows a full-size lock
 * overlay when the logged-in user lacks a role, and a blocking progress dialog.
 */
package obronor.com.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.landscape.MyIpadMainPosView;
import obronor.com.landscape.MyIpadPosView;
import obronor.com.landscape.MyIpadProductsView;
import obronor.com.landscape.MyIpadReportsView;
import obronor.com.landscape.MyMainIpadView;
import obronor.com.restaurant.R;
import obronor.com.server.dialog_progress;
import obronor.com.zapos.bar.MyBarView;
import obronor.com.zaposvn.LoginActivity;

public abstract  class BaseView {
    /**
     * Screen made current by the last setFocus call. It is cleared only when that screen unfocuses
     * itself.
     */
    public static BaseView actived=null;
    /**
     * Set by focus(). getActived prefers it while its view is visible.
     */
    public static BaseView focus=null;
    public Activity context=null;
    public ViewGroup mView=null;
    public String captionText=null;
    ViewGroup _lbWarringLocked =null;
    public dialog_progress dlgProgress=null;
    public boolean isDialog=true;
    /**
     * Returns focus if its mView is visible, else actived, which may be null.
     */
    public static BaseView getActived(){
        if(focus!=null && focus.isFocus()){
            return focus;
        }
        return actived;
    }
    /**
     * Back link followed by setUnFocusExt. The no-argument setFocus fills it only when it is still
     * null.
     */
    public BaseView prev=null;
    /**
     * Returns true and shows the lock overlay when the user lacks the role funckey. The overlay is
     * inflated once, added full-size to mView's parent and reused afterwards. Once the role check
     * passes, an existing overlay is removed and false is returned. mView must already be attached
     * to a parent.
     */
    public boolean showWarringLocked(final String funckey){
        if(!MyLogin.getInstance().user.checkRoleExt(funckey)){
            if(_lbWarringLocked!=null){
                _lbWarringLocked.setVisibility(View.VISIBLE);
                _lbWarringLocked.bringToFront();
                return true;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.aa_box_warring_lock, null);
            _lbWarringLocked=(ViewGroup) view;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            _lbWarringLocked.setLayoutParams(lp);
            final ViewGroup p=(ViewGroup)mView.getParent();
            p.addView(_lbWarringLocked);
            _lbWarringLocked.setVisibility(View.VISIBLE);
            _lbWarringLocked.bringToFront();
            // The overlay is added after mView's own layout, so its size is adjusted here.
            ZScreen.applyScreenSize(_lbWarringLocked);
            return true;
        }else if(_lbWarringLocked!=null){
            // the lock box was added to the parent of mView
            ((ViewGroup)mView.getParent()).removeView(_lbWarringLocked);
            _lbWarringLocked=null;
        }
        return false;
    }
    public boolean isFocus(){
        if(mView!=null && mView.getVisibility()==View.VISIBLE){
            return true;
        }
        return false;
    }
    /**
     * Shared reload task posted after transitions. Exceptions from onReloadData are dropped so
     * that a failing reload cannot crash the posting Handler.
     */
    Runnable load=new Runnable() {
        @Override
        public void run() {
            try {
                onReloadData();
            }catch (Exception ex){}
        }
    };
    public BaseView(Activity context) {
        this.context=context;
        // The dialog is built up front and made non-cancelable, so waitstart normally only calls
        // show.
        dlgProgress=new dialog_progress(context,context.getString(R.string.zapos_waiting_));
        dlgProgress.setCancelable(false);
    }
    public void refresh(){
        onReloadData();
    }
    public abstract void onOrderReload(long ordid);
    public abstract void onReloadData();
    public void onTapAppSetting(){}
    public void onTapM(){}
    public void onKeyEnter(String barcode){}
    public void onPhoto(Bitmap photo){
    }
    public abstract void onPrinter(String printerName,boolean isLogin);
    /**
     * Fades the view in, making the parent visible first if it was GONE, and reloads data 200 ms
     * after the fade ends. It assumes mView is attached.
     */
    public void showFaceIn() {
        ViewGroup p = (ViewGroup) mView.getParent();
        if (p.getVisibility() == View.GONE) {
            p.setVisibility(View.VISIBLE);
        }
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
        Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();
                handler.postDelayed(load,200);
            }
        });
        mView.setAnimation(a);
        hideKeyboard();
    }
    /**
     * Fades out and sets GONE only when the animation ends. It does not touch actived.
     */
    public void hideFaceOut(){
        mView.clearAnimation();
        Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(View.GONE);
            }
        });
        mView.setAnimation(a);
        hideKeyboard();
    }
    /**
     * Marks this screen as focus. If it is already the active, visible screen, it is only raised.
     * Otherwise it is shown and, on iPad or when prev is null, faded in with a reload afterwards.
     * On a phone with a back screen, it slides in while actived slides out; actived is only
     * animated, not hidden, and no reload is posted.
     */
    public void focus(){
        focus=this;
        if(actived==this  && mView.getVisibility()==View.VISIBLE){
            mView.bringToFront();
        }else {
            ViewGroup p = (ViewGroup) mView.getParent();
            if (p.getVisibility() == View.GONE) {
                p.setVisibility(View.VISIBLE);
            }
            mView.setVisibility(View.VISIBLE);
            mView.bringToFront();
          if(LoginActivity.isIpad || prev==null) {
            if (prev != null) {
                    Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Handler handler = new Handler();
                            handler.postDelayed(load, 200);
                        }
                    });
                    mView.setAnimation(a);
            }else{
                    Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Handler handler = new Handler();
                            handler.postDelayed(load, 200);
                        }
                    });
                    mView.setAnimation(a);
                }
          }else{
                mView.setAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_in_left));
                if (actived != null) {
                    actived.mView.clearAnimation();
                    Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
                    actived.mView.setAnimation(a);
                }
            }
        }
    }
    /**
     * Makes this the active screen if it is not already active and visible. It keeps the first
     * prev it sees. The old active screen is unfocused when it shares mView's parent. Otherwise
     * every other visible child of mView's parent is animated out and set GONE after 250 ms. Any
     * exception is swallowed, so a view that is not attached fails silently.
     */
    public void setFocus(){
        try {
            if (mView == null) {
                return;
            }
            // When already active and visible, the animation and reload are skipped and only
            // actived is reassigned.
            if (actived != this || mView.getVisibility() == View.GONE) {
                if (actived != null && this != actived) {
                    if (prev == null) {
                        prev = actived;
                    }
                    if (actived.mView.getParent() == mView.getParent()) {
                        actived.setUnFocus();
                    } else {
                        ViewGroup vgroup = (ViewGroup) mView.getParent();
                        for (int i = 0; i < vgroup.getChildCount(); i++) {
                            // Each child is cast to ViewGroup, so a plain View child would throw
                            // and end the method early through the catch.
                            final ViewGroup vi = (ViewGroup) vgroup.getChildAt(i);
                            if (vi != mView && vi.getVisibility() == View.VISIBLE) {
                                final Handler handler = new Handler();
                                vi.setAnimation(AnimationUtils.loadAnimation(context,LoginActivity.isIpad ?R.anim.fade_out: R.anim.slide_out_right));
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            vi.setVisibility(View.GONE);
                                        }catch (Exception e){}
                                    }
                                }, 250);
                            }
                        }
                    }
                }
                ViewGroup p = (ViewGroup) mView.getParent();
                if (p.getVisibility() == View.GONE) {
                    p.setVisibility(View.VISIBLE);
                }
                mView.setVisibility(View.VISIBLE);
                // When a lock overlay exists, mView is not raised, so the overlay stays on top.
                if (_lbWarringLocked == null)
                    mView.bringToFront();
                mView.clearAnimation();
                Animation a = AnimationUtils.loadAnimation(context, LoginActivity.isIpad ?R.anim.fade_in: R.anim.slide_in_left);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Handler handler = new Handler();
                        handler.postDelayed(load, 200);
                    }
                });
                mView.setAnimation(a);
            }
            actived = this;
        }catch (Exception e){}
    }
    /**
     * Shows this screen and always replaces prev with the argument. It posts the reload after a
     * fixed 320 ms instead of on animation end, roughly covering the 250 ms sibling hide. It does
     * nothing if the screen is already active and visible.
     */
    public void setFocus(BaseView prev) {
        try {
        hideKeyboard();
        if (actived == this  && mView.getVisibility()==View.VISIBLE) {
            return;
        }
        ViewGroup p = (ViewGroup) mView.getParent();
        if (p.getVisibility() == View.GONE) {
            p.setVisibility(View.VISIBLE);
        }
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
        mView.setAnimation(AnimationUtils.loadAnimation(context, LoginActivity.isIpad ?R.anim.fade_in: R.anim.slide_in_left));
        // Other screens are hidden only when the active screen is still visible.
        if (actived != null && actived.isFocus()) {
            if(actived!=this) {
                if (actived.mView.getParent() == mView.getParent()) {
                    actived.setUnFocus();
                } else {
                    ViewGroup vgroup = (ViewGroup) mView.getParent();
                    for (int i = 0; i < vgroup.getChildCount(); i++) {
                        final ViewGroup vi = (ViewGroup) vgroup.getChildAt(i);
                        if (vi != mView && vi.getVisibility() == View.VISIBLE) {
                            final Handler handler = new Handler();
                            vi.setAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_out_right));
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        vi.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                    }
                                }
                            }, 250);
                        }
                    }
                }
            }
        }
        this.prev = prev;
        actived = this;
        Handler handler = new Handler();
        handler.postDelayed(load, 320);
        }catch (Exception e){}
    }
    /**
     * Variant used for back navigation: the animation is optional and other visible siblings are
     * set GONE at once, without a delay. In every path that returns normally it ends with
     * ZScreen.setSreenFocus. Even when the screen is already active, prev is updated and the
     * screen focus is set again.
     */
    public void setFocusExt(BaseView prev,boolean isanimation){
        try {
            hideKeyboard();
            if (actived == this && mView.getVisibility() == View.VISIBLE) {
                this.prev = prev;
                ZScreen.getInstance().setSreenFocus(this);
                return;
            }
            ViewGroup p = (ViewGroup) mView.getParent();
            if (p.getVisibility() == View.GONE) {
                p.setVisibility(View.VISIBLE);
            }
            mView.setVisibility(View.VISIBLE);
            mView.bringToFront();
            if (isanimation) {
                mView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            }
            if (actived != null && actived.isFocus()) {
                // Unlike setFocus, a current screen under the same parent is left as it is rather
                // than unfocused.
                if (actived != this && actived.mView.getParent() != mView.getParent()) {
                    ViewGroup vgroup = (ViewGroup) mView.getParent();
                    for (int i = 0; i < vgroup.getChildCount(); i++) {
                        final ViewGroup vi = (ViewGroup) vgroup.getChildAt(i);
                        if (vi != mView && vi.getVisibility() == View.VISIBLE) {
                            vi.setVisibility(View.GONE);
                         }
                    }
                }
            }
            this.prev = prev;
            actived = this;
            Handler handler = new Handler();
            handler.postDelayed(load, 320);
            ZScreen.getInstance().setSreenFocus(this);
        }catch (Exception e){}
    }
    /**
     * Hides this screen with a slide-out (phone with a back screen) or a fade, and sets GONE when
     * the animation ends. It clears actived only if this screen holds it.
     */
    public void setUnFocus(){
        try {
            hideKeyboard();
            // These main screen types are never hidden and keep actived unchanged.
            if (this instanceof MyMainIpadView || this instanceof MyIpadReportsView || this instanceof MyIpadProductsView
                    || this instanceof MyIpadPosView || this instanceof MyIpadMainPosView || this instanceof MyBarView) {
                return;
            }
            if (mView.getVisibility() == View.VISIBLE) {
                mView.clearAnimation();
                Animation a = AnimationUtils.loadAnimation(context, !LoginActivity.isIpad && prev != null ? R.anim.slide_out_right : R.anim.fade_out);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mView.setVisibility(View.GONE);
                    }
                });
                mView.setAnimation(a);
            }
            if (actived == this) {
                actived = null;
            }
        }catch (Exception e){}
    }
    /**
     * Like setUnFocus but always fades. It then restores prev without animation, passing prev's
     * own back link so that chain is kept.
     */
    public void setUnFocusExt(){
        try {
            hideKeyboard();
            if (this instanceof MyMainIpadView || this instanceof MyIpadReportsView || this instanceof MyIpadProductsView
                    || this instanceof MyIpadPosView || this instanceof MyIpadMainPosView || this instanceof MyBarView) {
                return;
            }
            if (mView.getVisibility() == View.VISIBLE) {
                mView.clearAnimation();
                Animation a = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mView.setVisibility(View.GONE);
                    }
                });
                mView.setAnimation(a);
            }
            if (actived == this) {
                actived = null;
            }
            if(prev!=null){
                prev.setFocusExt(prev.prev,false);
            }
        }catch (Exception e){}
    }
    /**
     * The result depends only on view: its top-left corner in screen coordinates. The point
     * argument is not read.
     */
    public Point convertToScreenPoint(Point point, View view) {
        int[] screenXY = new int[2];
        view.getLocationOnScreen(screenXY);
        return new Point(screenXY[0], screenXY[1]);
    }
    /**
     * Detaches mView and nulls it. After this, methods that use mView throw, and those wrapped in
     * try swallow the error.
     */
    public void clear(){
        if(mView!=null){
            ((ViewGroup)mView.getParent()).removeView(mView);
            mView=null;
        }
    }
    /**
     * getCurrentFocus returns null when nothing has focus. The exception that follows is
     * swallowed, so the call then does nothing.
     */
    public void hideKeyboard(){
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    context.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){}
    }
    /**
     * Rebuilds the dialog if it was set to null, then shows it. Errors such as a finishing
     * activity are ignored.
     */
    public void waitstart(){
        try {
            if(dlgProgress==null){
                dlgProgress=new dialog_progress(context,context.getString(R.string.zapos_waiting_));
                dlgProgress.setCancelable(false);
            }
            dlgProgress.show();
        }catch (Exception e){}
    }
    public void waitstop(){
        if(dlgProgress!=null){
            dlgProgress.dismiss();
        }
    }
    /**
     * Returns the container the screens share, or null once clear has run.
     */
    public ViewGroup getPopup(){
        if(mView!=null){
            return (ViewGroup) mView.getParent();
        }
        return null;
    }
}
