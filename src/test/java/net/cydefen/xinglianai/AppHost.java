package net.cydefen.xinglianai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the tests need of the host: waiting on the main looper, and stand-ins for the WebView
 * provider's parts that Robolectric leaves empty (a drawn frame, a picker's result).
 */
final class AppHost {
    private AppHost() {
    }

    /** Runs the main looper until the condition holds, while worker threads answer; fails after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Stands in for the renderer: the next frame is always ready at once. */
    @Implements(WebView.class)
    public static final class RenderedWebView extends ShadowWebView {
        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            callback.onComplete(requestId);
        }
    }

    /** Stands in for the WebView provider's parser of a picker's result: the picked URI, if any. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static final class PickerResult {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            return result == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }
}
