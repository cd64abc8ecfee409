/*
 * A TextView styled as a rounded red badge with white centred text that starts hidden. show and
 * hide switch it between VISIBLE and GONE. setBadgePosition and setBadgeMargin store their values
 * and call applyLayout. applyLayout builds new FrameLayout.LayoutParams, turning the position
 * constant into a gravity and the margins into equal insets on opposite sides.
 */
package pl.sybebex.floorplans.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count drawn over a corner of the view it sits on; it must be a child of a FrameLayout.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    /**
     * Stays top right until setBadgePosition is called. The default branch in applyLayout also
     * maps any unknown value to top right.
     */
    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        // The radius is given in dp and converted, so the corner looks the same at any density. At
        // density 2, 8 dp is 16 px.
        background.setCornerRadius(dipToPixels(8));
        background.setColor(Color.rgb(198, 40, 40));
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // GONE rather than INVISIBLE, so a hidden badge takes no space in its parent.
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int position) {
        this.badgePosition = position;
        applyLayout();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        this.horizontalMargin = horizontal;
        this.verticalMargin = vertical;
        applyLayout();
    }

    /**
     * The cast truncates toward zero: 8 dp at density 1.5 gives 12 px, and 1 dp at density 0.75
     * gives 0.
     */
    public int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        // Each call builds fresh params that replace whatever the parent assigned. The gravity
        // only takes effect when the parent is a FrameLayout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
        }
        // The horizontal margin goes on both left and right, and the vertical one on both top and
        // bottom. This insets the badge from whichever corner or centre it sits in.
        lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        setLayoutParams(lp);
    }
}
