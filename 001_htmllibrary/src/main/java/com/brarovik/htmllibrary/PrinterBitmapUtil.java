package com.brarovik.htmllibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.jniinterface.PrinterInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Prints a bitmap on the thermal printer as one raster-image command (GS v 0): one bit a dot,
 * black where the pixel is dark, paper where it is light or transparent.
 */
public class PrinterBitmapUtil {
    /** ESC J n: feed the paper n dots. */
    private static final byte[] FEED_PAST_TEAR_BAR = {0x1B, 0x4A, (byte) 0x80};

    /**
     * @param left            left margin in dots
     * @param top             top margin in dots
     * @param feedPastTearBar feed the paper past the tear bar after the image
     * @throws IOException when the printer fails
     */
    public static void printBitmap(Bitmap bitmap, int left, int top, boolean feedPastTearBar)
            throws IOException {
        // Rounds the margin plus the image width up to whole bytes. For example, left 10 and width
        // 300 give (10 + 300 + 7) / 8 = 39 bytes, which is 312 dots.
        int widthBytes = (left + bitmap.getWidth() + 7) / 8;
        int height = top + bitmap.getHeight();
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        // The GS v 0 header is mode 0, then the width in bytes and the height in dots, each low
        // byte first. Only the low 16 bits of each value are sent.
        command.write(new byte[] {0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        byte[] raster = new byte[widthBytes * height];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    // The dot's index in the whole raster, counting the top margin rows and the
                    // left margin. Bit 7 of each byte is the leftmost dot.
                    int dot = (top + y) * widthBytes * 8 + left + x;
                    raster[dot / 8] |= 0x80 >> (dot % 8);
                }
            }
        }
        command.write(raster, 0, raster.length);
        if (feedPastTearBar) {
            command.write(FEED_PAST_TEAR_BAR, 0, FEED_PAST_TEAR_BAR.length);
        }
        // The printer is opened only after the command is built. The finally closes it even when
        // the write throws.
        checkResult(PrinterInterface.open());
        try {
            checkResult(PrinterInterface.write(command.toByteArray(), command.size()));
        } finally {
            PrinterInterface.close();
        }
    }

    private static boolean isDark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        // A pixel with alpha below 128 stays paper whatever its colour. With weights of 299, 587
        // and 114 per thousand, pure red gives 255 * 299 / 1000 = 76, which prints black.
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }

    private static void checkResult(int result) throws IOException {
        if (result < 0) {
            throw new IOException("Printer error " + result);
        }
    }
}
