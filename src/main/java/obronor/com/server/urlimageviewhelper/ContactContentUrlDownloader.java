/*
 * Reads a contact's photo for a URL under the contacts content URI on an AsyncTask given to
 * UrlImageViewHelper.executeTask, hands the stream to the callback, then runs completion on the UI
 * thread. Errors are printed and skip the callback, and completion runs either way.
 */
package obronor.com.server.urlimageviewhelper;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.io.InputStream;

public class ContactContentUrlDownloader implements UrlDownloader {
    @Override
    public void download(final Context context, final String url, final String filename, final UrlDownloaderCallback callback, final Runnable completion) {
        UrlImageViewHelper.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Returns null when the contact has no photo, so the callback can receive a
                    // null stream.
                    InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),Uri.parse(url));
                    callback.onDownloadComplete(ContactContentUrlDownloader.this, stream, null);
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
        // Contact URLs also start with "content", so ContentUrlDownloader accepts them too.
        return url.startsWith(ContactsContract.Contacts.CONTENT_URI.toString());
    }
    @Override
    public boolean allowCache() {
        return false;
    }
}
