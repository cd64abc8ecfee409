/*
 * Shows the full-screen details of one news or event item, identified by an id and site taken from
 * the fragment arguments. When the view is created with no item loaded yet, it asks
 * NetworkIntentService for the details and shows a progress bar. The inner receiver, registered
 * through LocalBroadcastManager only between onResume and onPause, takes the OK or ERROR
 * broadcast, checks that its id and site match this fragment's descriptor, and hands the item to
 * fillView. fillView fills the title, category, description, date and either one scaled image or
 * an image slider, and for dated events offers to add them to the device calendar.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItem;
import pl.sybebex.floorplans.network.dao.model.NewsDetailsItemDescriptor;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.DetailedFullScreenActivity;
import pl.sybebex.floorplans.ui.activity.PhotoActivity;
import pl.sybebex.floorplans.ui.util.Graphic.Graphic;
import pl.sybebex.floorplans.ui.util.Graphic.MyBaseSliderView;
import pl.sybebex.floorplans.ui.util.IndexListAdapter;
import pl.sybebex.floorplans.utils.CalendarUtils;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * Acts as its own slider click listener, so tapping a slide opens the photo viewer at that slide.
 */
public class HereAndNowDetailedFullScreenFragment extends BaseRootFragment implements BaseSliderView.OnSliderClickListener
{
    public static final String TAG = HereAndNowDetailedFullScreenFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the descriptor; onCreate reads the descriptor
     * back from the same key.
     */
    public static final String EXTRA_NEWSDETAILSITEM = "extra.NewsDetailsItem";

    private TextView dataText;
    private TextView infoText;
    private TextView categoryName;
    private TextView mEmptyView;
    private TextView titleText;
    private ImageView imageView;
    private ImageButton mAddEvent;
    private View container;
    private View header;
    private SliderLayout mSlider;
    private ImageView icon;

    /**
     * Parsed in onCreate from the EXTRA_TYPE argument. It is forwarded to PhotoActivity, and
     * fillView uses it to decide whether the header stays visible.
     */
    private IndexListAdapter.ListType mCurrentType;

    /**
     * Stays null until fillView accepts a loaded item. If the view is created again while this
     * instance is kept, onCreateView refills from it instead of sending another request.
     */
    private NewsDetailsItem item;
    private NewsDetailsItemDescriptor itemDescr;
    /**
     * The details request while its answer is still to come. A paused screen does not hear the
     * answer, so onResume asks again when the screen was paused meanwhile (mAskAgain).
     */
    private Bundle mDetailsRequest;
    private boolean mAskAgain;

    /**
     * When non-empty, the title and content are rendered with this query passed to the UIUtils
     * span and linkify helpers instead of as plain text.
     */
    private String mSearchQuery;

    /**
     * Set in onAttach; fillView uses it for analytics, strings and the display size.
     */
    private Activity mActivity;

    /**
     * One receiver instance per fragment, so the object registered in onResume is the same one
     * unregistered in onPause.
     */
    private BroadcastReceiver mBroadcast = new HereAndNowDetailedFullScreenFragmentReceiver();

    /**
     * Stores only the descriptor and the query. onCreate also needs
     * DetailedFullScreenActivity.EXTRA_TYPE in the arguments, so the caller must add it before the
     * fragment is created.
     */
    public static HereAndNowDetailedFullScreenFragment newInstance(NewsDetailsItemDescriptor item, String query) {
        HereAndNowDetailedFullScreenFragment f = new HereAndNowDetailedFullScreenFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_NEWSDETAILSITEM, item);
        args.putString(NetworkIntentService.EXTRA_SEARCH_QUERY, query);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no title
        setDisableChangeTitle(true);

