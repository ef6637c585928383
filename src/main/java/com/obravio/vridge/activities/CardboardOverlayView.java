/*
 * Shows a side-by-side overlay made of two identical eye views, plus a settings button that opens
 * a popup for adjusting the renderer's IPD and scale while the picture is live. The seek bars
 * apply each change to the renderer at once. Cancel restores the values captured when the popup
 * opened, and Save stores the current renderer values through SettingsHelper. setRenderer must be
 * called before the button is tapped, because every popup handler reads renderer. Toasts go to
 * both eyes and fade out over five seconds, and the HSW text on both eyes is hidden eight seconds
 * after construction.
 */
package com.obravio.vridge.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.vr.cardboard.UiUtils;
import com.obravio.vridge.CardboardProcessing.DistortionRenderer;
import com.obravio.vridge.R;
import com.obravio.vridge.utils.SettingsHelper;

public class CardboardOverlayView extends LinearLayout {

    /**
     * Holds the result of the last hasImmersive call; every call overwrites it.
     */
    private static boolean hasImmersive = false;
    private final CardboardOverlayEyeView leftView;
    private final CardboardOverlayEyeView rightView;
    ImageView settingsButton;
    private DistortionRenderer renderer = null;

    public CardboardOverlayView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOrientation(HORIZONTAL);
        // The weight of 1.0 on each eye view splits the horizontal width equally between the two
        // eyes.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        params.setMargins(0, 0, 0, 0);

        leftView = new CardboardOverlayEyeView(context, attrs);
        leftView.setLayoutParams(params);
        addView(leftView);
        rightView = new CardboardOverlayEyeView(context, attrs);
        rightView.setLayoutParams(params);
        addView(rightView);

        // The button gets its pixel size from createButton; layoutButton then adds the bottom and
        // centre rules on top of that size.
        settingsButton = layoutButton(createSettingsButton(getContext()), true, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_IN_PARENT);


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams bparams = settingsButton.getLayoutParams();

        // With a screen 1920 px wide and a 126 px button, the non-immersive case gives x = -960 +
        // 63 = -897, and the immersive case gives -960.
        if (!hasImmersive(context)) {
            settingsButton.setX(-metrics.widthPixels / 2 + bparams.width / 2);
        } else {
            settingsButton.setX(-metrics.widthPixels / 2);
        }

        // Setting y to the screen height minus the button height puts the button's bottom edge at
        // the bottom of the reported display height.
        settingsButton.setY(metrics.heightPixels - bparams.height);

        settingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // These values are captured before any seek bar can change them, so Cancel can
                // undo the live edits.
                final float prevScale = renderer.getScale();
                final int prevIpd = renderer.getIpd();

                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final PopupWindow pw = new PopupWindow(inflater.inflate(
                        R.layout.settings_dialog, null, false));

