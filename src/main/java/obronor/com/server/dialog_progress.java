/*
 * Shows a dialog with no title bar and a transparent window background, holding a progress bar and
 * a caption set from the constructor argument; dismiss tolerates being called when the window can
 * no longer be closed.
 */
package obronor.com.server;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import obronor.com.restaurant.R;

public class dialog_progress extends Dialog implements View.OnClickListener {
    ProgressBar mProgress;
    TextView mTv_progress;

    public dialog_progress(Context context, String title1) {
        super(context,android.R.style.Theme_DeviceDefault_Light);
       // The title feature must be requested before setContentView, or Android throws.
       requestWindowFeature(Window.FEATURE_NO_TITLE);

       getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
       setContentView(R.layout.res_dialog_message);
        mProgress =  findViewById(R.id.dialog_progress_progressBar1);
        mTv_progress = findViewById(R.id.dialog_progress_tv);
        // findViewById returns null if the layout lacks this id, so the caption is then skipped.
        if(mTv_progress!=null) {
            mTv_progress.setText(title1);
        }
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    public void dismiss() {
        // Dismissing after the window is gone may throw; ignore it
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }
}
