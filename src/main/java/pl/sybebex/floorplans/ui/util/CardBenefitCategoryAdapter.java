/*
 * Shows benefit categories as cards with a name and a thumbnail, and on tap flips the main view
 * away and then swaps in the benefit list for the tapped category. The fragment swap, back-stack
 * entry, title change and analytics screen all run in the flip's finished callback, so they happen
 * only after the animation ends. Slide-in of rows starts disabled and is switched by
 * setItemAnimationEnabled with a one-second delay, while lastPosition is tracked on every bind
 * either way.
 */
package pl.sybebex.floorplans.ui.util;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.dao.model.BenefitCategoryItemV2;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.animation.AnimationFactory;
import pl.sybebex.floorplans.ui.fragment.BenefitListByCategoryIdFragment;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;

public class CardBenefitCategoryAdapter extends RecyclerView.Adapter<CardBenefitCategoryAdapter.ViewHolder> {
    private static final String TAG = CardBenefitCategoryAdapter.class.getSimpleName();

    private List<BenefitCategoryItemV2> cards;
    int rowLayout;
    BaseActionBarActivity actionBarActivity;
    /**
     * The view flipped out when a card is tapped, given by the constructor.
     */
    View mMainView;
    private int lastPosition = -1;
    /**
     * Read by setAnimation and written only from the delayed runnable posted by
     * setItemAnimationEnabled.
     */
    private boolean mItemAnimationEnabled = false;

    public CardBenefitCategoryAdapter(List<BenefitCategoryItemV2> cards, int rowLayout, BaseActionBarActivity activity, View mainView) {
        this.cards = cards;
        this.rowLayout = rowLayout;
        this.actionBarActivity = activity;
        this.mMainView = mainView;
        // Resetting to -1 on a full change makes the next bound row count as a move down.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                lastPosition = -1;
            }
        };
        registerAdapterDataObserver(observer);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(rowLayout, viewGroup, false);
        ViewHolder vh = new ViewHolder(v, new ViewHolder.IMyViewHolderClicks() {
            @Override
            public void onCard(View caller, final int position) {
                // The position is captured at tap time, but cards is read only when the flip ends,
                // so it indexes whatever list updateData has set by then.
                ActivitySwitcher.animationFlipYOut(mMainView, AnimationFactory.FlipDirection.LEFT_RIGHT, actionBarActivity.getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
                    @Override
                    public void onAnimationFinished() {
                        FragmentTransaction trans = actionBarActivity.getSupportFragmentManager().beginTransaction();
                        Fragment fragment = new BenefitListByCategoryIdFragment();
                        Bundle args = new Bundle();
                        // The category id is the new fragment's only argument.
                        args.putInt(NetworkIntentService.EXTRA_BENEFITS_CAT_ID, cards.get(position).getCatId());
                        fragment.setArguments(args);
                        // Replaces the content of root_frame and records a back-stack entry, so
                        // back returns to the category list.
                        trans.replace(R.id.root_frame, fragment);
                        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        trans.addToBackStack(null);
                        // The flip may end after the screen saved its state, when commit() throws.
                        trans.commitAllowingStateLoss();
                        actionBarActivity.addInceptionLevel();
                        actionBarActivity.setActionBarTitle(cards.get(position).getCat(), false);
                        // The analytics screen name is formatted with the category name and is
                        // skipped when that name is null.
                        if (cards.get(position).getCat() != null) {
                            ((FloorplansApp) actionBarActivity.getApplication()).sendGoogleAnalyticsScreen(actionBarActivity.getString(R.string.ga_benefits_list, cards.get(position).getCat()));
                        }
                    }
                });
            }
        });
        return vh;
    }


    /**
     * Replaces the list and notifies; the observer above then resets lastPosition.
     */
    public void updateData(List<BenefitCategoryItemV2> list) {
        cards = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Every bind sets the name, reloads the thumbnail at the simple card image width and
        // passes through setAnimation so lastPosition keeps up.
        BenefitCategoryItemV2 card = cards.get(i);
        viewHolder.name.setText(card.getCat());
        String imgUrl = card.getThumbUrl();
        int imgWidth = (int) this.actionBarActivity.getResources().getDimension(R.dimen.simple_card_image_width);
        CustomPicasso.loadWidth(this.actionBarActivity, imgUrl, viewHolder.image, imgWidth);
        setAnimation(viewHolder.container, i);
    }

    /**
     * lastPosition updates even while animation is off, so rows bound before enabling still count:
     * if rows 0 to 5 were bound, enabling it makes only rows above 5 slide in while scrolling
     * down.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (mItemAnimationEnabled) {
            Log.d(TAG, String.format("setAnimation position: %s lastPosition: %s", position, lastPosition));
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
        return (null != cards ? cards.size() : 0);

    }

    public boolean isItemAnimationEnabled() {
        return this.mItemAnimationEnabled;
    }

    /**
     * The value applies 1000 ms later on the caller's thread, and isItemAnimationEnabled returns
     * the old value until then. The calling thread needs a Looper, because new Handler() throws
     * without one; of two quick calls, the one posted last takes effect last.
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

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        ImageView image;
        View container;
        public IMyViewHolderClicks mListener;

        /**
         * The row layout needs categoryImage, categoryName and item_layout_container, and the
         * whole row is the click target.
         */
        public ViewHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);
            mListener = listener;
            image = (ImageView) itemView.findViewById(R.id.categoryImage);
            name = (TextView) itemView.findViewById(R.id.categoryName);
            container = itemView.findViewById(R.id.item_layout_container);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onCard(v, getPosition());
        }

        public static interface IMyViewHolderClicks {
            public void onCard(View caller, int pos);
        }
    }
}
