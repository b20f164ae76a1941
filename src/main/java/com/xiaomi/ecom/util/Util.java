/*
 * Routes shop URLs to the matching in-app or third-party page and records analytics events.
 * viewUrl first tries resolveUrl, which sends Taobao and Tmall hosts to the Ali trade SDK and JD
 * hosts to the Kepler web view. It then tries resolvePackage, which opens any activity of this app
 * that handles the URL. Otherwise it falls back to CommonHybridActivity. The shop paths build a
 * LogEvent and pass it to trackEvent. search builds a Taobao search URL and goes through the same
 * routing.
 */
package com.xiaomi.ecom.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alibaba.nb.android.trade.AliTradeSDK;
import com.alibaba.nb.android.trade.callback.AliTradeProcessCallback;
import com.alibaba.nb.android.trade.model.AliOpenType;
import com.alibaba.nb.android.trade.model.AliTradeResult;
import com.alibaba.nb.android.trade.model.AliTradeShowParams;
import com.alibaba.nb.android.trade.uibridge.AliTradePage;
import com.alibaba.nb.android.trade.uibridge.IAliTradeService;
import com.alibaba.sdk.android.ResultCode;
import com.google.gson.Gson;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.exception.KeplerBufferOverflowException;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.ecom.ChannelManager;
import com.xiaomi.ecom.R;
import com.xiaomi.ecom.constant.IntentExtra;
import com.xiaomi.ecom.model.JdLogEvent;
import com.xiaomi.ecom.model.LogEvent;
import com.xiaomi.ecom.model.TaobaoLogEvent;
import com.xiaomi.ecom.model.XiaomiLogEvent;
import com.xiaomi.ecom.ui.CommonHybridActivity;
import com.xiaomi.ecom.ui.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {

    public static void viewMainUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
        // application context used in the Taobao failure callback.
        context.startActivity(new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static final String HOST_SUFFIX_TAOBAO = "taobao.com";
    private static final String HOST_SUFFIX_TMALL = "tmall.com";
    private static final String HOST_SUFFIX_JD = "jd.com";

    private static final String HOST_SUFFIX_MI_MOBILE = "m.mi.com";
    private static final String HOST_SUFFIX_MI = "mi.com";

    /**
     * A null URL or a URL without a host yields false.
     */
    public static boolean isMiShopUrl(String url) {
        boolean result = false;
        if (url != null) {
            String host = Uri.parse(url).getHost();
            if (host != null && (isHostOf(host, HOST_SUFFIX_MI_MOBILE) || isHostOf(host, HOST_SUFFIX_MI))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Matches case-insensitively on the exact domain or a true subdomain; the leading dot means
     * "item.JD.com" matches "jd.com" but "xjd.com" does not.
     */
    private static boolean isHostOf(String host, String domain) {
        String lowerHost = host.toLowerCase();
        return lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
    }

    public static void viewUrl(Activity activity, String url) {
        // Short-circuit order: resolvePackage runs only for hosts that are not Taobao, Tmall or
        // JD, and the hybrid page only when neither resolver handled the URL.
        if (!resolveUrl(activity, url) && !resolvePackage(activity, url)) {
            viewCommonUrl(activity, url);
        }
    }

    /**
     * Returns true as soon as the URL is handed to a shop SDK, so the caller does not open it a
     * second time; Tmall hosts take the same path as Taobao.
     */
    private static boolean resolveUrl(Activity activity, String url) {
        boolean result = false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null) {
            if (isHostOf(host, HOST_SUFFIX_TAOBAO) || isHostOf(host, HOST_SUFFIX_TMALL)) {
                viewTaobaoUrl(activity, url);
                result = true;
            } else if (isHostOf(host, HOST_SUFFIX_JD)) {
                viewJdUrl(activity, url);
                result = true;
            }
        }

        return result;
    }

    /**
     * The intent is limited to this app's own package, so only its activities whose filters match
     * the URL and accept the default category count; a click event is logged only for mi.com hosts
     * and subdomains, yet any match returns true.
     */
    private static boolean resolvePackage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .setPackage(context.getPackageName());
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null or empty result list means no activity of this app handles the URL.
        boolean result = resolves != null && resolves.size() > 0;
        if (result) {
            context.startActivity(intent);
            LogEvent clickEvent;

            String host = Uri.parse(url).getHost();
            if (host != null && isHostOf(host, HOST_SUFFIX_MI)) {
                clickEvent = new XiaomiLogEvent(LogEvent.Action.CLICK, url,
                        DeviceInfoUtil.getHashedDeviceId(context),
                        DeviceInfoUtil.getXiaomiId(context));
                trackEvent(context, clickEvent);
            }
        }

        return result;
    }

    private static void viewCommonUrl(Context context, String url) {
        // The URL is passed as an IntentExtra.URL extra, not as intent data.
        context.startActivity(new Intent(context, CommonHybridActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(IntentExtra.URL, url));
    }

    private static void viewTaobaoUrl(final Activity activity, final String url) {
        // The code has the form CID_SUBCID__encodedDeviceId__encodedXiaomiId, with double
        // underscores between the EQCoder-encoded ids.
        final String isvCode = Constants.CID + "_" + Constants.SUBCID + "__" + EQCoder.encode(DeviceInfoUtil.getDeviceId(activity))
                + "__" + EQCoder.encode(DeviceInfoUtil.getXiaomiId(activity));

        final HashMap<String, String> tradeParams = new HashMap<>();
        tradeParams.put("isv_code", isvCode);

        IAliTradeService tradeService = AliTradeSDK.getService(IAliTradeService.class);
        // Opens the URL as an H5 page; the callback reports a successful trade with a toast and a
        // PAY event, and on failure shows a cancel or failure toast and returns to the main page
        // for the channel's cid.
        tradeService.show(activity, new AliTradePage(url),
                new AliTradeShowParams(AliOpenType.H5, false), null,
                tradeParams, new AliTradeProcessCallback() {
                    @Override
                    public void onTradeSuccess(AliTradeResult aliTradeResult) {
                        UiUtil.showToast(activity, R.string.info_pay_success);

                        LogEvent paySuccess = new TaobaoLogEvent(LogEvent.Action.PAY, url,
                                DeviceInfoUtil.getHashedDeviceId(activity),
                                DeviceInfoUtil.getXiaomiId(activity),
                                ChannelManager.get().getChannel().getAlimamaPid(),
                                aliTradeResult);
                        Util.trackEvent(activity, paySuccess);
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        UiUtil.showToast(activity, code == ResultCode.USER_CANCEL.code ? R.string.info_pay_cancel : R.string.info_pay_fail);
                        Util.viewMainUrl(activity.getApplicationContext(), UriUtil.buildMainUri(ChannelManager.get().getChannel().getCid()).toString());
                    }

                }
        );

        // The click event is logged right after show is called, whatever the later trade outcome.
        LogEvent clickEvent = new TaobaoLogEvent(LogEvent.Action.CLICK, url,
                DeviceInfoUtil.getHashedDeviceId(activity),
                DeviceInfoUtil.getXiaomiId(activity),
                ChannelManager.get().getChannel().getAlimamaPid());
        trackEvent(activity, clickEvent);
    }

    private static void viewJdUrl(Context context, String url) {
        // Serializes to a JSON object with the fields type and url.
        String urlData = new Gson().toJson(new JdUrlData(url));
        try {
            KeplerApiManager.getWebViewService().openWebViewPage(urlData);
            LogEvent event = new JdLogEvent(LogEvent.Action.CLICK, url,
                    DeviceInfoUtil.getHashedDeviceId(context),
                    DeviceInfoUtil.getXiaomiId(context));
            trackEvent(context, event);
        } catch (KeplerBufferOverflowException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host re.m.taobao.com ends with ".taobao.com", so viewUrl routes the search to
     * viewTaobaoUrl with the channel's pid as refpid.
     */
    public static void search(Activity activity, String word) {
        Map<String, String> params = UriUtil.queryBuilder()
                .put("refpid", ChannelManager.get().getChannel().getAlimamaPid())
                .put("keyword", word)
                .build();
        String url = UriUtil.build("http://re.m.taobao.com/tssearch", params).toString();
        viewUrl(activity, url);
    }

    private static void trackEvent(Context context, LogEvent event) {
        // Sends an "AdEcom" ad action on the channel's tracker with version "v1.0", the current
        // time in milliseconds as "t" and the event's Gson JSON as "cl".
        Analytics.getInstance(context)
                .getTracker(ChannelManager.get().getChannel().getTracker())
                .track(Actions.newAdAction("AdEcom")
                        .addParam("v", "v1.0")
                        .addParam("t", System.currentTimeMillis())
                        .addParam("cl", new Gson().toJson(event)));
    }
}
