/*
 * Shows one benefit card full screen, built from its fragment arguments. The card's name is the
 * title, its HTML description has clickable links, and the first photo is loaded at a third of the
 * display height. When the arguments include a search query, it is passed to the formatting of
 * both the title and the description. Tapping the image opens PhotoActivity with the card's photo
 * list. The header is hidden for every list type except NEWS_EVENT.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.PhotoActivity;
import pl.sybebex.floorplans.ui.util.CardItemBase;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;
import pl.sybebex.floorplans.utils.UIUtils;

public class BenefitDetailedFullScreenFragment extends BaseRootFragment {

    public static final String EXTRA_CARDITEMBASE = "extra.CardItemBase";

    private CardItemBase card;

    private View container;
    private IndexListAdapter.ListType mCurrentType;

        /*
     * The Search Query.
     */
    private String mSearchQuery;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setDisableChangeTitle(true);
        View view = inflater.inflate(R.layout.fragment_benefit_fullscreen, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        View header = view.findViewById(R.id.header);
        View date = view.findViewById(R.id.date);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        this.container = view.findViewById(R.id.container_full_screen_details);

        // The arguments are required. A missing bundle fails here, and the type string must
        // exactly match a ListType name, or valueOf throws.
        Bundle args = getArguments();
        card = (CardItemBase) args.getParcelable(EXTRA_CARDITEMBASE);

        mCurrentType = IndexListAdapter.ListType.valueOf(args.getString(DetailedFullScreenActivity.EXTRA_TYPE));
        mSearchQuery = args.getString(NetworkIntentService.EXTRA_SEARCH_QUERY);

        this.container.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(mSearchQuery)) {
            title.setText(card.getName());

        } else {
            //SearchView layout
            UIUtils.setTextSpannable(title, card.getName(), mSearchQuery, -1);
        }

        // Web, email and map addresses become links. LinkMovementMethod on the next line makes
        // them respond to taps.
        desc.setText(UIUtils.linkifyHtml(card.getDesc(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES, mSearchQuery, -1, UIUtils.HTML_BR));
        desc.setMovementMethod(LinkMovementMethod.getInstance());

        // Display size used to scale the image
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The display size is in pixels, and the image is later loaded at a third of this height.
        int height = display.getHeight();
        int width = display.getWidth();
        // Only a card with exactly one photo keeps the image. A card with no photos or with
        // several hides it.
        if (card.getPhotos() != null && card.getPhotos().size() == 1) {
            setImageView(image, card, width, height);
        } else {
            image.setVisibility(View.GONE);
        }

        setImageView(image, card, width, height);

        if (!mCurrentType.equals(IndexListAdapter.ListType.NEWS_EVENT)) {
            header.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Sets the tap handler first, then loads the first photo at height / 3, which is 640 pixels on
     * a 1920-pixel-tall display. Any exception during the load is caught, such as get(0) on an
     * empty photo list.
     */
    private void setImageView(ImageView image, CardItemBase cardItemBase, int width, int height) {

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                startPhotoActivity();
            }
        });
        try {
            if (cardItemBase.getPhotos() != null && cardItemBase.getPhotos().get(0) != null) {
                CustomPicasso.loadHeight(getActivity(), cardItemBase.getPhotos().get(0), image, height / 3);
            }
        } catch (Exception e) {
            // image loading failures are ignored
        }

    }
    /**
     * Open the card photos in PhotoActivity
     */
    private void startPhotoActivity() {

        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
        // Passes the full photo list and the list type name to PhotoActivity.
        intent.putStringArrayListExtra(PhotoActivity.EXTRA_IMAGES_LIST, card.getPhotos());
        getActivity().startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics screen is sent only when the card has a name, which is filled into the
        // screen string.
        if (card.getName() != null) {
            ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_benefits_details,
                    card.getName()));
        }
    }
}
