package com.brarovik.renderer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebView's renderer under Robolectric, whose WebView has none. A loaded page
 * is laid out as its text without tags, one line per block at a fixed line height, drawn black on
 * white at scale 1; the view measures to the width of its layout params. Once the page is laid
 * out, the PictureListener is called three times on the main looper, as a real WebView does.
 */
@Implements(WebView.class)
public class RendererShadowWebView extends ShadowWebView {
	private static final int LINE_HEIGHT = 24;
	private static final int MARGIN = 8;

	@RealObject
	private WebView webView;
	private WebView.PictureListener pictureListener;
	private final List<String> lines = new ArrayList<>();

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
			String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		lines.clear();
		for (String line : Html.fromHtml(data, Html.FROM_HTML_MODE_LEGACY).toString().split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		int width = pageWidth();
		int height = getContentHeight();
		webView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		webView.layout(0, 0, width, height);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		for (int i = 0; i < 3; i++) {
			mainHandler.post(() -> {
				if (pictureListener != null) {
					pictureListener.onNewPicture(webView, null);
				}
			});
		}
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
				ClassParameter.from(int.class, pageWidth()),
				ClassParameter.from(int.class, getContentHeight()));
	}

	/** A WebView leaves its frame to the renderer, so the frame is set as a plain View sets it. */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	private int pageWidth() {
		return Math.max(webView.getLayoutParams().width, 0);
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(LINE_HEIGHT * 3 / 4);
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawText(lines.get(i), MARGIN, MARGIN + (i + 1) * LINE_HEIGHT - LINE_HEIGHT / 4, paint);
		}
	}

	@Implementation
	protected int getContentHeight() {
		return lines.isEmpty() ? 0 : lines.size() * LINE_HEIGHT + 2 * MARGIN;
	}

	@Implementation
	protected float getScale() {
		// Always 1 in this stub, where a real WebView reports its current zoom scale.
		return 1f;
	}
}
