package pl.sybebex.floorplans.ui.animation;

import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

import pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection;

/**
 * Activity animation helper class
 * 
 */
public class ActivitySwitcher {

	/** Duration of the animation **/
	private final static int DURATION = 300;

	/** Z depth second Activity **/
	private final static float DEPTH = 400.0f;

	/**
	 * Interface to listen for animation ended events
	 * 
	 */
	public interface AnimationFinishedListener {

		/** Called when an animation is finished **/
		public void onAnimationFinished();

	};

	/**
	 * Call to roll the current {@link Activity} inside the screen
	 * 
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 */
	public static void animation3DRotationIn(View mainLayout, WindowManager windowManager) {
		// A null listener means no completion callback.
		animation3DRotationIn(mainLayout, windowManager, null);
	}

	/**
	 * Call to roll the current {@link Activity} inside the screen
	 * 
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	public static void animation3DRotationIn(View mainLayout, WindowManager windowManager, AnimationFinishedListener listener) {
		// Rolls in from 90 degrees to flat at 0; the reverse flag is set only for the outgoing
		// roll.
		apply3DRotation(90, 0, false, mainLayout, windowManager, listener);
	}

	/**
	 * Call to roll the current {@link Activity} outside the screen
	 * 
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 */
	public static void animation3DRotationOut(View mainLayout, WindowManager windowManager) {
		animation3DRotationOut(mainLayout, windowManager, null);
	}

	/**
	 * Call to roll the current {@link Activity} outside the screen
	 * 
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	public static void animation3DRotationOut(View mainLayout, WindowManager windowManager, AnimationFinishedListener listener) {
		// Rolls out from flat to -90, the mirror of the incoming roll, with reverse set.
		apply3DRotation(0, -90, true, mainLayout, windowManager, listener);
	}

	/**
	 * Call to flip along X axis the current {@link Activity} inside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 */
	public static void animationFlipXIn(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager) {
		animationFlipXIn(mainLayout, flipDirection, windowManager, null);
	}

	/**
	 * Call to flip along X axis the current {@link Activity} inside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	public static void animationFlipXIn(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager, AnimationFinishedListener listener) {
		// The axis flag true selects the X flip. SCALE_UP uses the second-view degrees from
		// flipDirection.
		applyFlipAnimation(mainLayout, FlipAnimation.ScaleUpDownEnum.SCALE_UP, true, flipDirection, windowManager, listener);
	}

	/**
	 * Call to flip along X axis the current {@link Activity} outside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 */
	public static void animationFlipXOut(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager) {
		animationFlipXOut(mainLayout, flipDirection, windowManager, null);
	}

	/**
	 * Call to flip along X axis the current {@link Activity} outside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	public static void animationFlipXOut(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager, AnimationFinishedListener listener) {
		// SCALE_DOWN uses the first-view degrees from flipDirection, so the outgoing view runs the
		// other half of the flip.
		applyFlipAnimation(mainLayout, FlipAnimation.ScaleUpDownEnum.SCALE_DOWN, true, flipDirection, windowManager, listener);
	}

	/**
	 * Call to flip along Y axis the current {@link Activity} inside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 */
	public static void animationFlipYIn(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager) {
		animationFlipYIn(mainLayout, flipDirection, windowManager, null);
	}

	/**
	 * Call to flip along Y axis the current {@link Activity} inside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	public static void animationFlipYIn(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager, AnimationFinishedListener listener) {
		// The axis flag false selects the Y flip; otherwise this matches animationFlipXIn.
		applyFlipAnimation(mainLayout, FlipAnimation.ScaleUpDownEnum.SCALE_UP, false, flipDirection, windowManager, listener);
	}
	
	/**
	 * Call to flip along Y axis the current {@link Activity} outside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 */
	public static void animationFlipYOut(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager) {
		animationFlipYOut(mainLayout, flipDirection, windowManager, null);
	}

