/*
 * Test canvas whose overrides record instead of drawing, so tests can check bar order, size,
 * colour and labels after View.draw.
 */
package com.dratara.topshowcnr;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** Canvas that keeps the filled rectangles and the texts drawn on it, in order. */
class RecordingCanvas extends Canvas {
	final List<RectF> bars = new ArrayList<>();
	final List<Integer> barColors = new ArrayList<>();
	final List<String> texts = new ArrayList<>();

	@Override
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		// Stroke outlines are skipped, so each bar is recorded once.
		if (paint.getStyle() == Paint.Style.FILL) {
			bars.add(new RectF(left, top, right, bottom));
			barColors.add(paint.getColor());
		}
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		texts.add(text);
	}
}
