/*
 * Renders an HTML string in an invisible overlay dialog holding a WebView, captures the laid-out
 * page into a bitmap, and then either prints it through PrinterBitmapUtil.printBitmap or hands it
 * to the listener. Each interface call builds a fresh instance through the private constructor,
 * which shows the transparent dialog. Loading the content then fires picture callbacks, and on the
 * third one wvDraw captures the page, reports through listenerState, dismisses the dialog and
 * destroys the WebView. The public methods return before any result exists; outcomes arrive only
 * through the listener.
 */
package com.brarovik.htmllibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

public class PrinterHtmlUtil implements PrintHtmlInterface {
    private static final String TAG = "PrinterHtmlUtil";
    private AlertDialog dialog;
    private WebView webView;
    /**
     * Only the private constructor sets this, so instances made with the public constructors
     * report nothing.
     */
    private PrinterHtmlListener listener = null;
    /**
     * Set when a job starts and read only for the elapsed-time logs.
     */
    private long startTime;
    private static final String APP_VERSION = "PrinterHtmlUtil-V1.0.3";

    public PrinterHtmlUtil(Context context) {
        printerInit();
        setDialog(context);
        dialogHide();
        // The interface methods make their own instance for each job, so this one's window and
        // WebView are released at once.
        dialog.dismiss();
        webView.destroy();
        Log.d(TAG, "VERSION=" + APP_VERSION);
    }

    /**
     * Creates no dialog or WebView; only the two interface methods are usable on such an instance.
     */
    public PrinterHtmlUtil() {
    }

    @Override
    public void printHTML(Context ctx, String content, PrinterHtmlListener listener) {
        // A separate instance per call gives every job its own dialog, WebView and listener, with
        // no state shared between jobs.
        PrinterHtmlUtil mPrinterHtmlUtil = new PrinterHtmlUtil(ctx,listener);
        mPrinterHtmlUtil.printHTML(content);
    }

    @Override
    public void convert2Image(Context ctx, String content, PrinterHtmlListener listener) {
        PrinterHtmlUtil mPrinterHtmlUtil = new PrinterHtmlUtil(ctx,listener);
        mPrinterHtmlUtil.convert2Image(content);
    }

    private PrinterHtmlUtil(Context context,PrinterHtmlListener listener){
        this.listener = listener;
        // Must run before setDialog creates the WebView, because enableSlowWholeDocumentDraw only
        // takes effect when called before any WebView exists.
        printerInit();
        setDialog(context);
        dialogHide();
    }

