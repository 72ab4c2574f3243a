/*
 * Abstract listener for actions on a CTables item: single, long and duplicate touches, editor and
 * delete requests, and losing focus.
 */
package obronor.com.events;

import obronor.com.DBAsync.Class.CTables;

abstract public class MyEventTableView {
		abstract public void OnOneTouch(CTables item);
		abstract public void OnLongTouch(CTables item);
		abstract public void OnEditor(CTables item);
		abstract public void OnDelete(CTables item) ;
		abstract public void OnDupTouch(CTables item) ;
		abstract public void OnEventUnFocus(CTables item);
}
