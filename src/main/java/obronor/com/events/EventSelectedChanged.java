/*
 * Abstract listener for a selection change, given the sender and optionally a value.
 */
package obronor.com.events;

abstract public class EventSelectedChanged {
	abstract public void onEventSelected(Object _sender);
	abstract public void onEventSelected(Object _sender, Object _value) ;
}
