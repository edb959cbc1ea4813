/*
 * Contract for rendering an HTML string for a printer, either printing it or returning it as a
 * bitmap through a listener.
 */
package com.brarovik.htmllibrary;

import android.content.Context;

public interface PrintHtmlInterface {
    /**
     * 将html格式的字符串打印
     * @param content html字符串
     */
    void printHTML(Context ctx, String content, PrinterHtmlListener listener);

    /**
     * 将html格式的字符串转图片回调
     */
    void convert2Image(Context ctx, String content, PrinterHtmlListener listener);
}
