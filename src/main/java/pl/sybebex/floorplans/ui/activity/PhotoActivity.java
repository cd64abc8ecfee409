/*
 * Shows a swipeable full-screen gallery of images. onCreate reads the list type from the intent.
 * For NEWS_EVENT it loads Base64 strings from LocalStorage; otherwise it takes a string list from
 * an intent extra. It then gives that list and type to SamplePagerAdapter and opens the requested
 * page. The adapter builds each page on demand. News images are decoded from Base64 and shown in a
 * PhotoView, or, when too large, replaced by tappable text that runs SavePhotoTask to write the
 * bytes to the external cache and open them in another app. Other entries load through
 * CustomPicasso at display width.
 */
package pl.sybebex.floorplans.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.util.Graphic.CustomPicasso;
import pl.sybebex.floorplans.ui.util.Graphic.Graphic;
import pl.sybebex.floorplans.ui.util.IndexListAdapter.ListType;
import pl.sybebex.floorplans.utils.LocalStorage;

import uk.co.senab.photoview.PhotoView;

public class PhotoActivity extends Activity {

    public static final String EXTRA_IMAGES_LIST = "extra.ImagesList";
    public static final String EXTRA_CURRENT_IMAGE = "extra.CurrentImage";
    protected static final String TAG = PhotoActivity.class.getSimpleName();

    private ViewPager mViewPager;

    private ArrayList<String> imagesList;

