/*
 * Builds an app-update prompt entirely in code: a borderless window holding a scrollable card
 * whose header shows the launcher icon, the title and an optional version line. Callers then add
 * rows in order: setMessage, then setActions, and optionally showDownloadProgress for the download
 * phase. setAccentColor styles only the primary button and progress bar that already exist, so it
 * must run after those calls. Both updateProgress overloads need showDownloadProgress to have run
 * first, because downloadStatus and downloadProgress stay null until then.
 */
package com.ralnolin.flowline;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

final class AppUpdateDialog extends Dialog {
    private static final int SURFACE = 0xffffffff;
    private static final int INK = 0xff17211b;
    private static final int MUTED = 0xff4d5d53;
    private static final int BORDER = 0xffdce2dc;

    private final LinearLayout card;
    private final LinearLayout header;
    /**
     * Set by setActions; null until it runs, which setAccentColor checks for.
     */
    private Button primaryButton;
    /**
     * Set together with downloadStatus by showDownloadProgress; setAccentColor treats a non-null
     * bar as meaning both exist.
     */
    private ProgressBar downloadProgress;
    private TextView downloadStatus;

    AppUpdateDialog(Activity activity, String title, String version) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(title);
        setCanceledOnTouchOutside(true);

        card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));

        ScrollView scroll = new ScrollView(getContext());
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(card, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        // The header is kept as a field so showDownloadProgress can later append the status text
        // to its end.
        header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.mipmap.ic_launcher);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        iconParams.setMarginEnd(dp(10));
        header.addView(icon, iconParams);

        LinearLayout heading = new LinearLayout(getContext());
        heading.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the heading whatever width the icon and any later status
        // view leave over.
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView titleView = text(title, 20, INK, true);
        ViewCompat.setAccessibilityHeading(titleView, true);
        heading.addView(titleView);
        // A null version leaves the heading with the title only.
        if (version != null) heading.addView(text("v" + version, 13, MUTED, false));

        Window window = getWindow();
        // The window itself is transparent so the card's rounded, bordered surface from
        // setAccentColor is the visible shape. Until that call the card has no background.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.46f);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void show() {
        super.show();
        // Width is applied after super.show(), each time the dialog is shown. With screenWidthDp
        // 320 it is min(360, 288) = 288dp; on a 600dp screen it is capped at 360dp.
        int widthDp = getContext().getResources().getConfiguration().screenWidthDp;
        int width = dp(Math.min(360, widthDp - 32));
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    void setMessage(String message) {
        addCardRow(text(message, 14, MUTED, false), 12);
    }

    void setActions(String positive, Runnable confirm) {
        LinearLayout actions = new LinearLayout(getContext());
        // This button only dismisses the dialog and runs nothing.
        Button later = action("稍后", false);
        later.setOnClickListener(view -> dismiss());
        actions.addView(later, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        primaryButton = action(positive, true);
        primaryButton.setOnClickListener(view -> {
            // The dialog is dismissed before confirm runs, so confirm can show another dialog, or
            // call showDownloadProgress on this one and show it again.
            dismiss();
            confirm.run();
        });
        // Weights 1 and 1.55 split the leftover row width, so the primary button takes about
        // 1.55/2.55, roughly 61%, after its 8dp start margin.
        LinearLayout.LayoutParams primary = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.55f);
        primary.setMarginStart(dp(8));
        actions.addView(primaryButton, primary);
        addCardRow(actions, 16);
    }

    void showDownloadProgress() {
        // Back presses and outside taps can no longer close the dialog once a download is shown.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        downloadStatus = text("", 20, INK, true);
        downloadStatus.setGravity(Gravity.END);
        LinearLayout.LayoutParams status = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        status.setMarginStart(dp(8));
        header.addView(downloadStatus, status);
        downloadProgress = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        downloadProgress.setContentDescription("下载进度");
        // The bar stays indeterminate until the first numeric updateProgress call.
        downloadProgress.setIndeterminate(true);
        addCardRow(downloadProgress, 14);
    }

    void setAccentColor(int accent) {
        card.setBackground(surface(SURFACE, 20, accent));
        // A contrast of at least 4.5 against white puts white text on the accent button. For
        // example, a black accent gives 21 and white text, while a white accent gives 1 and black
        // text.
        boolean light = ColorUtils.calculateContrast(Color.WHITE, accent) >= 4.5;
        if (primaryButton != null) {
            primaryButton.setTextColor(light ? Color.WHITE : Color.BLACK);
            styleButton(primaryButton, accent, Color.TRANSPARENT);
        }
        if (downloadProgress != null) {
            ColorStateList color = ColorStateList.valueOf(accent);
            downloadProgress.setProgressTintList(color);
            downloadProgress.setIndeterminateTintList(color);
            // The track is the accent blended 14% into white, so it reads as a pale version of the
            // same hue.
            int track = ColorUtils.blendARGB(Color.WHITE, accent, 0.14f);
            downloadProgress.setProgressBackgroundTintList(ColorStateList.valueOf(track));
            downloadStatus.setTextColor(light ? accent : INK);
        }
    }

    /**
     * The percent is shown as text and also used directly as progress, which fits the bar's
     * default maximum of 100. The bar leaves indeterminate mode here.
     */
    void updateProgress(int percent) {
        downloadStatus.setText(percent + "%");
        downloadProgress.setIndeterminate(false);
        downloadProgress.setProgress(percent);
    }

    /**
     * Only the status text changes; the bar keeps its current mode and value.
     */
    void updateProgress(String status) {
        downloadStatus.setText(status);
    }

    private void addCardRow(View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        card.addView(view, params);
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Button action(String value, boolean primary) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(14);
        button.setTextColor(INK);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        // Both minimums are set because TextView and View each keep their own minimum height;
        // zeroing both widths lets the weights alone set the size.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // A null animator removes the default press elevation change.
        button.setStateListAnimator(null);
        // The primary button gets its fill only in setAccentColor.
        if (!primary) styleButton(button, Color.WHITE, BORDER);
        return button;
    }

    private void styleButton(Button button, int fill, int stroke) {
        GradientDrawable background = surface(fill, 10, stroke);
        int padding = dp(8);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x22000000), background, null);
        button.setBackground(ripple);
        button.setPadding(padding, padding, padding, padding);
    }

    private GradientDrawable surface(int fill, int radiusDp, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radiusDp));
        // A transparent stroke is the signal for no border, which the primary button uses.
        if (stroke != Color.TRANSPARENT) background.setStroke(dp(1), stroke);
        return background;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. At density 2.75, 18dp gives 49.5, which rounds to
        // 50px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
