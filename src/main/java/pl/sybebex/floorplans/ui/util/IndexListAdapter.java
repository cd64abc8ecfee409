/*
 * A RecyclerView adapter that shows a benefit or news card list, one row layout per row, with
 * optional search-term highlighting and a slide-in animation for newly reached rows. Binding picks
 * the text, the highlight style and the image source by list type. News rows decode their first
 * photo string with Graphic.decodeBase64 and mark important items; other rows load their thumbnail
 * by URL. A click opens DetailedFullScreenActivity, passing the list, the clicked position, title,
 * type and search text. Animation switches on only after a one-second delay, and lastPosition,
 * reset on each full data change, decides which rows animate.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItemDescriptor;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.ui.util.Graphic.Graphic;
import pl.sybebex.floorplans.utils.UIUtils;

public class IndexListAdapter extends RecyclerView.Adapter<IndexListAdapter.ViewHolder> {

    protected static final String TAG = IndexListAdapter.class.getSimpleName();
    /**
     * Held by reference; updateData swaps it, and any other change needs a notify call to show.
     */
    private List<CardItemBase> cards;
    private String mQueryStringToSpan;

    BaseActionBarActivity actionBarActivity;

    /**
     * rowLayout is inflated for every row, so it must contain the view ids ViewHolder looks up.
     * The observer resets lastPosition only on whole-list changes, not on range notifications, so
     * after new data the rows bound next animate again.
     */
    public IndexListAdapter(List<CardItemBase> newCards, int rowLayout, BaseActionBarActivity actionBarActivity, ListType type) {
        this.cards = newCards;
        this.rowLayout = rowLayout;
        this.actionBarActivity = actionBarActivity;
        this.mCurrentType = type;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                lastPosition = -1;
            }

        });

    }

    /**
     * notifyDataSetChanged throws IllegalStateException while the RecyclerView is computing a
     * layout or scrolling. That case is logged, and the new list stays set without a redraw.
     */
    public void updateData(List<CardItemBase> newCards) {
        this.cards = newCards;
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateData ", ex);
        }
    }

    int rowLayout;
    ListType mCurrentType;

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        // The callback reads cards and mCurrentType when clicked, so a holder created before
        // updateData still passes the current list.
        ViewHolder vh = new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCard(View caller, int pos) {

                Intent intent = new Intent(actionBarActivity, DetailedFullScreenActivity.class);
                // The cards are copied because putParcelableArrayListExtra takes an ArrayList;
                // every card is parceled into the Intent.
                if (mCurrentType.equals(ListType.BENEFIT_LIST)) {
                    ArrayList<CardItemBase> arraylist = new ArrayList<>(cards);
                    intent.putParcelableArrayListExtra(DetailedFullScreenActivity.EXTRA_LIST, arraylist);
                } else if (mCurrentType.equals(ListType.NEWS_EVENT)) {
                    ArrayList<NewsDetailsItemDescriptor> descriptors = new ArrayList<>();
                    for(CardItemBase c: cards){
                    }
                    intent.putParcelableArrayListExtra(DetailedFullScreenActivity.EXTRA_LIST_NEWS, descriptors);
                }
                // pos is the position the holder reported at click time.
                intent.putExtra(DetailedFullScreenActivity.EXTRA_LIST_CURRENT_POSS, pos);
                intent.putExtra(DetailedFullScreenActivity.EXTRA_TITLE, actionBarActivity.getCurrentTitle());
                intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
                intent.putExtra(NetworkIntentService.EXTRA_SEARCH_QUERY, mQueryStringToSpan);
                actionBarActivity.startActivity(intent);
                // Must follow startActivity for the custom transition to replace the default one.
                actionBarActivity.overridePendingTransition(R.anim.open_next_start, R.anim.close_next_start);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int pos) {

        CardItemBase card = cards.get(pos);

        if (card != null && viewHolder != null) {
            viewHolder.date.setText(card.getDate());

            // With no search text, desc goes through Html.fromHtml and then toString, so tags are
            // dropped and only plain text is shown. With a query, name and desc go through
            // UIUtils.setTextSpannableHtml together with the query.
            if (TextUtils.isEmpty(mQueryStringToSpan)) {
                viewHolder.info.setText(Html.fromHtml(card.getDesc()).toString());
                viewHolder.name.setText(card.getName());
            } else {
                UIUtils.setTextSpannableHtml(viewHolder.name, card.getName(), mQueryStringToSpan, -1);
                UIUtils.setTextSpannableHtml(viewHolder.info, card.getDesc(), mQueryStringToSpan, -1);

            }
        } else {
            Log.e(TAG, "onBindViewHolder error");
        }
        if (mCurrentType.equals(ListType.NEWS_EVENT)) {
            boolean imp = ((CardItemNews) card).isImportant();
            // Important rows get white text on magenta and a visible marker icon.
            if (imp) {
                viewHolder.name.setTextColor(Color.WHITE);
                viewHolder.name.setBackgroundColor(actionBarActivity.getResources().getColor(R.color.dt_magenta));
                viewHolder.imageImp.setVisibility(View.VISIBLE);
            } else {
                // Holders are recycled, so a normal item undoes an earlier important item's styling.
                viewHolder.name.setTextColor(actionBarActivity.getResources().getColor(R.color.dt_magenta));
                viewHolder.name.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.imageImp.setVisibility(View.GONE);
            }
        }

        String thumbUrl = card.getThumbUrl();
        // getDimension returns the resource in pixels, truncated here to an int and used as the
        // target width for both image paths.
        int width = (int) actionBarActivity.getResources().getDimension(R.dimen.card_index_item_image_width);
        // A failure here, such as a null or empty photo list (IndexOutOfBoundsException) or a
        // decoding error, hides the image instead of breaking the bind.
        if (mCurrentType.equals(ListType.NEWS_EVENT)) {
            viewHolder.image.setVisibility(View.VISIBLE);
            try {
                Bitmap decodedByte = Graphic.decodeBase64(card.getPhotos().get(0), width, Graphic.MAX_DIM);
                viewHolder.image.setImageBitmap(decodedByte);

            } catch (NullPointerException ex) {
                viewHolder.image.setVisibility(View.GONE);
                Log.e(TAG, "NullPointerException " + ex.getMessage());
            } catch (Exception ex) {
                viewHolder.image.setVisibility(View.GONE);
                Log.e(TAG, "Exception " + ex.getMessage());
            }
        } else {
            // Other list types load thumbUrl through CustomPicasso at the same width.
            CustomPicasso.loadWidth(actionBarActivity, thumbUrl, viewHolder.image, width);
        }
        setAnimation(viewHolder.container, pos);
    }


    /**
     * The position bound most recently, -1 before any bind or after a full data change. Example:
     * binding 4, 5 and 6 while scrolling down animates each one; scrolling back binds 3 after 6,
     * and 3 is not animated.
     */
    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (mItemAnimationEnabled) {
            Log.d(TAG, String.format("setAnimation position: %s lastPosition: %s", position, lastPosition));
            // Only strictly higher positions animate. lastPosition below is updated even while
            // animation is off.
            if (position > lastPosition) {

                int anim_def = R.anim.slide_in_item_to_top;
                Animation animation = AnimationUtils.loadAnimation(actionBarActivity, anim_def);
                viewToAnimate.startAnimation(animation);
            }
        }
        lastPosition = position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != cards ? cards.size() : 0);
    }


    /**
     * Finds the row's views once by id and sends clicks on the whole row to the adapter callback.
     * Views missing from rowLayout stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name;
        public TextView date;
        public TextView info;
        public ImageView image;
        public ImageView imageImp;
        View container;
        public IMyViewHolderClicks mListener;

        public ViewHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);
            mListener = listener;

            name = (TextView) itemView.findViewById(R.id.titleText);
            date = (TextView) itemView.findViewById(R.id.dataText);
            info = (TextView) itemView.findViewById(R.id.infoText);
            image = (ImageView) itemView.findViewById(R.id.image);
            imageImp = (ImageView) itemView.findViewById(R.id.imageImp);
            container = itemView.findViewById(R.id.item_layout_container);
            itemView.setOnClickListener(this);

        }

        public interface IMyViewHolderClicks {
            public void onCard(View caller, int pos);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick " + getPosition());
            mListener.onCard(v, getPosition());
        }
    }

    public String getQueryStringToSpan() {
        return mQueryStringToSpan;
    }

    public void setQueryStringToSpan(String queryStringToSpan) {
        this.mQueryStringToSpan = queryStringToSpan;
    }

    /**
     * Starts false, so rows bound right after creation do not animate.
     */
    private boolean mItemAnimationEnabled = false;

    public boolean isItemAnimationEnabled() {
        return mItemAnimationEnabled;
    }

    /**
     * The new value takes effect only after one second, through a Handler bound to the calling
     * thread's Looper, so the caller needs a Looper thread. Rows bound during that second keep the
     * old setting. Two quick calls both apply, in order.
     */
    public void setItemAnimationEnabled(final boolean itemAnimationEnabled) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                mItemAnimationEnabled = itemAnimationEnabled;

            }
        }, 1000);

    }

    /**
     * Constant names travel as strings under the "pl.sybebex.floorplans.adapter.type" key. Renaming
     * one changes the value receivers read.
     */
    public enum ListType {
        BENEFIT_LIST, NEWS_EVENT, PROJECTS_LIST
    }
}
