/*
 * Shows a popup list of paper-size labels under a given screen point, and maps a stored paper
 * index to its display label and to its text file name. The constructor builds a dialog with a
 * transparent window whose background view closes it when a touch is released. It nests a rounded
 * container, a white panel and a ListView, each placed with setViewRect, and MyAdapter fills the
 * list from getPapers(). A tapped row is sent to the MyEvents listener's OnTap as the label plus
 * its position as a string, and then the dialog closes. The label list and the file-name list are
 * built lazily into static fields and are matched only by position, so both must keep the same
 * order and length.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChoosePapeSizes extends Dialog implements View.OnClickListener{
    /**
     * Listener for row taps; may be null, and the item click handler checks for that before
     * calling it.
     */
    MyEvents pevent=null;

    public DialogChoosePapeSizes(Context context, Point localPoint, int width, MyEvents _event)
    {
        super(context,android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.pevent=_event;
        // The transparent window background leaves only the views added below visible over the
        // screen underneath.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Layout with the ad area at the bottom
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup rlayout = (ViewGroup) this.findViewById(R.id.vScreen);
        // Tapping outside the list closes the dialog
        rlayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the background, including ACTION_DOWN, so
                // the ACTION_UP of the same gesture is also delivered here.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    DialogChoosePapeSizes.this.dismiss();
                }
                return true;
            }

        });


        // The anchor y is moved up by the status bar height, so localPoint is expected in
        // coordinates that include the status bar.
        double h_status_bar=ZScreen.getStatusBarHeight(context);
        RoundedCornerLayout radcornerLayout = new RoundedCornerLayout(context);
        radcornerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,320) );
        rlayout.addView(radcornerLayout);
        // These params replace the ones set above, so the 320 height has no effect; the container
        // is 2 px wider than the list panel and six dp45 rows tall, e.g. width 300 gives 302.
        this.setViewRect(radcornerLayout, (float)localPoint.x,(float)localPoint.y-(int)h_status_bar,(float)(width+2),context.getResources().getDimension(R.dimen.dp45)*6);

        RelativeLayout lRLayout=new RelativeLayout(context);
        lRLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,320) );
        lRLayout.setBackgroundColor(Color.WHITE);
        radcornerLayout.addView(lRLayout);
        // The white panel sits at the container's origin with the list's exact width, so the
        // container's extra 2 px lie on its right.
        this.setViewRect(lRLayout, 0f,0f,(float)width,context.getResources().getDimension(R.dimen.dp45)*6);

        ListView listView=new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT) );
        lRLayout.addView(listView);


        // The adapter is given the shared static list, so every dialog shows the same entries in
        // the same order.
        MyAdapter adapter=new MyAdapter(context,DialogChoosePapeSizes.getPapers());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int postion, long arg3) {
                if(pevent!=null){
                    // The item is the label String and the keycode is the row position in decimal,
                    // e.g. the sixth row down gives "5", the same index that getPaperName and
                    // getPaperNameFile take.
                    pevent.OnTap(arg0.getItemAtPosition(postion), ""+postion);
                }

                // The dialog closes after every row tap, whether or not a listener was given.
                dismiss();
            }
        });

        lRLayout.setAnimation(AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top));
        Until.addAdsView(context,(ViewGroup) this.findViewById(R.id.adViewArea));
    }
    /**
     * Created on the first getPapers call and shared by all instances after that.
     */
    static List<String> papers=null;
    /**
     * Returns 20 labels in a fixed order; a label's position is the index that getPaperName and
     * getPaperNameFile take, so new entries go at the end of both lists together.
     */
    public static List<String> getPapers(){
        if(papers==null){
            papers=new ArrayList<String>();
            //58x210mm
            papers.add("58(48) x 210 mm");
            //58x297mm
            papers.add("58(48) x 297 mm");
            //58x3267mm
            papers.add("58(48) x 3267 mm");
            //ZP58_80x297mm
            papers.add("ZP Mode 58 (80x297mm)");
            //ZP58_80x3267mm
            papers.add("ZP Mode 58 (80x3267mm)");
            //80x210mm
            papers.add("80(72.1) x 210 mm");
            //80x297mm
            papers.add("80(72.1) x 297 mm");
            //80x3267mm
            papers.add("80(72.1) x 3267 mm");
            //A6
            papers.add("A6");
            //A5
            papers.add("A5");
            //A5KM
            papers.add("A5 KM");
            //A5PX
            papers.add("A5 PX");
            //A5PXEXT
            papers.add("A5 PX-EXT");
            //A5PXKM
            papers.add("A5 PX-KM");

            //A4
            papers.add("A4");
            //A4KM
            papers.add("A4 KM");
            //A4PX
            papers.add("A4 PX");
            //A4PXEXT
            papers.add("A4 PX-EXT");
            //A4PXKM
            papers.add("A4 PX-KM");
            //A3
            papers.add("A3");

        }

        return papers;
    }
    /**
     * File names in the same order as the labels in getPapers, e.g. index 9 is "A5" and "A5.txt".
     */
    static List<String> paperNameFiles=null;
    static List<String> getPaperNameFile(){
        if(paperNameFiles==null){
            paperNameFiles=new ArrayList<String>();
            //58x210mm
            paperNameFiles.add("58x210mm.txt");
            //58x297mm
            paperNameFiles.add("58x297mm.txt");
            //58x3267mm
            paperNameFiles.add("58x3267mm.txt");
            //ZP58_80x297mm
            paperNameFiles.add("ZP58_80x297mm.txt");
            //ZP58_80x3267mm
            paperNameFiles.add("ZP58_80x3267mm.txt");
            //80x210mm
            paperNameFiles.add("80x210mm.txt");
            //80x297mm
            paperNameFiles.add("80x297mm.txt");
            //80x3267mm
            paperNameFiles.add("80x3267mm.txt");
            //A6
            paperNameFiles.add("A6.txt");
            //A5
            paperNameFiles.add("A5.txt");
            //A5KM
            paperNameFiles.add("A5KM.txt");
            //A5PX
            paperNameFiles.add("A5PX.txt");
            //A5PXEXT
            paperNameFiles.add("A5PXEXT.txt");
            //A5PXKM
            paperNameFiles.add("A5PXKM.txt");
            //A4
            paperNameFiles.add("A4.txt");
            //A4KM
            paperNameFiles.add("A4KM.txt");
            //A4PX
            paperNameFiles.add("A4PX.txt");
            //A4PXEXT
            paperNameFiles.add("A4PXEXT.txt");
            //A4PXKM
            paperNameFiles.add("A4PXKM.txt");
            //A3
            paperNameFiles.add("A3.txt");
        }

        return paperNameFiles;
    }
    /**
     * An index within range returns its label. Outside the range, 58 gives index 0 and 80 gives
     * index 6, e.g. getPaperName(80) returns "80(72.1) x 297 mm". Any other value, such as -1 or
     * 25, returns the underscore placeholder.
     */
    public static String getPaperName(int index){
        if(index>=0 && index<getPapers().size()){
            return getPapers().get(index);
        }else {
            // Legacy values stored as paper widths
            if(index==58){
                return getPapers().get(0);
            }else if(index==80){
                return getPapers().get(6);
            }
        }
        return "______";

    }
    /**
     * Uses the same index mapping as getPaperName, but an unknown index falls back to the first
     * file name rather than a placeholder, so callers always get a usable file name.
     */
    public static String getPaperNameFile(int index){
        if(index>=0 && index<getPaperNameFile().size()){
            return getPaperNameFile().get(index);
        }else {
            // Legacy values stored as paper widths
            if(index==58){
                return getPaperNameFile().get(0);
            }else if(index==80){
                return getPaperNameFile().get(6);
            }
        }
        return "58x210mm.txt";

    }



    /**
     * Sizes v with width and height truncated to int, pins it to the parent's top and uses the
     * margins as x and y offsets, e.g. x 10.9 becomes a 10 px left margin. The rule and margins
     * only apply when v's parent is a RelativeLayout.
     */
    public void setViewRect(View v,float x,float y,float width,float height)
    {
        RelativeLayout.LayoutParams lparam=new RelativeLayout.LayoutParams((int)(width),(int)(height));
        lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lparam.leftMargin=(int)x;
        lparam.topMargin=(int)y;
        v.setLayoutParams(lparam);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
    @Override
    public void onClick(View v) {
        dismiss();
    }


    /**
     * Serves the label strings to the ListView; getItem returns the String itself and the item id
     * equals the position.
     */
    class MyAdapter extends BaseAdapter{
        private Context context;
        List<String> groups;
        public MyAdapter(Context _ctx,List<String> _groups){
            context=_ctx;
            groups=_groups;

        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {

            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            View view;
            ViewHolder holder = null;

            String group=groups.get(position) ;
            // A new row is inflated only when there is no view to recycle; the holder goes into
            // the view's tag, and ZScreen.applyScreenSize runs once per inflated row, so recycled
            // rows are not scaled again.
            if (convertView == null) {

                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.my_text_cell, null);
                holder.lbName = (TextView) view.findViewById(R.id.lbName);
                view.setTag(holder);
                ZScreen.applyScreenSize(view);
            } else {
                view=convertView;
                holder = (ViewHolder) view.getTag();
            }

            // A recycled row is always rebound to the current label, so it never shows a previous
            // position's text.
            holder.lbName.setText(group);
            return view;
        }
        class ViewHolder {

            TextView lbName;
            ImageView image;

        }
    }
}
