/*
 * Exercises MainActivity, CommonHybridActivity, SDKManager and the link helpers under Robolectric.
 * Each test sets up a phone first, and afterwards the SDK test switches are turned off and the
 * process singletons reset. Helpers open a screen from an intent and wait for it to load a page or
 * finish. Others pick the URL a screen was started with, gather analytics track lines and find the
 * loading spinner. Effects are read through shadows: the last loaded URL, started intents, toasts,
 * and the AliTradeSDK, Kepler and Analytics logs.
 */
package com.xiaomi.ecom;

import static com.xiaomi.TestSupport.ACCOUNT;
import static com.xiaomi.TestSupport.DEVICE_ID;
import static com.xiaomi.TestSupport.app;
import static com.xiaomi.TestSupport.loadedUrl;
import static com.xiaomi.TestSupport.logs;
import static com.xiaomi.TestSupport.request;
import static com.xiaomi.TestSupport.runUntil;
import static com.xiaomi.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.nb.android.trade.AliTradeSDK;
import com.alibaba.nb.android.trade.model.AliPayResult;
import com.alibaba.nb.android.trade.model.AliTradeResult;
import com.kepler.jd.login.KeplerApiManager;
import com.xiaomi.SDKManager;
import com.xiaomi.TestSupport;
import com.xiaomi.ecom.ui.CommonHybridActivity;
import com.xiaomi.ecom.ui.MainActivity;
import com.xiaomi.ecom.util.EQCoder;
import com.xiaomi.ecom.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's screens, links and SDK hand-offs. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The cid in this query is the default channel's id, matching the 1000 prefix the default
     * isv_code check expects.
     */
    private static final String MAIN_PAGE = "http://m.ecom.example/index.html?cid=1000";
    private static final String TAOBAO = "https://item.taobao.com/item.htm?id=42";

    @Before
    public void setUp() {
        TestSupport.setUpPhone(DEVICE_ID);
    }

    @After
    public void tearDown() throws Exception {
        // These switches are static, so they are turned off before the singletons are reset, or
        // later tests would inherit them.
        AliTradeSDK.setInitFailsForTest(false);
        AliTradeSDK.setPaidResultForTest(null);
        KeplerApiManager.setInitFailsForTest(false);
        TestSupport.resetProcess();
    }

    private static MainActivity open(String uri) {
        // A null uri gives a plain MAIN intent, without the launcher category.
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClass(app(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits up to three seconds of real time for the screen to finish or load a page. The
        // outcome is not asserted here.
        runUntil(() -> activity.isFinishing() || loadedUrl(activity) != null, 3000);
        return activity;
    }

    private static String startedUrl(Class<? extends Activity> screen) {
        for (Intent intent : TestSupport.startedActivities()) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                // MainActivity carries the URL as data and the common screen carries it in
                // extra_url. The first match wins, and the drain consumes every recorded intent.
                return screen == MainActivity.class ? intent.getDataString() : intent.getStringExtra("extra_url");
            }
        }
        return null;
    }

    private static String tracked() {
        List<String> tracked = new ArrayList<>();
        for (String line : logs("Analytics")) {
            // Only track lines count, so custom-action and rejection lines are left out.
            if (line.startsWith("track ")) {
                tracked.add(line);
            }
        }
        return String.join("\n", tracked);
    }

    private static View spinner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The spinner is taken to be the last view added to the content frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void launchLoadsMainPageShowsProgressAndAsksForPhoneState() {
        // Denying the permission makes the screen ask for it, which the last assertion checks.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = open(null);
        assertEquals(MAIN_PAGE, loadedUrl(activity));
        // Progress goes straight to the chrome client, which should forward it to the screen's
        // progress bar.
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(android.R.id.progress)).getProgress());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void ownSiteLinkLoadsInPlaceAndSetsChannel() {
        String page = "http://m.ecom.example/index.html?cid=1002";
        assertEquals(page, loadedUrl(open(page)));
        assertEquals("1002", ChannelManager.get().getChannel().getCid());

        // A mab link on the own host loads as http with the same path, and the last path segment
        // becomes the channel id.
        MainActivity activity = open("mab://m.ecom.example/page/1003");
        assertEquals("http://m.ecom.example/page/1003", loadedUrl(activity));
        Util.viewUrl(activity, TAOBAO);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        // The new channel reaches both the isv_code and the tracker, which read it through
        // Constants.CID and the Channel.
        assertTrue(logs("AliTradeSDK").get(0).contains("isv_code=1003_0000__"));
        assertTrue(tracked().contains("track ecom_1003_0000 "));
        assertTrue(tracked().contains("\\\"cid\\\":\\\"1003\\\""));
    }

    @Test
    public void miShopLinkOpensCommonScreenAtOnce() {
        // Shop links are passed on at once, so MainActivity finishes without loading a page.
        assertTrue(open("https://m.mi.com/product/9").isFinishing());
        assertEquals("https://m.mi.com/product/9", startedUrl(CommonHybridActivity.class));
    }

    @Test
    public void taobaoLinkWaitsForSdksThenShowsTradePageAndReturnsUnpaid() throws Exception {
        // Resetting drops the SDK manager that the application already initialised, so the link
        // waits with the spinner showing and nothing logged.
        TestSupport.resetProcess();
        MainActivity activity = open(TAOBAO);
        assertEquals(View.VISIBLE, spinner(activity).getVisibility());
        assertTrue(logs("AliTradeSDK").isEmpty());

        // Running init releases the waiting link: the spinner hides and the trade SDK shows the
        // page.
        SDKManager.getInstance(app()).init();
        assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(View.GONE, spinner(activity).getVisibility());
        // isv_code is the channel with its 0000 part, then the encoded device id and the encoded
        // account, joined by double underscores.
        String isv = "1000_0000__" + EQCoder.encode(DEVICE_ID) + "__" + EQCoder.encode(ACCOUNT);
        assertEquals("show " + TAOBAO + " openType=H5 params={isv_code=" + isv + "}", logs("AliTradeSDK").get(0));
        assertTrue(tracked().contains("track ecom_1000_0000 "));
        assertTrue(tracked().contains("\\\"actionType\\\":\\\"click\\\""));
        assertTrue(tracked().contains("\\\"alimamaTaokePid\\\":\\\"mm_32549094_1000_0000\\\""));
        // With no paid result set, the trade ends as failed: the main page is started again and
        // this screen finishes.
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertEquals(MAIN_PAGE, startedUrl(MainActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tmallLinkPaidByTheTestTracksPaidAndUnpaidOrders() {
        AliTradeResult result = new AliTradeResult();
        result.payResult = new AliPayResult();
        // Two paid orders and one unpaid order, which the tracker records as comma-joined lists.
        result.payResult.paySuccessOrders = Arrays.asList("o1", "o2");
        result.payResult.payFailedOrders = Arrays.asList("o3");
        AliTradeSDK.setPaidResultForTest(result);

        open("https://detail.tmall.com/item.htm?id=7");
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        assertEquals("Payment succeeded", ShadowToast.getTextOfLatestToast());
        assertTrue(tracked().contains("\\\"paidOrders\\\":\\\"o1,o2\\\",\\\"unPaidOrders\\\":\\\"o3\\\""));
        // A paid result starts no new main screen.
        assertNull(startedUrl(MainActivity.class));
    }

    @Test
    public void sdkInitFailureLoadsTheLinkInTheMainView() throws Exception {
        TestSupport.resetProcess();
        // A failing Kepler init alone sends the link back to the main view, and the trade SDK is
        // never reached.
        KeplerApiManager.setInitFailsForTest(true);
        MainActivity activity = open(TAOBAO);
        SDKManager.getInstance(app()).init();
        runUntil(() -> loadedUrl(activity) != null, 5000);
        assertEquals(TAOBAO, loadedUrl(activity));
        assertEquals(View.GONE, spinner(activity).getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(logs("AliTradeSDK").isEmpty());
    }

    @Test
    public void sdkManagerSettlesOnceAndCallsBackNewestFirst() throws Exception {
        TestSupport.resetProcess();
        SDKManager manager = SDKManager.getInstance(app());
        List<String> calls = new ArrayList<>();
        // Both callbacks are registered before init. Both get onSuccess, the later one first.
        manager.ensureInit(callback("first", calls));
        manager.ensureInit(callback("second", calls));
        manager.init();
        runUntil(() -> calls.size() == 2, 5000);
        // Half a second more shows that no extra calls arrive.
        runUntil(() -> false, 500);
        assertEquals(Arrays.asList("second ok", "first ok"), calls);
        // Once init has settled, ensureInit calls back before it returns.
        manager.ensureInit(callback("late", calls));
        assertEquals("late ok", calls.get(2));

        TestSupport.resetProcess();
        AliTradeSDK.setInitFailsForTest(true);
        manager = SDKManager.getInstance(app());
        manager.init();
        // getState is compared by its string form.
        runUntil(() -> "Failure".equals(String.valueOf(SDKManager.getInstance(app()).getState())), 5000);
        // After a failed init, a new callback gets onFailure at once.
        manager.ensureInit(callback("after failure", calls));
        assertEquals("after failure failed", calls.get(3));
    }

    private static SDKManager.OnInitCallback callback(String name, List<String> calls) {
        return new SDKManager.OnInitCallback() {
            public void onSuccess() {
                calls.add(name + " ok");
            }

            public void onFailure() {
                calls.add(name + " failed");
            }
        };
    }

    @Test
    public void jdLinkHandsKeplerItsPageAndTracksClick() {
        assertTrue(open("https://item.jd.com/100.html").isFinishing());
        assertEquals(Arrays.asList("openWebViewPage {\"type\":\"4\",\"url\":\"https://item.jd.com/100.html\"}"),
                logs("Kepler"));
        assertTrue(tracked().contains("\\\"advertiserName\\\":\\\"jingdong\\\""));
    }

    @Test
    public void jdPageTooLongForKeplerIsNotTracked() {
        // A 3000-character path is too long for Kepler, so nothing is opened and no click is
        // tracked.
        char[] path = new char[3000];
        Arrays.fill(path, 'a');
        open("https://item.jd.com/" + new String(path));
        assertTrue(logs("Kepler").isEmpty());
        assertEquals("", tracked());
    }

    @Test
    public void otherLinkOpensCommonScreen() {
        open("https://news.other.example/a?b=1");
        assertEquals("https://news.other.example/a?b=1", startedUrl(CommonHybridActivity.class));
    }

    @Test
    public void inPageLinksStayOnOwnSiteAndLeaveOtherwise() {
        MainActivity activity = open(null);
        WebView view = webView(activity);
        // false leaves the own-site link to the WebView, and its cid still updates the channel.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request("http://m.ecom.example/list.html?cid=1005")));
        assertEquals("1005", ChannelManager.get().getChannel().getCid());
        // A foreign link is taken over and opened in the common screen, and the channel stays as
        // it was.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request("https://news.other.example/1006")));
        assertEquals("https://news.other.example/1006", startedUrl(CommonHybridActivity.class));
        assertEquals("1005", ChannelManager.get().getChannel().getCid());
        // An own-site path ending in a number also sets the channel.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("http://m.ecom.example/p/1006"));
        assertEquals("1006", ChannelManager.get().getChannel().getCid());
    }

    private static CommonHybridActivity common(String url) {
        Intent intent = new Intent(app(), CommonHybridActivity.class);
        if (url != null) {
            intent.putExtra("extra_url", url);
        }
        return Robolectric.buildActivity(CommonHybridActivity.class, intent).setup().get();
    }

    @Test
    public void commonScreenLoadsTitlesStepsBackAndCloses() {
        // With no extra_url, the common screen finishes at once.
        assertTrue(common(null).isFinishing());

        CommonHybridActivity activity = common("https://news.other.example/a");
        WebView view = webView(activity);
        assertEquals("https://news.other.example/a", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "News");
        View bar = activity.getActionBar().getCustomView();
        assertEquals("News", ((TextView) bar.findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_title)).getText());

        // Two history entries make the first back press go back in the WebView. The second press
        // finds no history left and closes the screen.
        shadowOf(view).pushEntryToHistory("https://news.other.example/a");
        shadowOf(view).pushEntryToHistory("https://news.other.example/b");
        bar.findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_back_button).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        bar.findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_back_button).performClick();
        assertTrue(activity.isFinishing());

        CommonHybridActivity other = common("https://news.other.example/c");
        other.getActionBar().getCustomView()
                .findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_close_button).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void commonScreenHandsOtherSchemesToAnAppThatHandlesThem() {
        TestSupport.addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")), "phone.app");

        CommonHybridActivity activity = common("https://news.other.example/a");
        WebView view = webView(activity);
        // A scheme that an installed app handles is started as a VIEW intent and reported as
        // handled. An unhandled scheme is left to the WebView and starts nothing.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("tel:10086")));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("nothing:here")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageScriptsTrackCustomActionsAndRejectionsAreLogged() throws Exception {
        MainActivity activity = open(null);
        Object analytics = shadowOf(webView(activity)).getJavascriptInterface("Analytics");
        // The interface object is taken from the WebView shadow and its method is invoked
        // reflectively.
        Method track = analytics.getClass().getMethod("trackCustomAction", String.class, String.class);
        track.setAccessible(true);
        track.invoke(analytics, "title_click", "Shop");
        // An empty key is not tracked: it only logs the key and the value.
        track.invoke(analytics, "", "Shop");
        assertEquals(Arrays.asList("custom title_click=Shop", "key = , value = Shop"), logs("Analytics"));
    }

    @Test
    public void searchOpensTaobaoSearchWithChannelPid() {
        Util.search(open(null), "phone case");
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        // The keyword is URL-encoded, with the space as %20, and refpid carries the channel's pid.
        assertTrue(logs("AliTradeSDK").get(0).startsWith(
                "show http://re.m.taobao.com/tssearch?refpid=mm_32549094_1000_0000&keyword=phone%20case "));
    }

    @Test
    public void shopHostsMatchDomainAndSubdomainsInAnyCase() {
        // Hosts match the domain or its subdomains in any letter case. A host that merely ends in
        // the same letters does not match, and null gives false.
        assertTrue(Util.isMiShopUrl("https://shop.mi.com/x"));
        assertTrue(Util.isMiShopUrl("https://MI.COM/x"));
        assertFalse(Util.isMiShopUrl("https://xmi.com/x"));
        assertFalse(Util.isMiShopUrl(null));
    }

    @Test
    public void eqCoderSwapsHalvesForOddAndEvenLengths() {
        // Five-digit and four-digit inputs both round-trip through decode, while an input
        // containing a letter and a null input both encode to null.
        assertEquals("QRWGE", EQCoder.encode("12345"));
        assertEquals("12345", EQCoder.decode("QRWGE"));
        assertEquals("QRGE", EQCoder.encode("1234"));
        assertEquals("1234", EQCoder.decode("QRGE"));
        assertNull(EQCoder.encode("12a"));
        assertNull(EQCoder.encode(null));
    }
}
