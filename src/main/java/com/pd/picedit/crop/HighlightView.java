/*
 * Keeps a crop rectangle in image pixels and shows it in view pixels through a copy of the image
 * matrix. setup must run first, because matrix and cropRect stay null until then. A touch goes
 * through getHit, which turns a view point into edge or MOVE flags. handleMotion then turns a
 * view-pixel drag into image pixels, clamps the result to imageRect and MIN_SIZE, stores it in
 * cropRect, rebuilds drawRect, reports the rounded size to the listener and invalidates the view
 * so that draw repaints the dimmed surround and the outline.
 */
package com.pd.picedit.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop rectangle over a CropImageView: kept in image pixels (cropRect), drawn in view pixels
 * through the image matrix. Dragging inside moves it, dragging an edge or corner resizes it.
 */
public class HighlightView {

    public interface SizeChangeListener {
        void changeSize(int width, int height);
    }

    /**
     * The edge flags are separate bits, so a corner hit ORs two of them, e.g. left plus top gives
     * 1 | 4 = 5; MOVE has its own bit, and getHit never combines it with an edge.
     */
    static final int GROW_NONE = 0;
    static final int GROW_LEFT_EDGE = 1;
    static final int GROW_RIGHT_EDGE = 1 << 1;
    static final int GROW_TOP_EDGE = 1 << 2;
    static final int GROW_BOTTOM_EDGE = 1 << 3;
    static final int MOVE = 1 << 5;

    /**
     * HYSTERESIS is the touch tolerance round each edge in view pixels; MIN_SIZE is the smallest
     * crop width or height in image pixels that a resize may leave.
     */
    private static final float HYSTERESIS = 24f;
    private static final float MIN_SIZE = 25f;

    private final View viewContext;
    Matrix matrix;
    RectF cropRect;
    Rect drawRect;
    private RectF imageRect;
    private boolean maintainAspect;
    private float aspectRatio;
    private boolean focused;
    private SizeChangeListener sizeChangeListener;
    private final Paint outlinePaint = new Paint();
    private final Paint outsidePaint = new Paint();

    public HighlightView(View context) {
        viewContext = context;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setAntiAlias(true);
        outsidePaint.setColor(0x88000000);
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspect) {
        // The matrix and both rectangles are copied, so later changes to the caller's objects do
        // not move the highlight.
        this.matrix = new Matrix(m);
        this.cropRect = new RectF(cropRect);
        this.imageRect = new RectF(imageRect);
        this.maintainAspect = maintainAspect;
        // The ratio is taken once from the starting crop, e.g. 400 x 300 gives 1.333, and every
        // aspect-locked resize keeps it.
        this.aspectRatio = cropRect.width() / cropRect.height();
        drawRect = computeLayout();
        notifySize();
    }

    public void setSizeChangeListener(SizeChangeListener listener) {
        sizeChangeListener = listener;
        // The listener gets the current size at once if setup has already run; before setup,
        // notifySize does nothing because cropRect is null.
        notifySize();
    }

    public void setFocus(boolean focus) {
        focused = focus;
    }

    public boolean hasFocus() {
        return focused;
    }

    /** The crop rectangle in image pixels, multiplied by scale. */
    public Rect getScaledCropRect(float scale) {
        // The casts truncate, e.g. left 101 at scale 0.5 gives 50.
        return new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
    }

    void setMatrix(Matrix m) {
        matrix = new Matrix(m);
        drawRect = computeLayout();
    }

    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        // mapRect yields the bounding box of the mapped rectangle in view pixels; the result is
        // rounded to whole pixels for drawing and hit tests.
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    private void notifySize() {
        if (sizeChangeListener != null && cropRect != null) {
            sizeChangeListener.changeSize(Math.round(cropRect.width()), Math.round(cropRect.height()));
        }
    }

