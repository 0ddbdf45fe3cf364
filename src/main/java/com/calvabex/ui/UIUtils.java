/*
 * Static helpers for view appearance and behaviour. Most of them tint views or build drawables
 * from the app colour that AppConfig returns, reading it again on each call. Snackbars use that
 * colour for their background and choose black or white text through isColorDark. Other helpers
 * measure the screen and status bar, run show and hide animations, and add a clear button to
 * EditTexts that also wipes matching user preferences. Several methods catch and print exceptions
 * rather than passing them to the caller.
 */
package com.calvabex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

public class UIUtils {
    /**
     * Text sizes are percentages. From MIN_FONT_SIZE to MAX_FONT_SIZE in FONT_SIZE_STEP steps
     * gives six sizes: 80, 100, 120, 140, 160 and 180.
     */
    public static final int FONT_SIZE_STEP = 20;    // percentage
    public static final int MAX_FONT_SIZE = 180;    // percentage
    public static final int MIN_FONT_SIZE = 80;        // percentage

    public static void paintBanner(ImageView imageView, View view) {
        try {

            imageView.setImageResource(R.drawable.pub_logo);
            view.setBackgroundColor(Color.WHITE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enabled icons get a dark grey tint and disabled ones a light grey tint. SRC_ATOP keeps the
     * icon's own transparency, so only its opaque pixels change colour.
     */
    public static void updateImageButton(ImageView imageView, int resource, boolean enabled) {
        try {

            imageView.setImageResource(resource);
            if (enabled)
                imageView.setColorFilter(0xFF444444, android.graphics.PorterDuff.Mode.SRC_ATOP);

            else {
                imageView.setColorFilter(0xFFAAAAAA, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ratio is a percentage of normal text size, so 120 shows text at 120%.
     */
    public static void setWebViewTextSize(WebSettings webSettings, int newRatio) {
        try {
            webSettings.setTextZoom(newRatio);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the system "status_bar_height" dimension when it exists. Otherwise it falls back to the
     * top of the visible display frame, which needs mContext to be an Activity and its window laid
     * out, or the result is 0 or a ClassCastException.
     */
    public static int getStatusBarHeight(Context mContext) {
        int height = 0;
        int resId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            height = mContext.getResources().getDimensionPixelSize(resId);
        } else {
            Rect r = new Rect();
            Window w = ((Activity) mContext).getWindow();
            w.getDecorView().getWindowVisibleDisplayFrame(r);
            height = r.top;
        }

        return height;
    }

    /**
     * A touch to the right of the right-hand drawable's left edge clears the text. With width 500,
     * right padding 16 and a 48-pixel icon, touches with x above 436 count. Returning true
     * consumes the touch; returning false leaves normal editing in place.
     */
    public static void setEditTextClearButtonListener(final EditText editText) {
        try {
            editText.setOnTouchListener((View v, MotionEvent event) -> {
                    EditText edit = (EditText) v;
                    // getCompoundDrawables orders drawables left, top, right, bottom, so index 2
                    // is the right one.
                    final int DRAWABLE_RIGHT = 2;

                    Drawable drawable = edit.getCompoundDrawables()[DRAWABLE_RIGHT];
                    if (drawable != null && event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - drawable.getIntrinsicWidth()) {
                        edit.setText("");

                        try {
                            // Tags "name", "phone" and "email" are matched case-insensitively, and
                            // each clears its stored preference too. A tag that is not a String
                            // throws ClassCastException, which is caught below.
                            String tag = (String) editText.getTag();
                            if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("name"))
                                UserPrefs.setUserName("");
                            else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("phone"))
                                UserPrefs.setUserPhone("");
                            else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("email"))
                                UserPrefs.setUserEmail("");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return true;
                    }

                    return false;
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int getScreenHeight(Activity activity) {
        int screenHeight = 0;

        // On API 31 and above the height is the maximum window bounds for the activity's display.
        // Older versions use the default display's heightPixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Context displayContext = activity.createWindowContext(activity.getDisplay(),
                    WindowManager.LayoutParams.TYPE_APPLICATION, null);
            WindowManager wm = displayContext.getSystemService(WindowManager.class);

            WindowMetrics metrics = wm.getMaximumWindowMetrics();
            Rect rect = metrics.getBounds();
            screenHeight = rect.height();
        } else {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screenHeight = outMetrics.heightPixels;
        }


        return screenHeight;
    }

    public static boolean isKindleFire() {
        return (Build.MANUFACTURER.equalsIgnoreCase("Amazon"));
    }

    public static boolean isLandscape() {
        // Reads the application context's configuration, not that of any one activity.
        Configuration config = MFApp.getContext().getResources().getConfiguration();
        return Configuration.ORIENTATION_LANDSCAPE == config.orientation;
    }

    public static void launchSectionFront(Activity activity) {
        Log.d("", "launchSectionFront()");
        Intent sectionIntent = new Intent(activity, SectionFrontActivity.class);
        // CLEAR_TOP removes the activities above an existing SectionFrontActivity in its task, so
        // the user returns to that instance rather than stacking a new one on top.
        sectionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(sectionIntent);
    }


    /**
     * Only the first matching branch runs, so the order matters. SwitchCompat is a Button and a
     * TextView, Button is a TextView, and SeekBar is a ProgressBar. Each subclass must therefore
     * be tested before its parent.
     */
    public static void setAppColor(View view) {
        int appColorScheme = AppConfig.getAppColorScheme();

        if (view instanceof SwitchCompat) {
            SwitchCompat switchCompat = (SwitchCompat) view;

            // ColorStateList uses the first row that matches, so unchecked switches are light grey
            // and checked ones use the app colour.
            int states[][] = {
                    {-android.R.attr.state_checked},
                    {android.R.attr.state_checked}
            };

            int thumbColors[] = {
                    Color.LTGRAY,
                    appColorScheme
            };

            int thumbTrackColors[] = {
                    Color.LTGRAY,
                    appColorScheme
            };

            ColorStateList thumbStates = new ColorStateList(states, thumbColors);
            ColorStateList trackStates = new ColorStateList(states, thumbTrackColors);

            switchCompat.setThumbTintList(thumbStates);
            switchCompat.setTrackTintList(trackStates);
        } else if (view instanceof Button) {
            view.setBackgroundColor(appColorScheme);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(appColorScheme);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(appColorScheme);
        } else if (view instanceof SeekBar) {
            // A colour of 0 leaves the seek bar untouched. A progress bar in the same case falls
            // back to the default app colour resource instead.
            if (appColorScheme == 0)
                return;

            SeekBar seekBar = (SeekBar) view;
            seekBar.getProgressDrawable().setColorFilter(appColorScheme, PorterDuff.Mode.SRC_ATOP);
            seekBar.getThumb().setColorFilter(appColorScheme, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof ProgressBar) {
            if (appColorScheme == 0)
                ((ProgressBar) view).setIndeterminateTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(MFApp.getContext(), R.color.app_default_color)));
            else
                ((ProgressBar) view).setIndeterminateTintList(
                        ColorStateList.valueOf(appColorScheme));
        }
    }

    public static void setAppColorStateList(View view) {
        int appColorScheme = AppConfig.getAppColorScheme();
        // Alpha 170 of 255 is about 67% opacity, so 0xFF1E88E5 becomes 0xAA1E88E5.
        int translucentColor = ColorUtils.setAlphaComponent(appColorScheme, 170);

        // Buttons fall here too as TextViews and always get the translucent colour. Image views
        // and linear layouts get light grey normally and the translucent colour while pressed.
        if (view instanceof TextView) {
            ColorStateList tintList = ColorStateList.valueOf(translucentColor);
            view.setBackgroundTintList(tintList);
        } else if (view instanceof ImageView || view instanceof LinearLayout) {
            int states[][] = {
                    {-android.R.attr.state_pressed},
                    {android.R.attr.state_pressed}
            };

            int colorStateList[] = {
                    Color.LTGRAY,
                    translucentColor
            };

            ColorStateList thumbStates = new ColorStateList(states, colorStateList);
            view.setBackgroundTintList(thumbStates);

        }
    }

    /**
     * Enabled buttons are tinted with the app colour and disabled ones white. The drawable is then
     * set as the button's remote indicator.
     */
    public static void setAppColor(Context mContext, MediaRouteButton button, boolean enabled) {
        Drawable buttonDrawable = getMediaRouteButtonDrawable(mContext);
        if (enabled) {
            DrawableCompat.setTint(buttonDrawable, AppConfig.getAppColorScheme());
        } else {
            DrawableCompat.setTint(buttonDrawable, ContextCompat.getColor(mContext, android.R.color.white));
        }

        button.setRemoteIndicatorDrawable(buttonDrawable);
    }

    public static Drawable getMediaRouteButtonDrawable(Context context) {
        // The drawable is resolved from the MediaRouter theme's button style. The TypedArray is
        // recycled only after the drawable has been read from it.
        ContextThemeWrapper context2 = new ContextThemeWrapper(context, R.style.Theme_MediaRouter);
        TypedArray a = context2.obtainStyledAttributes(null,
                R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        a.recycle();
        return drawable;
    }

    public static boolean isColorDark(int color) {
        // Weights red, green and blue by perceived brightness and ignores alpha. Pure red gives 1
        // − 0.299 = 0.701, so it counts as dark. Grey 128 gives about 0.498, so it counts as
        // light, and white gives 0.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) { // It's a light color
            return false;
        } else { // It's a dark color
            return true;
        }
    }

    /**
     * Converts to HSL and multiplies only the luminance, so a factor above 1 lightens and below 1
     * darkens. Luminance 0.4 with factor 1.5 becomes 0.6, and pure black stays black.
     */
    public static int getLightColor(int color, float factor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // Scale the luminance by the given factor
        float newLuminance = hsl[2] > 0.0f ? hsl[2] * factor : hsl[2];

        hsl[2] = newLuminance;

        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Only the pressed state has a drawable, shown in the app colour at alpha 100 of 255. Every
     * other state draws nothing.
     */
    public StateListDrawable getDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.setAlpha(100);
        ColorDrawable red = new ColorDrawable(AppConfig.getAppColorScheme());
        drawable.addState(new int[]{android.R.attr.state_pressed}, red);

        return drawable;
    }

    public static StateListDrawable getSelectorDrawable(Context context) {
        // The pressed shape has a dark grey fill with a 1-pixel white stroke. The unpressed shape
        // is black with a 6-pixel white stroke.
        GradientDrawable pressedShape = new GradientDrawable();
        pressedShape.setShape(GradientDrawable.OVAL);
        pressedShape.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
        pressedShape.setColor(Color.DKGRAY);
        pressedShape.setStroke(1, Color.WHITE);

        GradientDrawable unpressedShape = new GradientDrawable();
        unpressedShape.setShape(GradientDrawable.OVAL);
        unpressedShape.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
        unpressedShape.setColor(Color.BLACK);
        unpressedShape.setStroke(6, Color.WHITE);

        StateListDrawable drawable = new StateListDrawable();
        /*
         * For exact same item you must to put above corresponding ones. I mean
		 * you must to check render order by codes/xml
		 */

        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        // WILD_CARD matches every state, so it has to come after the pressed entry or the pressed
        // shape would never show.
        drawable.addState(StateSet.WILD_CARD, unpressedShape);
        return drawable;
    }

    /**
     * Expects a StateListDrawable background whose first two children are GradientDrawables, like
     * the one getSelectorDrawable builds. Both get a 2-pixel stroke in the app colour; any other
     * background throws ClassCastException.
     */
    public static void setStroke(ImageButton imageButton) {
        StateListDrawable sd = (StateListDrawable) imageButton.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sd.getConstantState();
        Drawable[] childer = dcs.getChildren();
        for (Drawable d : childer) {
            if (d != null) {
                GradientDrawable gd = (GradientDrawable) childer[0];
                gd.setStroke(2, AppConfig.getAppColorScheme());

                gd = (GradientDrawable) childer[1];
                gd.setStroke(2, AppConfig.getAppColorScheme());
            }
        }
    }

    public static boolean canShowWeatherWidgetOnSectionFront(Context context) {
        // Non-phones always show the widget. Phones show it only when their density is not low,
        // medium or high, so xhdpi and denser screens qualify.
        if (!MFApp.isPhone())
            return true;

        boolean showWeatherWidget = true;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                showWeatherWidget = false;
                break;
        }

        return showWeatherWidget;
    }

    public static Snackbar showSnackbarWithDismissActionWithNumberOfLines(View view, String message, int numberOfLines) {
        // Indefinite duration with a line cap. For example, 3 lets a long message wrap to three
        // lines.
        return showSnackbar(view, message, Snackbar.LENGTH_INDEFINITE, numberOfLines);
    }

    public static Snackbar showSnackbarWithDismissAction(View view, String message) {
        return showSnackbar(view, message, Snackbar.LENGTH_INDEFINITE, 0);
    }

    public static Snackbar showSnackbarWithAutoDismiss(View view, String message) {
        return showSnackbar(view, message, Snackbar.LENGTH_SHORT, 0);
    }

    /**
     * The background is the app colour at alpha 238, about 93% opacity. Text and the action are
     * black on light app colours and white on dark ones.
     */
    private static Snackbar showSnackbar(View view, String message, int duration, int numberOfLines) {
        int alpha = 238;
        int statusBarColor = ColorUtils.setAlphaComponent(AppConfig.getAppColorScheme(), alpha);
        int textColor = Color.WHITE;
        if (!isColorDark(AppConfig.getAppColorScheme())) {
            textColor = Color.BLACK;
        }

        Snackbar snackbar = Snackbar.make(view, message, duration);
        // An indefinite snackbar would never close by itself, so only those get a "dismiss"
        // action.
        if (duration == Snackbar.LENGTH_INDEFINITE) {
            snackbar.setAction("dismiss", (View v) -> snackbar.dismiss());
            snackbar.setActionTextColor(textColor);
        }

        // With 0 the library's default maximum line count is kept.
        if (numberOfLines > 0) {
            snackbar.setTextMaxLines(numberOfLines);
        }
        snackbar.setTextColor(textColor);

        snackbar.setBackgroundTint(statusBarColor);
        snackbar.show();
        return snackbar;
    }

    public static void hideViewWithScaleDownAnimation(final View view, int durationInMs) {
        // A duration of 0 or less keeps the one defined in the animation resource. The view
        // becomes GONE only when the animation ends, so it keeps its layout space while shrinking.
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_down_hide);
        if (durationInMs > 0) {
            animation.setDuration(durationInMs);
        }
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void showViewWithSlideUpAnimation(final View view) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_up_show);
        // A view that is not shown is not drawn, and its animation would never run or end.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void getAnimation() {
        Animation a = new TranslateAnimation(
                0.0f, 0.0f,  // fromXDelta, toXDelta
                100, 0.0f);  // fromYDelta, toYDelta
    }
}
