/*
 * Checks under Robolectric that the offline web package is installed when the main activity
 * starts, is served through the web view's client, is left untouched when the version has not
 * changed, and is not recorded when its download never verifies. Each test starts from a phone
 * prepared by TestSupport and resets the process afterwards, so manager state and broadcasts do
 * not carry over between tests. Small helpers count update broadcasts, rerun the check-and-update
 * command and call the intercept hook directly.
 */
package com.xiaomi.ecom;

import static com.xiaomi.TestSupport.app;
import static com.xiaomi.TestSupport.request;
import static com.xiaomi.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xiaomi.TestSupport;
import com.xiaomi.ecom.cache.WebResourceManager;
import com.xiaomi.ecom.cache.WebResourceService;
import com.xiaomi.ecom.ui.MainActivity;
import com.xiaomi.ecom.util.FileUtil;
import com.xiaomi.marketing.FileStorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Offline web resources, installed at app start and served to the hybrid view. */
@RunWith(RobolectricTestRunner.class)
public class WebResourceTest {
    /**
     * Stub site whose files every installed copy is compared with; the expected version "3"
     * matches this folder's name.
     */
    private static final File SITE = new File("stubs/site/3");

    @Before
    public void setUp() {
        TestSupport.setUpPhone(TestSupport.DEVICE_ID);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetProcess();
    }

    private static WebResourceManager manager() {
        return WebResourceManager.getInstance(app());
    }

    /**
     * Counts every ACTION_UPDATED broadcast the application has sent since setup, so one install
     * gives 1 and a later same-version check must leave it at 1.
     */
    private static long updates() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> WebResourceService.ACTION_UPDATED.equals(intent.getAction())).count();
    }

    /**
     * Queues the check-and-update command and then runs started services at once, so the check has
     * finished before the caller asserts.
     */
    private static void checkAgain() {
        app().startService(new Intent(app(), WebResourceService.class)
                .putExtra(WebResourceService.EXTRA_COMMAND, WebResourceService.COMMAND_CHECK_AND_UPDATE));
        TestSupport.runStartedServices();
    }

    @Test
    public void appStartInstallsPackageAndVisibleScreenReloads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity only starts the service; running it here performs the install that
        // the next assertions inspect.
        TestSupport.runStartedServices();

        assertEquals("3", manager().getCurrentVersion());
        File folder = manager().getCurrentFolder();
        assertEquals(new File(app().getFilesDir(), "web_res_cache/3"), folder);
        for (String name : new String[]{"index.html", "js/app.js", "css/app.css"}) {
            assertArrayEquals(Files.readAllBytes(new File(SITE, name).toPath()),
                    Files.readAllBytes(new File(folder, name).toPath()));
        }
        // Three top-level entries: index.html plus the js and css folders, so nothing beyond the
        // site was unpacked.
        assertEquals(3, folder.list().length);
        assertEquals(1, updates());
        // One reload shows the on-screen view was refreshed exactly once after the update
        // broadcast.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void installedPackageServesOwnSiteAndRelativeResources() throws Exception {
        // The install runs before the activity exists, so the view starts with the package already
        // in place.
        TestSupport.runStartedServices();
        // Placed in the files dir; from web_res_cache/3, two levels up is that dir, which is what
        // the ../../ URL below aims at.
        File secret = new File(app().getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        WebView view = webView(Robolectric.buildActivity(MainActivity.class).setup().get());

        WebResourceResponse script = intercept(view, "http://m.ecom.example/static/project/js/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertArrayEquals(Files.readAllBytes(new File(SITE, "js/app.js").toPath()), script.getData().readAllBytes());
        // A path-only URL is served too, and the .css file gets a CSS MIME type.
        assertEquals("text/css", intercept(view, "/static/project/css/app.css").getMimeType());

        // A null response means the view falls back to the network: traversal out of the folder, a
        // missing file and a foreign host are all refused.
        assertNull(intercept(view, "http://m.ecom.example/static/project/../../secret.txt"));
        assertNull(intercept(view, "http://m.ecom.example/static/project/js/missing.js"));
        assertNull(intercept(view, "http://other.example/static/project/js/app.js"));
    }

    private static WebResourceResponse intercept(WebView view, String url) {
        // Calls the installed client's hook directly with a request built by TestSupport.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
    }

    @Test
    public void sameVersionDownloadsNothingAndSendsNoBroadcast() throws Exception {
        TestSupport.runStartedServices();
        File script = new File(manager().getCurrentFolder(), "js/app.js");
        // A recognisable timestamp; if the check rewrote the file, lastModified would change.
        script.setLastModified(1000L);

        checkAgain();
        assertEquals(1, updates());
        assertEquals(1000L, script.lastModified());
        assertEquals(3, manager().getCurrentFolder().list().length);
    }

    @Test
    public void packageThatNeverMatchesItsSha1IsTriedThreeTimesAndNotRecorded() throws Exception {
        // Drops the service queued at app start, so nothing has been installed yet and the version
        // stays "0".
        shadowOf(app()).clearStartedServices();
        String exloc;
        // Reads the version descriptor from the stub server to find the package's store location.
        try (InputStream in = new URL("http://m.ecom.example/res/version").openStream()) {
            exloc = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
        }
        // With the package hidden in the store every download fails verification; the finally
        // block restores it even if the check throws.
        assertTrue(FileStorageUtils.removeFile(exloc, "stub-web-res-password"));
        try {
            checkAgain();
        } finally {
            FileStorageUtils.recoverFile(exloc, "stub-web-res-password");
        }
        // The service logs one retry line per failed verification, so three lines show the retry
        // limit was reached.
        assertEquals(3, TestSupport.logs("WebResourceService").stream()
                .filter(line -> line.startsWith("下载校验错误重试第")).count());
        assertEquals("0", manager().getCurrentVersion());
        assertEquals(0, updates());
        // No files are left behind in the version-3 cache folder after the failed attempts.
        assertEquals(0, manager().buildCacheFolder("3").list().length);
    }

    @Test
    public void unzipKeepsFolders() throws Exception {
        File zip = new File(app().getCacheDir(), "p.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("empty/"));
            out.putNextEntry(new ZipEntry("a/b/c.txt"));
            out.write("c".getBytes(StandardCharsets.UTF_8));
        }
        File dest = new File(app().getCacheDir(), "out");
        FileUtil.unzip(zip.getPath(), dest.getPath());
        assertTrue(new File(dest, "empty").isDirectory());
        assertEquals("c", new String(Files.readAllBytes(new File(dest, "a/b/c.txt").toPath()), StandardCharsets.UTF_8));

        // deleteContents empties the folder but keeps it, so list() returns an empty array rather
        // than null.
        FileUtil.deleteContents(dest);
        assertEquals(0, dest.list().length);
    }
}