    void draw(Canvas canvas) {
        canvas.save();
        // The DIFFERENCE clip lets the translucent fill darken everything except the crop area;
        // save and restore keep that clip off the outline drawn afterwards.
        canvas.clipRect(new RectF(drawRect), Region.Op.DIFFERENCE);
        canvas.drawRect(0, 0, viewContext.getWidth(), viewContext.getHeight(), outsidePaint);
        canvas.restore();
        outlinePaint.setColor(focused ? Color.WHITE : Color.GRAY);
        canvas.drawRect(drawRect, outlinePaint);
    }

    /** Which edges (or MOVE) a touch at view point (x, y) takes. */
    int getHit(float x, float y) {
        Rect r = computeLayout();
        // An edge can be grabbed only within the span it covers, widened by HYSTERESIS at both
        // ends, so a touch far along the edge's line but beyond the rectangle takes nothing.
        boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        int edges = GROW_NONE;
        // When the rectangle is narrower than twice HYSTERESIS, one touch can lie within range of
        // both left and right edges, and both flags are set.
        if (vertical && Math.abs(r.left - x) < HYSTERESIS) edges |= GROW_LEFT_EDGE;
        if (vertical && Math.abs(r.right - x) < HYSTERESIS) edges |= GROW_RIGHT_EDGE;
        if (horizontal && Math.abs(r.top - y) < HYSTERESIS) edges |= GROW_TOP_EDGE;
        if (horizontal && Math.abs(r.bottom - y) < HYSTERESIS) edges |= GROW_BOTTOM_EDGE;
        // MOVE is chosen only when no edge is in range and the point lies inside the rectangle;
        // otherwise the result stays GROW_NONE.
        if (edges == GROW_NONE && r.contains((int) x, (int) y)) edges = MOVE;
        return edges;
    }

    /** Applies a drag of (dx, dy) view pixels to the edges in edge. */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        // A zero view size would divide by zero in the scale factors below.
        if (edge == GROW_NONE || r.width() == 0 || r.height() == 0) {
            return;
        }
        // This converts view pixels to image pixels, e.g. a crop 1000 image pixels wide shown 500
        // view pixels wide turns dx 10 into ix 20.
        float ix = dx * (cropRect.width() / r.width());
        float iy = dy * (cropRect.height() / r.height());
        RectF c = new RectF(cropRect);
        if (edge == MOVE) {
            c.offset(ix, iy);
            // The two offsets push a moved rectangle back inside imageRect: if left went to -30,
            // it shifts right by 30; the next line does the same for the right and bottom sides.
            c.offset(Math.max(0, imageRect.left - c.left), Math.max(0, imageRect.top - c.top));
            c.offset(Math.min(0, imageRect.right - c.right), Math.min(0, imageRect.bottom - c.bottom));
        } else {
            // Each dragged edge is clamped to the image bounds and kept at least MIN_SIZE from the
            // opposite edge.
            if ((edge & GROW_LEFT_EDGE) != 0) c.left = Math.max(imageRect.left, Math.min(c.left + ix, c.right - MIN_SIZE));
            if ((edge & GROW_RIGHT_EDGE) != 0) c.right = Math.min(imageRect.right, Math.max(c.right + ix, c.left + MIN_SIZE));
            if ((edge & GROW_TOP_EDGE) != 0) c.top = Math.max(imageRect.top, Math.min(c.top + iy, c.bottom - MIN_SIZE));
            if ((edge & GROW_BOTTOM_EDGE) != 0) c.bottom = Math.min(imageRect.bottom, Math.max(c.bottom + iy, c.top + MIN_SIZE));
            // In a horizontal drag the height follows the width, e.g. ratio 2 and width 200 give
            // bottom = top + 100; in a vertical drag the width follows the height.
            if (maintainAspect && (edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) != 0) {
                c.bottom = Math.min(imageRect.bottom, c.top + c.width() / aspectRatio);
                c.right = c.left + c.height() * aspectRatio;
            } else if (maintainAspect) {
                c.right = Math.min(imageRect.right, c.left + c.height() * aspectRatio);
                c.bottom = c.top + c.width() / aspectRatio;
            }
        }
        // cropRect is updated in place, so holders of this object see the new rectangle.
        cropRect.set(c);
        drawRect = computeLayout();
        notifySize();
        viewContext.invalidate();
    }
}
