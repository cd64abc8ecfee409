/*
 * Shows still images from several cameras, one frame per camera passed in the arguments, and
 * reloads them all at a fixed interval. onCreateView builds the frames and starts the first load.
 * Each load ends by posting the next one on the Handler after interval milliseconds, so loads form
 * a chain. onPause clears the Handler and onResume restarts the chain, while a configuration
 * change clears it and reloads at once. Each load counts finished image requests, success or
 * error, and hides the progress bar when the count equals the number of cameras.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.dao.model.CameraItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.ui.util.Graphic.Graphic;
import pl.sybebex.floorplans.utils.UIUtils;

/**
 * Prezentuje podgląd wielu kamer z poziomu aplikacji
 *
 */
public class CamerasViewFragment extends BaseRootFragment {

	private static final String TAG = CamerasViewFragment.class.getSimpleName();

	ImageView mLogo;
	LinearLayout mCamerasContainer;
	/**
	 * Each CameraItem also holds the image, label and timestamp views that addCameraView gives it,
	 * and refreshCameras reads them back.
	 */
	ArrayList<CameraItem> camerasList;
	/**
	 * Reset to 0 at the start of each load and raised once per finished image request, whatever
	 * its outcome.
	 */
	int mCnt;
	TextView mRefreshInfo;
	/**
	 * Milliseconds between loads, read from the arguments (getLong gives 0 if absent); zero or
	 * less means no reload is scheduled and no refresh text is set.
	 */
	long interval = -1;
	/**
	 * Holds only the pending reload runnable, so removeCallbacksAndMessages(null) cancels exactly
	 * that.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.jestem_tu_main_camera;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The pending reload is cleared first because refreshCameras posts a new one; without this
		// two chains would run.
		handler.removeCallbacksAndMessages(null);
		refreshCameras();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart ");
		((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.jestem_tu_main_camera));
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the refresh that onPause stopped; the one onCreateView scheduled is replaced.
		handler.removeCallbacksAndMessages(null);
		scheduleCameras();
	}

	@Override
	public void onPause() {
		super.onPause();
		// No refresh runs while the screen is not shown, nor after it is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cameras, container, false);
		((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		((BaseActionBarActivity) getActivity()).setActionBarTitle(getActivity().getString(R.string.jestem_tu_main_camera), false);
		mCamerasContainer = (LinearLayout) view.findViewById(R.id.camerasContainer);
		mRefreshInfo = (TextView) view.findViewById(R.id.textViewRefresh);
		mLogo = (ImageView) view.findViewById(R.id.imageViewLogoMonitoring);
		Bundle args = getArguments();
		this.camerasList = args.getParcelableArrayList(ImHereFragment.CAMERAS_LIST);
		this.interval = args.getLong(ImHereFragment.CAMERAS_LIST_INTERVAL);
		mCnt = 0;
		if (interval > 0) {
			// Shown in whole seconds by integer division, e.g. 5000 gives 5 and 1500 gives 1.
			mRefreshInfo.setText(getString(R.string.camera_refresh_info, interval / 1000));
		}

		if (camerasList != null) {
			// Tworzenie ramek do wyświetlania kamer
			for (CameraItem camera : camerasList) {
				Log.d(TAG, "camera item " + camera);
				addCameraView(camera);
			}
			refreshCameras();
		} else {
			showOrHideProgressBar(false);
		}
		return view;
	}

	private void scheduleCameras() {
		if (interval > 0) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					refreshCameras();
				}
			}, interval);
		}
	}

	public void addCameraView(CameraItem camera) {
		// Ramka z etykiecą i wyświetlaną godziną
		final FrameLayout fl = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_camera_item_prototype, null);
		TextView label = (TextView) fl.findViewById(R.id.textViewCameraName);
		TextView timestamp = (TextView) fl.findViewById(R.id.textViewCameraTime);
		ImageView image = (ImageView) fl.findViewById(R.id.imageViewCamera);
		camera.setCameraImage(image);
		camera.setLabel(label);
		camera.setTimestamp(timestamp);
		Log.d(TAG, "addCameraView " + mCamerasContainer.getHeight());

		// Inserts each new frame just before the current last child, so that child stays at the
		// end; in an empty container the index is 0. For example, with 3 children the frame goes
		// in at index 2.
		int lastIndex = mCamerasContainer.getChildCount();

		if (lastIndex > 0) {
			lastIndex--;
		}
		mCamerasContainer.addView(fl, lastIndex);
	}

	@TargetApi(12)
	private void refreshCameras() {
		try {
			showOrHideProgressBar(true);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			// Calculate the image size
			int height = display.getHeight();
			int width = display.getWidth();
			// The images are sized to the display width while keeping the 640:480 dp aspect ratio.
			int[] newWidthHeight = getNewWidthHeight(width, height, 640, 480);
			mCnt = 0;
			if (camerasList != null) {
				for (final CameraItem camera : camerasList) {
					// skipMemoryCache makes Picasso fetch a new image on each reload instead of
					// reusing the bitmap it holds, and noPlaceholder sets no placeholder while
					// loading.
					CustomPicasso.getImageLoader(getActivity()).load(camera.getUri()).noPlaceholder().skipMemoryCache().resize(newWidthHeight[0], newWidthHeight[1]).into(camera.getCameraImage(),
							new Callback() {
						@Override
						public void onSuccess() {
							Log.d(TAG, "onSuccess ");
							camera.getCameraImage().setVisibility(View.VISIBLE);
							camera.getLabel().setVisibility(View.VISIBLE);
							camera.getTimestamp().setVisibility(View.VISIBLE);
							camera.getLabel().setText(camera.getName());
							// The time shown is the device clock at the moment the image arrived.
							camera.getTimestamp().setText(UIUtils.formatDateHours(System.currentTimeMillis()));
							mCnt++;

							if (camerasList != null && mCnt == camerasList.size()) {
								showOrHideProgressBar(false);
							}
						}

						@Override
						public void onError() {
							Log.d(TAG, "onError ");
							// INVISIBLE keeps the frame's space in the layout, so the other
							// cameras do not shift.
							camera.getCameraImage().setVisibility(View.INVISIBLE);
							camera.getLabel().setVisibility(View.INVISIBLE);
							camera.getTimestamp().setVisibility(View.INVISIBLE);

							mCnt++;
							if (camerasList != null && mCnt == camerasList.size()) {
								showOrHideProgressBar(false);
							}

						}

					});

				}
			}

			// The next reload is scheduled only after all requests for this one have been started.
			scheduleCameras();
		} catch (Exception e) {}
	}

	/**
	 * Przelicza rozmiar wyświetlanej miniatury obrazka tak, aby jego szerokość
	 * była równa zadanej szerokości pola (z zachowaniem proporcji)
	 *
	 * @param limitWidth
	 *            Maksymalna szerokosc
	 * @param limitHeight
	 *            Maksymalna wysokosc (tylko logowana)
	 * @param currImageWidth
	 *            Szerokosc obrazka w dp
	 * @param currImageHeight
	 *            Wysokosc obrazka w dp
	 * @return Tablica zawierajaca nowa szerokosc oraz wysokosc obrazka
	 */
	private int[] getNewWidthHeight(int limitWidth, int limitHeight, int currImageWidth, int currImageHeight) {

		// Both image sides pass through the same conversion, so only their ratio affects the
		// result.
		currImageWidth = Graphic.GetPixelFromDips(currImageWidth, getResources());
		currImageHeight = Graphic.GetPixelFromDips(currImageHeight, getResources());

		Log.d(TAG, String.format("getNewWidthHeight maxWidth: %s maxHeight: %s " + "currImageWidth: %s currImageHeight: %s", limitWidth, limitHeight, currImageWidth, currImageHeight));
		float widthParam = limitWidth;
		float inWidth = currImageWidth;
		float inHeight = currImageHeight;

		// For example, a limit of 1080 with a converted image of 1280×960 gives a ratio of
		// 0.84375, so the result is 1080×810; limitHeight plays no part.
		float ratio = widthParam / inWidth;
		inHeight = ratio * inHeight;
		inWidth = ratio * inWidth;
		Log.d(TAG, String.format("getNewWidthHeight newWidth: %s newHeight: %s", inWidth, inHeight));
		// The casts truncate, so fractional pixels are dropped.
		return new int[] { (int) inWidth, (int) inHeight };
	}

}
