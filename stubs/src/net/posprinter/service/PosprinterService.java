// Stand-in for the XPrinter SDK (not served by a registry): the printer service; no port is ever open, so disconnecting succeeds.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;

public class PosprinterService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    class MyBinder extends Binder implements IMyBinder {
        @Override
        public void disconnectCurrentPort(UiExecute execute) {
            execute.onsucess();
        }
    }
}