                pw.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                Button button = (Button) pw.getContentView().findViewById(R.id.btnCancel);

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The seek bars have already pushed their values into the renderer, so
                        // Cancel has to write the saved ones back before dismissing.
                        renderer.setIpd(prevIpd);
                        renderer.setScale(prevScale);
                        pw.dismiss();
                    }
                });

                button = (Button) pw.getContentView().findViewById(R.id.btnSave);

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The renderer already holds the values chosen on the seek bars, so saving
                        // only persists them.
                        SettingsHelper.SetFloat(SettingsHelper.Key_View_Scale, renderer.getScale());
                        SettingsHelper.SetInt(SettingsHelper.Key_View_IPD, renderer.getIpd());
                        pw.dismiss();
                    }
                });

                button = (Button) pw.getContentView().findViewById(R.id.btnSetCardboard);

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        UiUtils.launchOrInstallCardboard(v.getContext(), true);
                    }
                });

                SeekBar sb = (SeekBar) pw.getContentView().findViewById(R.id.sbIpd);

                // Maps the IPD so that the middle of the bar means zero: progress = max/2 + ipd/2.
                // With a max of 100 and an IPD of 20, progress is 60. Integer division drops odd
                // values, so an IPD of 21 also gives 60.
                int progress = (sb.getMax() / 2) + (renderer.getIpd() / 2);
                sb.setProgress(progress);

                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        // Only user drags are applied, so the setProgress call above does not feed
                        // a rounded value back into the renderer.
                        if (fromUser) {
                            int half = seekBar.getMax() / 2;
                            // This is the inverse of the mapping above: progress 60 on a bar with
                            // max 100 gives (60 - 50) * 2 = 20.
                            renderer.setIpd((seekBar.getProgress() - half) * 2);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                sb = (SeekBar) pw.getContentView().findViewById(R.id.sbScale);

                // Scale is stored in tenths of a step: a scale of 1.25 rounds to 13, and the
                // listener below turns 13 back into 1.3.
                progress = Math.round(renderer.getScale() * 10);
                sb.setProgress(progress);

                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        if (fromUser) {
                            renderer.setScale((float) seekBar.getProgress() / 10);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


                // The popup is placed at the bottom of the window that holds the view with the
                // overlay id.
                pw.showAtLocation((View) findViewById(R.id.overlay), Gravity.BOTTOM, 0, 0);


            }
        });

        addView(settingsButton);

        setVisibility(View.VISIBLE);

        // The HSW text stays visible for 8000 ms after the overlay is built.
        delayedHideHSW(8000);
    }

    // Hides the HSW text on both eyes after the given delay.
    private void delayedHideHSW(int msDelay) {
        // Handler() uses the looper of the constructing thread, so the hide runs on that same
        // thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                leftView.hideHSW();
                rightView.hideHSW();
            }
        }, msDelay);
    }

    /**
     * The message goes to both eyes, so each eye shows the same text; the fade length is set by
     * the eye view's animation.
     */
    public void showToast(String msg, int durationMs) {

        leftView.showToast(msg);
        rightView.showToast(msg);
    }

    /**
     * The button's current layout params, including its size, are copied into RelativeLayout
     * params, and each rule constant passed in is added as a verb. The button is then made
     * visible.
     */
    private ImageView layoutButton(ImageView button, boolean enabled, int... layoutParams) {
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(button.getLayoutParams());
        for (int parameter : layoutParams) {
            buttonLayoutParams.addRule(parameter);
        }
        button.setLayoutParams(buttonLayoutParams);
        button.setVisibility(View.VISIBLE);
        return button;
    }

    /**
     * The embedded Base64 string is decoded into the button's bitmap, so the button needs no
     * drawable resource.
     */
    static ImageView createSettingsButton(Context context) {

        BitmapDrawable settingsdrawable = decodeBitmapFromString(context, "iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAQAAAD/5HvMAAADEklEQVRoBe3BXWjVZQDH8d/0HKW00OZ0kh6XiKUiIl0okhARdBcEjUQSmViYkF14K+TCnTNDEd9ShMGgFGZC9HaZqElo0aZDkhAkt2b5np7j8e3P+XazwWE8/+floA9enM9Hqqure0oxn0HSDPCyYqMDm82KjcPYHFRs9GHzq2KjiM1NxUUzLo2KieW4LFVMrMFllWIij0u7Hi/GcIRr7GexRmE8H/E3LgOsY7xG4VUOcJVDNCgUaxnxG2uZoGGsYABfl3hPw5jIh/zOiNUKw/NcodptvmARzfxIqO+ZymL2c4dql5moEGzDpEwtypgU5I+5PORJu89s+eIHYvhGfniLWN6QGxn+IJZ+xsqFT4hpveyYwi1ius5k2bCPUBV66SJPni76qBBql9LxIgkhinQwU1XIUaBEiEc0KQ1TKePvKDNkQI7j+CsxSelYxhB+DpFRCrL04GeQJbJjGsdwO0pGFmQ5gdtPNMmNDNuwKzJDDuQoYdfJWPniXYqk65AHOkl3m3cUhnmcx6zCTHlgFhXMzjFX4ViJWa88cRazVtWCjZh1yRPdmG1QLfgMs7w8UcBsk2pBO2Z5eaKA2SbVgo2YdckT3ZhtUC1YiVmfPNGPWavCsYA/MauQkwdaqGB2nnkKwwpKpCvIA1tJV6RVvsiyE7sSOTnQQhm77WTkxnR+xu04WVkwjpO4HWOa7FjOP/jpIasUjONr/AyxTOlo4h7+TpCTAS2cxN9dJisN00kIUaKTWapCC1spE+IhU5SOPYSqcJZuChTopp8KoXbIhhe4QUzXmCQ7PiamdXIhwzliOcMYufEmsbwuP3xLDEfkizk84Em7x0vyx+eYlKhFEZMOheA5/qXaLXaygCa+I9RhGlnIbv6j2hATFIY1jPiF1TyjYbRyEV8XeFvDeJY2TjFilULRwEEG2c1CjUKWDxjA5S/ayGgUFrGXy3xJgx4v8ri0KybacHlfMfEaLksUE824NCou7mBzU7HRi81pxUYPNl8pNrZg86li4xUukpCQkJCQkJCQkJDwiAvMUV1d3VPqfz17MXquI1uXAAAAAElFTkSuQmCC");

       return createButton(context, settingsdrawable);
    }

    private static BitmapDrawable decodeBitmapFromString(Context ctx, String bitmapString)
    {
        // BitmapFactory.decodeByteArray returns null if the bytes do not form a decodable image;
        // that null would then go into the BitmapDrawable.
        byte[] decodedString = Base64.decode(bitmapString, Base64.DEFAULT);
        Bitmap src = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        return new BitmapDrawable(ctx.getResources(), src);
    }

    private static ImageView createButton(Context ctx, BitmapDrawable drawable)
    {
        float den = ctx.getResources().getDisplayMetrics().density;

        // The icon is 28 dp and the touch target is 1.5 times that, with the difference split as
        // padding. At a density of 3.0 this gives an 84 px icon, a 126 px button and 21 px of
        // padding on each side.
        int innersize = (int) (28 * den);
        int outersize = (int)(innersize * 1.5f);

        int diff = (outersize - innersize) / 2;

        ImageView settingsButton = new ImageView(ctx);
        settingsButton.setPadding(diff, diff, diff, diff);
        settingsButton.setImageDrawable(drawable);
        settingsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(outersize, outersize);
        settingsButton.setLayoutParams(params);

        return settingsButton;
    }

    public void setRenderer(DistortionRenderer r) {
        renderer = r;
    }

    /**
     * Compares the full physical screen size with the size apps can use. A larger real size means
     * system bars are taking space. For example, a real size of 1920×1080 against a usable
     * 1794×1080 returns true. Before KitKat the method returns false without measuring, since
     * getRealMetrics is not called there.
     */
    public static boolean hasImmersive(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            hasImmersive = false;
            return hasImmersive;
        }

        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        hasImmersive = (realWidth > displayWidth) || (realHeight > displayHeight);

        return hasImmersive;
    }

    /**
     * A class that represents the overlay presented on top of a single eye.
     */
    class CardboardOverlayEyeView extends FrameLayout {

        private final LinearLayout overlayContainer;
        private final TextView txtHSW;
        private final TextView txtToast;
        private float offset;
        /**
         * One animation instance is reused for every toast, and starting it again restarts the
         * fade from full opacity.
         */
        private AlphaAnimation defaultTextAnimation = new AlphaAnimation(1.0f, 0.0f);

        public CardboardOverlayEyeView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            addView(inflater.inflate(R.layout.activity_overlay_eye, null));
            overlayContainer = (LinearLayout) findViewById(R.id.overlay_eye);
            txtHSW = (TextView) findViewById(R.id.overlay_txt_hsw);
            txtToast = (TextView) findViewById(R.id.overlay_txt_toast);


            // The fade lasts 5 seconds; the accelerate interpolator keeps the text readable at
            // first and then fades it faster. When the fade ends, the toast is removed from the
            // layout with GONE.
            defaultTextAnimation.setDuration(5000);
            defaultTextAnimation.setInterpolator(new AccelerateInterpolator());
            defaultTextAnimation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    txtToast.setVisibility(View.GONE);
                }
            });
        }

        public void hideHSW() {
            txtHSW.setVisibility(View.GONE);
        }

        public void showToast(String msg) {

            // A null message hides any toast at once, without the fade.
            if (msg == null)
                txtToast.setVisibility(View.GONE);
            else {

                txtToast.setText(msg);
                txtToast.setVisibility(View.VISIBLE);
                // Alpha is reset to 1 so that a new toast starts fully opaque even if an earlier
                // one was partway through fading.
                txtToast.setAlpha(1.0f);
                txtToast.setAnimation(defaultTextAnimation);
                txtToast.startAnimation(defaultTextAnimation);
            }
        }
    }

    /**
     * Gives empty start and repeat callbacks, so the listener above only has to implement
     * onAnimationEnd.
     */
    abstract class EndAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
