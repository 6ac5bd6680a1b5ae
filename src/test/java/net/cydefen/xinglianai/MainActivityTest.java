package net.cydefen.xinglianai;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RenderedWebView.class, AppHost.PickerResult.class})
public class MainActivityTest {
    private static final String HOME = "https://site.example/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startScreenShowsTheSiteEntryRegistrationAndActions() {
        ViewGroup root = (ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        View backdrop = root.getChildAt(0);
        assertTrue(ReflectionHelpers.<Boolean>getField(backdrop, "moving"));
        assertEquals("XinglianAI", text(R.id.selector_title));
        assertNotNull(activity.<ImageView>findViewById(R.id.selector_logo).getDrawable());
        for (int id : new int[] {R.id.xinglian_entry, R.id.xinglian_registration, R.id.about_button,
                R.id.check_updates_button}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("注册 XinglianAI 账号", activity.findViewById(R.id.register_button).getContentDescription());
        // 320dp wide by default: 52dp narrower.
        assertEquals(268, activity.findViewById(R.id.site_list).getWidth());
        controller.pause();
        assertFalse(ReflectionHelpers.<Boolean>getField(backdrop, "moving"));
    }

    @Test
    @Config(qualifiers = "w1000dp")
    public void siteListIsCappedAt460dp() {
        assertEquals(460, activity.findViewById(R.id.site_list).getWidth());
    }

    @Test
    public void entryCardOpensTheSiteUnderTheOverlayUntilContentShows() {
        WebView web = open();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.findViewById(R.id.xinglian_entry).isShown());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals("XinglianAI", text(R.id.status_title));
        assertEquals(activity.getString(R.string.loading), text(R.id.status_message));
        assertTrue(activity.findViewById(R.id.loading_indicator).isShown());
        showPage(web);
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) content().getBackground()).getColor());
    }

    @Test
    public void registerButtonOpensRegistrationAndTheBrowserButtonOpensItOutside() {
        activity.findViewById(R.id.register_button).performClick();
        String url = HOME + "register?aff=AFFILIATE_CODE";
        assertEquals(url, shadowOf(web()).getLastLoadedUrl());
        activity.findViewById(R.id.browser_button).performClick();
        assertView(shadowOf(activity).getNextStartedActivity(), url);
    }

    @Test
    public void loadFailuresShowErrorsAndRetryStartsOverFromTheEntry() {
        WebView first = open();
        client(first).onReceivedError(first, request(HOME, true),
                error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "net::ERR_SSL_PROTOCOL_ERROR"));
        shadowOf(getMainLooper()).idle();
        assertError(R.string.secure_connection_failed);
        activity.findViewById(R.id.retry_button).performClick();
        WebView second = web();
        assertNotSame(first, second);
        assertEquals(HOME, shadowOf(second).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.loading), text(R.id.status_message));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertError(R.string.timed_out);
    }

    @Test
    public void deadRendererShowsUnavailableAndRetryReturnsToTheVisitedPage() {
        WebView web = open();
        showPage(web);
        client(web).doUpdateVisitedHistory(web, HOME + "chat/1", false);
        assertTrue(client(web).onRenderProcessGone(web, null));
        assertError(R.string.unavailable);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(HOME + "chat/1", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void linksOutsideTheSiteDownloadsAndPickedFilesGoThroughOtherApps() {
        WebView web = open();
        assertFalse(client(web).shouldOverrideUrlLoading(web, request(HOME + "docs", true)));
        assertTrue(client(web).shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        assertView(shadowOf(activity).getNextStartedActivity(), "https://other.example/");
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "file.zip", "", "", "", 1);
        assertView(shadowOf(activity).getNextStartedActivity(), HOME + "file.zip");

        Uri[][] picked = new Uri[1][];
        pick(web, uris -> picked[0] = uris);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        Uri file = Uri.parse("content://documents/1");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);
    }

    @Test
    public void withoutAnAppToTakeThemLinksAndThePickerShowToasts() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView web = open();
        assertTrue(client(web).shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        assertEquals(activity.getString(R.string.no_handler), ShadowToast.getTextOfLatestToast());
        boolean[] answered = new boolean[1];
        pick(web, uris -> answered[0] = uris == null);
        assertTrue(answered[0]);
        assertEquals(activity.getString(R.string.no_picker), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInTheSiteThenToTheStartScreenThenLeaves() {
        WebView web = open();
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.xinglian_entry).isShown());
        assertNull(web());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backToEntryBarHidesWhileTheKeyboardIsUpAndReturnsToTheStartScreen() {
        open();
        View bar = activity.findViewById(R.id.switch_button);
        assertEquals(activity.getString(R.string.back_to_entry), ((TextView) bar).getText());
        View root = activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switch_divider).getVisibility());
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        assertTrue(activity.findViewById(R.id.xinglian_entry).isShown());
        assertNull(web());
    }

    @Test
    public void recreationReopensTheSiteAtTheSavedUrlAndTheStartScreenStays() {
        activity = controller.recreate().get();
        assertTrue(activity.findViewById(R.id.xinglian_entry).isShown());
        assertNull(web());
        WebView web = open();
        client(web).doUpdateVisitedHistory(web, HOME + "chat/2", false);
        activity = controller.recreate().get();
        assertEquals(HOME + "chat/2", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void recreationAfterAPageWasShownRestoresTheWebViewState() {
        WebView web = open();
        // Only the WebView's own history knows this page; no visited-URL report came.
        shadowOf(web).pushEntryToHistory(HOME + "chat/3");
        showPage(web);
        activity = controller.recreate().get();
        assertEquals(HOME + "chat/3", web().getUrl());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // Retry after the restored page keeps it, because a page was shown before.
        client(web()).onRenderProcessGone(web(), null);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(HOME + "chat/3", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void siteKeepsOnlyHttpsUrlsOnItsOwnHostAndPort() {
        WebView web = open();
        WebViewClient client = client(web);
        for (String inside : new String[] {"https://SITE.example:443/a", HOME + "b?c=d"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(web, request(inside, true)));
        }
        for (String outside : new String[] {"http://site.example/", "https://user@site.example/",
                "https://site.example:8443/", "https://site.example.evil/", "https://evil.example/site.example"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(web, request(outside, true)));
        }
        // Subframes load wherever they point; the older overload routes everything.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.example/"));
    }

    @Test
    public void onlyHttpsMailtoAndTelLeaveTheApp() {
        for (String leaves : new String[] {"HTTPS://other.example/", "mailto:team@site.example", "tel:+8610123"}) {
            activity.openExternal(Uri.parse(leaves));
            assertView(shadowOf(activity).getNextStartedActivity(), leaves);
        }
        for (String stays : new String[] {"http://other.example/", "intent://x#Intent;end", "javascript:alert(1)",
                "file:///sdcard/a"}) {
            ShadowToast.reset();
            activity.openExternal(Uri.parse(stays));
            assertNull(stays, shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.no_handler), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void callbacksOfAReplacedNavigationAreDropped() {
        WebView web = open();
        client(web).onPageFinished(web, HOME);
        ValueCallback<String> stale = shadowOf(web).getLastEvaluatedJavascriptCallback();
        client(web).onReceivedError(web, request(HOME, true), error(WebViewClient.ERROR_CONNECT, "net::ERR_FAILED"));
        client(web).onPageStarted(web, HOME + "next", null);
        stale.onReceiveValue("true");
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(activity.getString(R.string.loading), text(R.id.status_message));
        // An aborted load is a replaced one, not a failure.
        client(web).onReceivedError(web, request(HOME, true), error(WebViewClient.ERROR_UNKNOWN, "net::ERR_ABORTED"));
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.loading), text(R.id.status_message));
    }

    @Test
    public void pickerResultsOtherThanContentUrisAreDropped() {
        WebView web = open();
        Uri[][] picked = {{Uri.EMPTY}};
        pick(web, uris -> picked[0] = uris);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///data/data/other/secret")));
        assertNull(picked[0]);
    }

    private WebView open() {
        activity.findViewById(R.id.xinglian_entry).performClick();
        return web();
    }

    private ViewGroup content() {
        return activity.findViewById(R.id.web_content);
    }

    private WebView web() {
        View first = content().getChildAt(0);
        return first instanceof WebView ? (WebView) first : null;
    }

    private View overlay() {
        return content().getChildAt(content().getChildCount() - 1);
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private void showPage(WebView web) {
        client(web).onPageFinished(web, web.getUrl());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }

    private void pick(WebView web, ValueCallback<Uri[]> callback) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    private void assertError(int message) {
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(activity.getString(message), text(R.id.status_message));
        assertFalse(activity.findViewById(R.id.loading_indicator).isShown());
        assertTrue(activity.findViewById(R.id.retry_button).isShown());
        assertTrue(activity.findViewById(R.id.browser_button).isShown());
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