	/**
	 * Call to flip along Y axis the current {@link Activity} outside the screen
	 * 
	 * @param flipDirection
	 *            {@link pl.sybebex.floorplans.ui.animation.AnimationFactory.FlipDirection} left or right direction for flip
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	public static void animationFlipYOut(View mainLayout, FlipDirection flipDirection,
		WindowManager windowManager, AnimationFinishedListener listener) {
		applyFlipAnimation(mainLayout, FlipAnimation.ScaleUpDownEnum.SCALE_DOWN, false, flipDirection, windowManager, listener);
	}

	/**
	 * Apply a roll animation on the given {@link View}
	 * 
	 * @param fromDegree
	 *            Start rotate degree
	 * @param toDegree
	 *            End rotate degree
	 * @param reverse
	 *            Reverse rotate
	 * @param mainLayout
	 *            Current {@link Activity}'s root {@link View}
	 * @param windowManager
	 *            Current {@link Activity}'s {@link WindowManager}
	 * @param listener
	 *            {@link AnimationFinishedListener} called when the animation
	 *            finished
	 */
	private static void apply3DRotation(float fromDegree, float toDegree, boolean reverse, View mainLayout,
		WindowManager windowManager, AnimationFinishedListener listener) {

		// The pivot is the centre of the display, not of the view, so it lines up only when the
		// view fills the screen. For example, 1080x1920 gives (540.0, 960.0).
		final Display display = windowManager.getDefaultDisplay();
		final float centerX = display.getWidth() / 2.0f;
		final float centerY = display.getHeight() / 2.0f;

		final Rotate3dAnimation rotation =
			new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY, DEPTH, reverse);
		rotation.reset();
		rotation.setDuration(DURATION);
		// Keeps the last frame after the animation ends, so an outgoing view stays at -90 instead
		// of snapping back to flat.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// The listener is optional; the overloads without one pass null and get no callback.
		if (listener != null) {
			rotation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					//Do nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					//Do nothing
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Called once when the animation ends. It fires after the last frame and
					// fillAfter keeps that frame.
					listener.onAnimationFinished();
				}
			});
		}

		// Cancels any animation still running on the view so the new one starts from its own first
		// frame.
		mainLayout.clearAnimation();
		mainLayout.startAnimation(rotation);

	}

	/**
	 * The axis flag is true for the X-axis flips and false for the Y-axis flips, as chosen by the
	 * public methods. The listener has the same optional rule as apply3DRotation.
	 */
	private static void applyFlipAnimation(View viewToAnimate, FlipAnimation.ScaleUpDownEnum scaleType, boolean axis,
		FlipDirection flipDirection, WindowManager windowManager, AnimationFinishedListener listener) {
		final Display display = windowManager.getDefaultDisplay();
		final float centerX = display.getWidth() / 2.0f;
		final float centerY = display.getHeight() / 2.0f;
		FlipAnimation flipAnimation;

		// Incoming flips take the second-view angles and outgoing flips the first-view angles.
		// Both pass the same 0.75f to FlipAnimation.
		if (scaleType.equals(FlipAnimation.ScaleUpDownEnum.SCALE_UP)) {
			flipAnimation =
				new FlipAnimation(flipDirection.getStartDegreeForSecondView(), flipDirection.getEndDegreeForSecondView(),
					centerX, centerY, 0.75f, FlipAnimation.ScaleUpDownEnum.SCALE_UP, axis);
		} else {
				flipAnimation =
						new FlipAnimation(flipDirection.getStartDegreeForFirstView(), flipDirection.getEndDegreeForFirstView(),
								centerX, centerY, 0.75f, FlipAnimation.ScaleUpDownEnum.SCALE_DOWN, axis);
				flipAnimation.setFillAfter(false);
		}
		flipAnimation.setInterpolator(new AccelerateInterpolator());
		flipAnimation.reset();
		// This runs after the branch, so both scale types end with fillAfter true and keep their
		// final frame.
		flipAnimation.setFillAfter(true);
		// Both flip and roll animations last DURATION, 300 ms.
		flipAnimation.setDuration(DURATION);
		if (listener != null) {
			flipAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					//Do nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					//Do nothing
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					listener.onAnimationFinished();
				}
			});
		}

		// Clearing first stops a still-running flip from overlapping the new one on the same view.
		viewToAnimate.clearAnimation();
		viewToAnimate.startAnimation(flipAnimation);
	}
}
