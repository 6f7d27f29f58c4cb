/*
 * Draws a text with a white, anti-aliased paint into an ARGB bitmap sized to the text, and hands
 * that bitmap to the BitmapLoader states, which upload it as a texture. Size, style, centring and
 * line count come from its GridParams, and isReady always answers true.
 */
package cn.lanbetec.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A texture holding a line or two of white text.
 */
public final class TextSlot extends BitmapLoader {
	private final String text;
	private final GridParams params;

	public TextSlot(String text, GridParams params) {
		this.text = text;
		this.params = params;
	}

	@Override
	protected Bitmap decodeBitmap(GalleryView view) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(params.textSize);
		paint.setTypeface(Typeface.defaultFromStyle(params.style));
		// The single-line width, rounded up, plus one pixel, so a text that fits on one line is
		// not wrapped by the layout.
		int width = (int) Math.ceil(paint.measureText(text)) + 1;
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(params.centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
				.setMaxLines(params.maxLines).build();
		// The height is kept at least 1, because createBitmap refuses a zero size.
		Bitmap m = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(m));
		return m;
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
