/*
 * Static helpers that run feedback animations on views: short sideways shakes with red text or a
 * red background to flag bad input, a shrink or a fly-away move that hides a view and then calls
 * an optional follow-up, a pulsing button paired with a snackbar, and bouncing bars. State is
 * shared through static fields, so stopShakeHelp and stopSoundBarAnimation only reach what the
 * matching start method stored. compressButton saves the view's layout sizes in its tag, and
 * restoreViewSize casts that tag back to int[], so the tag must hold nothing else.
 */
package ru.fenrivel.remind_task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MYAnimationUtils {
    /**
     * Bar animators started by startSoundBarAnimation; they repeat forever, so this list is the
     * only handle that can cancel them.
     */
    private static final List<ValueAnimator> animators = new ArrayList<>();
    /**
     * Snackbar shown by shakeHelp; the help pulse's end or cancel listener dismisses it and sets
     * it back to null.
     */
    private static Snackbar snackbar;
    /**
     * Current help pulse; shakeHelp checks it to stop a running pulse before starting another.
     */
    private static AnimatorSet shrinkSet;

    /**
     * Shakes the date and time fields together for 500 ms, and each gets the red background as its
     * shake begins; nothing here sets the background back.
     */
    public static  void  shakeDT(TextView datetext, TextView timetext){
        // Keyframes in pixels are spread evenly over the duration: 500 ms over five segments gives
        // 100 ms per swing, and the view ends where it started.
        ObjectAnimator animatorDate = ObjectAnimator.ofFloat(datetext, "translationX", 0, 10, -10, 10, -10, 0);
        animatorDate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                datetext.setBackgroundResource(R.drawable.imagbut_shape_red);
            }
        });

        ObjectAnimator animatorTime = ObjectAnimator.ofFloat(timetext, "translationX", 0, 10, -10, 10, -10, 0);
        animatorTime.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                timetext.setBackgroundResource(R.drawable.imagbut_shape_red);
            }
        });

        animatorDate.setDuration(500);
        animatorTime.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorDate, animatorTime);
        animatorSet.start();
    }

    /**
     * Shakes the field and turns its text red for the same 500 ms as the shake, then sets it to
     * black rather than to the colour it had before.
     */
    public static void shakeEdit(EditText editText) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(editText, "translationX", 0, 10, -10, 10, -10, 0);
        animator.setDuration(500);
        animator.start();
        editText.setTextColor(Color.RED);
        editText.postDelayed(() -> {
            editText.setTextColor(Color.BLACK);
        }, 500);
    }

    /**
     * Shrinks the view from its current pixel size to 32 dp square in 300 ms, then hides it, puts
     * its layout sizes back and runs nextAnimation if given, so the view is left invisible at its
     * full size.
     */
    public static void compressButton(final View view, final Runnable nextAnimation) {
        final int originalWidth = view.getWidth();
        final int originalHeight = view.getHeight();
        // Only the first call stores the layout sizes (match-parent and wrap-content kept as they
        // are), so a repeat call during a shrink cannot save the shrunken size.
        if (view.getTag() == null) {
            view.setTag(new int[]{view.getLayoutParams().width, view.getLayoutParams().height});
        }
        // With density 2.0 this is 64 px; the cast truncates, so density 1.5 gives 48 px and 2.625
        // gives 84 px.
        final int targetWidth = (int) (32 * view.getResources().getDisplayMetrics().density); // 32dp в пикселях
        final int targetHeight = (int) (32 * view.getResources().getDisplayMetrics().density); // 32dp в пикселях
        // Starts from the measured size, not the layout value, because match-parent and
        // wrap-content are negative constants that would give meaningless sizes.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(originalWidth, targetWidth);
        widthAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            // Each frame writes the new width into the layout params and reassigns them, so the
            // view is laid out again at that size.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = value;
            view.setLayoutParams(params);
        });

        ValueAnimator heightAnimator = ValueAnimator.ofInt(originalHeight, targetHeight);
        heightAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = value;
            view.setLayoutParams(params);
        });
        widthAnimator.setDuration(300);
        heightAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(widthAnimator, heightAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden before the size is restored, so the jump back to full size is not seen.
                view.setVisibility(View.INVISIBLE);
                restoreViewSize(view);
                if (nextAnimation != null) {
                    nextAnimation.run();
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Writes back the width and height saved by compressButton and does nothing if the tag is
     * null; the tag is kept, so later shrinks reuse the first saved sizes.
     */
    public static void restoreViewSize(View view) {
        if (view.getTag() != null) {
            int[] originalSizes = (int[]) view.getTag();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = originalSizes[0];
            params.height = originalSizes[1];
            view.setLayoutParams(params);
        }
    }

    /**
     * Moves the view by dx and dy from its current translation, spins it once and scales it to
     * scale over one second. It then snaps back and hides.
     */
    public static void animationUp(View view,float dx, float dy, float scale, Runnable runnable){
        // For a translationX of 20 and dx of 100 the view moves from 20 to 120.
        ObjectAnimator translateAnimationX = ObjectAnimator.ofFloat(view, "translationX",
                view.getTranslationX(), view.getTranslationX() + dx);
        ObjectAnimator translateAnimationY = ObjectAnimator.ofFloat(view, "translationY",
                view.getTranslationY(), view.getTranslationY() + dy);
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(view, "scaleX", 1f,  scale);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(view, "scaleY", 1f, scale);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateAnimationX, translateAnimationY, rotateAnimation, scaleXAnimation,
                scaleYAnimation);
        // Setting the interpolator and duration on the set applies them to every child, overriding
        // each child's own one-second default.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(1000);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Y is reset to 0 absolutely, but X is shifted back by dx, so X returns to its
                // starting translation. Rotation ends at 360, which looks the same as 0.
                view.animate()
                        .translationY(0)
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationXBy(-dx) // сдвиг обратно на dx по X
                        .setDuration(1)
                        .start();
                // GONE is set at once while the 1 ms reset is still running, so the view has
                // already left the layout when it snaps back; the runnable then runs in this same
                // end callback.
                view.setVisibility(View.GONE);
                if (runnable != null) {
                    runnable.run();
                }

            }
            @Override
            public void onAnimationCancel(Animator animator) { }
            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        animatorSet.start();
    }

    /**
     * Shakes the button for 400 ms on the red shape, then after the same 400 ms swaps to the plain
     * shape.
     */
    public static void shakeIMB(ImageButton imageButton) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(imageButton, "translationX", 0, 10, -10, 10, -10, 0);
        animator.setDuration(400);
        animator.start();
        imageButton.setBackgroundResource(R.drawable.imagbut_shape_red);
        imageButton.postDelayed(() -> imageButton
                .setBackgroundResource(R.drawable.imagbut_shape), 400);
    }

    /**
     * Pulses the button's scale while a snackbar with an action stays up; the pulse's end or
     * cancel dismisses the snackbar, so both disappear together.
     */
    public static void shakeHelp(ImageButton imageButton, View view) {
        // Cancelling here fires the old cancel listener, which dismisses the old snackbar and
        // clears the field before the new one is assigned below.
        if ((shrinkSet != null) && shrinkSet.isRunning()){ stopShakeHelp(imageButton); }
        Context context = view.getContext();
        snackbar = Snackbar.make(view, context.getString(R.string.plus_emoji), Snackbar.LENGTH_INDEFINITE)
                .setAction(view.getContext().getString(R.string.butok), v -> {
                    // Tapping the action stops the pulse, then calls saveShareHelpPush on a new
                    // FunctionClass.
                    stopShakeHelp(imageButton);
                    FunctionClass fC = new FunctionClass(context);
                    fC.saveShareHelpPush();});
        snackbar.show();

        // Seven keyframes make three shrinks to half size and back; over 3000 ms each of the six
        // segments lasts 500 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageButton, View.SCALE_X,
                1.0f, 0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageButton, View.SCALE_Y,
                1.0f, 0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 1.0f);

        shrinkSet = new AnimatorSet();
        shrinkSet.playTogether(scaleX, scaleY);
        shrinkSet.setDuration(3000);
        shrinkSet.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) { if (snackbar != null) snackbar.dismiss(); snackbar = null;}
            @Override public void onAnimationCancel(Animator animation) { if (snackbar != null) snackbar.dismiss(); snackbar = null;}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        shrinkSet.start();
    }

    /**
     * Forces scale back to 1 because a cancelled animator leaves the button at whatever mid-pulse
     * scale it had reached.
     */
    public static void stopShakeHelp(ImageButton imageButton) {
        if (shrinkSet != null && shrinkSet.isRunning()) shrinkSet.cancel();
        if (snackbar != null) snackbar.dismiss();
        imageButton.setScaleX(1.0f);
        imageButton.setScaleY(1.0f);
    }

    // Запуск анимации звуковой волны
    public static void startSoundBarAnimation(View[] bars) {
        // Each bar gets a random start delay of 0 to 399 ms so the bars move out of step.
        Random random = new Random();
        for (View bar : bars) {
            // Height bounces between 20 and 100 px, reversing every 300 ms without end.
            ValueAnimator animator = ValueAnimator.ofInt(20, 100);
            animator.setDuration(300);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int height = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = bar.getLayoutParams();
                    params.height = height;
                    bar.setLayoutParams(params);
                }
            });
            animator.setStartDelay(random.nextInt(400));
            animator.start();
            // Stored so stopSoundBarAnimation can cancel it; starting twice without stopping adds
            // more animators to the same list.
            animators.add(animator);
        }
    }

    // Остановка анимации звуковой волны
    public static void stopSoundBarAnimation(View[] bars) {
        // Cancels every stored animator whichever bars are passed, then sets the given bars to 40
        // px.
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
        for (View bar : bars) {
            ViewGroup.LayoutParams params = bar.getLayoutParams();
            params.height = 40;
            bar.setLayoutParams(params);
        }
    }
}
