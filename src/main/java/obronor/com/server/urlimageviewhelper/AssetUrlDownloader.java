package obronor.com.server.urlimageviewhelper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;

public class AssetUrlDownloader implements UrlDownloader {
    @Override
    public void download(final Context context, final String url, final String filename, final UrlDownloaderCallback callback, final Runnable completion) {
        UrlImageViewHelper.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Strips the prefix so AssetManager.open gets a path relative to the assets
                    // folder.
                    String asset = url.replaceFirst("file:///android_asset/", "");
                    InputStream is = context.getAssets().open(asset);
                    callback.onDownloadComplete(AssetUrlDownloader.this, is, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after doInBackground, even when opening the asset threw
                // and the callback was skipped.
                completion.run();
            }
        });
    }

    @Override
    public boolean canDownloadUrl(String url) {
        return url.startsWith("file:///android_asset/");
    }
    @Override
    public boolean allowCache() {
        return false;
    }
}
