/*
 * Keeps a map of animating groups inside the adapter. The animated expand and collapse methods
 * mark a group, and the adapter's final getChildView wraps each real child of a marked group in an
 * alpha fade. A delayed runnable clears the mark after ANIMATION_DURATION. On collapse, the same
 * runnable closes the group only after the fade, so the fading children stay on screen until it
 * ends.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can open and close with their children fading in or out.
 * Its adapter extends AnimatedExpandableListAdapter and supplies the real children.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * In milliseconds. It is used both as the fade length and as the delay before the mark is
     * cleared, which keeps the two in step.
     */
    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves this field null, and both animated methods then fall back to
        // plain expandGroup and collapseGroup.
        this.adapter = adapter instanceof AnimatedExpandableListAdapter
                ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * Opens the group; its children fade in.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        if (adapter != null) {
            // The group is marked before expandGroup, so the child views built for the opened
            // group already find the mark and fade in.
            adapter.startAnimation(groupPos, true);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.stopAnimation(groupPos);
                }
            }, ANIMATION_DURATION);
        }
        // Returns expandGroup's result whether or not a fade was set up.
        return expandGroup(groupPos);
    }

    /**
     * Fades the group's children out, then closes the group.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        // A closed group has no children to fade, so it goes straight to collapseGroup.
        if (adapter == null || !isGroupExpanded(groupPos)) {
            return collapseGroup(groupPos);
        }
        adapter.startAnimation(groupPos, false);
        // Makes the list rebuild the visible children now, so getChildView can attach the fade-out
        // to them.
        adapter.notifyDataSetChanged();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.stopAnimation(groupPos);
                // The mark is cleared before the collapse, so no child view built afterwards gets
                // a fade.
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        // Reports true at once, although the group closes only when the delayed runnable runs.
        return true;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /** Groups being animated: true while opening, false while closing. */
        private final SparseBooleanArray animating = new SparseBooleanArray();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Package-private, so marks are set and cleared only from this package, which here means
         * the list view.
         */
        void startAnimation(int groupPosition, boolean opening) {
            animating.put(groupPosition, opening);
        }

        void stopAnimation(int groupPosition) {
            animating.delete(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View child = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            int index = animating.indexOfKey(groupPosition);
            if (index >= 0) {
                boolean opening = animating.valueAt(index);
                Animation fade = new AlphaAnimation(opening ? 0f : 1f, opening ? 1f : 0f);
                fade.setDuration(ANIMATION_DURATION);
                // A fade-out keeps its end state at alpha 0, so the children do not flash back
                // before the group closes. A fade-in needs no fill.
                fade.setFillAfter(!opening);
                child.startAnimation(fade);
            } else {
                // Clearing matters for recycled views: a fill-after fade left from an earlier
                // collapse would otherwise keep the view invisible.
                child.clearAnimation();
            }
            return child;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final, so subclasses report counts through getRealChildrenCount, just as they supply
            // views through getRealChildView.
            return getRealChildrenCount(groupPosition);
        }
    }
}
