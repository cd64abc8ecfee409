/*
 * Stand-in for the outside widget library de.inovex.android.widgets (not to be had here): a
 * support ViewPager that can stop swiping, tilts and fades its pages while they move (styleable
 * ViewPager3D: swipe_rotation, animate_alpha) and draws a background picture behind the pages
 * that moves slower than they do.
 */
package de.inovex.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewPager3D extends ViewPager {

    private boolean pagingEnabled = true;
    private int maxPages = 1;
    private Bitmap background;
    private final Rect src = new Rect();
    private final Rect dst = new Rect();

    public ViewPager3D(Context context) {
        this(context, null);
    }

    public ViewPager3D(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPager3D);
        final float swipeRotation = a.getFloat(R.styleable.ViewPager3D_swipe_rotation, 0f);
        final boolean animateAlpha = a.getBoolean(R.styleable.ViewPager3D_animate_alpha, false);
        a.recycle();
        if (swipeRotation != 0f || animateAlpha) {
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    float offset = Math.max(-1f, Math.min(1f, position));
                    page.setRotationY(-swipeRotation * offset);
                    if (animateAlpha) {
                        page.setAlpha(1f - Math.abs(offset));
                    }
                }
            });
        }
    }

    /**
     * False stops the user from swiping between pages; setCurrentItem still works.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * The number of page widths the background picture spans.
     */
    public void set_max_pages(int maxPages) {
        this.maxPages = maxPages;
        invalidate();
    }

    /**
     * Loads the background from a file; false when it cannot be read.
     */
    public boolean setBackgroundUri(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        background = bitmap;
        invalidate();
        return true;
    }

    /**
     * Loads the background from a raw resource.
     */
    public void setBackgroundAsset(int rawId) {
        background = BitmapFactory.decodeStream(getResources().openRawResource(rawId));
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (background != null && width > 0 && height > 0) {
            float scale = (float) height / background.getHeight();
            int visible = Math.min(background.getWidth(), Math.round(width / scale));
            int spare = background.getWidth() - visible;
            float progress = maxPages > 1 ? (float) getScrollX() / (width * (maxPages - 1)) : 0f;
            int left = Math.round(spare * Math.max(0f, Math.min(1f, progress)));
            src.set(left, 0, left + visible, background.getHeight());
            dst.set(getScrollX(), 0, getScrollX() + width, height);
            canvas.drawBitmap(background, src, dst, null);
        }
        super.dispatchDraw(canvas);
    }
}
