/*
 * Decodes Base64 image data into bitmaps and converts dips to pixels. The bounded decode first
 * reads only the image size. It then picks a power-of-two sample size that respects the requested
 * bounds, the MAX_DIM cap and a share of free memory, and decodes once with that size.
 */
package pl.sybebex.floorplans.ui.util.Graphic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.util.Base64;

import pl.sybebex.floorplans.Log;

public class Graphic {
	
    /**
     * Caps each decoded side through sampling. Being public and not final, a change affects later
     * decodes.
     */
    public static int MAX_DIM = 2048;

    private static final String TAG = Graphic.class.getSimpleName();

    public static Bitmap decodeBase64(String pictureData) {
        // Base64.decode throws IllegalArgumentException on malformed input, and undecodable image
        // bytes give a null bitmap.
        final byte[] data = Base64.decode(pictureData, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

   
 // zabezpieczenie przed byciem zbyt wielkim bitmapami
    public static Bitmap decodeBase64(String pictureData, int maxWidth,
            int maxHeight) {
        // With inJustDecodeBounds set, the next decode fills only outWidth and outHeight and
        // allocates no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final byte[] data = Base64.decode(pictureData, Base64.DEFAULT);
        // czytamy wielkosc obrazka
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        try{
	        // The loop stops once one more halving would no longer exceed the requested size, so a
	        // result can reach about twice it. For example, 4000x3000 with a max of 1000x1000
	        // stops at sample 2 and decodes 2000x1500.
	        if( options.outWidth > maxWidth|| options.outHeight > maxHeight )
	        {
	            // Double the sample size until the image fits the requested and maximum dimensions
	            while ((options.outHeight/2)/sampleSize > maxHeight
	                || (options.outWidth/2)/sampleSize > maxWidth 
	                || (options.outHeight/sampleSize)>MAX_DIM || (options.outWidth/sampleSize)>MAX_DIM
	                    ) {
	            	Log.d(TAG, String.format("decodeBase64 change sampling max: %sx%s current %sx%s", maxWidth, maxHeight, options.outWidth / sampleSize, options.outHeight / sampleSize));
	                sampleSize *= 2;
	            }
	        } 
	    	if ((options.outHeight / 2) / sampleSize > MAX_DIM
        		|| (options.outWidth / 2) / sampleSize > MAX_DIM
        		) {
    			sampleSize *= 2;
    		}
	    	
	    	// Available memory in KB is the heap limit minus the used heap minus the native heap.
	    	// The bitmap, counted at 4 bytes per pixel, may take at most a fifth of that. For
	    	// example, 2000x1500 at sample 2 estimates to 11718 KB; with 40000 KB free, the sample
	    	// doubles to 4, giving 2929 KB.
	    	double maxMemory = Runtime.getRuntime().maxMemory();
			double totalMemory = Runtime.getRuntime().totalMemory();
			double freeMemory = Runtime.getRuntime().freeMemory();
			double nativeMemory = Debug.getNativeHeapAllocatedSize();
			int currentMemory = (int) ((maxMemory - (totalMemory - freeMemory) - nativeMemory)/1024.0);
			int bitmap_size = options.outHeight / sampleSize * options.outWidth / sampleSize * 4 / 1024;
			Log.d(TAG, String.format("decodeBase64 freeMemory: %s bitmap_size: %s", currentMemory, bitmap_size));
			if (bitmap_size > currentMemory/5 ) {					
				Log.v(TAG, "decodeBase64 insufficientMemory try to resample data "+bitmap_size);
				while ((options.outHeight / sampleSize * options.outWidth / sampleSize * 4 / 1024) >  currentMemory/5 ) {
					sampleSize *= 2;
				}				
			}
        } catch (ArithmeticException e){
        	// The only divisor that can be zero is sampleSize, which reaches zero only if repeated
        	// doubling wraps it; the decode then uses sample size 16.
        	Log.e(TAG, "calculateInSampleSize ArithmeticException");
        	sampleSize = 16;
		}
        options.inSampleSize=sampleSize;
        // zczytujemy z rozdzielczoscia sampleSize
        options.inJustDecodeBounds = false;
        
        Log.d(TAG, String.format("decodeBase64 summary max: %sx%s current %sx%s sampleSize:%s %sx%s", maxWidth, maxHeight, options.outWidth, options.outHeight, options.inSampleSize, options.outWidth/sampleSize, options.outHeight/sampleSize));

        // decode and resize Bitmap
        return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length,
        		options);
    }

	/**
	 * Uses the same nearest-pixel rounding as CustomPicasso's private helper.
	 */
	public static int GetPixelFromDips(float pixels, Resources r) {
		// Get the screen's density scale
		final float scale = r.getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		Log.d(TAG, "GetPixelFromDips getNewWidthHeight scale: "+scale);
		return (int) (pixels * scale + 0.5f);
	}    
       

}
