/*
 * Exposes static wrappers that let the script layer load and show ads, buy and query goods, read
 * remote config, write logs and send analytics events. Most methods log their call and result at
 * debug level and delegate to LayaSdk2 or TDAnalytics. Ad ids travel as numeric strings: load
 * methods return an int id, or -1 on failure, and the show, reload and readiness methods parse the
 * id string with Double.parseDouble before forwarding it, so a non-numeric id lands in the catch
 * block. The class holds two pieces of shared state. sActivity is set by bindActivity and read
 * only by copyText, so copying fails until an Activity is bound. sCommonProps is merged into by
 * logSCommonEvent and turned into a JSONObject snapshot by buildCommonProps.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;

import com.bravinex.LayaSdk2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Static bridge between the script layer and LayaSdk2/TDAnalytics. Every method catches Exception
 * itself, so no exception reaches the caller. On failure a method returns a fixed fallback
 * instead: 0, false, null or -1, as noted at each return.
 */
public class NativeHelper {
    /**
     * Tag for every local Log line in this class. The tag argument passed to d, e and w goes to
     * LayaSdk2 and only appears inside the local message text.
     */
    private static final String TAG = "NativeHelper";

    /**
     * The only reader is copyText, which copies this field into a local before using it. The
     * reference stays here until bindActivity is called again.
     */
    private static Activity sActivity;
    /**
     * Cache of common properties, keyed by JSON key. Keys are only added or overwritten, never
     * removed, in this class. A concurrent map lets logSCommonEvent write while buildCommonProps
     * reads. It rejects Java null values, but JSONObject.get returns JSONObject.NULL, not null,
     * for a JSON null, so parsed input can be stored.
     */
    private static final ConcurrentHashMap<String, Object> sCommonProps = new ConcurrentHashMap<>();

    /**
     * 绑定当前 Activity
     *
     * @param activity 当前上下文 Activity
     */
    public static void bindActivity(Activity activity) {
        // There is no null check, so passing null unbinds the Activity, and copyText then logs
        // "activity not bound" and returns.
        sActivity = activity;
        Log.d(TAG, "bindActivity() done");
    }

    /**
     * Builds a fresh JSONObject from the current cache entries, so later changes to the cache do
     * not alter an object already returned. Example: after logSCommonEvent("{\"lv\":3}") this
     * returns {"lv":3}.
     */
    public static JSONObject buildCommonProps() {
        try {
            // Iterating a ConcurrentHashMap is weakly consistent, so a put racing with this copy
            // may or may not appear in the result.
            return new JSONObject(sCommonProps);
        } catch (Exception e) {
            Log.e(TAG, "buildCommonProps() exception", e);
            // The fallback is an empty object, never null, so callers can use the result without a
            // null check.
            return new JSONObject();
        }
    }

    /**
     * 消耗商品
     *
     * @param orderUUID 订单ID
     * @param type      类型
     */
    public static void consumeGoods(String orderUUID, int type) {
        Log.d(TAG, "consumeGoods() called: croid=" + orderUUID + ", type=" + type);
        try {
            // The type value is passed to LayaSdk2 unchanged. This class does no range check on it.
            LayaSdk2.consumeGoods(orderUUID, type);
            Log.d(TAG, "consumeGoods() done");
        } catch (Exception e) {
            Log.e(TAG, "consumeGoods() exception", e);
        }
    }

