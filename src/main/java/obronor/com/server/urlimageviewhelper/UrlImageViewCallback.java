package obronor.com.server.urlimageviewhelper;

import android.graphics.Bitmap;
import android.widget.ImageView;

//Callback invoked when an image has been loaded into an ImageView.
public interface UrlImageViewCallback {
     /**
      * loadedFromCache is true when the bitmap came from a cache instead of a new download.
      */
     void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