    private void printerInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this, from Lollipop on, draw would paint only the visible viewport and the
            // bitmap would lose content below it.
            WebView.enableSlowWholeDocumentDraw();
        }

    }

    private void printHTML(String contentData) {
        startTime = System.currentTimeMillis();
        initWebView(contentData,true);
    }

    private void convert2Image(String contentData) {
        startTime = System.currentTimeMillis();
        initWebView(contentData,false);
    }

    private void initWebView(final String contentData , final boolean isPrint){
        try {
            webView.setPictureListener(new WebView.PictureListener() {

                private int actionCount = 0;

                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    Log.d(TAG, "view:setPictureListener,onNewPicture, view.getWidth()=" + view.getWidth() + " ---- view.getContentHeight()=" + view.getContentHeight());
                    // 在第三次回调时绘制
                    if (actionCount == 2) {
                        Log.d(TAG, "onNewPicture Time " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
                        wvDraw(view ,isPrint);
                    }
                    actionCount++;
                }
            });

            // Fixes the layout width at 384 pixels and the initial scale at 100%, so wvDraw's
            // getWidth and scale follow from these. If anything here throws, the exception is only
            // printed, so no callback fires and the dialog stays shown.
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.width = 384;
            webView.setLayoutParams(params);
            webView.setInitialScale(100);
            webView.loadDataWithBaseURL(null, contentData, "text/html", "utf-8", null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void wvDraw(WebView wv, boolean isPrint) {
        final long btimer = System.currentTimeMillis();
        int w = wv.getWidth();
        // Converts content height to pixels. For example, a content height of 1000 at scale 1.0
        // with width 384 gives a 384×1000 ARGB_8888 bitmap of 384·1000·4 = 1,536,000 bytes.
        int h = (int) (wv.getContentHeight() * wv.getScale());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        wv.draw(canvas);

        long bmpReady = System.currentTimeMillis() - btimer;
        Log.d(TAG, "bmpReady = " + bmpReady);
        if (isPrint) {
            try {
                Log.d(TAG, "bitmap width =" + bmp.getWidth() + "bitmapHeight = " + bmp.getHeight());
                // Any exception from printing turns the result into PRINT_ERROR; the bitmap is
                // still passed along but unused for print states.
                PrinterBitmapUtil.printBitmap(bmp, 0, 0, true);
                Log.d(TAG, "printBitmapEnd,use time " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
                listenerState(PrinterHtmlListener.PRINT_SUCCESS,bmp);
            } catch (Exception e) {
                e.printStackTrace();
                listenerState(PrinterHtmlListener.PRINT_ERROR,bmp);
            }finally {
                // The dialog is dismissed and the WebView destroyed whether the step succeeded or
                // failed, so each instance handles only one job.
                dialog.dismiss();
                wv.destroy();
            }
        } else {
            try {
                // BITMAP_ERROR is reached only if the listener's own onGet throws, in which case
                // onGet is called again with the error state.
                listenerState(PrinterHtmlListener.BITMAP_SUCCESS,bmp);
            }catch (Exception e){
                listenerState(PrinterHtmlListener.BITMAP_ERROR,bmp);
            }finally {
                dialog.dismiss();
                wv.destroy();
            }
            Log.d(TAG, "only wvDraw use time " + String.valueOf(System.currentTimeMillis() - btimer) + " ms");
        }
    }

    /**
     * Routes print states to onFinishPrinting and bitmap states to onGet with the bitmap; a null
     * listener or any unlisted state produces no call.
     */
    private void listenerState(int state,Bitmap bmp){
        if(null != listener){
            switch (state){
                case PrinterHtmlListener.PRINT_SUCCESS:
                    listener.onFinishPrinting(PrinterHtmlListener.PRINT_SUCCESS);
                    break;
                case PrinterHtmlListener.PRINT_ERROR:
                    listener.onFinishPrinting(PrinterHtmlListener.PRINT_ERROR);
                    break;
                case PrinterHtmlListener.DEVICE_NOT_OPEN:
                    listener.onFinishPrinting(PrinterHtmlListener.DEVICE_NOT_OPEN);
                    break;
                case PrinterHtmlListener.BITMAP_SUCCESS:
                    listener.onGet(bmp,PrinterHtmlListener.BITMAP_SUCCESS);
                    break;
                case PrinterHtmlListener.BITMAP_ERROR:
                    listener.onGet(bmp,PrinterHtmlListener.BITMAP_ERROR);
                    break;
            }
        }
    }

    private void setDialog(Context context) {
        webView = new WebView(context);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        dialog = new AlertDialog.Builder(context).create();
        // The view is attached before show so that the WebView is laid out inside the dialog
        // window and has layout params for initWebView.
        dialog.setView(webView);
        // An overlay window can be shown from a non-activity context, but it needs the overlay
        // permission. From API 26 on, TYPE_APPLICATION_OVERLAY is the only overlay type allowed.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Showing the window is what makes the WebView lay out and draw, which the picture
        // listener depends on; dialogHide adjusts the window afterwards.
        dialog.show();
    }

    private void dialogHide() {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        //设置透明度为0.0
        params.alpha = 0.0f;
        // 设置背景遮盖为0
        params.dimAmount = 0f;
        dialog.getWindow().setAttributes(params);
        // 设置dialog 窗口flag: 背景变暗(遮盖程度为0)
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
