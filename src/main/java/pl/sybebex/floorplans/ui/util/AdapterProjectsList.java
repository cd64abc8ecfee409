/*
 * Shows project cards in a RecyclerView and opens the full-screen details screen for a tapped card
 * or, through callProjectReview, for a project given by its id. Rows show the formatted start
 * date, the name and short description, highlighted when a search query is set, and an icon loaded
 * by width when the card has an icon file. The whole Project list travels to the details activity
 * together with the index to open and the list type's name. Rows slide in only when bound at a
 * position above the previous one, and a full data change resets that tracking.
 */
package pl.sybebex.floorplans.ui.util;

import android.content.Intent;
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

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.utils.UIUtils;

public class AdapterProjectsList extends RecyclerView.Adapter<AdapterProjectsList.ViewHolder> {
    protected static final String TAG = AdapterProjectsList.class.getSimpleName();

    /**
     * Held by reference and sent as is to the details screen; a null list shows no rows.
     */
    private ArrayList<Project> cards;
    int rowLayout;
    BaseActionBarActivity actionBarActivity;
    private boolean animationFlag;
    private int lastPosition = -1;
    private String mQueryStringToSpan;
    /**
     * Its name goes into every intent for the details screen, so it has to be non-null before a
     * click or a callProjectReview call.
     */
    IndexListAdapter.ListType mCurrentType;

    public AdapterProjectsList(ArrayList<Project> cards,
                               int rowLayout,
                               BaseActionBarActivity activity,
                               boolean animation,
                               final IndexListAdapter.ListType listType) {
        this.cards = cards;
        this.rowLayout = rowLayout;
        this.actionBarActivity = activity;
        animationFlag = animation;
        mCurrentType = listType;
        // A full data change sets lastPosition to -1, so the next bound row slides in whatever its
        // position.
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
     * The list is replaced before notifying; if RecyclerView rejects the notification during a
     * layout or scroll, the IllegalStateException is only logged.
     */
    public void updateData(ArrayList<Project> viewModels) {
        cards = viewModels;
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            Log.e(TAG, "updateData ", e);
        }
    }

    /**
     * Opens the details for the card whose numeric id matches projectId and asks the screen to
     * show the review. For "42" with the project of id 42 at index 3, position 3 is sent along
     * with the full list and the string "42". A null or non-numeric id throws
     * NumberFormatException, which is caught, and an id that matches no card opens nothing.
     */
    public void callProjectReview(final String projectId) {
        try {
            final int id = Integer.parseInt(projectId);
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).getId() == id) {
                    final Intent intent = new Intent(actionBarActivity, DetailedFullScreenActivity.class);
                    intent.putParcelableArrayListExtra(DetailedFullScreenActivity.EXTRA_LIST_PROJECTS, cards);
                    intent.putExtra(DetailedFullScreenActivity.EXTRA_LIST_CURRENT_POSS, i);
                    intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
                    intent.putExtra(DetailedFullScreenActivity.EXTRA_TITLE, actionBarActivity.getCurrentTitle());
                    intent.putExtra(DetailedFullScreenActivity.EXTRA_SHOW_REVIEW, true);
                    // As from the login screen: the details open the rating pane for this project.
                    intent.setAction(GcmIntentService.ACTION_SHOW_NOTIFICATION);
                    intent.putExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID, projectId);
                    actionBarActivity.startActivity(intent);
                    actionBarActivity.overridePendingTransition(R.anim.open_next_start, R.anim.close_next_start);
                }
            }
        } catch (NumberFormatException ex) {
            // not a numeric id, nothing to open
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(rowLayout, viewGroup, false);
        ViewHolder vh = new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCard(View caller, int position) {
                // The full list goes with the tapped index, both read from cards at tap time.
                final Intent intent = new Intent(actionBarActivity, DetailedFullScreenActivity.class);
                intent.putParcelableArrayListExtra(DetailedFullScreenActivity.EXTRA_LIST_PROJECTS, cards);
                intent.putExtra(DetailedFullScreenActivity.EXTRA_LIST_CURRENT_POSS, position);
                intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
                intent.putExtra(DetailedFullScreenActivity.EXTRA_TITLE, actionBarActivity.getCurrentTitle());
                actionBarActivity.startActivity(intent);
                actionBarActivity.overridePendingTransition(R.anim.open_next_start, R.anim.close_next_start);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Project card = cards.get(i);
        if (card != null && viewHolder != null) {
            // The start date is passed through UIUtils.formatDate before display.
            viewHolder.date.setText(UIUtils.formatDate(card.getStartDate()));
            // Without a query the HTML is rendered and flattened to plain strings; with one,
            // UIUtils.setTextSpannableHtml marks it in gray in the name and in white in the
            // description.
            if (TextUtils.isEmpty(mQueryStringToSpan)) {
                viewHolder.name.setText(Html.fromHtml(card.getName()).toString());
                viewHolder.info.setText(Html.fromHtml(card.getShortDesc()).toString());
            } else {
                UIUtils.setTextSpannableHtml(viewHolder.name, card.getName(), mQueryStringToSpan, Color.GRAY);
                UIUtils.setTextSpannableHtml(viewHolder.info, card.getShortDesc(), mQueryStringToSpan, Color.WHITE);
            }
        } else {
            Log.e(TAG, "onBindViewHolder error");
        }
        Log.d("devtag", "OBRAZEK :" + card.getIconFile());
        // An empty or null icon file hides the image; otherwise it is made visible again, since a
        // recycled holder may have been hidden, and loaded through CustomPicasso at the simple
        // card image width.
        if (TextUtils.isEmpty(card.getIconFile())) {
            viewHolder.image.setVisibility(View.GONE);
        } else {
            viewHolder.image.setVisibility(View.VISIBLE);
            int imgWidth = (int) this.actionBarActivity.getResources().getDimension(R.dimen.simple_card_image_width);
            CustomPicasso.loadWidth(this.actionBarActivity, card.getIconFile(), viewHolder.image, imgWidth);
        }

        // The flag is set only at construction.
        if (animationFlag) {
            setAnimation(viewHolder.container, i);
        }

    }

    /**
     * Animates only when binding a higher position than the last bind: 4 after 3 slides in, 2
     * after 7 does not, and lastPosition always takes the new position.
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
        return cards == null ? 0 : cards.size();

    }

    /**
     * Looks up the row's views once; binding needs titleText, dataText, infoText and image, plus
     * item_layout_container when animation is on.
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
