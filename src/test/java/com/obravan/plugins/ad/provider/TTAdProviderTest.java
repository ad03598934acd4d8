/*
 * Exercises the TT ad provider, provider 11, in the same way. Tests adjust the TTAdProvider CONFIG
 * or AD_CONFIG entries, restart or launch, then load, show, tap and close ads. They check
 * statuses, events, logs, overlay children and drawable resources. They cover how cached ids,
 * ad-config blocks and ext rules pick ids and versions per ad type, and use idle to reach expiry,
 * cooldown and splash timeouts.
 */
package com.obravan.plugins.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obravan.AppTestCase;
import com.obravan.app.GameActivity;
import com.obravan.app.SplashActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.tt.R;
import com.obravan.sdk.common.utils.BaseUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Instrumented so that the providers' System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = "com.obravan.plugins.ad.provider")
public class TTAdProviderTest extends AppTestCase {

    /**
     * Typed as the base ADProvider because the tests only use its public methods.
     */
    private static ADProvider tt() {
        return ADManager.getInstance().getProvider(11);
    }

    private static JSONObject ttConfig() throws Exception {
        return plugin("TTAdProvider").getJSONObject("CONFIG");
    }

    private static void tap(View v) {
        v.performClick();
        idle(100);
    }

    /**
     * Decor view of the most recent dialog, searched for controls in dialog-based ads.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The overlay last added to the game's frame. */
    private static ViewGroup overlay(GameActivity a) {
        return (ViewGroup) a.getFrameLayout().getChildAt(a.getFrameLayout().getChildCount() - 1);
    }

    /**
     * Resource id that the image's drawable was created from, read through the Robolectric shadow;
     * the view must be an ImageView.
     */
    private static int res(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void initTakesCacheOverConfigThenAdConfigBlocksByRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences cache = app.getSharedPreferences("tt_ad_config_" + BaseUtils.getVersionCode(app), 0);
        // Cached ids in the version-specific file take precedence over CONFIG, as the APP_ID log
        // line shows.
        cache.edit().putString("app_id", "1234").putString("splash_id", "777").commit();
        ttConfig().put("INTERSTITIAL_V3_ID", "33");
        // AD_CONFIG's own id and the utv flag are written to the cache, which the last two asserts
        // check.
        plugin("TTAdProvider").getJSONObject("AD_CONFIG").put("id", "999").put("expire", 10)
                .getJSONObject("ext").put("utv", false).put("emax", 5).put("ereset", 1000)
                .put("b", new JSONObject("{id:'41',w:300,h:50}"))
                .put("i3", new JSONObject("{id:'34',rule:{uids:['other']}}"))
                .put("ni", new JSONObject("{id:'32',types:[3]}"))
                .put("r", new JSONObject("{id:'71',types:[5]}"));
        TTAdProvider.isInit = false;
        restartApp();
        assertTrue(TTAdProvider.isInit);
        assertTrue(logged("ENJOY_AD", "TT AD APP_ID => 1234"));
        GameActivity a = launch();
        ADProvider p = tt();
        assertEquals("777", p.getAdId(1));
        assertEquals("41", p.getAdId(4));
        // b gives both width and height, so the banner size comes wholly from it.
        assertEquals("300,50", p.getBannerAdSize(a));
        assertEquals("32", p.getAdId(3)); // i3 fails its rule, ni gives v2
        assertEquals("945493622", p.getAdId(7)); // r is not for type 7
        // expire 10 minutes gives 600 000 ms.
        assertEquals(600000, TTAdProvider.AD_EXPIRE_MS);
        assertEquals(5, TTAdProvider.AD_ERROR_MAX);
        assertEquals(1000, TTAdProvider.AD_ERROR_RESET_INTERVAL_MS);
        assertEquals("999", cache.getString("app_id", null));
        assertFalse(cache.getBoolean("use_texture_view", true));
    }

    @Test
    public void withoutAppIdEveryAdCallReturnsMinusOne() throws Exception {
        ttConfig().remove("APP_ID");
        TTAdProvider.isInit = false; // as in a new process
        restartApp();
        GameActivity a = launch();
        ADProvider p = tt();
        assertFalse(TTAdProvider.isInit);
        // Loads and status queries for all four types fail the same way.
        for (int type : new int[]{3, 4, 5, 7}) {
            assertEquals(-1, p.loadAd(a, type));
            assertEquals(-1, p.getAdStatus(a, type));
        }
        assertEquals(-1, p.showBannerAd(a, 3, 1, 0, 0, 100, 50, 1));
        assertEquals(-1, p.showNativeAd(a, 3, 1, 0, 0, 100, 50, 1));
        assertEquals(-1, p.showInterstitialAd(a));
        assertEquals(-1, p.showRewardAd(a, null));
        assertEquals(-1, p.isAdVisible(a, 4, 0));
    }

