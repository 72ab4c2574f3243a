package obronor.com.tools;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import obronor.com.events.MyEventDateTime;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
	 /**
	  * Receives the chosen date; while null, picking a date has no effect.
	  */
	 MyEventDateTime _MyEventDateTime=null;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
      return new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK , this, year, month, day);
    }
    public void setEvent(MyEventDateTime _MyEventDateTime) {
   	 this._MyEventDateTime=_MyEventDateTime;
   }
    /**
     * Example: picking 5 March arrives as month 2 and is reported as 3.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Month is zero-based in the picker; report it one-based
    	 if(_MyEventDateTime!=null)  _MyEventDateTime.OnDateChanged(year,month+1,day);
    }
}
