package obronor.com.server.untils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class Until {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // The ad banner hook: this build has no ad service, so the area stays empty.
    public static void addAdsView(Context context, ViewGroup adViewArea) {
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    // Splits on the literal delimiter and keeps empty fields.
    public static List<String> split(String s, String delim) {
        return Arrays.asList(s.split(Pattern.quote(delim), -1));
    }
}
