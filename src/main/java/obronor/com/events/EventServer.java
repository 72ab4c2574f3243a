/*
 * Concrete IEventServer whose five server callbacks all do nothing, so a caller can subclass it
 * anonymously and override only the events it needs.
 */
package obronor.com.events;

public class EventServer extends IEventServer{

	public EventServer(Object call) {
		super(call);
	}
	public EventServer() {
		super();
	}
	@Override
	public void OnEventUserJoinToRoom(String user, String room) {
		
	}
	@Override
	public void OnEventDataChanged(String tablename) {
	}

	@Override
	public void OnEventCommand(String keycode) {
		
	}

	@Override
	public void OnEventConnected(int userid) {
		
	}
	
	@Override
	public void OnEventDisConnected() {
		
	}
}
