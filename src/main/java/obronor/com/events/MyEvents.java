/*
 * No-op implementation of every MyEventSaveData callback. Screens create it as an anonymous
 * subclass and override only the events they handle, as the landscape views do with OnTap,
 * OnSelectChanged and OnDataChanged.
 */
package obronor.com.events;

public class MyEvents extends MyEventSaveData{

	public MyEvents(Object call) {
		super(call);
	}
	public MyEvents() {
	}
	@Override public void didReloadRequet() {
		
	}
	
	
	@Override public void didDeleteRequet(Object _sender) {
		
	}
	
	@Override public void didEditRequest(Object _sender) {}
	
	@Override public void didSaveRequest(final Object _sender) {}
	
	
	@Override public void didSaved(final Object _sender) {}
	
	@Override public void OnSaved(Object _sender) {}
	
	@Override public void OnDataChanged(Object _sender) {}
	
	@Override public void OnDeleted(Object _sender) {}
		
	@Override public void OnFail(Object _sender) {}
	
	@Override public void OnStartConnectToServer(Object _sender) {}
	
	@Override public void OnTap(Object _sender, String keycode) {}
	
	@Override public void OnSelectChanged(Object _sender) {}
}
