/*
 * Shows one project full screen inside the pager of DetailedFullScreenActivity, with two panes
 * from one layout: the project details and a rating form, swapped by showRatingPage and
 * showProjectPage. The project comes in as a Parcelable argument, and onCreateView fills the views
 * and restores any rate stored locally for it. Download and review clicks send
 * NetworkIntentService commands and show progress. Their results come back as local broadcasts to
 * the inner receiver, which is registered in onResume and unregistered in onPause. While the
 * rating pane is shown, paging is off and Back returns to the details; an end-of-project broadcast
 * for this project opens the rating pane and changes where Back finally leads.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.intf.OnBackPressedListener;
import pl.sybebex.floorplans.network.GcmIntentService;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.Project;
import pl.sybebex.floorplans.network.dao.model.Rate;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.activity.PhotoActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

public class AmbassadorialPanelDetailedFullScreenFragment extends BaseRootFragment {

    private static final String TAG = AmbassadorialPanelDetailedFullScreenFragment.class.getSimpleName();

    /**
     * Arguments key under which newInstance stores the Project that onCreateView reads back.
     */
    public static final String EXTRA_PROJECT = "extra.Project";

    /**
     * Root of the details pane; it and mRatingView are toggled together so that only one of them
     * is visible.
     */
    private View mMainView;
    private View mRatingView;
    /**
     * Project being shown, assigned in onCreateView and read by every click handler and by the
     * receiver.
     */
    private Project card;
    private View container;
    private ImageView downloadIcon;
    private RatingBar ratingBar;
    private RatingBar ratingBarBig;
    private EditText editText;
    private TextView textViewAbout;
    private TextView textViewHeader;
    private TextView score;
    private Button buttonRateApp;
    /**
     * List type from the arguments, passed on to PhotoActivity by its enum name.
     */
    private IndexListAdapter.ListType mCurrentType;

    /**
     * One receiver instance, so onPause unregisters the same object that onResume registered.
     */
    private BroadcastReceiver mBroadcast = new AmbassadorialPanelDetailedFullScreenFragmentReceiver();

    /**
     * True when the rating pane was opened by an end-of-project broadcast; showProjectPage reads
     * it to pick the Back listener.
     */
    private boolean mIsFromNotify = false;

    /**
     * Stores only the project; onCreateView also needs a DetailedFullScreenActivity.EXTRA_TYPE
     * string in the same arguments.
     */
    public static AmbassadorialPanelDetailedFullScreenFragment newInstance(Project desc) {
        AmbassadorialPanelDetailedFullScreenFragment fragment = new AmbassadorialPanelDetailedFullScreenFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PROJECT, desc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setDisableChangeTitle(true);
        View view = inflater.inflate(R.layout.fragment_ambassadorial_panel_fullscreen, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.projectName);
        view.findViewById(R.id.header);
        TextView date = (TextView) view.findViewById(R.id.projectDate);
        TextView infoText = (TextView) view.findViewById(R.id.desc);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        mMainView = view.findViewById(R.id.LinearLayoutMain);
        mRatingView = view.findViewById(R.id.LinearLayoutRating);

        downloadIcon = (ImageView) view.findViewById(R.id.downloadIcon);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        score = (TextView) view.findViewById(R.id.score);

        ratingBarBig = (RatingBar) view.findViewById(R.id.ratingBar1);
        textViewAbout = (TextView) view.findViewById(R.id.textViewAbout);
        textViewHeader = (TextView) view.findViewById(R.id.textViewHeader);

        editText = (EditText) view.findViewById(R.id.editText1);
        buttonRateApp = (Button) view.findViewById(R.id.buttonRateApp);

        // The listeners are attached before card is read, which works because they only use card
        // when a user event or broadcast fires, after onCreateView has returned.
        setRatingBarSmall();
        setRatingBarBig();
        setSaveReviewButton();

        this.container = view.findViewById(R.id.container_full_screen_details);
        Bundle bundle = getArguments();
        card = (Project) bundle.getParcelable(EXTRA_PROJECT);
        // ListType.valueOf throws if the string is absent or names no constant, so the arguments
        // must carry a valid type name.
        mCurrentType = IndexListAdapter.ListType.valueOf(bundle.getString(DetailedFullScreenActivity.EXTRA_TYPE));
        this.container.setVisibility(View.VISIBLE);

        // Only the height is used below: setImageView sizes the image to a third of it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();


        titleText.setText(card.getName());
        date.setText(UIUtils.formatDate(card.getStartDate()));

        // The long description is HTML; web URLs, email addresses and map addresses in it are made
        // into links, and the movement method set next lets taps on them open.
        infoText.setText(UIUtils.linkifyHtml(card.getLongDesc(),
                Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES, null, -1, UIUtils.HTML_BR));
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        // The rating pane header is formatted once here with the project name.
        textViewHeader.setText(getString(R.string.rate_project_title, card.getName()));

        setImageView(imageView, card, width, height);
        addListenerOnRatingBar();

        setDownloadButtonOnClick();

        // Runs after the change listeners are attached, so setting the bars in loadRate fires
        // them. score is written after ratingBar, so its formatted text is the one that stays.
        loadRate();

        ((DetailedFullScreenActivity) getActivity()).getPager().setPagingEnabled(true);

        return view;
    }

    /**
     * Reads the Rate stored locally for this project id. If there is one, its points go to both
     * bars and its review to the text field, e.g. 4 points gives four stars on each bar. If there
     * is none, both labels show the big bar's current rating.
     */
    private void loadRate() {
        Rate rate = LocalStorage.getRate(getActivity(), card.getId());

        if (rate != null) {
            textViewAbout.setText(getActivity().getResources().getString(R.string.rated_project, rate.getPoints()));
            editText.setText(rate.getReview());
            ratingBarBig.setRating(rate.getPoints());
            ratingBar.setRating(rate.getPoints());
            score.setText(getActivity().getResources().getString(R.string.rated_project, rate.getPoints()));
        }
        else {
           textViewAbout.setText(getActivity().getResources().getString(R.string.rate_project, String.valueOf(ratingBarBig.getRating())));
           score.setText(getActivity().getResources().getString(R.string.rate_project, String.valueOf(ratingBarBig.getRating())));
        }
    }

    /**
     * The rate is stored under card.getId() rather than projectId; the only caller passes
     * card.getId() for both.
     */
    private void saveRate(int projectId, int points, String review) {
        Rate rate = new Rate(projectId, points, review);
        LocalStorage.storeRate(getActivity(), rate, card.getId());
    }


    /**
     * A review is sent only with non-empty text. It is stored locally only when the receiver gets
     * the OK broadcast, so a failed upload leaves the stored rate unchanged.
     */
    private void setSaveReviewButton() {
        buttonRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(NetworkIntentService.EXTRA_PROJECT_ID, card.getId());
                    // The float rating is cast to int, so a rating of 3.5 is sent as 3 points.
                    bundle.putInt(NetworkIntentService.EXTRA_PROJECT_POINTS, (int) ratingBarBig.getRating());
                    bundle.putString(NetworkIntentService.EXTRA_PROJECT_REVIEW, editText.getText().toString());
                    startNetworkAction(NetworkIntentService.ACTION_SAVE_APP_REVIEW, bundle, true);
                }
                else {
                    UIUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.hint_rate_project));
                }
            }
        });
    }

    /**
     * The small bar works as a button. Returning true consumes every touch, so the user can't
     * change its stars, and only ACTION_UP opens the rating pane, so one tap opens it once.
     */
    private void setRatingBarSmall() {
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showRatingPage(false);
                }
                return true;
            }
        });
        score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingPage(false);
            }
        });
    }

    /**
     * Keeps the label under the big bar matching its stars while the user drags.
     */
    private void setRatingBarBig() {
        ratingBarBig.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                textViewAbout.setText(getActivity().getResources().getString(R.string.rated_project, String.valueOf(rating)));
            }
        });
    }

    /**
     * One tap does two independent things: it reports the download to the server and opens the
     * download URL in whatever app handles ACTION_VIEW. The report is sent even if no app can open
     * the URL.
     */
    private void setDownloadButtonOnClick() {

        downloadIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt(NetworkIntentService.EXTRA_PROJECT_ID, card.getId());
                startNetworkAction(NetworkIntentService.ACTION_SAVE_APP_DOWNLOAD, bundle, true);

                String appUrl = card.getDownloadUrl();
                ((FloorplansApp) getActivity().getApplication()).getLogin();
                ((FloorplansApp) getActivity().getApplication()).getPassword();

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(appUrl));
                    Log.d(TAG, "onClick " + appUrl);
                    startActivity(i);

                } catch (ActivityNotFoundException anfe) {
                    UIUtils.showToast(getActivity(), R.string.error_code_default);
                }
            }
        });
    }

    /**
     * Swaps to the rating pane, turns off pager swiping so a swipe can't leave the form, and
     * routes Back to RateBackPressedListener. The analytics screen is sent only when the project
     * has a name.
     */
    private void showRatingPage(boolean isFromNotify) {
        this.getBaseActionBarActivity().setActionBarTitle(getString(R.string.rate_project_title_fragment), false);
        mIsFromNotify = isFromNotify;

        mMainView.setVisibility(View.GONE);
        mRatingView.setVisibility(View.VISIBLE);
        ((DetailedFullScreenActivity) getActivity()).setOnBackPressedListener(new RateBackPressedListener());
        ((DetailedFullScreenActivity) getActivity()).getPager().setPagingEnabled(false);
        if (card.getName() != null)
          ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_ambassadorial_score, card.getName()));
    }

    /**
     * The keyboard is hidden first because editText lives in the pane being hidden.
     */
    private void showProjectPage() {
        UIUtils.hideSoftInput(editText, getActivity());
        this.getBaseActionBarActivity().setActionBarTitle(getString(R.string.ambassadorial_panel_fragment_title), false);

        mMainView.setVisibility(View.VISIBLE);
        mRatingView.setVisibility(View.GONE);
        // After a notification-driven rating, Back from the details leaves through
        // NotifyBackPressedListener; otherwise the listener is cleared.
        if (mIsFromNotify)
          ((DetailedFullScreenActivity) getActivity()).setOnBackPressedListener(new NotifyBackPressedListener(getActivity()));
        else
          ((DetailedFullScreenActivity) getActivity()).setOnBackPressedListener(null);
        ((DetailedFullScreenActivity) getActivity()).getPager().setPagingEnabled(true);
    }

    /**
     * Mirrors the small bar's rating into score as a plain number, e.g. 3.0.
     */
    private void addListenerOnRatingBar() {

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                score.setText(String.valueOf(rating));
            }
        });

    }

    /**
     * A tap opens PhotoActivity. The icon is loaded at a third of the display height, e.g. 1920
     * gives 640. Any exception from the load is caught and the image is left as the layout has it.
     */
    private void setImageView(ImageView imageView, Project card, int width, int height) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPhotoActivity();
            }
        });
        try {
            if (card.getIconFile() != null) {
                CustomPicasso.loadHeight(getActivity(), card.getIconFile(), imageView, height / 3);
            }
        } catch (Exception ex) {
            // Empty
        }
    }

    /**
     * Listens for OK and error results of both network actions and for the end-of-project action.
     * Broadcasts sent while the fragment is paused are missed, because onPause unregisters.
     */
    @Override
    public void onResume() {
        // A new resume starts as not opened from a notification until an end-of-project broadcast
        // says otherwise, unless the rating pane is still open: it keeps how it was opened.
        if (mRatingView.getVisibility() != View.VISIBLE) {
            mIsFromNotify = false;
        }
        // Result action names are the command action plus a suffix; the receiver builds the same
        // concatenations to compare against.
        IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_SAVE_APP_DOWNLOAD + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_SAVE_APP_DOWNLOAD + NetworkIntentService.ACTION_SUFFIX_ERROR);

        localIntentFilter.addAction(NetworkIntentService.ACTION_SAVE_APP_REVIEW + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_SAVE_APP_REVIEW + NetworkIntentService.ACTION_SUFFIX_ERROR);


        localIntentFilter.addAction(DetailedFullScreenActivity.ACTION_END_PROJECT);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, localIntentFilter);
        super.onResume();
    }

    /**
     * Unregisters the receiver registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
    }

    /**
     * Turns paging back on so that leaving while the rating pane is open doesn't leave the pager
     * locked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((DetailedFullScreenActivity) getActivity()).getPager().setPagingEnabled(true);
    }

    /**
     * Shows the progress bar, when asked, before dispatching the command; the receiver hides it
     * again when a result arrives.
     */
    private void startNetworkAction(String action, Bundle extras, boolean showProgress) {
        Log.d(TAG, "startNetworkAction ");
        showOrHideProgressBar(showProgress);
        NetworkIntentService.commandDispatcher(getActivity(), action, extras);
    }

    /**
     * PhotoActivity receives a one-element list holding the project's icon file, plus the list
     * type name.
     */
    private void startPhotoActivity() {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
        ArrayList<String> image = new ArrayList<String>();
        image.add(card.getIconFile());
        intent.putStringArrayListExtra(PhotoActivity.EXTRA_IMAGES_LIST, image);
        getActivity().startActivity(intent);
    }

    /**
     * Sends the details analytics screen each time the fragment starts, and only when the project
     * has a name.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (card.getName() != null)
           ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_ambassadorial_details, card.getName()));
    }

    /**
     * Handles results for every fragment of the activity. A 401 code is checked first, whatever
     * the action, and sends the user to login; errCode is 0 when the extra is missing.
     */
    public class AmbassadorialPanelDetailedFullScreenFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
            // 401 Unauthorized: session expired, log in again
            if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);
            } else if ((NetworkIntentService.ACTION_SAVE_APP_DOWNLOAD + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                showOrHideProgressBar(false);
            } else if ((NetworkIntentService.ACTION_SAVE_APP_DOWNLOAD + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                showOrHideProgressBar(false);
                UIUtils.showToast(getActivity(), errMsg);
            } else if ((NetworkIntentService.ACTION_SAVE_APP_REVIEW + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                // Review results carry the project id (-1 when absent), so other project fragments
                // in the pager that are also registered ignore results that are not theirs.
                int id = intent.getIntExtra(NetworkIntentService.EXTRA_PROJECT_ID, -1);
                if (card.getId() == id) {
                    showOrHideProgressBar(false);
                    UIUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.rate_saved));
                    // Stores the accepted rate locally, refreshes the labels from it through
                    // loadRate, then returns to the details pane.
                    saveRate(card.getId(), (int) ratingBarBig.getRating(), editText.getText().toString());
                    loadRate();
                    showProjectPage();
                }
            } else if ((NetworkIntentService.ACTION_SAVE_APP_REVIEW + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                int id = intent.getIntExtra(NetworkIntentService.EXTRA_PROJECT_ID, -1);
                if (card.getId() == id) {
                    showOrHideProgressBar(false);
                    UIUtils.showToast(getActivity(), errMsg);
                }
            } else if (DetailedFullScreenActivity.ACTION_END_PROJECT.equals(action)) {
                // The notification id is a String and is compared with the card id turned into a
                // string, e.g. "12" matches id 12.
                String projectId = intent.getStringExtra(GcmIntentService.EXTRA_NOTIF_PRJ_ID);
                Log.d(TAG, "onReceive projectId " + projectId);

                if (projectId.equals(String.valueOf(card.getId())))
                   showRatingPage(true);
            }
        }

    }

    /**
     * Back handler used after a notification-driven rating. It opens SwipeActivity with the
     * ambassador shortcut action, then finishes the current activity.
     */
    public class NotifyBackPressedListener implements OnBackPressedListener {

        private final FragmentActivity activity;

        public NotifyBackPressedListener(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void doBack() {
            Intent intent = new Intent(activity, SwipeActivity.class);
            intent.setAction(LoginActivity.ACTION_SHORTCUT_AMBASADOR);
            // NEW_TASK with CLEAR_TOP drops any activities above an existing SwipeActivity instead
            // of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.open_next_start, R.anim.close_next_start);
            activity.finish();
        }
    }

    /**
     * Back handler while the rating pane is open: it returns to the details pane instead of
     * leaving the activity.
     */
    public class RateBackPressedListener implements OnBackPressedListener {

        @Override
        public void doBack() {
            showProjectPage();
        }
    }

}