        // get item descriptor
        Bundle b = this.getArguments();
        itemDescr = b.getParcelable(EXTRA_NEWSDETAILSITEM);
        // Enum valueOf throws NullPointerException when the type argument is absent, and
        // IllegalArgumentException when the name is not a ListType constant.
        mCurrentType = IndexListAdapter.ListType.valueOf(b.getString(DetailedFullScreenActivity.EXTRA_TYPE));
        mSearchQuery = b.getString(NetworkIntentService.EXTRA_SEARCH_QUERY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // itemDescr must be non-null from here on; every lifecycle log and the reply matching read
        // its id and site.
        Log.d(TAG, "onCreateView fragm: " + itemDescr.getId() + " site:" + itemDescr.getSite());
        View v = inflater.inflate(R.layout.fragment_benefit_fullscreen, container,
                false);

        titleText = (TextView) v.findViewById(R.id.title);
        header = v.findViewById(R.id.header);
        dataText = (TextView) v.findViewById(R.id.date);
        infoText = (TextView) v.findViewById(R.id.desc);
        mSlider = (SliderLayout) v.findViewById(R.id.slider);
        this.container = v.findViewById(R.id.container_full_screen_details);
        mEmptyView = (TextView) v.findViewById(R.id.EmptyView);
        imageView   = (ImageView) v.findViewById(R.id.image);
        icon = (ImageView) v.findViewById(R.id.icon);
        categoryName = (TextView) v.findViewById(R.id.categoryName);
        mAddEvent = (ImageButton) v.findViewById(R.id.imageButtonAddEvent);

        // A request is sent only when no item is loaded. The bundle is kept in mDetailsRequest so
        // onResume can send it again if the screen is paused before the reply arrives.
        if (item == null) {
            Bundle bundle = new Bundle();
            bundle.putString(NetworkIntentService.EXTRA_NEWS_DETAILS_ID, itemDescr.getId());
            bundle.putString(NetworkIntentService.EXTRA_NEWS_DETAILS_SITE, itemDescr.getSite());

            NetworkIntentService.commandDispatcher(getActivity(),
                    NetworkIntentService.ACTION_NEWS_DETAILS,
                    bundle);
            mDetailsRequest = bundle;

            showOrHideProgressBar(true);
        } else {
            Log.d(TAG, "onCreateView fragm already exist: " + itemDescr.getId() + " site:" + itemDescr.getSite());
            fillView(item);
        }
        ((BaseActionBarActivity)getActivity()).setActionBarTitle(getActivity().getString(R.string.here_and_now_fragment_title),false);
        return v;
    }

    /**
     * Reached only from the image and slider click handlers, which fillView installs after item is
     * set. The images go to PhotoActivity through LocalStorage under the fixed key shown, not as
     * an intent extra; the intent carries only the list type and the starting index. An
     * OutOfMemoryError shows a toast instead of crashing.
     */
    private void startPhotoActivity(int currentItem) {
        try {
            Intent intent = new Intent(getActivity(), PhotoActivity.class);
            intent.putExtra(DetailedFullScreenActivity.EXTRA_TYPE, mCurrentType.name());
            LocalStorage.storeNewsListImages(getActivity(), "magic", (ArrayList) item.getImagesAsArray());
            intent.putExtra(PhotoActivity.EXTRA_CURRENT_IMAGE, currentItem);
            getActivity().startActivity(intent);
        } catch (OutOfMemoryError e) {
            UIUtils.showToast(getActivity(), R.string.error_no_gallery_outofmemory);
        }
    }

    private void setSlider(NewsDetailsItem newsDetailsItem, int width, int height) {
        // The slider spans the given width and a third of the height; for example, 1080 by 1920
        // gives 1080 by 640.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height / 3);
        mSlider.setLayoutParams(params);

        if(newsDetailsItem.getImages() != null) {
            // Clears earlier slides so that a repeated fillView does not add the same images
            // twice.
            mSlider.removeAllSliders();
            try {
                Iterator it = newsDetailsItem.getImages().entrySet().iterator();
                while (it.hasNext()) {
                    Log.d(TAG, "setSlider add new item " + item.getId() + " site: " + item.getSite());
                    MyBaseSliderView textSliderView = new MyBaseSliderView(getActivity());
                    textSliderView.setOnSliderClickListener(this);
                    Map.Entry<String, String> pairs = (Map.Entry) it.next();
                    // Each map value is decoded from base64 into a bitmap bounded by the slider's
                    // size.
                    Bitmap bitmap = Graphic.decodeBase64(pairs.getValue(), width, height / 3);
                    textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                    textSliderView.image(bitmap);
                    mSlider.addSlider(textSliderView);
                }

                showSliderIndicator();

            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
            }

            mSlider.setVisibility(View.VISIBLE);
        }  else {
            mSlider.setVisibility(View.GONE);
        }
    }

