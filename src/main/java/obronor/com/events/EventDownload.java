/*
 * Abstract listener for a download's start and finish, each given the file name, and for an error
 * message.
 */
package obronor.com.events;

abstract public class EventDownload {
	public 	abstract void onStart(String fileName);
	public 	abstract void onFinish(String fileName);
	public 	abstract void onError(String msg);
}
