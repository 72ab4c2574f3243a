/*
 * Opens a content-scheme URL through the app's ContentResolver on an AsyncTask given to
 * UrlImageViewHelper.executeTask and passes the stream to the callback, then runs completion on
 * the UI thread. A failed open is printed, the callback is skipped and completion still runs.
 */
package obronor.com.server.urlimageviewhelper;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

public class ContentUrlDownloader implements UrlDownloader {
    @Override
    public void download(final Context context, final String url, final String filename, final UrlDownloaderCallback callback, final Runnable completion) {
        UrlImageViewHelper.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InputStream is = context.getContentResolver().openInputStream(Uri.parse(url));
                    callback.onDownloadComplete(ContentUrlDownloader.this, is, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                completion.run();
            }
        });
    }

    @Override
    public boolean canDownloadUrl(String url) {
        return url.startsWith("content");
    }
    @Override
    public boolean allowCache() {
        return false;
    }
}