    @Test
    public void bannerLoadsShowsInOverlayAndCloses() throws Exception {
        GameActivity a = launch();
        ADProvider p = tt();
        assertEquals(1, p.loadAd(a, 4));
        idle(100);
        assertEquals(3, p.getAdStatus(a, 4));
        // With no b block, the banner size is 640,100.
        assertEquals("640,100", p.getBannerAdSize(a));
        // The final 7 is the key that isAdVisible checks.
        assertEquals(1, p.showBannerAd(a, 3, 2, 10, 300, 200, 50, 7));
        idle(100);
        ViewGroup layer = overlay(a);
        // Children in order: ad, click hint, close button.
        assertEquals(3, layer.getChildCount());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layer.getChildAt(0).getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(250, lp.bottomMargin); // align 2: y - height
        assertEquals(R.drawable.enjoy_tt_click_hint, res(layer.getChildAt(1)));
        assertEquals(R.drawable.enjoy_tt_button_close, res(layer.getChildAt(2)));
        assertEquals(1, p.isAdVisible(a, 4, 7));
        tap(find(layer, "AD"));
        tap(layer.getChildAt(2));
        assertEquals(Arrays.asList("4,2", "4,3", "4,4", "4,5"), events);
        assertEquals(5, p.getAdStatus(a, 4));
        assertEquals(0, p.isAdVisible(a, 4, 7));

        // Closed before its render comes back, it stays closed.
        p.loadAd(a, 4);
        idle(100);
        p.showBannerAd(a, 3, 2, 10, 300, 200, 50, 7);
        p.closeBannerAd(a, 7);
        idle(100);
        assertEquals(0, p.isAdVisible(a, 4, 7));
    }

    @Test
    public void nativeShowsLayoutWithFlagAndReportsVideoComplete() throws Exception {
        GameActivity a = launch();
        ADProvider p = tt();
        assertEquals("405,720", p.getNativeAdSize(a)); // portrait default
        p.loadAd(a, 5);
        idle(100);
        assertEquals(3, p.getAdStatus(a, 5));
        assertEquals(1, p.showNativeAd(a, 2, 0, 20, 40, 300, 200, 5));
        idle(100);
        ViewGroup layer = overlay(a);
        assertEquals(3, layer.getChildCount()); // ad, flag, close: no hint in mode 2
        assertTrue(layer.getChildAt(0) instanceof RelativeLayout);
        assertEquals(R.drawable.enjoy_tt_ad_flag, res(layer.getChildAt(1)));
        assertEquals(1, p.isAdVisible(a, 5, 5));
        tap(find(layer.getChildAt(0), "AD"));
        tap(layer.getChildAt(2));
        assertEquals(Arrays.asList("5,2", "5,3", "5,7", "5,4", "5,5"), events);
        assertEquals(5, p.getAdStatus(a, 5));
        assertEquals(0, p.isAdVisible(a, 5, 5));
    }

    /**
     * restartApp makes each call build the provider from the current ttConfig. Events are cleared
     * after the restart, and the asserted lists begin with 3,2, so the refused show before loading
     * raises no event.
     */
    private GameActivity loadInterstitial() throws Exception {
        restartApp();
        GameActivity a = launch();
        events.clear();
        assertEquals(0, tt().showInterstitialAd(a));
        tt().loadAd(a, 3);
        idle(100);
        assertEquals(1, tt().showInterstitialAd(a));
        idle(100);
        return a;
    }

    @Test
    public void interstitialVersionFollowsConfig() throws Exception {
        // The version follows the ids present: with V2 and V3 ids it is v3, without V3 it is v2,
        // and with neither it is v1.
        ttConfig().put("INTERSTITIAL_V2_ID", "32").put("INTERSTITIAL_V3_ID", "33");
        GameActivity a = loadInterstitial(); // v3: full-screen video
        tap(find(dialog(), "关闭"));
        assertEquals(Arrays.asList("3,2", "3,3", "3,7", "3,5"), events);
        assertEquals(5, tt().getAdStatus(a, 3));

        ttConfig().remove("INTERSTITIAL_V3_ID");
        a = loadInterstitial(); // v2: own dimmed overlay
        ViewGroup layer = overlay(a);
        // v2 draws its own overlay on black at alpha 180 with the close button as child 1; closing
        // hides the overlay instead of removing it.
        assertEquals(Color.argb(180, 0, 0, 0), ((ColorDrawable) layer.getBackground()).getColor());
        assertEquals(R.drawable.enjoy_tt_button_close, res(layer.getChildAt(1)));
        tap(layer.getChildAt(1));
        assertEquals(Arrays.asList("3,2", "3,3", "3,7", "3,5"), events);
        assertEquals(View.GONE, layer.getVisibility());

        ttConfig().remove("INTERSTITIAL_V2_ID");
        a = loadInterstitial(); // v1: interaction ad
        tap(find(dialog(), "关闭"));
        assertEquals(Arrays.asList("3,2", "3,3", "3,7", "3,5"), events);
        assertEquals(5, tt().getAdStatus(a, 3));
    }

