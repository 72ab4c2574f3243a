// Stand-in for the XPrinter SDK (not served by a registry): the printer service's binder.
package net.posprinter.posprinterface;

public interface IMyBinder {
    void disconnectCurrentPort(UiExecute execute);
}
