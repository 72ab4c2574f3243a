/*
 * IScreenEvents with empty handlers for menu hiding, focus and lost focus, so a subclass overrides
 * only the handlers it needs.
 */
package obronor.com.events;

import obronor.com.view.BaseView;

public class ScreenEvents extends IScreenEvents{

	public ScreenEvents(Object call) {
		super(call);
	}
	public ScreenEvents() {
		super();
	}
	@Override
	public void OnEventHideMenu(boolean b) {
		
	}

	@Override
	public void OnEventFocus(BaseView view) {
		
	}

	@Override
	public void OnEventLostFocus(BaseView view) {
		
	}

}
