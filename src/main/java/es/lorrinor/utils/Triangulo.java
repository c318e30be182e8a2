/*
 * Draws a triangle pointing down that fills the drawable's bounds. The same path is painted twice,
 * first with a fill paint and then with a 2-pixel outline. Alpha and colour filter are passed to
 * both paints, so the fill and the outline fade and tint together.
 */
package es.lorrinor.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Triángulo de la leyenda: relleno de un color y bordeado del otro.
 */
public class Triangulo extends Drawable {

	private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borde = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Triangulo(int colorRelleno, int colorBorde) {
		relleno.setStyle(Paint.Style.FILL);
		relleno.setColor(colorRelleno);
		borde.setStyle(Paint.Style.STROKE);
		borde.setStrokeWidth(2);
		borde.setColor(colorBorde);
	}

	@Override
	public void draw(Canvas canvas) {
		// Base arriba y vértice abajo, en los límites del drawable
		Rect r = getBounds();
		Path triangulo = new Path();
		triangulo.moveTo(r.left, r.top);
		triangulo.lineTo(r.right, r.top);
		// For example, bounds (0,0)-(20,10) give a base from (0,0) to (20,0) and a tip at (10,10).
		triangulo.lineTo(r.centerX(), r.bottom);
		triangulo.close();
		canvas.drawPath(triangulo, relleno);
		// The outline is drawn after the fill so that it stays on top of it.
		canvas.drawPath(triangulo, borde);
	}

	@Override
	public void setAlpha(int alpha) {
		relleno.setAlpha(alpha);
		borde.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filtro) {
		relleno.setColorFilter(filtro);
		borde.setColorFilter(filtro);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
