/*
 * Drives the QQ ad provider, provider 3 in ADManager, through Robolectric. Each test edits the
 * plugin's CONFIG or AD_CONFIG entry, launches or restarts the app, then calls load, show and
 * status methods. It checks statuses, recorded events, log lines and the views added to the game's
 * frame layout. Per-test values are passed as qq.stub.* system properties, which clearStubs wipes
 * after every test because system properties outlive the test instance. Most calls are followed by
 * idle so queued callbacks run before the asserts, and field reads private provider state by
 * reflection.
 */
package com.obravan.plugins.ad.provider;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obravan.AppTestCase;
import com.obravan.app.GameActivity;
import com.obravan.app.SplashActivity;
import com.obravan.config.ConfigManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.gdt.R;
import com.obravan.sdk.common.utils.BaseUtils;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeExpressADView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Instrumented so the providers' System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = "com.obravan.plugins.ad.provider")
public class QQAdProviderTest extends AppTestCase {

    /**
     * The game activity under test; status, load and assertStatus pass it to every provider call,
     * so a test must set it before using them.
     */
    private GameActivity a;

    @After
    public void clearStubs() {
        // stringPropertyNames returns a set not backed by the properties, so clearing keys inside
        // the loop does not disturb the iteration.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("qq.stub.")) {
                System.clearProperty(key);
            }
        }
    }

    private static QQAdProvider qq() {
        return (QQAdProvider) ADManager.getInstance().getProvider(3);
    }

    private static JSONObject entry(String key) throws Exception {
        return plugin("QQAdProvider").getJSONObject(key);
    }

    private static void stub(String key, Object value) {
        System.setProperty("qq.stub." + key, String.valueOf(value));
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException; setAccessible lets a private field be read.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private int status(int type) {
        return qq().getAdStatus(a, type);
    }

    /**
     * All loads are issued first and then one 100 ms idle runs, so callbacks posted within that
     * time have run before the caller asserts.
     */
    private void load(int... types) {
        for (int type : types) {
            qq().loadAd(a, type);
        }
        idle(100);
    }

    /**
     * A single expected value applies to every type; otherwise expected[i] pairs with types[i].
     * For example, types {4, 5, 3, 7} with (1, 1, 3, 3) expects banner and native at 1 and
     * interstitial and reward at 3.
     */
    private void assertStatus(int[] types, int... expected) {
        for (int i = 0; i < types.length; i++) {
            assertEquals("type " + types[i], expected[expected.length == 1 ? 0 : i], status(types[i]));
        }
    }

    /**
     * Matches by prefix against every captured log message, whatever its tag.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(msg));
    }

    private static void tap(View root, String text) {
        find(root, text).performClick();
        idle(100);
    }

    /**
     * Margins are read from the layout params of the ad's parent, not from the ad view, and the
     * cast needs that parent to sit in a RelativeLayout.
     */
    private static RelativeLayout.LayoutParams place(View ad) {
        return (RelativeLayout.LayoutParams) ((View) ad.getParent()).getLayoutParams();
    }

    @Test
    public void initReadsConfigCacheAndExtBlocks() throws Exception {
        // NATIVE_V2_ID selects native version 2 and INTERSTITIAL_MODE sets the provider's mode
        // before any AD_CONFIG is applied.
        JSONObject conf = entry("CONFIG").put("NATIVE_V2_ID", "v2").put("INTERSTITIAL_MODE", 1).put("BANNER_HEIGHT", 90);
        Context ctx = RuntimeEnvironment.getApplication();
        // The cache file name carries the app's version code, so only ids cached by the same build
        // are read back.
        SharedPreferences prefs = ctx.getSharedPreferences("qq_ad_config_" + BaseUtils.getVersionCode(ctx), 0);
        prefs.edit().putString("app_id", "cached").putString("splash_id", "s0").commit();
        // isInit is static and survives restartApp, so it is reset to make the restart initialise
        // again.
        QQAdProvider.isInit = false;
        restartApp();
        assertTrue(QQAdProvider.isInit);
        // The cached app id wins over the CONFIG one, and the cached splash id serves type 1.
        assertEquals("cached", field(qq(), "APP_ID"));
        assertEquals("s0", qq().getAdId(1));
        assertEquals(2, field(qq(), "NATIVE_AD_VERSION"));
        assertEquals(1, field(qq(), "INTERSTITIAL_AD_MODE"));

        // i2 and r2 fail ADHelper's rules, so i and r apply; n forces version 1.
        entry("AD_CONFIG").put("id", "app2").put("expire", 10).put("ext", new JSONObject("{emax:5,ereset:1000,"
                + "s:{id:'s1'},b:{id:'b1',w:300},i2:{id:'i2',rule:{uids:['x']}},i:{id:'i1',iECPM:70},"
                + "n:{id:'n1',nECPM:40},r2:{id:'r2',types:[3]},r:{rECPM:30}}"));
        a = launch();
        // expire 10 becomes 10 × 60 000 = 600 000 ms.
        assertEquals(600000, QQAdProvider.AD_EXPIRE_MS);
        assertEquals(5, QQAdProvider.AD_ERROR_MAX);
        assertEquals(1000, QQAdProvider.AD_ERROR_RESET_INTERVAL_MS);
        // r has no id, so type 7 keeps an id that does not come from ext.
        assertEquals(asList("s1", "b1", "i1", "n1", "5040942242835423"),
                asList(qq().getAdId(1), qq().getAdId(4), qq().getAdId(3), qq().getAdId(5), qq().getAdId(7)));
        assertEquals("300,90", qq().getBannerAdSize(a));
        Object inter = field(qq(), "mInterstitialAdProvider");
        // The i block carries no mode, so the interstitial sub-provider's _adMode stays 0 even
        // though INTERSTITIAL_MODE set the provider's own field to 1.
        assertEquals(asList(70, 0), asList(field(inter, "_minECPM"), field(inter, "_adMode")));
        Object nat = field(qq(), "mNativeAdProvider");
        assertEquals(QQNativeAdProvider.class, nat.getClass());
        assertEquals(40, field(nat, "_minECPM"));
        assertEquals(30, field(field(qq(), "mRewardAdProvider"), "_minECPM"));
        // Applying AD_CONFIG writes its app id and splash id back to the cache for the next start.
        assertEquals("app2", prefs.getString("app_id", null));
        assertEquals("s1", prefs.getString("splash_id", null));

        QQAdProvider.isInit = false;
        // With CONFIG's APP_ID gone, init stays off even though the cache still holds app2.
        conf.remove("APP_ID");
        restartApp();
        assertFalse(QQAdProvider.isInit);
    }

    @Test
    public void bannerShowsInOverlayAndReportsEvents() throws Exception {
        a = launch();
        load(4);
        assertEquals(3, status(4));
        // The margins asserted below equal 360 − 600/2 = 60 and 300 − 100/2 = 250; the last
        // argument, 7, is the key that isAdVisible matches.
        assertEquals(1, qq().showBannerAd(a, 3, 1, 360, 300, 600, 100, 7));
        idle(100);
        View banner = findView(a.getFrameLayout(), v -> v instanceof UnifiedBannerView);
        // The banner is wrapped twice: its parent carries the margins and the grandparent is the
        // overlay added to the frame.
        ViewGroup overlay = (ViewGroup) banner.getParent().getParent();
        assertSame(a.getFrameLayout(), overlay.getParent());
        assertEquals(asList(60, 250), asList(place(banner).leftMargin, place(banner).bottomMargin));
        assertEquals(3, overlay.getChildCount()); // banner, hint, close
        assertEquals(asList(1, 0), asList(qq().isAdVisible(a, 4, 7), qq().isAdVisible(a, 4, 8)));
        banner.performClick();
        // Child 2 of the overlay is the close control.
        overlay.getChildAt(2).performClick();
        idle(100);
        assertEquals(asList("4,2", "4,3", "4,4", "4,5"), events);
        assertEquals(5, status(4));
        assertEquals(0, qq().isAdVisible(a, 4, 7));
        // Destroying the activity is expected to release the banner, which clears its private
        // loaded flag.
        getInstrumentation().callActivityOnDestroy(a);
        assertEquals(false, field(banner, "loaded"));
    }

    @Test
    public void nativeV1FiltersAndShowsVideo() throws Exception {
        // nECPM 50 sets the floor that the pattern loop below tests at 49 and at 50.
        entry("AD_CONFIG").getJSONObject("ext").put("n", new JSONObject("{nECPM:50}"));
        a = launch();
        // Only pattern types 1, 2, 4 at or above nECPM load; the last one loaded is a video.
        for (int pattern : new int[] {3, 4, 1, 2}) {
            for (int ecpm : new int[] {49, 50}) {
                stub("pattern", pattern);
                stub("ecpm", ecpm);
                load(5);
                // Example: pattern 4 at 49 stays at 1, pattern 4 at 50 gives 3, and pattern 3
                // stays at 1 for both values.
                assertEquals(pattern + ":" + ecpm, pattern != 3 && ecpm == 50 ? 3 : 1, status(5));
            }
        }
        // Clears the load events so that only the events raised by showing are compared.
        events.clear();
        assertEquals(1, qq().showNativeAd(a, 3, 0, 100, 50, 300, 200, 0));
        idle(100);
        MediaView media = (MediaView) findView(a.getFrameLayout(), v -> v instanceof MediaView);
        assertEquals(View.VISIBLE, media.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.wonder_native_ad_image).getVisibility());
        ViewGroup overlay = (ViewGroup) a.findViewById(R.id.gdt_native_ad_container).getParent().getParent();
        assertEquals(4, overlay.getChildCount()); // ad, flag, hint, close
        // Resuming the activity must resume the playing video, which the provider logs.
        getInstrumentation().callActivityOnResume(a);
        idle(100);
        assertTrue(logged("QQ NativeAd onVideoResume"));
        media.performClick();
        overlay.getChildAt(3).performClick();
        idle(100);
        assertEquals(asList("5,3", "5,4", "5,5"), events);
        assertEquals(5, status(5));
    }

    @Test
    public void nativeV2RendersExpressView() throws Exception {
        // An n2 block with an id switches the provider to the express version.
        entry("AD_CONFIG").getJSONObject("ext").put("n2", new JSONObject("{id:'7070',nECPM:50}"));
        a = launch();
        assertEquals(QQNativeAdProviderV2.class, field(qq(), "mNativeAdProvider").getClass());
        stub("ecpm", 49);
        load(5);
        assertEquals(1, status(5));
        stub("ecpm", 50);
        load(5);
        assertEquals(3, status(5));
        // Expected margins: 500 − 200/2 = 400 and 300 − 100/2 = 250.
        assertEquals(1, qq().showNativeAd(a, 0, 1, 500, 300, 200, 100, 9));
        idle(100);
        View ad = findView(a.getFrameLayout(), v -> v instanceof NativeExpressADView);
        assertEquals(asList(400, 250), asList(place(ad).leftMargin, place(ad).bottomMargin));
        assertEquals(asList(1, 0), asList(qq().isAdVisible(a, 5, 9), qq().isAdVisible(a, 5, 8)));
        ad.performClick();
        // Closing through the provider, rather than tapping the close control, still ends with
        // event 5,5.
        qq().closeNativeAd(a, 5);
        idle(100);
        assertEquals(asList("5,1", "5,2", "5,3", "5,4", "5,5"), events);
    }

    @Test
    public void interstitialModesEcpmAndValidity() throws Exception {
        JSONObject i = new JSONObject("{iECPM:50}");
        entry("AD_CONFIG").getJSONObject("ext").put("i", i);
        a = launch();
        stub("ecpm", 49);
        load(3);
        assertEquals(1, status(3));
        stub("ecpm", 50);
        load(3);
        // The validity stub marks the loaded ad overdue, so show refuses it and the status falls
        // back to 1.
        stub("validity", "OVERDUE");
        assertEquals(0, qq().showInterstitialAd(a));
        assertEquals(1, status(3));
        System.clearProperty("qq.stub.validity");
        load(3);
        assertEquals(1, qq().showInterstitialAd(a));
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), "AD");
        tap(dialog.getWindow().getDecorView(), "关闭");
        // The two 3,1 entries line up with the below-floor load and the overdue refusal, and each
        // 3,2 follows a successful load.
        assertEquals(asList("3,1", "3,2", "3,1", "3,2", "3,3", "3,4", "3,5"), events);
        assertEquals(5, status(3));
        assertFalse(logged("QQ InterstitialAd onVideoCached"));

        i.put("mode", 1); // full-screen: its load caches the video
        // Restart so that the edited i block is read again.
        restartApp();
        a = launch();
        load(3);
        assertTrue(logged("QQ InterstitialAd onVideoCached"));
        assertEquals(1, qq().showInterstitialAd(a));
    }

    @Test
    public void rewardCarriesTagAndRefusesInvalidAd() throws Exception {
        a = launch();
        load(7);
        // adPosTag in the JSON argument becomes the tag on the events raised after showing.
        assertEquals(1, qq().showRewardAd(a, "{\"adPosTag\":5}"));
        idle(100);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "关闭");
        assertEquals(asList("7,2", "7,3", "7,7", "7,6", "7,5"), events);
        for (int i = 1; i < 5; i++) {
            // Index 0 is the 7,2 event from loading, raised before any tag was passed, so the
            // check starts at 1.
            assertEquals(5, eventParams.get(i).getInt("tag"));
        }
        assertEquals(5, status(7));
        load(7);
        // An ad already shown is refused and its status drops to 1.
        stub("validity", "SHOWED");
        assertEquals(0, qq().showRewardAd(a, null));
        assertEquals(1, status(7));
        load(7);
        stub("validity", "OVERDUE");
        // Marking the ad overdue leaves the status at 3 until time passes; after 61 s it reads 1.
        assertEquals(3, status(7));
        idle(61000);
        assertEquals(1, status(7));
    }

    @Test
    public void splashShowsThenMovesOnWhenInFront() throws Exception {
        ConfigManager.getConfig().getJSONArray("PLUGINS").remove(0); // TT's splash would win
        restartApp();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        View box = splash.get().findViewById(R.id.splash_container);
        tap(box, "AD");
        // Splash events reach the log but not the events list.
        assertTrue(logged("AD Event => 1 : 3 : 3"));
        assertTrue(logged("AD Event => 1 : 4 : 3"));
        assertTrue(events.isEmpty());
        // While the splash is paused, skipping must not start GameActivity; the start waits for
        // resume.
        splash.pause();
        tap(box, "跳过");
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.resume();
        assertEquals(GameActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());

        // With a load error the splash finishes and moves on without a tap.
        stub("error.code", 5001);
        SplashActivity noAd = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(100);
        assertTrue(noAd.isFinishing());
        assertNotNull(shadowOf(noAd).getNextStartedActivity());
    }

    @Test
    public void failureAndUpdateRules() throws Exception {
        // expire 1 gives a one-minute ad lifetime, and emax 1 lets one failure pass before the
        // cooldown.
        entry("AD_CONFIG").put("expire", 1).getJSONObject("ext").put("emax", 1).put("ereset", 1000);
        a = launch();
        int[] types = {4, 5, 3, 7};
        stub("error.code", 6000);
        stub("error.msg", "other");
        load(types);
        // After one failure each, all four types report type,1 and stay at 1.
        assertStatus(types, 1);
        assertEquals(asList("4,1", "5,1", "3,1", "7,1"), events);
        assertEquals(6000, eventParams.get(0).getInt("code"));
        load(types); // more than emax
        assertStatus(types, 0);
        for (int type : types) {
            assertEquals(0, qq().loadAd(a, type)); // no load while cooling down
        }
        // 61 s lets the cooldown end.
        idle(61000);
        assertStatus(types, 1);
        // Each of these errors, 5004 with a bare message or 6000 with the code in its message,
        // cools all four types down after a single load, where the generic failure above first
        // left them at 1.
        for (String code : new String[] {"", "102006", "112001", "100133", "100135", "106001", "107000"}) {
            stub("error.code", code.isEmpty() ? 5004 : 6000);
            stub("error.msg", "x" + code);
            load(types);
            assertStatus(types, 0);
            idle(61000);
            assertStatus(types, 1);
        }
        clearStubs();
        load(types);
        assertStatus(types, 3);
        idle(125000); // past the 1-minute expiry: banner and native go idle
        assertStatus(types, 1, 1, 3, 3);

        events.clear();
        // A banner provider built directly with an empty id is expected to report only 4,1 when
        // loaded.
        new QQBannerAdProvider(a, "", 640, 100).loadAd();
        idle(100);
        assertEquals(asList("4,1"), events);
    }
}
