/*
 * Shared constants: a log tag, a logging switch left off, and HONEYCOMB.
 */
package obronor.com.server.urlimageviewhelper;

public interface Constants {
    static final String LOGTAG = "UrlImageViewHelper";
    static final boolean LOG_ENABLED = false;
    static final int HONEYCOMB = 11;
}
