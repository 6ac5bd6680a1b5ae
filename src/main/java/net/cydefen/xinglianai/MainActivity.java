/*
 * Shows a start screen for one site and, once the user opens it, shows that site in a WebView
 * under a status overlay that stays up until the page has visible content. Each load increments
 * the navigation counter. Timeouts, content polls and error reports carry that counter as a token
 * and drop out if it has moved on, so only the latest navigation can change the screen. Links
 * outside the site, downloads and file picks go to other apps, and links inside it stay in the
 * WebView. The selected site, URL and WebView state survive recreation through the saved-instance
 * bundle. A nested view draws the animated backdrop behind both screens.
 */
package net.cydefen.xinglianai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    /**
     * Counted from each showLoading; if no content is detected by then, the overlay switches to
     * the timed-out error with a retry button.
     */
    private static final long LOAD_TIMEOUT_MS = 15_000;
    private static final int PICK_FILE = 1;
    /**
     * Evaluates to true when an #app element exists and has child elements. Without #app, it is
     * true when the body has finished loading and holds non-blank text or an img, svg, video or
     * canvas element.
     */
    private static final String HAS_PAGE_CONTENT =
            "(function(){var app=document.getElementById('app');if(app)return app.childElementCount>0;" +
            "var body=document.body;return !!body && document.readyState!=='loading' && " +
            "(!!body.innerText.trim() || !!body.querySelector('img,svg,video,canvas'));})()";

    /**
     * Main-looper handler that holds the timeout, the 300 ms content polls and the queued error
     * reports; stopWaiting and showLoading clear all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeOut = () -> showError(R.string.timed_out);

    /**
     * True between onResume and onPause; backdrops only animate while it is set.
     */
    private boolean active;
    /**
     * Set by applyMinimumVersion; while true the entry and registration rows are hidden.
     */
    private boolean updateRequired;
    /**
     * True while the overlay waits for the current navigation to show content; a timeout, error,
     * successful check or destroyWebView clears it.
     */
    private boolean waitingForPage;
    /**
     * Keeps onPageCommitVisible and onPageFinished from starting two polling loops for the same
     * navigation.
     */
    private boolean checkingPage;
    /**
     * Once true, retry and the browser button keep the visited URL instead of going back to the
     * entry URL.
     */
    private boolean pageWasShown;
    private boolean registrationEntry;
    /**
     * Navigation token, bumped by every showLoading; async callbacks compare against it and stop
     * if it changed.
     */
    private int navigation;
    /**
     * Null while the start screen is shown; rememberSiteUrl and route both depend on it being set.
     */
    private Site selectedSite;
    /**
     * Only ever holds a URL the selected site contains, because rememberSiteUrl filters every
     * update.
     */
    private String currentUrl;

    private View selector;
    private View siteScreen;
    private FrameLayout content;
    private View status;
    private SpaceBackdrop selectorBackdrop;
    private SpaceBackdrop statusBackdrop;
    private TextView message;
    private View spinner;
    private View retry;
    private WebView web;
    /**
     * Pending WebView file-chooser callback; it must be answered exactly once, either with the
     * result or with null.
     */
    private ValueCallback<Uri[]> fileCallback;
    private AppInfo appInfo;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        var root = new FrameLayout(this);
        root.setBackgroundResource(R.color.shell_background);
        selectorBackdrop = addBackdrop(root);
        selector = getLayoutInflater().inflate(R.layout.site_selector, root, false);
        root.addView(selector);
        bindSite(Site.XINGLIAN, R.id.xinglian_entry, R.id.xinglian_registration);
        // Must run before any openSite call, including the restore at the end of onCreate, because
        // openSite goes through appInfo.
        configureStandaloneSelector(Site.XINGLIAN);
        View siteList = selector.findViewById(R.id.site_list);
        // Keeps the site list 52dp narrower than the selector, capped at 460dp and never negative;
        // e.g. 720px wide at density 2 gives min(720-104, 920) = 616px.
        selector.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int width = Math.max(0, Math.min(r - l - dp(52), dp(460)));
            var params = siteList.getLayoutParams();
            // Only reassigns the params on a real change, since setLayoutParams requests another
            // layout and would otherwise loop.
            if (params.width != width) {
                params.width = width;
                siteList.setLayoutParams(params);
            }
        });

        siteScreen = getLayoutInflater().inflate(R.layout.site_screen, root, false);
        root.addView(siteScreen);
        siteScreen.setVisibility(View.GONE);
        var switchButton = siteScreen.<TextView>findViewById(R.id.switch_button);
        switchButton.setText(R.string.back_to_entry);
        View switchDivider = siteScreen.findViewById(R.id.switch_divider);
        switchButton.setOnClickListener(v -> showSelector());
        content = siteScreen.findViewById(R.id.web_content);

        var overlay = new FrameLayout(this);
        overlay.setBackgroundResource(R.color.shell_background);
        statusBackdrop = addBackdrop(overlay);
        overlay.addView(getLayoutInflater().inflate(R.layout.page_status, overlay, false));
        // The overlay is the only child of content for now; startPage later inserts each WebView
        // at index 0 beneath it.
        content.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status = overlay;
        status.setClickable(true); // Keep a stopped loading layer from passing clicks through.
        message = status.findViewById(R.id.status_message);
        spinner = status.findViewById(R.id.loading_indicator);
        retry = status.findViewById(R.id.retry_button);
        retry.setOnClickListener(v -> {
            destroyWebView();
            // Until a page has been shown, start over from the entry URL.
            if (!pageWasShown) currentUrl = selectedSite.entryUrl(registrationEntry);
            startPage(null);
        });
        // A registration entry opens the current URL, which starts as the registration link. A
        // regular entry opens the home page until a page has been shown.
        status.findViewById(R.id.browser_button).setOnClickListener(v ->
                openExternal(Uri.parse(registrationEntry || pageWasShown ? currentUrl : selectedSite.home)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw behind the system bars and move only content that must stay visible.
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // Posted so the controller is read after the root is attached. Passing 0 with both
            // light-bar masks clears those flags, giving light system-bar icons over the dark
            // shell.
            root.post(() -> {
                WindowInsetsController controller = root.getWindowInsetsController();
                if (controller != null) controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            });
            // The IME is part of the padding, so the web content shrinks above the keyboard
            // instead of being covered by it.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                // While the keyboard is up, the back-to-entry bar and its divider are hidden to
                // leave room for the page.
                int visibility = insets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE;
                switchButton.setVisibility(visibility);
                switchDivider.setVisibility(visibility);
                // Consumed here, so child views never apply the same insets a second time.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);

        if (state != null) {
            String name = state.getString("selectedSite");
            // An unknown name simply leaves the start screen showing.
            for (var site : Site.values()) {
                if (site.name().equals(name)) {
                    openSite(site, state.getBoolean("registrationEntry"), state);
                    return;
                }
            }
        }
    }

    private void configureStandaloneSelector(Site standaloneSite) {
        // appInfo receives the selector's update-result and announcement views and reports back
        // through applyMinimumVersion and openExternal.
        appInfo = new AppInfo(this, getString(standaloneSite.name), standaloneSite.home, standaloneSite.icon,
                selector.findViewById(R.id.update_result), selector.findViewById(R.id.announcement_card));
        selector.findViewById(R.id.about_actions).setVisibility(View.VISIBLE);
        selector.findViewById(R.id.about_button).setOnClickListener(v -> appInfo.showAbout());
        selector.findViewById(R.id.check_updates_button).setOnClickListener(v -> appInfo.checkForUpdates());
        selector.<ImageView>findViewById(R.id.selector_logo).setImageResource(standaloneSite.icon);
        selector.<TextView>findViewById(R.id.selector_title).setText(standaloneSite.name);
        updateStandaloneAccess();
    }

    /**
     * Animated space scene that draws the bitmap with a slow drift, then a pulsing haze, an orbit
     * ring with moving arcs, drifting stars and a spinning wireframe globe. Geometry is computed
     * in onSizeChanged and time comes from startedAt.
     */
    private static final class SpaceBackdrop extends ImageView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF orbit = new RectF();
        private final RectF globeRing = new RectF();
        private final Path meridian = new Path();
        private final float density = getResources().getDisplayMetrics().density;
        private float centerX;
        private float centerY;
        private float globeX;
        private float globeRadius;
        private long startedAt;
        private boolean moving;
        private RadialGradient haze;
        private RadialGradient globeLight;

        SpaceBackdrop(Activity context) {
            super(context);
        }

        /**
         * Starting motion resets startedAt, so each run begins at time zero. Stopping freezes
         * onDraw at the time-zero pose rather than the last frame.
         */
        void setMoving(boolean moving) {
            if (this.moving == moving) return;
            this.moving = moving;
            if (moving) startedAt = SystemClock.elapsedRealtime();
            invalidate();
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A zero-sized view skips setup, leaves haze null, and makes onDraw stop after the
            // bitmap.
            if (width == 0 || height == 0) return;
            // E.g. 1080x2000 gives center (874.8, 320) and radius min(583.2, 640) = 583.2, so the
            // orbit oval spans about 461 by 216 pixels on each side of the center.
            centerX = width * 0.81f;
            centerY = height * 0.16f;
            float radius = Math.min(width * 0.54f, height * 0.32f);
            haze = new RadialGradient(centerX, centerY, radius,
                    new int[] {0xA83D8DFF, 0x66594EE3, 0x004B62EB},
                    new float[] {0f, 0.38f, 1f}, Shader.TileMode.CLAMP);
            orbit.set(centerX - radius * .79f, centerY - radius * .37f,
                    centerX + radius * .79f, centerY + radius * .37f);
            globeX = width * .75f;
            // Globe radius is 11% of the smaller side, capped at 46dp; at density 3 on 1080x2000
            // that is min(138, 118.8) = 118.8px. The ring is 24% wider.
            globeRadius = Math.min(46.0f * density, Math.min(width * .11f, height * .11f));
            globeRing.set(globeX - globeRadius * 1.24f, centerY - globeRadius * 1.24f,
                    globeX + globeRadius * 1.24f, centerY + globeRadius * 1.24f);
            globeLight = new RadialGradient(globeX - globeRadius * .48f, centerY - globeRadius * .53f,
                    globeRadius * 1.82f, new int[] {0xFC88E9FF, 0xE3317DBE, 0xFC120F40},
                    new float[] {0f, 0.43f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override protected void onDraw(Canvas canvas) {
            float seconds = moving ? (SystemClock.elapsedRealtime() - startedAt) / 1000f : 0f;
            canvas.save();
            // Drifts the bitmap up to 7dp sideways and 8dp vertically. The 8% enlargement around
            // the center keeps the drifting image covering the view's edges.
            canvas.translate((float) Math.sin(seconds * .75f) * 7f * density,
                    (float) Math.sin(seconds * .57f) * 8f * density);
            canvas.scale(1.08f, 1.08f, getWidth() * .5f, getHeight() * .5f);
            super.onDraw(canvas);
            canvas.restore();
            if (haze == null) return;

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(haze);
            // Haze alpha pulses between 195 and 251, staying inside the 0..255 range.
            paint.setAlpha(223 + (int) (Math.sin(seconds * 1.35) * 28));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(null);

            canvas.save();
            canvas.rotate(-24f, centerX, centerY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(density);
            paint.setColor(0x555EBCFF);
            canvas.drawOval(orbit, paint);
            // The bright arc sweeps 68 degrees per second around the orbit. The second colored arc
            // runs 172 degrees behind it, and the whole orbit is tilted -24 degrees about the haze
            // center.
            float phase = (198f + seconds * 68f) % 360f;
            paint.setStrokeWidth(5f * density);
            paint.setColor(0x3956A6FF);
            canvas.drawArc(orbit, phase, 42f, false, paint);
            paint.setStrokeWidth(1.6f * density);
            paint.setColor(0xFFC2EFFF);
            canvas.drawArc(orbit, phase + 7f, 35f, false, paint);
            paint.setColor(0xC09581FF);
            canvas.drawArc(orbit, phase + 172f, 27f, false, paint);
            canvas.restore();

            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 26; i++) {
                // Stepping by 0.618 spreads the 26 stars across the width without clustering. The
                // vertical term keeps each star between 2% and 44% of the height, rising and
                // wrapping over time.
                float x = ((i * 0.618f + seconds * 0.018f) % 1f) * getWidth();
                float y = (0.44f -
                        ((i * 0.173f + seconds * 0.022f) % 0.42f)) * getHeight();
                // Every third star is larger and brighter.
                paint.setColor(i % 3 == 0 ? 0xC7AACBFF : 0x795CCFFF);
                canvas.drawCircle(x, y, (i % 3 == 0 ? 1.45f : .75f) * density, paint);
            }
            drawGlobe(canvas, seconds);
            // Redraws about every 33 ms only while moving; a still backdrop draws once.
            if (moving) postInvalidateDelayed(33);
        }

        private void drawGlobe(Canvas canvas, float seconds) {
            canvas.save();
            // This outer save bobs the globe and its ring up and down by 4dp; it is restored at
            // the very end.
            canvas.translate(0f, (float) Math.sin(seconds * 1.5f) * 4f * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setShader(globeLight);
            canvas.drawCircle(globeX, centerY, globeRadius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(.85f * density);
            paint.setColor(0xB88FDFFF);
            canvas.drawCircle(globeX, centerY, globeRadius, paint);

            canvas.save();
            canvas.rotate(-19f, globeX, centerY);
            paint.setColor(0x868EC9FA);
            // Five latitude lines at -0.56..0.56 of the radius, each shortened as on a sphere;
            // e.g. at 0.56 the half-width is sqrt(1-0.3136) ≈ 0.83 of the radius. Only the lower
            // half of each flat ellipse is drawn, so they read as the front side.
            for (int i = -2; i <= 2; i++) {
                float lat = i * 0.28f;
                float rx = globeRadius * (float) Math.sqrt(1.0f - lat * lat);
                float y = centerY + globeRadius * lat;
                canvas.drawArc(globeX - rx, y - 0.18f * rx, globeX + rx,
                        y + 0.18f * rx, 0f, 180f, false, paint);
            }
            paint.setColor(0xAAACF1FF);
            // Eight meridians spaced 45 degrees apart rotate at 0.8 rad/s. Those with a
            // non-positive cosine are on the back and skipped, and a negative sine draws a front
            // meridian left of center.
            for (int i = 0; i < 8; i++) {
                double angle = seconds * 0.8 + Math.PI * i / 4.0;
                if (Math.cos(angle) <= 0) continue;
                float width = globeRadius * (float) Math.sin(angle);
                meridian.reset();
                meridian.moveTo(globeX, centerY - globeRadius);
                // Sixteen segments from the north pole to the south pole, bulging sideways by
                // width at the equator.
                for (int step = 1; step <= 16; step++) {
                    double latitude = Math.PI * (-0.5 + step / 16.0);
                    meridian.lineTo(globeX + width * (float) Math.cos(latitude),
                            centerY + globeRadius * (float) Math.sin(latitude));
                }
                canvas.drawPath(meridian, paint);
            }
            // Ends the -19 degree tilt before the ring arcs, which spin 75 degrees per second
            // untilted but still bob with the globe.
            canvas.restore();
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(0xD1AE97FF);
            float spin = seconds * 75f;
            canvas.drawArc(globeRing, (spin + 35f) % 360f, 70f, false, paint);
            paint.setColor(0xD2B8F5FF);
            canvas.drawArc(globeRing, (spin + 199f) % 360f, 36f, false, paint);
            canvas.restore();
        }
    }

    /**
     * Added before the other children, so it sits at the back. The SRC_ATOP filter darkens only
     * the bitmap's own pixels.
     */
    private SpaceBackdrop addBackdrop(FrameLayout root) {
        var backdrop = new SpaceBackdrop(this);
        backdrop.setImageResource(R.drawable.scifi_backdrop);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setColorFilter(0x44050916, PorterDuff.Mode.SRC_ATOP);
        backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(backdrop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return backdrop;
    }

    /**
     * The selector backdrop is hidden once a site is open. The status backdrop animates only while
     * the activity is active and the overlay is up.
     */
    private void updateBackdropMotion() {
        boolean entry = selectedSite == null;
        selectorBackdrop.setVisibility(entry ? View.VISIBLE : View.GONE);
        selectorBackdrop.setMoving(active && entry);
        statusBackdrop.setMoving(active && !entry && status.getVisibility() == View.VISIBLE);
    }

    private void bindSite(Site site, int entry, int registration) {
        selector.findViewById(entry).setOnClickListener(v -> openSite(site, false, null));
        View row = selector.findViewById(registration);
        var button = row.<View>findViewById(R.id.register_button);
        button.setContentDescription(getString(R.string.register_site, getString(site.name)));
        button.setOnClickListener(v -> openSite(site, true, null));
    }

    /**
     * Opening is handed to appInfo.openWhenSupported as a callback; nothing here runs until that
     * method calls it.
     */
    private void openSite(Site site, boolean registration, Bundle state) {
        appInfo.openWhenSupported(() -> openSiteNow(site, registration, state));
    }

    /**
     * selectedSite is set before rememberSiteUrl, which rejects every URL while it is null.
     */
    private void openSiteNow(Site site, boolean registration, Bundle state) {
        selectedSite = site;
        registrationEntry = registration;
        currentUrl = site.entryUrl(registration);
        pageWasShown = false;
        // Only a bundle marked with version 2 is used. Otherwise state is dropped, so startPage
        // loads the entry URL fresh.
        if (state != null && state.getInt("siteStateVersion") == 2) {
            rememberSiteUrl(state.getString("currentUrl"));
            pageWasShown = state.getBoolean("pageWasShown");
        } else {
            state = null;
        }
        status.<ImageView>findViewById(R.id.status_logo).setImageResource(site.icon);
        status.<TextView>findViewById(R.id.status_title).setText(site.name);
        selector.setVisibility(View.GONE);
        siteScreen.setVisibility(View.VISIBLE);
        startPage(state);
    }

    /**
     * A non-null minimum version blocks access. Turning a block off also hides the update result
     * that was left showing.
     */
    void applyMinimumVersion(String latestVersion, String minimumVersion) {
        boolean blocked = minimumVersion != null;
        boolean previous = updateRequired;
        updateRequired = blocked;
        updateStandaloneAccess();
        View notice = selector.findViewById(R.id.mandatory_update);
        notice.setVisibility(blocked ? View.VISIBLE : View.GONE);
        if (blocked) {
            notice.<TextView>findViewById(R.id.mandatory_update_message).setText(
                    getString(R.string.mandatory_update_message, latestVersion, minimumVersion));
            // The site must not stay reachable behind the mandatory update choice.
            if (selectedSite != null) showSelector();
        } else if (previous) selector.findViewById(R.id.update_result).setVisibility(View.GONE);
    }

    private void updateStandaloneAccess() {
        selector.findViewById(R.id.xinglian_entry).setVisibility(
                updateRequired ? View.GONE : View.VISIBLE);
        selector.findViewById(R.id.xinglian_registration).setVisibility(
                updateRequired ? View.GONE : View.VISIBLE);
    }

    /**
     * The WebView is torn down before selectedSite is cleared, so no callback from it can act on a
     * half-reset screen.
     */
    private void showSelector() {
        destroyWebView();
        selectedSite = null;
        currentUrl = null;
        siteScreen.setVisibility(View.GONE);
        selector.setVisibility(View.VISIBLE);
        updateBackdropMotion();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The new WebView sits under the status overlay, which stays visible in loading state until
     * the content check succeeds.
     */
    private void startPage(Bundle state) {
        try {
            web = new WebView(this);
        } catch (RuntimeException e) {
            showError(R.string.unavailable);
            return;
        }
        content.addView(web, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        configureWebView();
        showLoading();
        // restoreState returns null when it cannot restore, so the saved currentUrl is loaded
        // instead.
        if (state == null || web.restoreState(state) == null) web.loadUrl(currentUrl);
        else rememberSiteUrl(web.getUrl());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are routed; subframes and subresources outside the
                // site still load.
                return view == web && request.isForMainFrame() && route(view, request.getUrl());
            }
            @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This older overload has no frame information, so every URL it receives is
                // routed.
                return view == web && route(view, Uri.parse(url));
            }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                if (view == web) rememberSiteUrl(url);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view != web) return;
                rememberSiteUrl(url);
                // After a page has been shown the overlay is gone, so later in-page navigations
                // don't bring the loading screen back. While it is up, each new page restarts the
                // token and the timeout.
                if (status.getVisibility() == View.VISIBLE) showLoading();
            }
            @Override public void onPageCommitVisible(WebView view, String url) {
                // No view check is needed here, because isWaitingFor inside startContentCheck
                // rejects views other than web.
                startContentCheck(view);
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (view == web) startContentCheck(view);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Aborted loads are skipped, since they come from navigations that were cancelled
                // or replaced, not from failures.
                if (request.isForMainFrame() && !"net::ERR_ABORTED".contentEquals(error.getDescription()))
                    reportInitialLoadFailure(view, error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                            ? R.string.secure_connection_failed : R.string.unavailable);
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) reportInitialLoadFailure(view, R.string.unavailable);
            }
            // Returning true keeps the app process alive after the renderer dies; the dead WebView
            // is discarded and retry builds a new one.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == web) {
                    destroyWebView();
                    showError(R.string.unavailable);
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // Any earlier request still pending is answered with null first, because each
                // callback must be completed once.
                cancelFilePicker();
                fileCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), PICK_FILE);
                } catch (ActivityNotFoundException ignored) {
                    cancelFilePicker();
                    Toast.makeText(MainActivity.this, R.string.no_picker, Toast.LENGTH_SHORT).show();
                }
                // Returning true means this class will deliver the result, or null, through
                // fileCallback.
                return true;
            }
        });
        // Downloads never run inside the app; the URL goes through openExternal with its scheme
        // checks.
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) ->
                openExternal(Uri.parse(url)));
    }

    private void showLoading() {
        // A new token makes every pending callback from the previous navigation drop out.
        navigation++;
        waitingForPage = true;
        checkingPage = false;
        // Clears the old timeout, content polls and queued errors before arming a fresh 15 s
        // timeout.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeOut, LOAD_TIMEOUT_MS);
        renderStatus(R.string.loading, true);
    }

    private void startContentCheck(WebView view) {
        if (isWaitingFor(view, navigation) && !checkingPage) {
            checkingPage = true;
            checkPageContent(view, navigation);
        }
    }

    /**
     * Polls every 300 ms until the script reports content, the token changes, or the timeout
     * fires. Each step checks the token again because the JavaScript result arrives later.
     */
    private void checkPageContent(WebView view, int token) {
        if (!isWaitingFor(view, token)) return;
        view.evaluateJavascript(HAS_PAGE_CONTENT, result -> {
            if (!isWaitingFor(view, token)) return;
            if ("true".equals(result)) {
                // Waits until a frame with the detected content is ready to draw, so the overlay
                // is removed without flashing a blank page.
                view.postVisualStateCallback(token, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long ignored) {
                        if (!isWaitingFor(view, token)) return;
                        stopWaiting();
                        pageWasShown = true;
                        status.setVisibility(View.GONE);
                        // Content turns white once the overlay goes, so gaps in the page no longer
                        // show the shell's background color.
                        content.setBackgroundColor(Color.WHITE);
                        updateBackdropMotion();
                        view.setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                    }
                });
            } else handler.postDelayed(() -> checkPageContent(view, token), 300);
        });
    }

    private boolean isWaitingFor(WebView view, int token) {
        return waitingForPage && view == web && token == navigation;
    }

    private void stopWaiting() {
        waitingForPage = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void reportInitialLoadFailure(WebView view, int messageRes) {
        // Errors after the page is shown, or when no load is awaited, are ignored and the WebView
        // shows them itself.
        if (view != web || !waitingForPage) return;
        int token = navigation;
        // Show the error only if the same navigation is still waiting when the handler runs.
        handler.post(() -> {
            if (isWaitingFor(view, token)) showError(messageRes);
        });
    }

    /**
     * stopWaiting runs first so a late content check or timeout can't replace the error.
     */
    private void showError(int messageRes) {
        stopWaiting();
        renderStatus(messageRes, false);
    }

    private void renderStatus(int messageRes, boolean loading) {
        status.setVisibility(View.VISIBLE);
        message.setText(messageRes);
        spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        retry.setVisibility(loading ? View.GONE : View.VISIBLE);
        // Hide the covered WebView from accessibility services.
        if (web != null) web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        updateBackdropMotion();
    }

    private void rememberSiteUrl(String url) {
        // URLs outside the selected site are ignored, so retry and saved state only ever point
        // inside the site.
        if (url != null && selectedSite != null && selectedSite.contains(Uri.parse(url)))
            currentUrl = url;
    }

    /**
     * Returning false lets the WebView load URLs inside the site; anything else is canceled and
     * handed to another app.
     */
    private boolean route(WebView view, Uri uri) {
        if (selectedSite != null && selectedSite.contains(uri)) return false;
        openExternal(uri);
        return true;
    }

    void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        // Only https, mailto and tel leave the app; other schemes such as http or intent URLs, and
        // a missing handler, produce a toast.
        if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)
                || "tel".equalsIgnoreCase(scheme)) {
            try {
                var intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        Toast.makeText(this, R.string.no_handler, Toast.LENGTH_SHORT).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The install permission screen returns here too.
        if (request == AppInfo.INSTALL_PERMISSION && appInfo != null) {
            appInfo.onInstallPermissionReturned();
            return;
        }
        // The callback is detached before it is answered, so cancelFilePicker can't answer it a
        // second time.
        if (request != PICK_FILE || fileCallback == null) return;
        var callback = fileCallback;
        fileCallback = null;
        // parseResult gives null for a canceled pick, which the WebView reads as no file chosen.
        var uris = WebChromeClient.FileChooserParams.parseResult(result, data);
        // Pass nothing on unless every result is a content URI.
        if (uris != null)
            for (var uri : uris)
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    uris = null;
                    break;
                }
        callback.onReceiveValue(uris);
    }

    private void cancelFilePicker() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is saved from the start screen, so a recreated activity shows the start screen
        // again.
        if (selectedSite == null) return;
        state.putString("selectedSite", selectedSite.name());
        // Version marker read by openSiteNow; a bundle without it is treated as having no site
        // state.
        state.putInt("siteStateVersion", 2);
        state.putBoolean("registrationEntry", registrationEntry);
        state.putString("currentUrl", currentUrl);
        state.putBoolean("pageWasShown", pageWasShown);
        // WebView state is saved only while the page is shown.
        if (web != null && status.getVisibility() == View.GONE) web.saveState(state);
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            // With the overlay up, the back navigation gets a fresh token and timeout before it
            // starts.
            if (status.getVisibility() == View.VISIBLE) showLoading();
            web.goBack();
        } else if (selectedSite != null) showSelector();
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        updateBackdropMotion();
    }

    @Override protected void onStart() {
        super.onStart();
        // appInfo is always set after onCreate, so these calls run on every start.
        if (appInfo != null) {
            appInfo.onForeground();
            appInfo.refreshStartupPolicy();
        }
    }

    @Override protected void onStop() {
        if (appInfo != null) appInfo.onBackground();
        super.onStop();
    }

    @Override protected void onPause() {
        active = false;
        updateBackdropMotion();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (appInfo != null) appInfo.close();
        destroyWebView();
        super.onDestroy();
    }

    /**
     * Clears the waiting state and the pending file callback even when no WebView exists. web is
     * set to null before destroy, so callbacks that still arrive fail their view checks.
     */
    private void destroyWebView() {
        stopWaiting();
        cancelFilePicker();
        if (web == null) return;
        var view = web;
        web = null;
        content.removeView(view);
        view.destroy();
    }

    private enum Site {
        XINGLIAN("https://site.example/", R.string.app_name, R.drawable.launcher_icon);

        final String home;
        final String homeHost;
        final int name, icon;

        Site(String home, int name, int icon) {
            this.home = home;
            this.homeHost = Uri.parse(home).getHost();
            this.name = name;
            this.icon = icon;
        }

        String entryUrl(boolean registration) {
            if (!registration) return home;
            // Entry for registration: home with a register path segment and the aff query
            // parameter added.
            return Uri.parse(home).buildUpon().appendPath("register")
                    .appendQueryParameter("aff", "AFFILIATE_CODE").build().toString();
        }

        /**
         * Accepts only https URLs whose host matches home's host ignoring case, with no user info
         * and the default or 443 port. So https on port 443 passes, while http, user@host, or port
         * 8443 go to openExternal.
         */
        boolean contains(Uri uri) {
            return "https".equalsIgnoreCase(uri.getScheme()) && homeHost.equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        }
    }
}
