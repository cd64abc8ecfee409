package pl.sybebex.floorplans.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import pl.sybebex.floorplans.R;

/**
 * The mailbox action view of the toolbar: an icon that opens the messages, with the unread count
 * in a BadgeView over it.
 */
public class MessageBadgeActionItem extends FrameLayout implements View.OnClickListener {

    public interface ClickActionListener {
        void onMessageBadgeButtonClick(MessageBadgeActionItem sender);
    }

    private final BadgeView mBadgeView;
    private ClickActionListener mListener;

    public MessageBadgeActionItem(Context context) {
        super(context);
        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_mailbox);
        button.setBackgroundColor(0);
        button.setContentDescription(context.getString(R.string.action_mailbox));
        button.setOnClickListener(this);
        addView(button, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mBadgeView = new BadgeView(context);
        addView(mBadgeView);
    }

    public void setMessageButtonActionListener(ClickActionListener listener) {
        this.mListener = listener;
    }

    /**
     * The view handles its own clicks, so it keeps nothing of the item or the activity.
     */
    public void setMenuItem(MenuItem item, Activity activity) {
    }

    public BadgeView getBadgeView() {
        return mBadgeView;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onMessageBadgeButtonClick(this);
        }
    }
}
