// Stand-in for the Sewoo printer SDK (not served by a registry): writes ESC/POS commands to the connected WiFiPort.
package com.sewoo.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sewoo.port.android.WiFiPort;

import java.io.IOException;
import java.util.Arrays;

public class ESCPOSPrinter {
    // ESC a alignment (0 left, 1 centre, 2 right), then GS v 0: a raster image, 1 bit per pixel, dark pixels black.
    public int printBitmap(Bitmap bitmap, int alignment) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), bw = (w + 7) / 8;
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] b = new byte[11 + bw * h];
        byte[] head = {0x1B, 0x61, (byte) alignment, 0x1D, 0x76, 0x30, 0, (byte) bw, (byte) (bw >> 8), (byte) h, (byte) (h >> 8)};
        System.arraycopy(head, 0, b, 0, 11);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                if (Color.alpha(c) >= 128 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000)
                    b[11 + y * bw + x / 8] |= 0x80 >> (x % 8);
            }
        WiFiPort.getInstance().write(b);
        return 0;
    }

    public void lineFeed(int lines) throws IOException {
        byte[] b = new byte[lines];
        Arrays.fill(b, (byte) 0x0A);
        WiFiPort.getInstance().write(b);
    }

    // GS V 0: full cut.
    public void cutPaper() throws IOException {
        WiFiPort.getInstance().write(new byte[]{0x1D, 0x56, 0});
    }
}
