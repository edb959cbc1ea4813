/*
 * Runs the receipt print and then the page conversion with one listener that logs each outcome.
 * For the conversion it logs the state and the bitmap's size; for the print it logs the raster's
 * size, read back from PrinterInterface's record of what was printed.
 */
package com.brarovik.htmllibrary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.meltatia.jniinterface.PrinterInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's example: prints a small receipt, then converts a page to an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlExample {
    @Test
    public void printAndConvert() {
        PrinterHtmlListener listener = new PrinterHtmlListener() {
            @Override
            public void onGet(Bitmap bitmap, int state) {
                System.out.println("convert2Image: state " + state + ", bitmap " + bitmap.getWidth()
                        + " x " + bitmap.getHeight());
            }

            @Override
            public void onFinishPrinting(int state) {
                byte[] printout = PrinterInterface.getPrintout();
                // Bytes 4 and 5 of the GS v 0 header hold the width in bytes, so it is multiplied
                // by 8 to give dots. Bytes 6 and 7 hold the height in dots. Each pair is read low
                // byte first.
                System.out.println("printHTML: state " + state + ", printout "
                        + ((printout[4] & 0xFF) | (printout[5] & 0xFF) << 8) * 8 + " x "
                        + ((printout[6] & 0xFF) | (printout[7] & 0xFF) << 8) + " dots");
            }
        };
        PrinterHtmlUtil util = new PrinterHtmlUtil();
        util.printHTML(RuntimeEnvironment.getApplication(),
                "<h3>Corner Shop</h3><p>Coffee 3.50</p><p>Bread 2.20</p><p>Total 5.70</p>", listener);
        // Idling the main looper lets the print finish before the conversion starts.
        shadowOf(Looper.getMainLooper()).idle();
        util.convert2Image(RuntimeEnvironment.getApplication(),
                "<h1>Thank you</h1><div>Please come again</div>", listener);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
