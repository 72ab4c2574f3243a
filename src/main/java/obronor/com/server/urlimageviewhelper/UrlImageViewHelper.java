/*
 * Finds the first downloader that accepts the URL, or else fetches it with HttpURLConnection in a
 * pooled AsyncTask. Either way the stream is decoded into a one-slot array that the decode
 * callback writes and the completion runnable reads. The completion then reports the bitmap, or
 * null when the fetch or the decoding failed.
 */
package obronor.com.server.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Loads an image off the UI thread and hands it (or null) to the callback on the UI thread.
public final class UrlImageViewHelper {
    /**
     * Order matters: the first entry whose canDownloadUrl accepts the URL handles it.
     */
    private static final UrlDownloader[] downloaders = {new AssetUrlDownloader(), new ContactContentUrlDownloader(), new ContentUrlDownloader()};

    static void executeTask(AsyncTask<Void, Void, Void> task) {
        // The thread pool lets tasks run in parallel instead of one after another, so one slow
        // image does not hold up the rest.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void setUrlDrawable(final ImageView imageView, final String url, final UrlImageViewCallback callback) {
        // A one-element array lets the anonymous callbacks share a result, since captured locals
        // must be final.
        final Bitmap[] bitmap = new Bitmap[1];
        final UrlDownloader.UrlDownloaderCallback decode = new UrlDownloader.UrlDownloaderCallback() {
            @Override
            public void onDownloadComplete(UrlDownloader urlDownloader, InputStream in, String mtype) {
                bitmap[0] = BitmapFactory.decodeStream(in);
            }
        };
        final Runnable completion = new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(imageView, bitmap[0], url, false);
            }
        };
        for (UrlDownloader downloader : downloaders) {
            if (downloader.canDownloadUrl(url)) {
                // The return keeps the HTTP path below from also running for a URL a downloader
                // has taken.
                downloader.download(imageView.getContext(), url, null, decode, completion);
                return;
            }
        }
        executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        // Decoding happens on the background thread while the stream is open;
                        // try-with-resources closes it before disconnect.
                        decode.onDownloadComplete(null, in, null);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any failure leaves bitmap[0] null, and onPostExecute still reports that
                    // null.
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the callback may touch the ImageView.
                completion.run();
            }
        });
    }
}
