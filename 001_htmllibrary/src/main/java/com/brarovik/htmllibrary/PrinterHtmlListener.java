/*
 * Callback contract for HTML jobs: status codes plus one callback for bitmap results and one for
 * print results.
 */
package com.brarovik.htmllibrary;

import android.graphics.Bitmap;

public interface PrinterHtmlListener {

    /**
     * The first three codes are passed by PrinterHtmlUtil. DEVICE_NOT_OPEN is routed to
     * onFinishPrinting there but never produced in the shown code.
     */
    int PRINT_ERROR = 0;
    int PRINT_SUCCESS = 1;
    int BITMAP_ERROR = 2;
    int BITMAP_SUCCESS = 3;
    int DEVICE_NOT_OPEN = 4;

    void onGet(Bitmap bitmap,int state);
    //打印 回调
    void onFinishPrinting(int state);

}