    @Test
    public void rewardPlaysForUserAndTagsEvents() throws Exception {
        // s_uid is static and set before launch so that the reward request carries it.
        GameActivity.s_uid = "u42";
        GameActivity a = launch();
        ADProvider p = tt();
        // Showing before any load returns 0 and raises a toast.
        assertEquals(0, p.showRewardAd(a, "{\"adPosTag\":9}"));
        idle(100);
        assertEquals("奖励视频加载失败，请稍后再试...", ShadowToast.getTextOfLatestToast());
        p.loadAd(a, 7);
        idle(100);
        assertEquals(1, p.showRewardAd(a, "{\"adPosTag\":9}"));
        idle(100);
        assertTrue(logged("TTStub", "reward video for user u42"));
        tap(find(dialog(), "关闭"));
        assertEquals(Arrays.asList("7,2", "7,3", "7,7", "7,6", "7,5"), events);
        for (int i = 1; i < 5; i++) {
            assertEquals(9, eventParams.get(i).getInt("tag"));
        }
    }

    @Test
    public void loadRightAfterShowKeepsShownAndNewAd() throws Exception {
        // The V3 id makes the interstitial a dialog, so both types close through its 关闭 control.
        ttConfig().put("INTERSTITIAL_V3_ID", "33");
        restartApp();
        GameActivity a = launch();
        ADProvider p = tt();
        for (int type : new int[]{3, 7}) {
            p.loadAd(a, type);
            idle(100);
            showThenLoadFromGameThread(p, a, type);
            tap(find(dialog(), "关闭"));
            // After the close the new load survives: status 3, no failure event, and the shown ad
            // still reported its 5.
            assertEquals(3, p.getAdStatus(a, type));
            assertFalse(events.contains(type + ",1"));
            assertTrue(events.contains(type + ",5"));
        }
    }

    private static SplashActivity splash() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(100);
        return s;
    }

    /** How often the launcher started GameActivity within ms. */
    private static int started(Activity s, long ms) {
        idle(ms);
        int n = 0;
        // Drains every queued start and asserts each one targets GameActivity, so a second start
        // would make the count 2.
        for (Intent i; (i = shadowOf(s).getNextStartedActivity()) != null; n++) {
            assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
        }
        return n;
    }

    @Test
    public void splashShowsInContainerAndMovesOnOnce() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        tap(find(c.get().findViewById(R.id.splash_container), "AD")); // its landing page hides us
        c.pause();
        idle(4000); // time over while behind
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.resume();
        // Exactly one start follows the resume, and the logged data arrays carry provider 11
        // instead of entries in the events list.
        assertEquals(1, started(c.get(), 10000));
        assertTrue(events.isEmpty());
        assertTrue(logged("ENJOY_GAME", "\"data\":[1,3,11,") && logged("ENJOY_GAME", "\"data\":[1,4,11,"));

        SplashActivity s = splash();
        tap(find(s.findViewById(R.id.splash_container), "跳过"));
        assertEquals(1, started(s, 10000));

        // An unusable splash id errors straight away, so no idle beyond splash()'s 100 ms is
        // needed.
        ttConfig().put("SPLASH_ID", "bad");
        restartApp();
        assertEquals(1, started(splash(), 0)); // error at once

        System.setProperty("tt.stub.splash.timeout", "true");
        // The timeout property is cleared in finally so a failed assert does not leave it set for
        // later tests.
        try {
            assertEquals(1, started(splash(), 6000)); // the SDK's 5 s, before the launcher's 8 s
        } finally {
            System.clearProperty("tt.stub.splash.timeout");
        }
    }

    @Test
    public void failuresCoolDownAndOncePerMinuteUpdateRestores() throws Exception {
        // An unknown banner id makes every banner load fail.
        ttConfig().put("BANNER_ID", "unknown");
        plugin("TTAdProvider").getJSONObject("AD_CONFIG").put("expire", 1)
                .getJSONObject("ext").put("emax", 1).put("ereset", 1000);
        restartApp();
        GameActivity a = launch(); // its tick calls onUpdate every 5 s
        ADProvider p = tt();
        p.loadAd(a, 4);
        idle(100);
        assertEquals(Arrays.asList("4,1"), events);
        assertEquals(1, p.getAdStatus(a, 4));
        p.loadAd(a, 4);
        idle(100);
        assertEquals(0, p.getAdStatus(a, 4)); // more than emax failures
        assertEquals(0, p.loadAd(a, 4)); // no load while cooling down
        idle(5000); // past ereset, but within the provider's first minute
        assertEquals(0, p.getAdStatus(a, 4));
        // Only the once-per-minute update, reached here about 65 s after launch, lifts the
        // cooldown.
        idle(60000);
        assertEquals(1, p.getAdStatus(a, 4));

        // The native load succeeds alongside the failing banner, so its expiry can be checked
        // later.
        p.loadAd(a, 5);
        p.loadAd(a, 4);
        idle(100);
        p.loadAd(a, 4);
        idle(100);
        assertEquals(0, p.getAdStatus(a, 4));
        idle(30000); // the last forward was under a minute ago
        assertEquals(0, p.getAdStatus(a, 4));
        assertEquals(3, p.getAdStatus(a, 5));
        // More than a minute has now passed since the last update, so the banner's cooldown lifts
        // and the native ad, older than its one-minute lifetime, drops to 1.
        idle(100000);
        assertEquals(1, p.getAdStatus(a, 4));
        assertEquals(1, p.getAdStatus(a, 5)); // expired after a minute
    }
}
