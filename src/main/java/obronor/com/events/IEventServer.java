/*
 * Abstract contract for server events: connecting with a user id, a data change, a command, a user
 * joining a room, and disconnecting. The no-argument constructor leaves call null.
 */
package obronor.com.events;

abstract public class IEventServer {
	public Object call;
	public IEventServer(Object call) {
		this.call = call;
	}
	public IEventServer() {
		super();
	}
	abstract public void OnEventConnected(int userid);
	abstract public void OnEventDataChanged(String keycode);
	abstract public void OnEventCommand(String keycode);
	abstract public void OnEventUserJoinToRoom(String user,  String room);
	abstract public void OnEventDisConnected();
}
