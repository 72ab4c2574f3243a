/*
 * Abstract callback that receives either a finished result object or an error object with a
 * message.
 */
package obronor.com.events;

abstract public class CallBack {
 abstract public void onFinish(Object v);
 abstract public void onError(Object o, String s);
}
