// Stand-in for the XPrinter SDK (not served by a registry): the result callback of a binder call.
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
