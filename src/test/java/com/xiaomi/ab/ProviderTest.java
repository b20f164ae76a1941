/*
 * Tests the banner and device-page provider through a Robolectric ContentResolver. Each test sets
 * up a zh-rCN phone first and resets the process afterwards. Helpers register a handler app, read
 * the first row of a cursor and send clicks the way the phone dispatches them. The cases cover
 * column order, link schemes that depend on installed handlers, slot changes after clicks,
 * concurrent projections, locale and IMEI gates, and cached answers in the ProviderData
 * preferences.
 */
package com.xiaomi.ab;

import static com.xiaomi.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.xiaomi.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen's banner, device page and click, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ProviderTest {
    private static final Uri ROOT = Uri.parse("content://ab.xiaomi.com");
    private static final Uri DEVICE = Uri.parse("content://ab.xiaomi.com/device");
    private static final String[] DEVICE_COLUMNS = {"micare_expiry_time", "micare_link", "after_sale_link", "trade_in_link"};

    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestSupport.setUpPhone(TestSupport.DEVICE_ID);
        resolver = app().getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting the singletons and the channel keeps process-wide state from carrying into the
        // next test.
        TestSupport.resetProcess();
    }

    private static void shopInstalled() {
        TestSupport.addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("mishop://")), "shop.app");
    }

    private static String[] row(Cursor cursor) {
        // Fails the test when the cursor has no rows, and reads only the first row before closing
        // the cursor.
        assertTrue(cursor.moveToFirst());
        String[] values = new String[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = cursor.getString(i);
        }
        cursor.close();
        return values;
    }

    private void click(String id) {
        Bundle extras = new Bundle();
        extras.putString("id", id);
        TestSupport.call("ab.xiaomi.com", "click", extras);
    }

    @Test
    public void bannerCarriesTheRecommendationInProjectionOrder() {
        // The unknown column is requested but dropped from the result, and the other columns keep
        // the requested order.
        Cursor cursor = TestSupport.query(resolver, ROOT, new String[]{"url", "id", "unknown", "priority", "icon", "text"});
        assertArrayEquals(new String[]{"url", "id", "priority", "icon", "text"}, cursor.getColumnNames());
        assertArrayEquals(new String[]{"https://care.shop.example/plan?imei=865312030012345", "id_micare", "90",
                String.valueOf(R.drawable.micare), "Care plan for your phone"}, row(cursor));

        // Once a handler is registered, the same recommendation comes back as a mishop link. This
        // query skips the retry helper.
        shopInstalled();
        assertArrayEquals(new String[]{"mishop://care/plan?imei=865312030012345"},
                row(resolver.query(ROOT, new String[]{"url"}, null, null, null)));
    }

    @Test
    public void devicePageCarriesExpiryAndShopLinks() {
        shopInstalled();
        assertArrayEquals(new String[]{"2027-08-01", "mishop://care/repair", "mishop://aftersale", "mishop://tradein"},
                row(TestSupport.query(resolver, DEVICE, DEVICE_COLUMNS)));
    }

    @Test
    public void emptyRepairEndTimeGivesNullExpiry() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // This IMEI's device data has an empty repair end time, so the expiry is null, and the
        // links stay https because no handler is registered.
        shadowOf(tm).setImei("865312030067890");
        assertArrayEquals(new String[]{null, "https://care.shop.example/buy", "https://care.shop.example/aftersale",
                "https://care.shop.example/tradein"}, row(TestSupport.query(resolver, DEVICE, DEVICE_COLUMNS)));
    }

    @Test
    public void clicksSwitchToTheClickedSlotAndThenStopTheBanner() {
        String[] projection = {"id", "priority", "icon", "text"};
        // The first slot is id_micare. A click on it moves the banner to id_more, and a click on
        // id_more leaves no banner at all.
        assertEquals("id_micare", row(TestSupport.query(resolver, ROOT, projection))[0]);

        click(MiShopSettingsNotificationProvider.id_micare);
        assertArrayEquals(new String[]{"id_more", "91", String.valueOf(R.drawable.micare_01), "More services"},
                row(TestSupport.query(resolver, ROOT, projection)));

        click(MiShopSettingsNotificationProvider.id_more);
        // The query runs without retry, so null here is the provider's answer and not a timeout.
        assertNull(resolver.query(ROOT, projection, null, null, null));
    }

    @Test
    public void concurrentQueriesKeepTheirOwnColumns() throws Exception {
        // A row is fetched first, with retry, because the threaded queries below do not handle a
        // null cursor.
        assertEquals("id_micare", row(TestSupport.query(resolver, ROOT, new String[]{"id"}))[0]);
        // Two threads query 300 times each with different projections, and a cursor carrying the
        // other thread's columns fails the comparison.
        ExecutorService callers = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> results = new ArrayList<>();
        for (String[] projection : new String[][]{{"id"}, {"text", "priority"}}) {
            results.add(callers.submit(() -> {
                for (int i = 0; i < 300; i++) {
                    Cursor cursor = resolver.query(ROOT, projection, null, null, null);
                    if (!Arrays.equals(projection, cursor.getColumnNames())) {
                        return false;
                    }
                    cursor.close();
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        callers.shutdown();
    }

    @Test
    public void noBannerOutsideZhCn() {
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertNull(TestSupport.query(resolver, ROOT, new String[]{"id"}));
    }

    @Test
    public void noImeiGivesNullWithoutARequest() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // With no IMEI, both URIs return null at once and each logs empty imei under ProviderData,
        // so exactly two such lines appear.
        shadowOf(tm).setImei(null);
        assertNull(resolver.query(ROOT, new String[]{"id"}, null, null, null));
        assertNull(resolver.query(DEVICE, DEVICE_COLUMNS, null, null, null));
        assertEquals(2, TestSupport.logs("ProviderData").stream().filter("empty imei"::equals).count());
    }

    @Test
    public void unknownDeviceGivesNull() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("100000000000000");
        assertNull(TestSupport.query(resolver, ROOT, new String[]{"id"}));
        assertNull(TestSupport.query(resolver, DEVICE, DEVICE_COLUMNS));
    }

    @Test
    public void recommendationExpiresAfterAnHourWhileDevicePageStays() {
        // expireTime is in epoch seconds. One second in the past makes the cached recommendation
        // stale, so a fresh one replaces it.
        long past = System.currentTimeMillis() / 1000 - 1;
        app().getSharedPreferences("ProviderData", Context.MODE_PRIVATE).edit()
                .putString("Recommend_Init", "{\"type\":\"2\",\"title\":\"stale\",\"expireTime\":" + past + "}")
                .putString("Device_Page", "{\"repairEndTime\":\"2020-01-01\"}")
                .commit();
        assertEquals("Care plan for your phone", row(TestSupport.query(resolver, ROOT, new String[]{"text"}))[0]);
        // The device page still answers from its cached entry, which has no expiry field, and it
        // does so without the retry helper.
        assertEquals("2020-01-01", row(resolver.query(DEVICE, DEVICE_COLUMNS, null, null, null))[0]);
    }

    @Test
    public void cachedAnswerComesAtOnceAndIsRefreshedBehind() {
        // Ten minutes ahead keeps the cached entry valid when it is first read.
        long later = System.currentTimeMillis() / 1000 + 600;
        app().getSharedPreferences("ProviderData", Context.MODE_PRIVATE).edit()
                .putString("Recommend_Init", "{\"type\":\"1\",\"title\":\"cached\",\"expireTime\":" + later + "}")
                .commit();
        assertEquals("cached", row(resolver.query(ROOT, new String[]{"text"}, null, null, null))[0]);
        // Polls for up to five seconds until a background refresh replaces the cached title.
        TestSupport.runUntil(() -> !"cached".equals(
                row(resolver.query(ROOT, new String[]{"text"}, null, null, null))[0]), 5000);
        assertEquals("Care plan for your phone", row(resolver.query(ROOT, new String[]{"text"}, null, null, null))[0]);
    }
}
