/*
 * Checks both paths of PrinterHtmlUtil on a three-line receipt. printHTML's output is read back
 * from PrinterInterface as a GS v 0 raster, and convert2Image's bitmap is inspected pixel by
 * pixel. One listener records the last state and bitmap in fields, so each test reads them after
 * the call. Every call is followed by idling the main looper so that work queued there finishes
 * before the asserts run.
 */
package com.brarovik.htmllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;

import com.meltatia.jniinterface.PrinterInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterHtmlUtilTest {
    // Three lines of text at 24 dots each, with 8 dots of margin above and below.
    private static final String RECEIPT = "<h3>Corner Shop</h3><p>Coffee 3.50</p><p>Total 3.50</p>";
    private static final int PAGE_HEIGHT = 3 * 24 + 16;

    private int state = -1;
    private Bitmap bitmap;
    private final PrinterHtmlListener listener = new PrinterHtmlListener() {
        @Override
        public void onGet(Bitmap got, int gotState) {
            bitmap = got;
            state = gotState;
        }

        @Override
        public void onFinishPrinting(int gotState) {
            state = gotState;
        }
    };

    @After
    public void putPaperBack() {
        // Without this, the paper-out set by the error test would make later prints fail.
        PrinterInterface.setPaperOut(false);
    }

    private void run(boolean print) {
        if (print) {
            new PrinterHtmlUtil().printHTML(RuntimeEnvironment.getApplication(), RECEIPT, listener);
        } else {
            new PrinterHtmlUtil().convert2Image(RuntimeEnvironment.getApplication(), RECEIPT, listener);
        }
        // Runs the work the call queued on the main looper, so the listener has fired before run
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printHTMLPrintsThePage384DotsWide() {
        run(true);
        assertEquals(PrinterHtmlListener.PRINT_SUCCESS, state);
        byte[] printout = PrinterInterface.getPrintout();
        // GS v 0 m xL xH yL yH: the width in bytes, then the height in dots.
        assertEquals(0x1D, printout[0]);
        // A width of 384 dots is 48 bytes a row, and bytes 4 and 5 hold it low byte first.
        assertEquals(384 / 8, (printout[4] & 0xFF) | (printout[5] & 0xFF) << 8);
        assertEquals(PAGE_HEIGHT, (printout[6] & 0xFF) | (printout[7] & 0xFF) << 8);
        int black = 0;
        // The raster follows the 8-byte header and is 48 bytes times PAGE_HEIGHT rows long.
        for (int i = 8; i < 8 + 48 * PAGE_HEIGHT; i++) {
            black += Integer.bitCount(printout[i] & 0xFF);
        }
        // Requiring some black, but no more than half the page, rules out both an empty and a
        // solid raster.
        assertTrue("the text prints black dots", black > 100 && black < 48 * 8 * PAGE_HEIGHT / 2);
    }

    @Test
    public void printHTMLReportsPrintErrorWhenThePrinterFails() {
        // With the paper out the printer reports a failure, and the listener gets PRINT_ERROR
        // instead of PRINT_SUCCESS.
        PrinterInterface.setPaperOut(true);
        run(true);
        assertEquals(PrinterHtmlListener.PRINT_ERROR, state);
    }

    @Test
    public void contextConstructorLeavesNoOverlayOpen() {
        new PrinterHtmlUtil(RuntimeEnvironment.getApplication());
        // The constructor builds an overlay-type dialog but must leave it hidden.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void convert2ImageGivesTheDrawnPage() {
        run(false);
        assertEquals(PrinterHtmlListener.BITMAP_SUCCESS, state);
        assertEquals(384, bitmap.getWidth());
        assertEquals(PAGE_HEIGHT, bitmap.getHeight());
        // The bottom-right corner is page background, so it must be white.
        assertEquals(Color.WHITE, bitmap.getPixel(383, PAGE_HEIGHT - 1));
        boolean dark = false;
        for (int y = 0; y < PAGE_HEIGHT && !dark; y++) {
            for (int x = 0; x < 384 && !dark; x++) {
                // A red channel under 128 marks a dark text pixel, and both loops stop at the
                // first one found.
                dark = Color.red(bitmap.getPixel(x, y)) < 128;
            }
        }
        assertTrue("the text is drawn", dark);
    }
}
