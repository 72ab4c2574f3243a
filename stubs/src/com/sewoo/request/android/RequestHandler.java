// Stand-in for the Sewoo printer SDK (not served by a registry): the SDK's request thread; here it has nothing to do and ends.
package com.sewoo.request.android;

public class RequestHandler implements Runnable {
    @Override
    public void run() {
    }
}
