package net.cydefen.xinglianai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String PACKAGE = "net.cydefen.xinglianai";

    private Path folder;
    private HttpsServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("updates");
        Files.createDirectories(folder.resolve("apk"));
        server = UpdateServer.start(folder);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aboutSheetShowsTheAppAndOpensItsWebsite() throws Exception {
        launch();
        activity.findViewById(R.id.about_button).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("XinglianAI", about.<TextView>findViewById(R.id.about_title).getText().toString());
        assertEquals("版本 1.0.0", about.<TextView>findViewById(R.id.about_version).getText().toString());
        assertNotNull(about.<ImageView>findViewById(R.id.about_site_icon).getDrawable());
        about.findViewById(R.id.about_website).performClick();
        assertEquals("https://site.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void checkForUpdatesSaysUpToDateOrInstallsTheVerifiedNewerVersion() throws Exception {
        publish(release("1.0.0", "1.0.0", apk("1.0.0")));
        launch();
        activity.findViewById(R.id.check_updates_button).performClick();
        AppHost.await(() -> text(R.id.update_title).equals("已是最新版本"));
        assertFalse(activity.findViewById(R.id.update_action).isShown());

        publish(release("1.1.0", "1.0.0", apk("1.1.0")));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.findViewById(R.id.check_updates_button).performClick();
        AppHost.await(() -> activity.findViewById(R.id.update_action).isShown());
        assertEquals("发现新版本 1.1.0", text(R.id.update_title));
        activity.findViewById(R.id.update_action).performClick();
        AppHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(100, activity.<ProgressBar>findViewById(R.id.update_progress).getProgress());
        assertInstaller(shadowOf(activity).getNextStartedActivity(), apk("1.1.0"));
    }

    @Test
    public void theInstallWaitsForTheForegroundAndForThePermission() throws Exception {
        publish(release("1.1.0", "1.0.0", apk("1.1.0")));
        launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.findViewById(R.id.check_updates_button).performClick();
        AppHost.await(() -> activity.findViewById(R.id.update_action).isShown());
        activity.findViewById(R.id.update_action).performClick();
        controller.pause().stop();
        AppHost.await(() -> text(R.id.update_title).equals("下载完成"));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        controller.restart().resume();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertInstaller(shadowOf(activity).getNextStartedActivity(), apk("1.1.0"));
    }

    @Test
    public void aWrongChecksumOrAFailedReadIsShownAndNothingIsInstalled() throws Exception {
        publish(release("1.1.0", "1.0.0", apk("1.1.0")).put("sha256", sha256(apk("other"))));
        launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.findViewById(R.id.check_updates_button).performClick();
        AppHost.await(() -> activity.findViewById(R.id.update_action).isShown());
        activity.findViewById(R.id.update_action).performClick();
        AppHost.await(() -> text(R.id.update_message).equals("安装包校验失败，已删除。"));
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "verified-updates").list());

        Files.delete(folder.resolve("update.json"));
        activity.findViewById(R.id.check_updates_button).performClick();
        AppHost.await(() -> text(R.id.update_title).equals("检查更新失败"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startupPolicyShowsTheAnnouncementAndBlocksVersionsBelowTheMinimum() throws Exception {
        publish(release("1.1.0", "1.1.0", apk("1.1.0")).put("announcement", "今晚维护"));
        launch();
        // Opened before the answer comes; the block closes it.
        activity.findViewById(R.id.xinglian_entry).performClick();
        assertTrue(activity.findViewById(R.id.web_content).isShown());
        AppHost.await(() -> activity.findViewById(R.id.mandatory_update).isShown());
        assertFalse(activity.findViewById(R.id.web_content).isShown());
        assertEquals("今晚维护", text(R.id.announcement_text));
        assertTrue(activity.findViewById(R.id.announcement_card).isShown());
        assertFalse(activity.findViewById(R.id.xinglian_entry).isShown());
        assertFalse(activity.findViewById(R.id.xinglian_registration).isShown());
        assertEquals(activity.getString(R.string.mandatory_update_message, "1.1.0", "1.1.0"),
                text(R.id.mandatory_update_message));
        assertTrue(activity.findViewById(R.id.update_action).isShown());
        activity.findViewById(R.id.xinglian_entry).performClick();
        assertFalse(activity.findViewById(R.id.web_content).isShown());
    }

    @Test
    public void aLaterAnswerThatLiftsTheBlockBringsTheRowsBack() throws Exception {
        publish(release("1.1.0", "1.1.0", apk("1.1.0")));
        launch();
        AppHost.await(() -> activity.findViewById(R.id.mandatory_update).isShown());
        publish(release("1.1.0", "1.0.0", apk("1.1.0")));
        controller.pause().stop().restart().resume();
        AppHost.await(() -> activity.findViewById(R.id.xinglian_entry).isShown());
        assertTrue(activity.findViewById(R.id.xinglian_registration).isShown());
        assertFalse(activity.findViewById(R.id.mandatory_update).isShown());
        assertFalse(activity.findViewById(R.id.update_result).isShown());
        activity.findViewById(R.id.xinglian_entry).performClick();
        assertTrue(activity.findViewById(R.id.web_content).isShown());
    }

    @Test
    public void updateProviderServesAPreparedFileReadOnly() throws Exception {
        launch();
        Uri uri = prepared(apk("1.1.0"));
        ContentResolver resolver = activity.getContentResolver();
        assertEquals(UpdateApkProvider.MIME, resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("update.apk", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(apk("1.1.0").length, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(apk("1.1.0"), input.readAllBytes());
        }
    }

    @Test
    public void updateProviderRefusesOtherModesOtherNamesAndEveryWrite() throws Exception {
        launch();
        Uri uri = prepared(apk("1.1.0"));
        ContentResolver resolver = activity.getContentResolver();
        for (String mode : new String[] {"w", "rw", "rwt"}) {
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
        }
        for (String path : new String[] {"other.apk", "update-1.apk.bak", uri.getLastPathSegment() + "/x"}) {
            Uri other = uri.buildUpon().path(path).build();
            assertThrows(path, FileNotFoundException.class, () -> resolver.openInputStream(other));
            try (Cursor cursor = resolver.query(other, null, null, null, null)) {
                assertEquals(0, cursor.getCount());
            }
        }
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void manifestsThatDoNotDescribeAReleaseOfThisPackageAreRefused() throws Exception {
        publish(release("1.1.0", "1.0.0", apk("1.1.0")));
        assertEquals("1.1.0", CloudflareUpdates.latest(PACKAGE, "1.0.0", "arm64-v8a").version);
        Object[][] faults = {{"schema", 2}, {"packageName", "net.other.app"},
                {"apkUrl", "https://elsewhere.example/apk/XinglianAI-1.1.0.apk"}, {"minimumVersion", "1.2.0"}};
        for (Object[] fault : faults) {
            publish(release("1.1.0", "1.0.0", apk("1.1.0")).put((String) fault[0], fault[1]));
            assertThrows(fault[0].toString(), IOException.class,
                    () -> CloudflareUpdates.latest(PACKAGE, "1.0.0", "arm64-v8a"));
        }
    }

    @Test
    public void overlongAnnouncementsAreDroppedAndRedirectsRefused() throws Exception {
        publish(release("1.1.0", "1.0.0", apk("1.1.0")).put("announcement", "告".repeat(500)));
        assertEquals("告".repeat(500), CloudflareUpdates.announcement("1.0.0"));
        publish(release("1.1.0", "1.0.0", apk("1.1.0")).put("announcement", "告".repeat(501)));
        assertEquals("", CloudflareUpdates.announcement("1.0.0"));

        Files.copy(folder.resolve("update.json"), folder.resolve("moved.json"));
        server.createContext("/update.json", exchange -> {
            exchange.getResponseHeaders().add("Location", CloudflareUpdates.ORIGIN + "/moved.json");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        assertThrows(IOException.class, () -> CloudflareUpdates.minimumVersion("1.0.0"));
    }

    @Test
    public void versionsCompareGroupByGroupAsNumbers() {
        assertTrue(CloudflareUpdates.compareVersions("1.10", "1.9") > 0);
        assertTrue(CloudflareUpdates.compareVersions("1.0.0", "1.0.0.1") < 0);
        assertEquals(0, CloudflareUpdates.compareVersions("1.2", "1.2.0"));
        for (String invalid : new String[] {"1", "1.0-beta", "1.123456", null}) {
            assertThrows(String.valueOf(invalid), IllegalArgumentException.class,
                    () -> CloudflareUpdates.compareVersions(invalid, "1.0"));
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private Uri prepared(byte[] content) throws IOException {
        File file = UpdateApkProvider.prepareFile(activity);
        Files.write(file.toPath(), content);
        return UpdateApkProvider.uriFor(activity, file);
    }

    private void assertInstaller(Intent intent, byte[] apk) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UpdateApkProvider.MIME, intent.getType());
        assertEquals(PACKAGE + ".updates", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    private JSONObject release(String version, String minimum, byte[] apk) throws Exception {
        String name = "XinglianAI-" + version + ".apk";
        Files.write(folder.resolve("apk").resolve(name), apk);
        return new JSONObject().put("schema", 1).put("packageName", PACKAGE).put("version", version)
                .put("versionCode", 2).put("minimumVersion", minimum)
                .put("apkUrl", "https://updates.example/apk/" + name).put("sha256", sha256(apk));
    }

    private void publish(JSONObject manifest) throws IOException {
        Files.writeString(folder.resolve("update.json"), manifest.toString());
    }

    private static byte[] apk(String version) {
        return ("package " + version).repeat(4000).getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
        return hex.toString();
    }
}
