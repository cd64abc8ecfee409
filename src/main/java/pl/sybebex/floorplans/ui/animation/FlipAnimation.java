package pl.sybebex.floorplans.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its X axis (axis true) or Y axis (axis false) from one angle to another,
 * shrinking it towards scale on the way out (SCALE_DOWN) or growing it from scale (SCALE_UP).
 */
public class FlipAnimation extends Animation {

    public enum ScaleUpDownEnum {
        SCALE_UP,
        SCALE_DOWN
    }

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float scale;
    private final ScaleUpDownEnum scaleType;
    private final boolean axis;
    // Made with the animation: the frame clock may run a view's animation before it is initialized.
    private final Camera camera = new Camera();

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                         float scale, ScaleUpDownEnum scaleType, boolean axis) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.scale = scale;
        this.scaleType = scaleType;
        this.axis = axis;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float factor = scaleType == ScaleUpDownEnum.SCALE_UP
                ? scale + (1 - scale) * interpolatedTime
                : 1 - (1 - scale) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        if (axis) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postScale(factor, factor);
        matrix.postTranslate(centerX, centerY);
    }
}
