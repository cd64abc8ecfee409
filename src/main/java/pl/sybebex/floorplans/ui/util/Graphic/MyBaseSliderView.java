/*
 * A slide that shows a Bitmap handed in through image instead of loading one from an address.
 * getView inflates the library's default slide layout, puts the bitmap in its image view and maps
 * the slider's scale type onto ImageView's. It then hides the loading bar and passes the view to
 * bindEventAndShow with no target image.
 */
package pl.sybebex.floorplans.ui.util.Graphic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.R;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * A slide of the slider library that shows a Bitmap already in memory.
 */
public class MyBaseSliderView extends BaseSliderView {

    private Bitmap mBitmap;

    public MyBaseSliderView(Context context) {
        super(context);
    }

    /**
     * Call this before getView. A null bitmap leaves the image view empty.
     */
    public MyBaseSliderView image(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_default, null);
        ImageView target = (ImageView) v.findViewById(R.id.daimajia_slider_image);
        target.setImageBitmap(mBitmap);
        // Fit becomes FIT_XY and CenterCrop becomes CENTER_CROP. Any other scale type falls back
        // to FIT_CENTER.
        switch (getScaleType()) {
            case Fit:
                target.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case CenterCrop:
                target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            default:
                target.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // The image is already set when this runs, so there is nothing for the loading bar to wait
        // for.
        v.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
        bindEventAndShow(v, null);
        return v;
    }
}
