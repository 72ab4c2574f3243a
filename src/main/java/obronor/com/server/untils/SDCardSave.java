/*
 * Saves, checks and loads bitmap files under a named folder, creating that folder on every lookup.
 * Every public method resolves its path through getFolder, so a save and a later load with the
 * same folder and file name hit the same file. SaveFileToUri chains a save with a FileProvider
 * content URI for sharing. verifyPermissions gates writes on Android versions before 10.
 */
package obronor.com.server.untils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import obronor.com.zaposvn.MyApp;

// Bitmap files in the app's external files folder, one sub folder per name (e.g. per company); an
// absolute folder is used as given. Share URIs come from the FileProvider "<package>.fileprovider".
public class SDCardSave {

    static File getFolder(Context context, String folder) {
        // A relative name is resolved under the app's external files directory, e.g. "shop1"
        // becomes that directory plus "/shop1"; a name starting with "/" is taken as an absolute
        // path.
        File dir = folder.startsWith("/") ? new File(folder) : new File(context.getExternalFilesDir(null), folder);
        // The result of mkdirs is ignored, since it is also false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    public static String getPathFromNameFolder(String folder) {
        return getFolder(MyApp.getIntance(), folder).getAbsolutePath();
    }

    public static boolean CheckFileSdcard(Context context, String folder, String file) {
        return new File(getFolder(context, folder), file).exists();
    }

    public static Bitmap GetBitmapFromSdcard(Context context, String folder, String file) {
        return BitmapFactory.decodeFile(new File(getFolder(context, folder), file).getAbsolutePath());
    }

    public static boolean SaveFileToSdcard(Context context, String folder, String file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(getFolder(context, folder), file))) {
            // The format follows the file name: only ".jpg" gives JPEG at quality 90, and any
            // other name, ".jpeg" included, is written as PNG. False comes back when the file
            // cannot be opened or written.
            return bitmap.compress(file.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    public static Uri SaveFileToUri(Context context, String folder, String file, Bitmap bitmap) {
        // Null signals a failed save, so no URI is handed out for a file that was not written.
        return SaveFileToSdcard(context, folder, file, bitmap) ? getPathUri(context, folder, file) : null;
    }

    public static Uri getPathUri(Context context, String folder, String file) {
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // folder, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(getFolder(context, folder), file));
    }

    // Before Android 10, writing to shared storage needs the permission, which is asked for here.
    public static boolean verifyPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        // Returns false right after asking; the user's answer arrives later in the activity's
        // onRequestPermissionsResult with request code 1, so the write has to be retried from
        // there.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }
}
