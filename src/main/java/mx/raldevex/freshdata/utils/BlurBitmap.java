package mx.raldevex.freshdata.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture for the header backgrounds with a box blur, rows then columns.
 */
public class BlurBitmap {
    /**
     * A window holds at most 2 * 8 + 1 = 17 pixels per pass.
     */
    private static final int RADIUS = 8;

    public static Bitmap blur(Context context, Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // A second buffer is needed because a pass reads one array and writes the other. Blurring
        // in place would average values that are already blurred.
        int[] rows = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows first: pixels one apart, each row starting width apart. The result goes into rows.
        blurLines(pixels, rows, width, height, 1, width);
        // Then columns: pixels width apart, each column starting one apart. This writes back into
        // pixels.
        blurLines(rows, pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with up to RADIUS neighbours on each side of its line. A line has
     * `length` pixels `step` apart, and line n starts at n * lineStep.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends, so n varies. At i = 0 only 9 pixels are
                // averaged, and in a line shorter than 17 every window is smaller.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++, n++) {
                    int pixel = in[start + k * step];
                    // The unsigned shift keeps an opaque alpha at 255 instead of letting the sign
                    // bit make it negative.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                // Each average is at most 255, so the four shifted channels never overlap.
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }
}