    private ListType mCurrentType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_fullscreen);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        setContentView(mViewPager);

        final Intent intent = getIntent();
        // Enum.valueOf throws if EXTRA_TYPE is absent (null gives NullPointerException) or does
        // not name a ListType constant, so callers must always pass it.
        mCurrentType = ListType.valueOf(intent.getStringExtra(DetailedFullScreenActivity.EXTRA_TYPE));
        if (ListType.NEWS_EVENT.equals(mCurrentType)) {
            imagesList = LocalStorage.getNewsListItemImages("magic", this);
         } else {
            // The list must be non-null, because getCount calls size() on it directly.
            imagesList = intent.getStringArrayListExtra(EXTRA_IMAGES_LIST);
        }
        mViewPager.setAdapter(new SamplePagerAdapter(imagesList, mCurrentType));
        // Without EXTRA_CURRENT_IMAGE the pager starts at the first image, index 0.
        mViewPager.setCurrentItem(intent.getIntExtra(EXTRA_CURRENT_IMAGE, 0));

    }

    static class SamplePagerAdapter extends PagerAdapter {

    	private ArrayList<String> imagesList;
    	private ListType mCurrentType;

        SamplePagerAdapter(ArrayList<String> imagesList, ListType mCurrentType) {
        	this.imagesList = imagesList;
        	this.mCurrentType = mCurrentType;
        }

        @Override
        public int getCount() {
            return imagesList.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position) {

            final PhotoView imageView = new PhotoView(container.getContext());
          final View returningView;
          TextView textView = new TextView(container.getContext());
          
          if(this.mCurrentType.equals(ListType.NEWS_EVENT)){
                Log.d("devtag", "this.mCurrentType.equals(ListType.NEWS_EVENT)");
        	  // Base64.decode throws IllegalArgumentException on malformed input. The decoded
        	  // bytes are kept final so the click listener below can capture them.
        	  final byte[] decodedString = Base64.decode(imagesList.get(position), Base64.DEFAULT);
	          BitmapFactory.Options options = new BitmapFactory.Options();
	          // With inJustDecodeBounds set, decodeByteArray allocates no pixels and only fills
	          // outWidth and outHeight, so checking the size stays cheap even for huge images.
	          options.inJustDecodeBounds = true;
	          BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length,options);
	          
	          // Images too large to display are offered for opening in an external viewer
	          if ((options.outHeight > Graphic.MAX_DIM || options.outWidth > Graphic.MAX_DIM)){
		          Log.d("devtag", "options.outHeight > 2048 || options.outWidth > 2048");

	        	  textView.setText(container.getContext().getResources().getString(R.string.img_2048));
	        	  textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		          textView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			          // A new task is created on every tap, because an AsyncTask instance can only
			          // be executed once.
			          new SavePhotoTask(container.getContext()).execute(decodedString);
					}
				});

	        	  // The page view must be both added to the container and returned, so
	        	  // isViewFromObject can match it and destroyItem can remove it.
	        	  container.addView(textView, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
	        	  returningView = textView;
	          }else {
		          Log.d("devtag", "NOT options.outHeight > 2048 || options.outWidth > 2048");
	              // The string is decoded a second time, now into a bitmap bounded by MAX_DIM in
	              // each direction.
	              Bitmap decodedBitmap = Graphic.decodeBase64(imagesList.get(position),Graphic.MAX_DIM,Graphic.MAX_DIM);
	              imageView.setImageBitmap(decodedBitmap);
	              returningView = imageView;
	          	container.addView(returningView, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);

	          }
          	  
          } else {
		      Log.d("devtag", "NOT this.mCurrentType.equals(ListType.NEWS_EVENT)");

            // The cast requires the container's context to be an Activity. The display width in
            // pixels lets CustomPicasso size the image to fill the screen horizontally.
            Display display = ((Activity) container.getContext()).getWindowManager().getDefaultDisplay();
            int widthContainer = display.getWidth();
            CustomPicasso.loadWidth(container.getContext(), imagesList.get(position), imageView, widthContainer);
            container.addView(imageView, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
            returningView = imageView;
          }
          
          return returningView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view returned by instantiateItem, since that view is the key
            // object for the page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
        
	      /**
	       * The result is an error message for the user, or null on success.
	       */
	      class SavePhotoTask extends AsyncTask<byte[], String, String> {
	    	  
	    	  Context context; 
              
	    	  public SavePhotoTask(Context context) {
	    		  this.context = context;
	    		}
	    	  
				@Override
	          protected String doInBackground(byte[]... jpeg) {
	              // A fixed file name means each save replaces the previous image, so any existing
	              // file is deleted before writing.
	              File photo=new File(context.getExternalCacheDir(), "jtjit_photo.jpg");
	
	              if (photo.exists()) {
	                  photo.delete();
	              }
	
	              try {
	                  FileOutputStream fos=new FileOutputStream(photo.getPath());
	
	                  // The finally block closes the stream even when the write throws, and the
	                  // IOException then reaches the catch below.
	                  try {
	                      fos.write(jpeg[0]);
	                  } finally {
	                      fos.close();
	                  }
	                  
	              	
	                  Intent intent = new Intent();
	                  intent.setAction(android.content.Intent.ACTION_VIEW);
							Log.d("devtag", context.getExternalCacheDir() + "/jtjit_photo.jpg");
	                  intent.setDataAndType(Uri.parse("file://"+context.getExternalCacheDir()+"/jtjit_photo.jpg"), "image/*");
	                  context.startActivity(intent);
	              }
	              catch (IOException e) {
	                  Log.e(TAG, "Exception in photoCallback - IOException", e);
	            	  // Both failure paths return the same message, which onPostExecute shows as a
	            	  // toast.
	            	  return context.getResources().getString(R.string.error_with_file);

	              }
	              catch (ActivityNotFoundException ex) {
	                  Log.e(TAG, "Exception in photoCallback - ActivityNotFoundException", ex);
	            	  return context.getResources().getString(R.string.error_with_file);
	              }
	              // Null tells onPostExecute that no toast is needed.
	              return(null);
	          }

				@Override
	          protected void onPostExecute(String error) {
	              // Toasts must be shown on the UI thread
	              if (error != null) {
	            	  Toast.makeText(context, error, Toast.LENGTH_LONG).show();
	              }
	          }
			}
    }
    
}
