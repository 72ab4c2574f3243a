/*
 * Abstract listener for a data screen's lifecycle: reload, delete, edit and save requests, saved,
 * changed, deleted and failed notices, the start of a server connection, taps with a key code, and
 * selection changes, each given the sending object.
 */
package obronor.com.events;

public abstract class MyEventSaveData {
	/**
	 * Owner object passed in by the creator; it stays null when the no-argument constructor is
	 * used.
	 */
	public Object call = null;
	
	public  MyEventSaveData (Object call){
		this.call = call;
	}
	public  MyEventSaveData (){
		this.call = null;
	}
	abstract public void didReloadRequet() ;
	abstract public void didDeleteRequet(Object _sender) ;
	abstract public void didEditRequest(Object _sender) ;
	abstract public void didSaveRequest(final Object _sender) ;
	abstract public void didSaved(final Object _sender) ;
	abstract public void OnSaved(final Object _sender) ;
	abstract public void OnDataChanged(final Object _sender) ;
	abstract public  void OnDeleted(final Object _sender) ;
	abstract public void OnFail(final Object _sender) ;
	abstract public void OnStartConnectToServer(final Object _sender) ;
	abstract public void OnTap(final Object _sender, String keycode) ;
	abstract public void OnSelectChanged(final Object _sender) ;
}
