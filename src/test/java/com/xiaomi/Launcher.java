/*
 * Runs the app or its provider inside Robolectric as a single JUnit test, picking between them by
 * the mode system property. Each result goes to stdout as one line with a [start] prefix. The app
 * path drains the services that startup began before it reports, and it then checks request
 * interception on a second screen. The provider path reads the rows, sends one click and reads the
 * banner again to show the click's effect.
 */
package com.xiaomi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;

import com.xiaomi.ecom.cache.WebResourceManager;
import com.xiaomi.ecom.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): Robolectric stands for the phone. Mode "app" launches
 * ui.MainActivity (the launcher intent, or a VIEW intent for -Duri), runs the service intents the
 * app started while it shows, and prints what happened. Mode "provider" does the calling app's
 * part for content://ab.xiaomi.com. The normal test run skips this class.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Only log lines under these tags are echoed, and everything else in ShadowLog is dropped.
     */
    private static final List<String> LOG_TAGS = Arrays.asList("Analytics", "AliTradeSDK", "Kepler");

    @Test
    public void start() throws Exception {
        // Any mode other than provider, including no mode at all, runs the app.
        if ("provider".equals(System.getProperty("mode"))) {
            provider();
        } else {
            app();
        }
    }

    private void app() throws Exception {
        TestSupport.setUpPhone(System.getProperty("imei", TestSupport.DEVICE_ID));
        // The default empty uri selects the launcher intent, and any other value is parsed into a
        // VIEW intent.
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClass(TestSupport.app(), MainActivity.class);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Services run before the idle step, so the web resource update started by the application
        // has finished before its folder is printed.
        TestSupport.runStartedServices();
        // The condition never holds, so this only advances the main looper for one second of real
        // time.
        TestSupport.runUntil(() -> false, 1000);
        Activity activity = screen.get();
        print("loaded URL: " + TestSupport.loadedUrl(activity));
        // startedActivities consumes the recorded intents, so each started activity is listed
        // once.
        for (Intent started : TestSupport.startedActivities()) {
            print("started " + started.getComponent().getShortClassName() + " data=" + started.getData()
                    + " extras=" + extras(started));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (LOG_TAGS.contains(item.tag)) {
                print(item.tag + ": " + item.msg);
            }
        }
        print("finished: " + activity.isFinishing());
        WebResourceManager manager = WebResourceManager.getInstance(activity);
        File folder = manager.getCurrentFolder();
        print("web resources: version " + manager.getCurrentVersion() + " in " + folder);
        printFiles(folder, folder);
        // When the current version is "0", the interception check is skipped.
        if (!"0".equals(manager.getCurrentVersion())) {
            String script = "http://" + com.xiaomi.ecom.api.Api.AUTHORITY + "/static/project/js/app.js";
            // A fresh second screen is built, so its WebViewClient is asked after the resources
            // are already in place.
            Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebResourceResponse response = shadowOf(TestSupport.webView(second)).getWebViewClient()
                    .shouldInterceptRequest(TestSupport.webView(second), TestSupport.request(script));
            // A null response is printed as network. Otherwise the MIME type and the character
            // count of the body, decoded as UTF-8, are printed.
            print("intercepted " + script + ": " + (response == null ? "network" : response.getMimeType()
                    + ", " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).length() + " chars"));
        }
    }

    private void provider() {
        // Locale qualifiers default to zh-rCN, and ProviderTest shows that other locales get no
        // banner.
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", "zh-rCN"));
        TestSupport.setUpPhone(System.getProperty("imei", TestSupport.DEVICE_ID));
        if (Boolean.getBoolean("shop")) {
            TestSupport.addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("mishop://")), "shop.app");
        }
        ContentResolver resolver = TestSupport.app().getContentResolver();
        Uri root = Uri.parse("content://ab.xiaomi.com");
        // Projections are comma-separated property values, and their order sets the column order
        // of the printed rows.
        String[] banner = System.getProperty("projection", "id,text,summary,priority,icon,url,style,action").split(",");
        String[] device = System.getProperty("deviceProjection",
                "micare_expiry_time,micare_link,after_sale_link,trade_in_link").split(",");
        printRows("banner", TestSupport.query(resolver, root, banner));
        printRows("device page", TestSupport.query(resolver, Uri.withAppendedPath(root, "device"), device));
        Bundle click = new Bundle();
        click.putString("id", System.getProperty("click", "id_more"));
        // The click goes through TestSupport.call, so the provider receives the authority argument
        // as it would on a phone.
        TestSupport.call(root.getAuthority(), "click", click);
        print("clicked " + click.getString("id"));
        printRows("banner", TestSupport.query(resolver, root, banner));
    }

    private static void printRows(String what, Cursor cursor) {
        if (cursor == null) {
            print(what + ": no row");
            return;
        }
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(what + ":");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
            }
            print(row.toString());
        }
        cursor.close();
    }

    private static void printFiles(File root, File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        // Sorting keeps the listing order stable whatever order the file system returns.
        Arrays.sort(files);
        for (File child : files) {
            if (child.isDirectory()) {
                printFiles(root, child);
            } else {
                print("  " + root.toURI().relativize(child.toURI()) + " (" + child.length() + " bytes)");
            }
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras prints as {}. Otherwise the key=value pairs are separated by
        // spaces, and the trailing space is trimmed before the closing brace.
        if (extras == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : extras.keySet()) {
            text.append(key).append('=').append(extras.get(key)).append(' ');
        }
        return text.toString().trim() + "}";
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}
