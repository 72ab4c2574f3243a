package obronor.com.tools.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

// ESC/POS command bytes written raw to Bluetooth and USB printers.
public class ESCUtil {

    // ESC a n: justification of what follows, here the bitmap (0 left, 1 centre, 2 right).
    public static byte[] selectBitmap(Bitmap bitmap, int mode) {
        return new byte[]{0x1B, 0x61, (byte) mode};
    }

    // GS v 0 m xL xH yL yH d1...dk: the bitmap as a raster image, one bit per dot, dark dots set.
    public static byte[] printBitmap(Bitmap bitmap, int mode) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        byte[] data = new byte[8 + rowBytes * h];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) h;
        data[7] = (byte) (h >> 8);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) > 127 && (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100 < 128)
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }

    // ESC d n: print and feed n lines.
    public static byte[] nextLine(int n) {
        return new byte[]{0x1B, 0x64, (byte) n};
    }

    // GS V 1: cut the paper.
    public static byte[] cutter() {
        return new byte[]{0x1D, 0x56, 0x01};
    }
}
