/*
 * Abstract listener given the new year, month and day when a date changes.
 */
package obronor.com.events;

abstract public class MyEventDateTime {
	abstract public void OnDateChanged(int year, int monthOfYear, int dayOfMonth);

}