    /**
     * Waits one second on a Handler bound to the calling UI thread, then shows the page indicator
     * and starts auto cycling; onPause stops the cycling.
     */
    private void showSliderIndicator() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                mSlider.startAutoCycle();
            }
        }, 1000);
    }

    /**
     * fillView calls this only when there is exactly one image, so only the first map entry is
     * read. The bitmap is decoded within the full width and height, then the view box is fitted to
     * width by a third of the height and narrowed by two default margins.
     */
    private void setImageView(ImageView imageView, NewsDetailsItem newsDetailsItem, int width, int height) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoActivity(0);
            }
        });
        try {
            if(newsDetailsItem.getImages() != null) {
                Iterator it = newsDetailsItem.getImages().entrySet().iterator();

                Map.Entry<String, String> pairs = (Map.Entry) it.next();
                Bitmap bitmap = Graphic.decodeBase64(pairs.getValue(), width, height);

                int[] newWidthHeight = getNewWidthHeight(width, height/3, bitmap.getWidth(), bitmap.getHeight());

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                ((LinearLayout.LayoutParams) params).width = newWidthHeight[0] - ((int) getResources().getDimension(R.dimen.nhq_default_margin) * 2);
                ((LinearLayout.LayoutParams) params).height = newWidthHeight[1];

                imageView.setLayoutParams(params);

                imageView.setImageBitmap(bitmap);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Fits the image into the box without changing its aspect ratio and never enlarges it. The
     * bitmap's size is first converted with Graphic.GetPixelFromDips. Example with a 1080 by 640
     * box: a converted 1200 by 900 image is scaled by 640/900 to 853 by 640, and a 2000 by 600
     * image keeps its height and is scaled by 0.54 to 1080 by 324.
     */
    private int[] getNewWidthHeight(int maxWidth, int maxHeight, int currImageWidth, int currImageHeight) {
        //zdjęcie zawsze się zbliża do docelowego DP ponieważ to nie one nie jest zoomowane
        //  więc przeliczamy na tyle by uzystać bezpośrednio rzeczywiste piksele
        currImageWidth = Graphic.GetPixelFromDips(currImageWidth, this.getResources());
        currImageHeight = Graphic.GetPixelFromDips(currImageHeight, this.getResources());

        Log.d(TAG, String.format("getNewWidthHeight maxWidth: %s maxHeight: %s currImageWidth: %s currImageHeight: %s title: %s",
                maxWidth, maxHeight, currImageWidth, currImageHeight, item.getTitle()));

        float newWidth = currImageWidth;
        float newHeight = currImageHeight;


        // Height is fitted first; the width check that follows can shrink both again if the scaled
        // width still exceeds the box.
        if(newHeight > maxHeight) {
            float x = maxHeight / newHeight;
            newHeight = newHeight * x;
            newWidth = newWidth * x;
        }

        if(newWidth > maxWidth) {
            float x = maxWidth / newWidth;
            newHeight = newHeight * x;
            newWidth = newWidth * x;
        }

        Log.d(TAG, String.format("getNewWidthHeight newWidth: %s newHeight: %s", newWidth, newHeight));

        // The casts truncate toward zero, so results can be one pixel smaller than the exact
        // scaled size.
        return new int[]{(int) newWidth, (int) newHeight};
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Returns without touching any view when the item is null, when its id or site is empty, or
     * when the fragment is not attached. In those cases the item field is also left unchanged.
     */
    private void fillView(NewsDetailsItem item) {

        if (item == null) {
            return;
        }

        if (!validateNewsDetail(item)) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // The analytics screen name is built from the title string resource, formatted with the
        // item's title.
        if (item.getTitle() != null) {
            ((FloorplansApp)mActivity.getApplication()).sendGoogleAnalyticsScreen(
                    getString(R.string.ga_here_and_now_details, item.getTitle()));
        }

        if(TextUtils.isEmpty(mSearchQuery)) {
            titleText.setText(item.getTitle());
        } else {
            UIUtils.setTextSpannable(titleText, item.getTitle(), mSearchQuery, -1);
        }
        // setting image

        if(item.isEvent()) {
            icon.setBackgroundResource(R.drawable.ic_events_details);
            categoryName.setText(mActivity.getString(R.string.wydarzenia));
            // The add-to-calendar button is shown only for events with a non-empty event date. The
            // listener reads the date and title from this item when tapped.
            if(!TextUtils.isEmpty(item.getEvtDate())) {
                mAddEvent.setVisibility(View.VISIBLE);
                mAddEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addEventToCalendarWrapper(item.getEvtDate(), item.getTitle());
                    }
                });
            } else {
                mAddEvent.setVisibility(View.GONE);
            }
        } else {
            icon.setBackgroundResource(R.drawable.ic_messages_details);
            categoryName.setText(getActivity().getString(R.string.wiadomosci));
            mAddEvent.setVisibility(View.GONE);
        }

        // Stored before the image code runs, because setSlider, getNewWidthHeight and
        // startPhotoActivity read the field rather than the parameter.
        this.item = item;

        if(TextUtils.isEmpty(mSearchQuery)) {
            titleText.setText(item.getTitle());
        } else {
            UIUtils.setTextSpannable(titleText, item.getTitle(), mSearchQuery, -1);
        }

        if (!TextUtils.isEmpty(item.getContent())) {
            // Web, email and map addresses in the content become links, and LinkMovementMethod
            // makes them clickable; empty content hides the text view instead.
            infoText.setText(UIUtils.linkifyHtml(item.getContent(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES,
                    mSearchQuery, -1, ""));

            infoText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            infoText.setVisibility(View.GONE);
        }

        // TIME
        dataText.setText(item.getCreated());

        // The display's pixel size is used to size the image area.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();

        // Exactly one image goes to the ImageView and more than one goes to the slider; null or
        // empty image data hides both. In landscape the width and height are swapped, so the box
        // is computed with the display's height as its width.
        if (item.getImages() != null && item.getImages().size() == 1) {

            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setImageView(imageView, this.item, width, height);
            } else {
                setImageView(imageView, this.item, height, width);
            }

            mSlider.setVisibility(View.GONE);
        } else if (item.getImages() != null && item.getImages().size() > 1) {
            setSlider(this.item, width, height);
            imageView.setVisibility(View.GONE);
        } else {
            mSlider.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        // The header stays visible only for the NEWS_EVENT list type.
        if(!mCurrentType.equals(IndexListAdapter.ListType.NEWS_EVENT)) {
            header.setVisibility(View.GONE);
        }

        // The content container is made visible only after every field above has been set.
        container.setVisibility(View.VISIBLE);
    }

    /**
     * On API 14 and above the event is handed to a calendar app through an intent. Older devices
     * use CalendarUtils, which writes the event itself.
     */
    protected void addEventToCalendarWrapper(String dataString, String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Android 4.0+
            addEventToCalendarFrom14ApiInsert(dataString, title);
        } else {
            addEventToCalendar(dataString, title);
        }
    }

    /**
     * Strings longer than ten characters are parsed as date plus time; shorter ones use
     * UIUtils.DATE_PATTERN_2. The event is all-day, and its begin and end are both the parsed
     * instant.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void addEventToCalendarFrom14ApiInsert(String dataString, String title) {
        try {
            Date d = null;
            if (dataString.length() > 10) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                d = df.parse(dataString);
            } else {
                SimpleDateFormat df = new SimpleDateFormat(UIUtils.DATE_PATTERN_2);
                d = df.parse(dataString);
                Log.d(getClass().getSimpleName(), "famos data " + d + " " + d.getTime());
            }

            Intent calIntent = new Intent(Intent.ACTION_INSERT);
            calIntent.setType("vnd.android.cursor.item/event");

            // make it a full day event
            calIntent.putExtra(CalendarContract.Events.TITLE, title);
            calIntent.putExtra(CalendarContract.Events.ALL_DAY, true);

            // Setting dates
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d.getTime());
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d.getTime());

            startActivity(calIntent);

        } catch (android.content.ActivityNotFoundException e) {
            addEventToCalendarFrom14ApiEdit(dataString, title);

        } catch (Exception e) {
            UIUtils.showToast(getActivity(), R.string.error_operation_calendar_failure);
        }
    }

    /**
     * Last intent-based attempt, with the same parsing and extras as the insert variant. When no
     * app handles the intent it gives up without a message.
     */
    protected void addEventToCalendarFrom14ApiEdit(String dataString, String title) {
        try {

            Date d = null;
            if (dataString.length() > 10) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                d = df.parse(dataString);
            } else {
                SimpleDateFormat df = new SimpleDateFormat(UIUtils.DATE_PATTERN_2);
                d = df.parse(dataString);
                Log.d(getClass().getSimpleName(), "famos data " + d + " " + d.getTime());
            }

            Intent calIntent = new Intent(Intent.ACTION_EDIT);
            calIntent.setType("vnd.android.cursor.item/event");

            // make it a full day event
            calIntent.putExtra(CalendarContract.Events.TITLE, title);
            calIntent.putExtra(CalendarContract.Events.ALL_DAY, true);

            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d.getTime());
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d.getTime());

            startActivity(calIntent);
        } catch (android.content.ActivityNotFoundException e) {
            // no calendar app can handle the intent; nothing more to try
        } catch (Exception e) {
            UIUtils.showToast(getActivity(), R.string.error_operation_calendar_failure);
        }
    }

    /**
     * Pre-API-14 path, which writes the event directly through CalendarUtils and reports the
     * outcome in a dialog rather than a toast.
     */
    protected void addEventToCalendar(String dataString, String title) {
        Log.d(this.getClass().getSimpleName(), "famos zapisuje zdarzenie na " + dataString + " " + title);
        try {

            Date d = null;

            // Sets CalendarUtils' static DURATION to one day, which is 1000 × 60 × 60 × 24 =
            // 86,400,000 ms. Being static, this value is shared with every other user of
            // CalendarUtils.
            CalendarUtils.DURATION = 1000 * 60 * 60 * 24;

            if (dataString.length() > 10) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                d = df.parse(dataString);
                CalendarUtils.pushAppointmentsToCalendar(getActivity(), title, "", "", d.getTime(), true);
            } else {
                SimpleDateFormat df = new SimpleDateFormat(UIUtils.DATE_PATTERN_2);
                d = df.parse(dataString);
                Log.d(getClass().getSimpleName(), "famos data " + d + " " + d.getTime());
                CalendarUtils.pushAppointmentsToCalendar(getActivity(), title, "", "", d.getTime(), true);
            }

            showDialogInfo(getActivity().getString(R.string.dialog_calendar_event_saved));

        } catch (ParseException e) {
            e.printStackTrace();
            showDialogInfo(getActivity().getString(R.string.error_operation_calendar_failure));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showDialogInfo( getActivity().getString(R.string.error_operation_calendar_failure) +
                            getActivity().getString(R.string.error_calendar_not_found));

        } catch (Exception e) {
            e.printStackTrace();

            showDialogInfo(getActivity().getString(R.string.error_operation_calendar_failure));
        }
    }

    /**
     * Shows the text with a single OK button through the base class dialog helper, passing null
     * and the tag "calendar".
     */
    private void showDialogInfo(String text) {
        showDialogInfo(text, getString(R.string.btn_ok), null, "calendar");
    }

    private void showNoData() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Valid only when both the id and the site are non-null and non-empty; each check is ANDed
     * into the result.
     */
    private boolean validateNewsDetail(NewsDetailsItem item) {

        boolean val = true;


        val &= !TextUtils.isEmpty(item.getId());

        val &= !TextUtils.isEmpty(item.getSite());


        return val;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "lifecycle onResume fragm: " + itemDescr.getId() + " site:" + itemDescr.getSite());
        // Listens for both the OK and the ERROR action built from ACTION_NEWS_DETAILS. The names
        // must match the ones the receiver compares against.
        IntentFilter filterNewsDetails = new IntentFilter(NetworkIntentService.ACTION_NEWS_DETAILS + NetworkIntentService.ACTION_SUFFIX_OK);
        filterNewsDetails.addAction(NetworkIntentService.ACTION_NEWS_DETAILS + NetworkIntentService.ACTION_SUFFIX_ERROR);
        // Registered only while resumed, so results broadcast while paused are not received by
        // this fragment; a request still unanswered at onPause is sent again here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, filterNewsDetails);
        // Sends the stored request again and brings back the progress bar, because any reply that
        // came while paused was missed.
        if (mAskAgain) {
            mAskAgain = false;
            NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_NEWS_DETAILS, mDetailsRequest);
            showOrHideProgressBar(true);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "lifecycle onPause fragm: " + itemDescr.getId() + " site:" + itemDescr.getSite());
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
        // Marks a repeat only when a request is still unanswered; the receiver clears
        // mDetailsRequest once a matching reply arrives.
        mAskAgain = mDetailsRequest != null;
        mSlider.stopAutoCycle();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "lifecycle onDestroy fragm: " + itemDescr.getId() + " site:" + itemDescr.getSite());
        super.onDestroy();
    }

    /**
     * Handles replies for any news-details request, not only this fragment's, so it filters by id
     * and site before using them.
     */
    public class HereAndNowDetailedFullScreenFragmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            // When no error code is present it reads as 0, which never matches the unauthorized
            // check.
            int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);

            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));

            // A 401 code is checked before the action, so it sends the user to login whether the
            // broadcast is OK or ERROR.
            if (HttpURLConnection.HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);
            } else if ((NetworkIntentService.ACTION_NEWS_DETAILS + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                showOrHideProgressBar(false);

                String newsDetailsID = intent.getStringExtra(NetworkIntentService.EXTRA_NEWS_DETAILS_ID);
                String newsSiteID = intent.getStringExtra(NetworkIntentService.EXTRA_NEWS_DETAILS_SITE);

                // equals is called on the descriptor's values, so a reply with a missing id or
                // site simply fails the match and is ignored.
                if (itemDescr.getId().equals(newsDetailsID) && itemDescr.getSite().equals(newsSiteID)) {
                    mDetailsRequest = null;
                    NewsDetailsItem item = intent.getParcelableExtra(NetworkIntentService.EXTRA_NEWS_DETAILS_ITEM);

                    // A null item shows the empty view; fillView then returns at once without
                    // filling anything.
                    if (item == null) {
                        showNoData();
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }

                    Log.d(TAG, "onReceive before fillView");
                    fillView(item);
                }
            } else if ((NetworkIntentService.ACTION_NEWS_DETAILS + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                showOrHideProgressBar(false);

                String newsDetailsID = intent.getStringExtra(NetworkIntentService.EXTRA_NEWS_DETAILS_ID);
                String newsSiteID = intent.getStringExtra(NetworkIntentService.EXTRA_NEWS_DETAILS_SITE);

                // ids may only be present in the request bundle sent back with the error
                if (newsDetailsID == null && intent.getBundleExtra(NetworkIntentService.EXTRA_BUNDLE) != null) {
                    newsDetailsID = intent.getBundleExtra(NetworkIntentService.EXTRA_BUNDLE).getString(NetworkIntentService.EXTRA_NEWS_DETAILS_ID);
                    newsSiteID = intent.getBundleExtra(NetworkIntentService.EXTRA_BUNDLE).getString(NetworkIntentService.EXTRA_NEWS_DETAILS_SITE);
                }

                // A matching error ends the pending request, so onResume will not repeat it, and
                // shows the empty view.
                if (itemDescr.getId().equals(newsDetailsID) && itemDescr.getSite().equals(newsSiteID)) {
                    mDetailsRequest = null;
                    showNoData();
                }
            }
        }

    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Opens the photo viewer at the slide currently shown.
        startPhotoActivity(mSlider.getCurrentPosition());
    }
}
