/*
 * Static helpers that start view animations and report their start and end through an optional
 * AnimationCallback. Most of them load their animation from a resource. Two are built in code
 * instead: the fade, and the up-or-down move. The multi-stage helpers chain themselves. Each call
 * runs one stage, and its end listener calls the same method again with a fixed next resource and
 * the next step number. The step value is carried through that recursion, not kept in a field. The
 * looping helpers alternate between two steps with no end step and take no callback.
 */
package apps.utility;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.rentelix.shell.shop.ydt.R;

public class AppsAnimationUtil {

	/**
	 * An optional listener. For the three-stage chains, animationDidStart fires only on the first
	 * stage and animationDidEnd only after the last, so the caller sees one start and one end for
	 * the whole sequence.
	 */
	public interface AnimationCallback {
		public void animationDidStart();

		public void animationDidEnd();
	}

	/** BOUNCE-OUT 动画 **/
	public static void startScalePopAnimation(final Context context, final View view, final int animationID,
			final int step, final AnimationCallback callback) {
		// The first stage uses the caller's resource; later stages use the fixed resources chosen
		// in onAnimationEnd.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		// This only makes the animation honour its fill flags. Unlike the looping and one-shot
		// helpers, fillAfter is not forced to true here.
		animation.setFillEnabled(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Start is reported only at step 0, so stages 1 and 2 do not fire it again.
				if (step == 0 && callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Chain: step 0 plays the caller's resource, then scale_12_to_09 runs as step 1,
				// then scale_09_to_10 as step 2, then animationDidEnd. A call with any step other
				// than 0, 1 or 2 plays one stage and reports neither start nor end.
				if (step == 0)
					startScalePopAnimation(context, view, R.anim.scale_12_to_09, 1, callback);
				else if (step == 1)
					startScalePopAnimation(context, view, R.anim.scale_09_to_10, 2, callback);
				else if (step == 2 && callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/** 缩放比例小的动画 **/
	public static void startQuickScalePopAnimation(final Context context, final View view, final int animationID,
			final int step, final AnimationCallback callback) {
		// Same three-stage chain and callback rules as startScalePopAnimation, but stages 1 and 2
		// use scale_ani_11_to_09 and scale_ani_09_to_10.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillEnabled(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (step == 0 && callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Step 0 leads to step 1, which leads to step 2, which reports the end; any other
				// step stops after one stage with no callbacks.
				if (step == 0)
					startQuickScalePopAnimation(context, view, R.anim.scale_ani_11_to_09, 1, callback);
				else if (step == 1)
					startQuickScalePopAnimation(context, view, R.anim.scale_ani_09_to_10, 2, callback);
				else if (step == 2 && callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/** 缩放比例小的动画一直在执行 **/
	public static void startScalePopAnimationAllTheTime(final Context context, final View view, final int animationID,
			final int step) {
		// fillAfter holds the view at each stage's final frame, so it does not snap back to its
		// unscaled size in the gap between stages.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Steps alternate 0, 1, 0, 1 with no end step, so the pulse repeats and nothing in
				// this method stops it. A step other than 0 or 1 plays the caller's resource once
				// and stops.
				if (step == 0)
					startScalePopAnimationAllTheTime(context, view, R.anim.scale_ani_11_to_09_slow, 1);
				else if (step == 1) startScalePopAnimationAllTheTime(context, view, R.anim.scale_ani_09_to_11_slow, 0);
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/**
	 * Same endless two-step pulse as startScalePopAnimationAllTheTime, but using the very_slow
	 * resources.
	 */
	public static void startScalePopAnimationAllTheTime2(final Context context, final View view, final int animationID,
			final int step) {
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (step == 0)
					startScalePopAnimationAllTheTime2(context, view, R.anim.scale_ani_11_to_09_very_slow, 1);
				else if (step == 1)
					startScalePopAnimationAllTheTime2(context, view, R.anim.scale_ani_09_to_11_very_slow, 0);
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/** 缩放动画，只有一次 **/
	public static void startScaleAnimation(final Context context, final View view, final int animationID,
			final AnimationCallback callback) {
		// One-shot: start and end are each reported once, and fillAfter leaves the view at the
		// last frame.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/** 缩放动画,放大后停留在那里 **/
	public static void startScaleAnimation2(final Context context, final View view, final int animationID,
			final AnimationCallback callback) {
		// The body is identical to startScaleAnimation; any difference in effect comes only from
		// the resource id passed.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/**
	 * Both animationID and context are ignored. The fade is always a 250 ms fade from fully
	 * transparent to opaque, built in code.
	 */
	public static void startAlphaAnimation(final Context context, final View view, final int animationID,
			final AnimationCallback callback) {
		Animation animation = new AlphaAnimation(0, 1);
		animation.setFillEnabled(true);
		animation.setDuration(250);
		animation.setStartOffset(0);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
		// startNow sets the start time to the current moment, so timing begins from the first
		// frame at once.
		animation.startNow();
	}

	public static void startDismissAnimation(final Context context, final View view, final int animationID,
			final AnimationCallback callback) {
		// Same as startScaleAnimation except that startNow also restarts its timing after it is
		// attached to the view.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
		animation.startNow();
	}

	/** 快速出现 **/
	public static void startQuickAlphaAnimation(final Context context, final View view, final int animationID,
			final AnimationCallback callback) {
		// No fill flags are set here, so the resource's own settings decide whether the view keeps
		// the last frame.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
		animation.startNow();
	}

	/** 从上到下 **/
	public static void startTopToBottomTransitionAnimation(final Context context, final View view,
			final int animationID, final int step, final AnimationCallback callback) {
		// Despite the step parameter this plays a single animation and starts no further stage.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// For any step other than 0, the caller gets animationDidStart but never
				// animationDidEnd.
				if (step == 0 && callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
		animation.startNow();
	}

	/** 上移 或下移 **/
	public static void startTransitionAnimation(final Context context, final View view, final int animationID,
			int distance, final AnimationCallback callback) {
		// The resource is never loaded. animationID only picks the direction. translate_to_top
		// moves the view up by distance pixels, for example 40 gives a Y delta of -40. Any other
		// id moves it down by the same amount.
		Animation animation = null;
		if (animationID == R.anim.translate_to_top) {
			animation = new TranslateAnimation(0, 0, 0, -distance);
		} else animation = new TranslateAnimation(0, 0, 0, distance);
		// The duration is fixed at 150 ms. fillAfter stays false, so when the move ends the view
		// is drawn back at its laid-out position.
		animation.setDuration(150);
		animation.setFillEnabled(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) callback.animationDidStart();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) callback.animationDidEnd();
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
		animation.startNow();
	}

	/** 左右移动 **/
	public static void startLeftAndRightAnimationAllTheTime(final Context context, final View view,
			final int animationID, final int step) {
		// Looping left-right movement with no callback; fillAfter keeps the view where each leg
		// ends.
		Animation animation = AnimationUtils.loadAnimation(context, animationID);
		animation.setFillAfter(true);
		AnimationListener listener = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Step 0 leads to translate_to_right as step 1, and step 1 leads to
				// translate_to_left as step 0, so the view keeps swinging. The first leg uses the
				// caller's resource.
				if (step == 0)
					startLeftAndRightAnimationAllTheTime(context, view, R.anim.translate_to_right, 1);
				else if (step == 1)
					startLeftAndRightAnimationAllTheTime(context, view, R.anim.translate_to_left, 0);
			}
		};
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
