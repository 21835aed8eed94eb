/*
 * Draws one of six small stroked pictograms as a Drawable. draw maps the bounds onto a 24-unit
 * square, picks a figure by the action code given at construction, and strokes it with one
 * rounded, anti-aliased paint. Alpha and color-filter changes go to that same paint and trigger a
 * redraw.
 */
package ai.welrora.companion;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Simple stroked icon drawn on a 24x24 grid and scaled to its bounds.
 * The action selects the shape; a single color is used for every stroke.
 */
final class OrbitIcon extends Drawable {
    /**
     * Shape selector: 0 through 4 pick a specific figure, and any other value falls through to the
     * plain rounded square.
     */
    private final int action;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    OrbitIcon(int action, int color) {
        this.action = action;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units, so it scales with the bounds; at 48 px bounds the stroke is 3.4
        // px wide.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas c) {
        // The save and the restore at the end keep the translate and scale from leaking into later
        // drawing on the shared canvas.
        c.save();
        Rect b = getBounds();
        c.translate(b.left, b.top);
        // Non-square bounds stretch the figure, since x and y scale separately.
        c.scale(b.width() / 24f, b.height() / 24f);
        Path p = new Path();
        if (action == 0) {
            p.moveTo(2, 12); p.cubicTo(7, 4, 17, 4, 22, 12); p.cubicTo(17, 20, 7, 20, 2, 12);
            c.drawPath(p, paint); c.drawCircle(12, 12, 3, paint);
        } else if (action == 1) {
            p.moveTo(12, 6); p.cubicTo(8, 3, 4, 4, 2, 5); p.lineTo(2, 19); p.cubicTo(6, 17, 9, 18, 12, 20);
            p.cubicTo(15, 18, 18, 17, 22, 19); p.lineTo(22, 5); p.cubicTo(18, 3, 15, 4, 12, 6);
            p.lineTo(12, 20); c.drawPath(p, paint);
        } else if (action == 2) {
            c.drawRoundRect(6, 2, 18, 22, 3, 3, paint); c.drawLine(10, 5, 14, 5, paint); c.drawCircle(12, 18.5f, .6f, paint);
        } else if (action == 3) {
            c.drawCircle(12, 12, 6, paint); c.drawCircle(12, 12, 2.3f, paint);
            // Eight short rays at 45 degree steps, each running from radius 6 to radius 9 around
            // the center.
            for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4; c.drawLine(12 + (float) Math.cos(a) * 6, 12 + (float) Math.sin(a) * 6, 12 + (float) Math.cos(a) * 9, 12 + (float) Math.sin(a) * 9, paint); }
        } else if (action == 4) {
            p.moveTo(12, 21); p.cubicTo(8, 17, 2, 13, 2, 8); p.cubicTo(2, 2, 9, 1, 12, 6); p.cubicTo(15, 1, 22, 2, 22, 8); p.cubicTo(22, 13, 16, 17, 12, 21);
            c.drawPath(p, paint);
        } else {
            c.drawRoundRect(5, 5, 19, 19, 3, 3, paint);
        }
        c.restore();
    }

    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
    @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