    /**
     * 复制文本到剪贴板
     *
     * @param text 要复制的文本
     */
    public static void copyText(String text) {
        Log.d(TAG, "copyText() called: text=" + text);
        // The static is read once into a final local, so the Runnable uses the same non-null
        // Activity that was just checked, even if bindActivity changes the field before the
        // Runnable runs.
        final Activity activity = sActivity;
        if (activity == null) {
            Log.e(TAG, "copyText() failed: activity not bound");
            return;
        }
        // Clipboard access is posted to the UI thread, so this method can return before the copy
        // happens. A failure inside run() is only logged and never reported back to the caller.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If getSystemService returned null, the setPrimaryClip call below would throw
                    // a NullPointerException, which the catch logs.
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // "text" is the clip's label, not its content. The content is the method
                    // parameter, captured by the anonymous class.
                    ClipData cd = ClipData.newPlainText("text", text);
                    cm.setPrimaryClip(cd);
                    Log.d(TAG, "copyText() done");
                } catch (Exception e) {
                    Log.e(TAG, "copyText() exception", e);
                }
            }
        });
    }

    /**
     * 输出 d 级别日志
     *
     * @param tag  标签
     * @param text 信息
     */
    public static void d(String tag, String text) {
        // The message is also written to the local Log at debug level under this class's TAG
        // before it goes to LayaSdk2. The same holds for e() and w().
        Log.d(TAG, "d() called: tag=" + tag + ", msg=" + text);
        try {
            // The caller's own tag is forwarded here, while the local debug line above uses this
            // class's TAG.
            LayaSdk2.d(tag, text);
            Log.d(TAG, "d() done");
        } catch (Exception e) {
            Log.e(TAG, "d() exception", e);
        }
    }

    /**
     * 输出 e 级别日志
     *
     * @param tag  标签
     * @param text 信息
     */
    public static void e(String tag, String text) {
        // The local line stays at debug level even for error messages. Log.e is used only when the
        // forwarding call itself throws.
        Log.d(TAG, "e() called: tag=" + tag + ", msg=" + text);
        try {
            LayaSdk2.e(tag, text);
            Log.d(TAG, "e() done");
        } catch (Exception e) {
            Log.e(TAG, "e() exception", e);
        }
    }

    /**
     * 显示反馈弹窗
     */
    public static void feedbackDialog() {
        Log.d(TAG, "feedbackDialog() called");
        try {
            // This call runs on the caller's thread. copyText is the only method here that
            // switches to the UI thread.
            LayaSdk2.feedbackDialog();
            Log.d(TAG, "feedbackDialog() done");
        } catch (Exception e) {
            Log.e(TAG, "feedbackDialog() exception", e);
        }
    }

    /**
     * 获取商品拥有的数量
     *
     * @param platPid 平台商品ID
     * @return 商品数量，出错时为0
     */
    public static int getAmount(String platPid) {
        Log.d(TAG, "getAmount() called: platPid=" + platPid);
        try {
            // The int comes straight from LayaSdk2, with no clamping or validation.
            int result = LayaSdk2.getAmount(platPid);
            Log.d(TAG, "getAmount() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getAmount() exception", e);
        }
        // The 0 fallback cannot be told apart from a real count of zero. Only the error log shows
        // that the call failed.
        return 0;
    }

    /**
     * 获取did
     *
     * @return did
     */
    public static String getDid() {
        Log.d(TAG, "getDid() called");
        try {
            // A null returned by LayaSdk2 is passed through, so callers see null for both "no
            // value" and failure.
            String result = LayaSdk2.getDid();
            Log.d(TAG, "getDid() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getDid() exception", e);
        }
        // null fallback on exception, the same value a missing did would give.
        return null;
    }

    /**
     * 获取 firebase config 参数值bool
     *
     * @param key 参数key
     * @return 参数值bool
     */
    public static boolean getFirebaseConfigBool(String key) {
        Log.d(TAG, "getFirebaseConfigBool() called: key=" + key);
        try {
            // Returned as is. The false fallback below looks the same as a config value of false.
            boolean result = LayaSdk2.getFirebaseConfigBool(key);
            Log.d(TAG, "getFirebaseConfigBool() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getFirebaseConfigBool() exception", e);
        }
        return false;
    }

    /**
     * 获取 firebase config 参数值long
     *
     * @param key 参数key
     * @return 参数值
     */
    public static int getFirebaseConfigLong(String key) {
        Log.d(TAG, "getFirebaseConfigLong() called: key=" + key);
        try {
            // The method is named Long but returns int, matching the type
            // LayaSdk2.getFirebaseConfigLong gives back here. No widening or narrowing happens in
            // this class.
            int result = LayaSdk2.getFirebaseConfigLong(key);
            Log.d(TAG, "getFirebaseConfigLong() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getFirebaseConfigLong() exception", e);
        }
        // 0 on exception, indistinguishable from a config value of 0.
        return 0;
    }

    /**
     * 获取 firebase config 参数值string
     *
     * @param key 参数key
     * @return 参数值string
     */
    public static String getFirebaseConfigString(String key) {
        Log.d(TAG, "getFirebaseConfigString() called: key=" + key);
        try {
            String result = LayaSdk2.getFirebaseConfigString(key);
            Log.d(TAG, "getFirebaseConfigString() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getFirebaseConfigString() exception", e);
        }
        // null on exception. Callers should treat null as "no value or failed".
        return null;
    }

    /**
     * 获取ip信息
     */
    public static void getIpInfo() {
        Log.d(TAG, "getIpInfo() called");
        try {
            // The wrapper returns nothing, so it gives the caller no IP data directly.
            LayaSdk2.getIpInfo();
            Log.d(TAG, "getIpInfo() done");
        } catch (Exception e) {
            Log.e(TAG, "getIpInfo() exception", e);
        }
    }

    /**
     * 获取平台商品信息
     *
     * @param platPid 平台商品ID
     * @return 商品信息
     */
    public static String getPlatProduct(String platPid) {
        Log.d(TAG, "getPlatProduct() called: platPid=" + platPid);
        try {
            // The returned string is forwarded unchanged. This class neither parses it nor checks
            // its format.
            String result = LayaSdk2.getPlatProduct(platPid);
            Log.d(TAG, "getPlatProduct() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getPlatProduct() exception", e);
        }
        return null;
    }

    /**
     * 获取商品详情
     *
     * @param platPid 平台商品ID
     * @return 商品详情
     */
    public static String getPlatProductData(String platPid) {
        Log.d(TAG, "getPlatProductData() called: platPid=" + platPid);
        try {
            // Same pattern as getPlatProduct: the LayaSdk2 string is passed through, and null
            // means failure.
            String result = LayaSdk2.getPlatProductData(platPid);
            Log.d(TAG, "getPlatProductData() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getPlatProductData() exception", e);
        }
        return null;
    }

    /**
     * 获取商品价格
     *
     * @param platPid 平台商品ID
     * @return 商品价格
     */
    public static String getPlatProductPrice(String platPid) {
        Log.d(TAG, "getPlatProductPrice() called: platPid=" + platPid);
        try {
            // The price is returned as a string, as LayaSdk2 supplies it. No numeric conversion is
            // done here.
            String result = LayaSdk2.getPlatProductPrice(platPid);
            Log.d(TAG, "getPlatProductPrice() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getPlatProductPrice() exception", e);
        }
        return null;
    }

    /**
     * 获取商品列表
     */
    public static void getTraderProducts() {
        Log.d(TAG, "getTraderProducts() called");
        try {
            // Returns nothing, so this call only starts the request from the caller's point of
            // view.
            LayaSdk2.getTraderProducts();
            Log.d(TAG, "getTraderProducts() done");
        } catch (Exception e) {
            Log.e(TAG, "getTraderProducts() exception", e);
        }
    }

    /**
     * 获取SDK中设置的UID
     *
     * @return UID
     */
    public static String getUid() {
        Log.d(TAG, "getUid() called");
        try {
            // Reads back the UID that setUid passes to LayaSdk2. A null result is returned
            // unchanged.
            String result = LayaSdk2.getUid();
            Log.d(TAG, "getUid() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getUid() exception", e);
        }
        return null;
    }

    /**
     * 查询用户资产
     */
    public static void getUserAssets() {
        Log.d(TAG, "getUserAssets() called");
        try {
            // Like getTraderProducts, this returns void, so the wrapper hands no asset data to the
            // caller.
            LayaSdk2.getUserAssets();
            Log.d(TAG, "getUserAssets() done");
        } catch (Exception e) {
            Log.e(TAG, "getUserAssets() exception", e);
        }
    }

    /**
     * 跳转到 GooglePlay 评分
     */
    public static void gotoGooglePlayMark() {
        Log.d(TAG, "gotoGooglePlayMark() called");
        try {
            LayaSdk2.gotoGooglePlayMark();
            Log.d(TAG, "gotoGooglePlayMark() done");
        } catch (Exception e) {
            Log.e(TAG, "gotoGooglePlayMark() exception", e);
        }
    }

    /**
     * 判断是否已经拥有非消耗型商品
     *
     * @param platPid 平台商品ID
     * @return 是否已经拥有非消耗型商品
     */
    public static boolean hasNonConsumable(String platPid) {
        Log.d(TAG, "hasNonConsumable() called: platPid=" + platPid);
        try {
            // false is returned both for "not owned" and on exception.
            boolean result = LayaSdk2.hasNonConsumable(platPid);
            Log.d(TAG, "hasNonConsumable() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "hasNonConsumable() exception", e);
        }
        return false;
    }

    /**
     * 隐藏横幅广告
     */
    public static void hideBannerAd() {
        Log.d(TAG, "hideBannerAd() called");
        try {
            LayaSdk2.hideBannerAd();
            Log.d(TAG, "hideBannerAd() done");
        } catch (Exception e) {
            Log.e(TAG, "hideBannerAd() exception", e);
        }
    }

    /**
     * AEvent 初始化
     */
    public static void initAEvent() {
        Log.d(TAG, "initAEvent() called");
        try {
            // The result of this call is not checked. A failure shows only as the exception log.
            LayaSdk2.initAEvent();
            Log.d(TAG, "initAEvent() done");
        } catch (Exception e) {
            Log.e(TAG, "initAEvent() exception", e);
        }
    }

    /**
     * 判断广告是否准备就绪
     *
     * @param id 广告Id
     * @return 是否准备就绪
     */
    public static boolean isAdReady(String id) {
        Log.d(TAG, "isAdReady() called: id=" + id);
        try {
            // The string id is parsed to a double first: "12" becomes 12.0 and "12.5" becomes
            // 12.5. A null id throws NullPointerException and "abc" throws NumberFormatException.
            // Both are caught, and the method returns false without asking LayaSdk2.
            boolean result = LayaSdk2.isAdReady(Double.parseDouble(id));
            Log.d(TAG, "isAdReady() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isAdReady() exception", e);
        }
        return false;
    }

    /**
     * 判断资产是否有效
     *
     * @param platPid 平台商品ID
     * @return 是否有效
     */
    public static boolean isAssetValid(String platPid) {
        Log.d(TAG, "isAssetValid() called: platPid=" + platPid);
        try {
            // Passes the product id unchanged and returns LayaSdk2's answer. false on exception.
            boolean result = LayaSdk2.isAssetValid(platPid);
            Log.d(TAG, "isAssetValid() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isAssetValid() exception", e);
        }
        return false;
    }

    /**
     * 判断是否已经初始化FirebaseRemoteConfig
     *
     * @return 是否已经初始化
     */
    public static boolean isFirebaseRemoteConfigInit() {
        Log.d(TAG, "isFirebaseRemoteConfigInit() called");
        try {
            // Lets callers check readiness before the getFirebaseConfig* reads. This class does
            // not make those reads wait on the check.
            boolean result = LayaSdk2.isFirebaseRemoteConfigInit();
            Log.d(TAG, "isFirebaseRemoteConfigInit() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isFirebaseRemoteConfigInit() exception", e);
        }
        return false;
    }

    /**
     * 判断是否订阅中
     *
     * @return 是否订阅中
     */
    public static boolean isSubscribing() {
        Log.d(TAG, "isSubscribing() called");
        try {
            // This is the no-argument overload. isSubscribingPid calls the one-argument overload
            // of the same LayaSdk2 method.
            boolean result = LayaSdk2.isSubscribing();
            Log.d(TAG, "isSubscribing() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isSubscribing() exception", e);
        }
        return false;
    }

    /**
     * 判断指定平台商品是否订阅中
     *
     * @param platPid 平台商品ID
     * @return 是否订阅中
     */
    public static boolean isSubscribingPid(String platPid) {
        Log.d(TAG, "isSubscribingPid() called: platPid=" + platPid);
        try {
            // Despite this wrapper's own name, the LayaSdk2 method called is isSubscribing, with
            // the product id as argument.
            boolean result = LayaSdk2.isSubscribing(platPid);
            Log.d(TAG, "isSubscribingPid() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isSubscribingPid() exception", e);
        }
        return false;
    }

    /**
     * 加载插屏广告，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadInterstitialAd(String admobIds, String maxIds, boolean last) {
        Log.d(TAG, "loadInterstitialAd() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", autoLast=" + last);
        try {
            // The int id returned here is what the show and reload methods later receive as a
            // string and parse back with Double.parseDouble. For example, 7 becomes "7", which
            // becomes 7.0.
            int result = LayaSdk2.loadInterstitialAd(admobIds, maxIds, last);
            Log.d(TAG, "loadInterstitialAd() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadInterstitialAd() exception", e);
        }
        // -1 marks failure. If a caller passes "-1" to a show method anyway, it parses to -1.0 and
        // is forwarded, because this class does not filter it.
        return -1;
    }

    /**
     * 加载插屏广告(带场景)，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param sceneId  场景
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadInterstitialAd2(String admobIds, String maxIds, String sceneId, boolean last) {
        Log.d(TAG, "loadInterstitialAd2() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", scene=" + sceneId + ", autoLast=" + last);
        try {
            // The scene id is passed as a string without validation. A null scene is forwarded as
            // null.
            int result = LayaSdk2.loadInterstitialAd2(admobIds, maxIds, sceneId, last);
            Log.d(TAG, "loadInterstitialAd2() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadInterstitialAd2() exception", e);
        }
        return -1;
    }

    /**
     * 加载开屏广告，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadOpenAd(String admobIds, String maxIds, boolean last) {
        Log.d(TAG, "loadOpenAd() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", autoLast=" + last);
        try {
            // autoLast is forwarded unchanged. This class gives it no meaning of its own.
            int result = LayaSdk2.loadOpenAd(admobIds, maxIds, last);
            Log.d(TAG, "loadOpenAd() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadOpenAd() exception", e);
        }
        return -1;
    }

    /**
     * 加载开屏广告(带场景)，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param sceneId  场景
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadOpenAd2(String admobIds, String maxIds, String sceneId, boolean last) {
        Log.d(TAG, "loadOpenAd2() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", scene=" + sceneId + ", autoLast=" + last);
        try {
            // Same as loadOpenAd, with sceneId inserted before autoLast in the LayaSdk2 call.
            int result = LayaSdk2.loadOpenAd2(admobIds, maxIds, sceneId, last);
            Log.d(TAG, "loadOpenAd2() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadOpenAd2() exception", e);
        }
        return -1;
    }

    /**
     * 加载激励插屏广告，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadRewardInterstitialAd(String admobIds, String maxIds, boolean last) {
        Log.d(TAG, "loadRewardInterstitialAd() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", autoLast=" + last);
        try {
            // This delegates to the three-argument overload of LayaSdk2.loadRewardInterstitialAd2.
            int result = LayaSdk2.loadRewardInterstitialAd2(admobIds, maxIds, last);
            Log.d(TAG, "loadRewardInterstitialAd() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadRewardInterstitialAd() exception", e);
        }
        return -1;
    }

    /**
     * 加载激励插屏广告(带场景)，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param scene    场景
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadRewardInterstitialAd2(String admobIds, String maxIds, String scene, boolean last) {
        Log.d(TAG, "loadRewardInterstitialAd2() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", scene=" + scene + ", autoLast=" + last);
        try {
            // This is the four-argument overload, with scene, unlike the three-argument call made
            // by loadRewardInterstitialAd.
            int result = LayaSdk2.loadRewardInterstitialAd2(admobIds, maxIds, scene, last);
            Log.d(TAG, "loadRewardInterstitialAd2() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadRewardInterstitialAd2() exception", e);
        }
        return -1;
    }

    /**
     * 加载激励广告，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadRewardVideoAd(String admobIds, String maxIds, boolean last) {
        Log.d(TAG, "loadRewardVideoAd() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", autoLast=" + last);
        try {
            // Returns the LayaSdk2 id unchanged, or -1 below if an exception is thrown.
            int result = LayaSdk2.loadRewardVideoAd(admobIds, maxIds, last);
            Log.d(TAG, "loadRewardVideoAd() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadRewardVideoAd() exception", e);
        }
        return -1;
    }

    /**
     * 加载激励广告(带场景)，返回广告ID
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param scene    场景
     * @param last     autoLast
     * @return 广告ID，出错时为-1
     */
    public static int loadRewardVideoAd2(String admobIds, String maxIds, String scene, boolean last) {
        Log.d(TAG, "loadRewardVideoAd2() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", scene=" + scene + ", autoLast=" + last);
        try {
            // The scene string is forwarded as is, so callers must pass whatever scene format
            // LayaSdk2 expects.
            int result = LayaSdk2.loadRewardVideoAd2(admobIds, maxIds, scene, last);
            Log.d(TAG, "loadRewardVideoAd2() result=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadRewardVideoAd2() exception", e);
        }
        return -1;
    }

    /**
     * AEvent 事件记录
     *
     * @param token 事件token
     * @param name  事件名
     * @param value 事件参数
     */
    public static void logAEvent(String token, String name, String value) {
        Log.d(TAG, "logAEvent() called: eventToken=" + token + ", eventName=" + name + ", param=" + value);
        try {
            // The argument order differs from this method's: LayaSdk2 gets name, value, token,
            // while callers pass token, name, value. Any reordering here must keep that mapping.
            LayaSdk2.logAEvent(name, value, token);
            Log.d(TAG, "logAEvent() done");
        } catch (Exception e) {
            Log.e(TAG, "logAEvent() exception", e);
        }
    }

    /**
     * 记录埋点事件
     *
     * @param name  事件名称
     * @param value 事件参数
     */
    public static void logEvent(String name, String value) {
        Log.d(TAG, "logEvent() called: eventName=" + name + ", param=" + value);
        try {
            // Both strings are forwarded without parsing. Unlike logSEvent, this path does not use
            // TDAnalytics directly.
            LayaSdk2.logEvent(name, value);
            Log.d(TAG, "logEvent() done");
        } catch (Exception e) {
            Log.e(TAG, "logEvent() exception", e);
        }
    }

    /**
     * 更新公共属性
     *
     * @param strJSON 公共属性 JSON
     */
    public static void logSCommonEvent(String strJSON) {
        Log.d(TAG, "logSCommonEvent() called: jsonProps=" + strJSON);
        try {
            // A null or empty string returns before parsing and leaves the cache untouched. The
            // call is still logged above.
            if (strJSON == null) return;
            if (strJSON.isEmpty()) return;
            // A malformed string throws JSONException here, before any put, so bad input leaves
            // the whole cache unchanged.
            JSONObject jsonObject = new JSONObject(strJSON);
            // Merges rather than replaces: keys in the input overwrite cached ones, and all other
            // cached keys stay. Example: cache {a:1}, input {"a":2,"b":"x"} gives {a:2,b:"x"}, and
            // cacheSize=2.
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested JSONObject or JSONArray values are stored as the parsed objects, and a
                // JSON null is stored as JSONObject.NULL.
                Object value = jsonObject.get(key);
                sCommonProps.put(key, value);
            }
            // Nothing is sent from here. The cache is only read back by buildCommonProps.
            Log.d(TAG, "logSCommonEvent() done, cacheSize=" + sCommonProps.size());
        } catch (Exception e) {
            Log.e(TAG, "logSCommonEvent() exception", e);
        }
    }

    /**
     * 事件追踪
     *
     * @param name 事件名
     * @param json 上报属性 JSON
     */
    public static void logSEvent(String name, String json) {
        Log.d(TAG, "logSEvent() called: eventName=" + name + ", jsonProps=" + json);
        try {
            // A null or empty JSON string means the event is tracked with no properties rather
            // than skipped.
            if (json == null || json.isEmpty()) {
                TDAnalytics.track(name);
            } else {
                // Only the given JSON is attached, and sCommonProps is not merged in here.
                // Malformed JSON throws before track, so the event is dropped, not sent bare.
                // Example: ("lv_up","{\"lv\":5}") tracks lv_up with {lv:5}.
                TDAnalytics.track(name, new JSONObject(json));
            }
            Log.d(TAG, "logSEvent() done");
        } catch (Exception e) {
            Log.e(TAG, "logSEvent() exception", e);
        }
    }

    /**
     * 购买商品
     *
     * @param platPid 平台商品ID
     * @param aipid   aipid
     */
    public static void purchase(String platPid, String aipid) {
        Log.d(TAG, "purchase() called: platPid=" + platPid + ", aipid=" + aipid);
        try {
            // Both ids are forwarded unchanged, and the outcome of the purchase is not returned to
            // the caller.
            LayaSdk2.purchase(platPid, aipid);
            Log.d(TAG, "purchase() done");
        } catch (Exception e) {
            Log.e(TAG, "purchase() exception", e);
        }
    }

    /**
     * 查询待确认订单
     *
     * @param productType 商品类型
     */
    public static void queryPendingOrders(int productType) {
        Log.d(TAG, "queryPendingOrders() called: productType=" + productType);
        try {
            // productType is an int here but a String in queryPurchases. Each is passed to
            // LayaSdk2 in the type given.
            LayaSdk2.queryPendingOrders(productType);
            Log.d(TAG, "queryPendingOrders() done");
        } catch (Exception e) {
            Log.e(TAG, "queryPendingOrders() exception", e);
        }
    }

    /**
     * 查询商品相关信息
     *
     * @param strJSON 查询参数 JSON
     */
    public static void queryProducts(String strJSON) {
        Log.d(TAG, "queryProducts() called: paramsJson=" + strJSON);
        try {
            // The JSON string is forwarded without parsing. Its validity is up to LayaSdk2.
            LayaSdk2.queryProducts(strJSON);
            Log.d(TAG, "queryProducts() done");
        } catch (Exception e) {
            Log.e(TAG, "queryProducts() exception", e);
        }
    }

    /**
     * 查询订单信息
     *
     * @param productType 商品类型
     */
    public static void queryPurchases(String productType) {
        Log.d(TAG, "queryPurchases() called: productType=" + productType);
        try {
            // The string type goes through without conversion or checks. A null is forwarded as
            // null.
            LayaSdk2.queryPurchases(productType);
            Log.d(TAG, "queryPurchases() done");
        } catch (Exception e) {
            Log.e(TAG, "queryPurchases() exception", e);
        }
    }

    /**
     * 重新加载广告
     *
     * @param id 广告Id
     */
    public static void reloadAd(String id) {
        Log.d(TAG, "reloadAd() called: id=" + id);
        try {
            // The id is parsed the same way as in isAdReady. On a parse failure nothing is
            // reloaded and only the error is logged.
            LayaSdk2.reloadAd(Double.parseDouble(id));
            Log.d(TAG, "reloadAd() done");
        } catch (Exception e) {
            Log.e(TAG, "reloadAd() exception", e);
        }
    }

    /**
     * 请求通知权限
     */
    public static void requestPostNotificationsPermission() {
        Log.d(TAG, "requestPostNotificationsPermission() called");
        try {
            LayaSdk2.requestPostNotificationsPermission();
            Log.d(TAG, "requestPostNotificationsPermission() done");
        } catch (Exception e) {
            Log.e(TAG, "requestPostNotificationsPermission() exception", e);
        }
    }

    /**
     * 设置 Adjust 支付事件 token
     *
     * @param token 事件token
     */
    public static void setAdjustPayEventToken(String token) {
        Log.d(TAG, "setAdjustPayEventToken() called: token=" + token);
        try {
            // The token is passed through unchanged. Whether LayaSdk2 keeps or validates it is not
            // decided here.
            LayaSdk2.setAdjustPayEventToken(token);
            Log.d(TAG, "setAdjustPayEventToken() done");
        } catch (Exception e) {
            Log.e(TAG, "setAdjustPayEventToken() exception", e);
        }
    }

    // 空实现
    public static void setDid(String did) {
    }

    /**
     * 设置横幅广告自动刷新时间
     *
     * @param interval 自动刷新间隔
     */
    public static void setBannerAutoRefreshInterval(String interval) {
        Log.d(TAG, "setBannerAutoRefreshInterval() called: interval=" + interval);
        try {
            // The interval string is parsed to a double, so "30" becomes 30.0 and "15.5" becomes
            // 15.5. The unit is whatever LayaSdk2 uses. A non-numeric or null value means LayaSdk2
            // is never called.
            LayaSdk2.setBannerAutoRefreshInterval(Double.parseDouble(interval));
            Log.d(TAG, "setBannerAutoRefreshInterval() done");
        } catch (Exception e) {
            Log.e(TAG, "setBannerAutoRefreshInterval() exception", e);
        }
    }

    /**
     * 设置消耗品的消耗类型
     *
     * @param isAuto 是否自动消耗
     */
    public static void setGoodsConsumeType(boolean isAuto) {
        Log.d(TAG, "setGoodsConsumeType() called: isAuto=" + isAuto);
        try {
            // The flag is forwarded as given. consumeGoods is the separate call for consuming
            // goods.
            LayaSdk2.setGoodsConsumeType(isAuto);
            Log.d(TAG, "setGoodsConsumeType() done");
        } catch (Exception e) {
            Log.e(TAG, "setGoodsConsumeType() exception", e);
        }
    }

    /**
     * 设置UID
     *
     * @param id UID
     */
    public static void setUid(String id) {
        Log.d(TAG, "setUid() called: uid=" + id);
        try {
            // getUid reads this value back from LayaSdk2, so the two calls share state held
            // outside this class.
            LayaSdk2.setUid(id);
            Log.d(TAG, "setUid() done");
        } catch (Exception e) {
            Log.e(TAG, "setUid() exception", e);
        }
    }

    /**
     * 显示横幅广告
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     */
    public static void showBannerAd(String admobIds, String maxIds) {
        Log.d(TAG, "showBannerAd() called: admobIds=" + admobIds + ", maxIds=" + maxIds);
        try {
            // Unlike the interstitial and reward methods, banners have no load step or id here.
            // Showing takes the raw id lists directly.
            LayaSdk2.showBannerAd(admobIds, maxIds);
            Log.d(TAG, "showBannerAd() done");
        } catch (Exception e) {
            Log.e(TAG, "showBannerAd() exception", e);
        }
    }

    /**
     * 显示横幅广告(带场景)
     *
     * @param admobIds admob广告id
     * @param maxIds   max广告id
     * @param placeId  场景
     */
    public static void showBannerAd2(String admobIds, String maxIds, String placeId) {
        Log.d(TAG, "showBannerAd2() called: admobIds=" + admobIds + ", maxIds=" + maxIds + ", scene=" + placeId);
        try {
            // placeId is logged as "scene" and forwarded as the third argument.
            LayaSdk2.showBannerAd2(admobIds, maxIds, placeId);
            Log.d(TAG, "showBannerAd2() done");
        } catch (Exception e) {
            Log.e(TAG, "showBannerAd2() exception", e);
        }
    }

    /**
     * 显示插屏广告
     *
     * @param id    广告Id
     * @param scene 场景
     */
    public static void showInterstitialAd(String id, String scene) {
        Log.d(TAG, "showInterstitialAd() called: id=" + id + ", scene=" + scene);
        try {
            // The id is parsed before the call, so a bad id stops the call entirely, and the scene
            // is never used. The scene string itself is passed unchanged.
            LayaSdk2.showInterstitialAd(Double.parseDouble(id), scene);
            Log.d(TAG, "showInterstitialAd() done");
        } catch (Exception e) {
            Log.e(TAG, "showInterstitialAd() exception", e);
        }
    }

    /**
     * 显示开屏广告
     *
     * @param id 广告Id
     */
    public static void showOpenAd(String id) {
        Log.d(TAG, "showOpenAd() called: id=" + id);
        try {
            // This show method takes no scene argument, only the parsed id.
            LayaSdk2.showOpenAd(Double.parseDouble(id));
            Log.d(TAG, "showOpenAd() done");
        } catch (Exception e) {
            Log.e(TAG, "showOpenAd() exception", e);
        }
    }

    /**
     * 显示激励插屏广告
     *
     * @param id    广告Id
     * @param scene 场景
     */
    public static void showRewardInterstitialAd(String id, String scene) {
        Log.d(TAG, "showRewardInterstitialAd() called: id=" + id + ", scene=" + scene);
        try {
            // Same parse rule as showInterstitialAd: "4" is sent as 4.0, and non-numeric input
            // ends in the catch.
            LayaSdk2.showRewardInterstitialAd(Double.parseDouble(id), scene);
            Log.d(TAG, "showRewardInterstitialAd() done");
        } catch (Exception e) {
            Log.e(TAG, "showRewardInterstitialAd() exception", e);
        }
    }

    /**
     * 显示激励广告
     *
     * @param id    广告Id
     * @param scene 场景
     */
    public static void showRewardVideoAd(String id, String scene) {
        Log.d(TAG, "showRewardVideoAd() called: id=" + id + ", scene=" + scene);
        try {
            // Forwards the parsed id and the raw scene. Any reward outcome is not returned through
            // this void wrapper.
            LayaSdk2.showRewardVideoAd(Double.parseDouble(id), scene);
            Log.d(TAG, "showRewardVideoAd() done");
        } catch (Exception e) {
            Log.e(TAG, "showRewardVideoAd() exception", e);
        }
    }

    /**
     * 输出 w 级别日志
     *
     * @param tag  标签
     * @param text 信息
     */
    public static void w(String tag, String text) {
        Log.d(TAG, "w() called: tag=" + tag + ", msg=" + text);
        try {
            // The caller's tag and text go to LayaSdk2's warn-level method. Locally this is logged
            // only at debug level, as in d and e.
            LayaSdk2.w(tag, text);
            Log.d(TAG, "w() done");
        } catch (Exception e) {
            Log.e(TAG, "w() exception", e);
        }
    }
}
