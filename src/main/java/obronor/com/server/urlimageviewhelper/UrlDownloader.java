package obronor.com.server.urlimageviewhelper;

import android.content.Context;

import java.io.InputStream;

/**
 * Interface that can be used to intercept the downloading and saving of a file.
 * This is intended to be plugged into the {@link obronor.com.server.urlimageviewhelper.UrlImageViewHelper}.
 */
public interface UrlDownloader {
    /**
     * Downloads the file to the filename specified.
     */
    void download(Context context, String url, String filename, UrlDownloaderCallback callback, Runnable completion);
    /**
     * Determines if this downloader can handle this url.
     */
    boolean canDownloadUrl(String url);

    /**
     * Allows the UrlImageViewHelper to download and cache the image returned from this UrlDownloader
     * If the UrlDownloader implements its own caching mechanism, it should return false.
     */
    boolean allowCache();

    /**
     * The shown downloaders call this on a background thread, always pass null for mtype, and may
     * pass a null stream.
     */
    public static interface UrlDownloaderCallback {
        public void onDownloadComplete(UrlDownloader urlDownloader, InputStream in, String mtype);
    }
}
