/*
 * Pairs a background ImageView with a TextView showing a number. Lifting a finger on the
 * background fires OnTap with "OTAP". focus swaps in the focused background image and records the
 * instance in the static actived field, shared by every instance, so focusing one instance resets
 * the one focused before it.
 */
package obronor.com.tools;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

public class MyNutNumber {

    ImageView bg=null;
    TextView num=null;
    public MyNutNumber (ImageView bgX,TextView numX,final MyEvents event)
    {
       bg=bgX;
       num=numX;

        bg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event1) {

                if(event1.getAction()== MotionEvent.ACTION_UP){

                    if(event!=null)event.OnTap(MyNutNumber.this,"OTAP");

                }

                return false;
            }
        });
    }
    /**
     * Throws NumberFormatException if the text is not a whole number.
     */
    public Integer getNum(){return Integer.valueOf(num.getText().toString());}
    public void setNum(int iNum){num.setText(iNum+"");}
    public void focus(){
        if(actived!=null ) actived.unfocus();
        bg.setImageResource(R.drawable.res_icon_bg_area_focus);
        actived=this;
    }

    static MyNutNumber actived;

    public void unfocus(){bg.setImageResource(R.drawable.res_icon_bg_area_normal);}
}
