/*
 * Abstract screen-event listener for hiding the menu and for a BaseView gaining or losing focus,
 * with an optional owner object in call.
 */
package obronor.com.events;

import obronor.com.view.BaseView;

abstract public class IScreenEvents {
	public Object call;
	public IScreenEvents(Object call) {
		this.call = call;
	}
	public IScreenEvents() {
		super();
	}
	abstract public void OnEventHideMenu(boolean b);
	abstract public void OnEventFocus(BaseView view);
	abstract public void OnEventLostFocus(BaseView view);
	
	
}
