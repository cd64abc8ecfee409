/*
 * Shows news cards in a RecyclerView and opens the full-screen details screen when one is tapped.
 * Each row gets the card's date, headline and intro, either as plain text rendered from HTML or,
 * when a search query is set, with the query highlighted. Important cards get a magenta title bar
 * and an extra icon, and the first entry of the card's image map is decoded into the row. Binding
 * can slide rows in as the list scrolls down, with lastPosition holding the previously bound
 * position and reset to -1 whenever the whole data set changes. A tap sends the ids and sites of
 * all cards, the tapped index and the current query to the details activity.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItemDescriptor;
import pl.sybebex.floorplans.network.dao.model.NewsListItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.animation.AnimationFactory;
import pl.sybebex.floorplans.ui.util.Graphic.Graphic;
import pl.sybebex.floorplans.utils.UIUtils;

public class AdapterNewsListItemList extends RecyclerView.Adapter<AdapterNewsListItemList.ViewHolder> {
    protected static final String TAG = AdapterNewsListItemList.class.getSimpleName();

    /**
     * Replaced by updateData and appended to by addData; a null list shows zero rows.
     */
    private List<NewsListItem> cards;
    int rowLayout;
    BaseActionBarActivity actionBarActivity;
    private boolean animationFlag;
    /**
     * Position of the previously bound row; -1 means nothing bound since the last full data
     * change, so any position animates next.
     */
    private int lastPosition = -1;
    /**
     * Search text to highlight in rows and to pass on to the details screen; null or empty means
     * plain text.
     */
    private String mQueryStringToSpan;

    public AdapterNewsListItemList(List<NewsListItem> cards, int rowLayout, BaseActionBarActivity activity, boolean animation) {
        this.cards = cards;
        this.rowLayout = rowLayout;
        this.actionBarActivity = activity;
        animationFlag = animation;
        // notifyDataSetChanged reaches this observer, so replacing or appending data restarts the
        // slide-in: the next bound row, even position 0, is greater than -1 and animates.
        // Item-range notifications don't call onChanged and leave lastPosition as it is.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                lastPosition = -1;
            }
        };
        registerAdapterDataObserver(observer);
    }

    /**
     * The new list is held even if the notification fails; RecyclerView throws
     * IllegalStateException when notified while it is computing a layout or scrolling, and that
     * case is only logged.
     */
    public void updateData(List<NewsListItem> viewModels) {
        cards = viewModels;
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            Log.e(TAG, "updateData ", e);
        }
    }
    /**
     * Appends to the list held now, which is the very list given to the constructor or updateData,
     * so the caller's list grows too.
     */
    public void addData(List<NewsListItem> viewModels) {
        cards.addAll(viewModels);
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            Log.e(TAG, "updateData ", e);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(rowLayout, viewGroup, false);
        // The callback is created once per holder but reads cards and mQueryStringToSpan when
        // tapped, so it uses the data held at tap time.
        ViewHolder vh = new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCard(View caller, int position) {
                final Intent intent = new Intent(actionBarActivity, DetailedFullScreenActivity.class);
                // Only the id and site of each card are sent, in list order, so the tapped
                // position indexes this list the same way it indexes cards.
                ArrayList<NewsDetailsItemDescriptor> detailDesc = new ArrayList<NewsDetailsItemDescriptor>();
                for (NewsListItem container : cards) {
                    NewsDetailsItemDescriptor descriptor = new NewsDetailsItemDescriptor(container.getId(), container.getSite());
                    detailDesc.add(descriptor);
                }
                intent.putParcelableArrayListExtra(DetailedFullScreenActivity.EXTRA_LIST_NEWS, detailDesc);
                intent.putExtra(DetailedFullScreenActivity.EXTRA_LIST_CURRENT_POSS, position);
                intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, IndexListAdapter.ListType.NEWS_EVENT.name());
                intent.putExtra(DetailedFullScreenActivity.EXTRA_TITLE, actionBarActivity.getCurrentTitle());
                // May be null; the details screen gets whatever query is highlighted at tap time.
                intent.putExtra(NetworkIntentService.EXTRA_SEARCH_QUERY, mQueryStringToSpan);
                actionBarActivity.startActivity(intent);
                actionBarActivity.overridePendingTransition(R.anim.open_next_start, R.anim.close_next_start);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        NewsListItem card = cards.get(i);
        if (card != null && viewHolder != null) {
            viewHolder.date.setText(card.getCreated());
            // With no query, HTML in the headline is rendered and flattened to a plain string,
            // while the intro, after UIUtils.replaceNextLine with an empty replacement, keeps the
            // Spanned result.
            if (TextUtils.isEmpty(mQueryStringToSpan)) {
                viewHolder.name.setText(Html.fromHtml(card.getHeadline()).toString());
                viewHolder.info.setText(Html.fromHtml(UIUtils.replaceNextLine(card.getIntro(), "")));
            }
            else{
                // With a query, UIUtils.setTextSpannableHtml marks it in the headline in gray and
                // in the intro in white.
                UIUtils.setTextSpannableHtml(viewHolder.name, card.getHeadline(), mQueryStringToSpan, Color.GRAY);
                UIUtils.setTextSpannableHtml(viewHolder.info, UIUtils.replaceNextLine(card.getIntro(),""),mQueryStringToSpan,Color.WHITE);
            }
        } else {
            Log.e(TAG, "onBindViewHolder error");
        }
        // Both branches set text colour, background and icon visibility, because a recycled holder
        // keeps whatever the previous card left there.
        if(card.getImp()){
            viewHolder.name.setTextColor(Color.WHITE);
            viewHolder.name.setBackgroundColor(actionBarActivity.getResources().getColor(R.color.dt_magenta));
            viewHolder.imageImp.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.name.setTextColor(actionBarActivity.getResources().getColor(R.color.dt_magenta));
            viewHolder.name.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.imageImp.setVisibility(View.GONE);
        }
        // Reset before the checks below, since a recycled holder may have had its image hidden for
        // an earlier card.
        viewHolder.image.setVisibility(View.VISIBLE);
        try {
            // Only the first entry of the images map is shown. Which entry that is depends on the
            // map's iteration order. An empty map hides the image; a null map ends in the
            // NullPointerException branch, which hides it too.
            if (card.getImages().isEmpty()) {
                viewHolder.image.setVisibility(View.GONE);
            }
            for (Iterator<Map.Entry<String, String>> it = card.getImages().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> pairs = it.next();
                // Target width in pixels, truncated to int, so a dimension of 120.5 px becomes
                // 120; it is passed to Graphic.decodeBase64 together with Graphic.MAX_DIM.
                int imgWidth = (int) this.actionBarActivity.getResources().getDimension(R.dimen.card_index_item_image_width);
                Bitmap bitmap = Graphic.decodeBase64(pairs.getValue(), imgWidth, Graphic.MAX_DIM);
                viewHolder.image.setImageBitmap(bitmap);
                break;
            }
        } catch (NullPointerException ex) {
            viewHolder.image.setVisibility(View.GONE);
            Log.e(TAG, "NullPointerException " + ex.getMessage());
        } catch (Exception ex) {
            viewHolder.image.setVisibility(View.GONE);
            Log.e(TAG, "Exception " + ex.getMessage());
        }

        // The flag is fixed at construction; with it off, lastPosition is never updated here.
        if (animationFlag) {
            setAnimation(viewHolder.container, i);
        }

    }

    private void setAnimation2(View viewToAnimate, int position) {
        Log.d(TAG, String.format("setAnimation position: %s lastPosition: %s", position, lastPosition));
        Log.d(TAG, String.format("setAnimation position: %s lastPosition: %s", position, lastPosition));
        if (position > lastPosition) {
            ActivitySwitcher.animationFlipXIn(viewToAnimate, AnimationFactory.FlipDirection.LEFT_RIGHT, actionBarActivity.getWindowManager());
        } else {
            ActivitySwitcher.animationFlipXIn(viewToAnimate, AnimationFactory.FlipDirection.RIGHT_LEFT, actionBarActivity.getWindowManager());
        }
        lastPosition = position;
    }

    /**
     * Slides a row in only when its position is above the previously bound one, so only scrolling
     * down animates: binding 3 after 2 animates, binding 1 after 5 does not and sets lastPosition
     * to 1, and a later bind of 2 animates again.
     */
    private void setAnimation(View viewToAnimate, int position) {

        Log.d(TAG, String.format("setAnimation position: %s lastPosition: %s", position, lastPosition));
        if (position > lastPosition) {
            int anim_def = R.anim.slide_in_item_to_top;
            Animation animation = AnimationUtils.loadAnimation(actionBarActivity, anim_def);
            viewToAnimate.startAnimation(animation);
        }
        lastPosition = position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return cards == null ? 0 : cards.size();

    }

    /**
     * Holds the row's views, looked up once by id; binding reads titleText, dataText, infoText,
     * image, imageImp and, with animation on, item_layout_container from the row layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public TextView date;
        public TextView info;
        public ImageView image;
        View container;
        public ImageView imageImp;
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

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick " + getPosition());
            mListener.onCard(v, getPosition());

        }

        public static interface IMyViewHolderClicks {
            public void onCard(View caller, int pos);
        }
    }

    public String getQueryStringToSpan() {
        return mQueryStringToSpan;
    }

    /**
     * Applies from the next bind; rows already on screen keep their text until the adapter is
     * notified.
     */
    public void setQueryStringToSpan(String queryStringToSpan) {
        this.mQueryStringToSpan = queryStringToSpan;
    }
}
