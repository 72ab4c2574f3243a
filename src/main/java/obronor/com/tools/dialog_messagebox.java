/*
 * Shows a message dialog with a transparent background and one of two layouts, picked by the order
 * of the constructor arguments. Button taps are reported to a MyEvents listener as a string code,
 * and then the dialog is dismissed. The (Context, String, MyEvents) form offers OK and Cancel. The
 * (String, Context, MyEvents) form adds a delete button and a tap-outside area. Enter and Escape
 * key presses are handled in dispatchKeyEvent.
 */
package obronor.com.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

public class dialog_messagebox extends Dialog implements
        View.OnClickListener{

    TextView mTv_progress;

    /**
     * Set only by the first constructor, so Enter reaches a listener only for that form.
     */
    MyEvents event=null;

    public dialog_messagebox(Context context,String m,final MyEvents e) {
        super(context, android.R.style.Theme_DeviceDefault_Light);
        // Must come before setContentView, since Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lets the layout's own shapes show without the theme's window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.res_dialog_message_box);
       this.event=e;

        ViewGroup mTapOk=(ViewGroup)findViewById(R.id.mTapOk);
        mTapOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Reports before dismissing, so the listener runs while the dialog is still
               // showing.
               if(event!=null) event.OnTap(dialog_messagebox.this,"OK");
                dialog_messagebox.this.dismiss();
            }
        });

        ViewGroup mTapCancel=(ViewGroup)findViewById(R.id.mTapCancel);
        mTapCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(event!=null) event.OnTap(dialog_messagebox.this,"CANCEL");
                dialog_messagebox.this.dismiss();
            }
        });


        mTv_progress = (TextView) findViewById(R.id.dialog_progress_tv);
        // The null check lets a layout without this view still load; the message is then not
        // shown.
        if (mTv_progress != null) {
                mTv_progress.setText(m);
        }
        ViewGroup mM=(ViewGroup)findViewById(R.id.mMain);
        // Attaches the fade-in animation to the main container.
        mM.setAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_in));
        ZScreen.applyScreenSize(mM);

        ViewGroup adMobView= (ViewGroup) findViewById(R.id.adViewArea);
        Until.addAdsView(context,adMobView);

    }

    /**
     * Same setup with the centered layout. The listener is only captured by the click handlers
     * below and is not stored in the field.
     */
    public dialog_messagebox(String m,Context context,final MyEvents e) {
        super(context, android.R.style.Theme_DeviceDefault_Light);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Tapping vScreen closes the dialog without notifying the listener. mTapDel reports "DEL",
        // mTapOk reports "ALL" and mTapCancel reports "OK", and each then dismisses.
        setContentView(R.layout.res_dialog_message_box_center);

        ((ViewGroup)findViewById(R.id.vScreen)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_messagebox.this.dismiss();
            }
        });

        ((ViewGroup)findViewById(R.id.mTapDel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(e!=null)e.OnTap(dialog_messagebox.this,"DEL");
                dialog_messagebox.this.dismiss();
            }
        });

        ((ViewGroup)findViewById(R.id.mTapOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(e!=null)e.OnTap(dialog_messagebox.this,"ALL");
                dialog_messagebox.this.dismiss();
            }
        });

        ((ViewGroup)findViewById(R.id.mTapCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(e!=null)e.OnTap(dialog_messagebox.this,"OK");
                dialog_messagebox.this.dismiss();
            }
        });

        mTv_progress = (TextView) findViewById(R.id.dialog_progress_tv);
        if (mTv_progress != null) {
            mTv_progress.setText(m);
        }
        ViewGroup mM=(ViewGroup)findViewById(R.id.mMain);
        mM.setAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_in));
        ZScreen.applyScreenSize(mM);

        ViewGroup adMobView= (ViewGroup) findViewById(R.id.adViewArea);
        Until.addAdsView(context,adMobView);

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View arg0) {

    }

    /**
     * Consumes every key-down and never calls super, so no key event reaches the dialog's default
     * handling. Enter reports "OK" and dismisses, Escape only dismisses, and key-ups return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                if(this.event!=null) this.event.OnTap(this,"OK");
               this.dismiss();

            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                this.dismiss();
            }
            return true;
        }
        return false;
    }
}
