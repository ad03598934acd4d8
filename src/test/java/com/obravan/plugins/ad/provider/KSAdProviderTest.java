/*
 * Tests the KS ad provider, registered as provider 21, with a full app launch. The ks.stub.*
 * system properties steer what the SDK classes on the test classpath return: the kind of material,
 * the image URLs, a play error or no ad. Private SDK and provider fields are read through get(),
 * and the provider's static tunables (expiry, error maximum, reset interval) are set directly.
 * Events reach the assertions through the inherited events and eventParams lists, in "type,event"
 * form.
 */
package com.obravan.plugins.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.SdkConfig;
import com.obravan.AppTestCase;
import com.obravan.app.GameActivity;
import com.obravan.app.SplashActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.ks.R;
import com.obravan.sdk.common.utils.BaseUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class KSAdProviderTest extends AppTestCase {

    @After
    public void clearProps() {
        // System properties are JVM-wide, so each test's stub settings are cleared before the next
        // test runs.
        for (String k : new String[]{"material", "image.urls", "play.error", "no.ad"}) {
            System.clearProperty("ks.stub." + k);
        }
    }

    @Test
    public void initReadsConfigCachedIdsAndExtBlocks() throws Exception {
        // The app was created from the shipped config: debug follows TEST_MODE (true).
        assertEquals(true, get(SdkConfig.class, get(KsAdSDK.class, null, "config"), "debug"));
        JSONObject ks = plugin("KSAdProvider"), conf = ks.getJSONObject("CONFIG");
        // isInit is static, so it is reset here to observe whether the restart initialises the SDK
        // again.
        KSAdProvider.isInit = false;
        conf.remove("APP_ID");
        restartApp();
        // Without APP_ID the restart leaves the SDK uninitialised.
        assertFalse(KSAdProvider.isInit);

        conf.put("APP_ID", "90009").put("INTERSTITIAL_V2_ID", "x").put("NATIVE_WIDTH", 640);
        // expire is 2, and the ext block sets the error maximum (emax), the reset interval
        // (ereset) and per-type id blocks, one with a minLaunch rule.
        ks.put("TEST_MODE", false).put("AD_CONFIG", new JSONObject("{expire:2,ext:{emax:4,ereset:9,"
                + "s:{id:11},n:{id:0,h:300},i2:{id:33},i:{id:44},r:{id:66,rule:{minLaunch:99}}}}"));
        Context app = RuntimeEnvironment.getApplication();
        // The cached values live in preferences named with the version code, and they win over the
        // config: the SDK gets app id 777 rather than 90009, and type 1 gets 55.
        app.getSharedPreferences("ks_ad_config_" + BaseUtils.getVersionCode(app), 0).edit()
                .putString("app_id", "777").putLong("splash_id", 55).commit();
        restartApp();
        assertTrue(KSAdProvider.isInit);
        Object sdk = get(KsAdSDK.class, null, "config");
        assertEquals("777", get(SdkConfig.class, sdk, "appId"));
        assertEquals(false, get(SdkConfig.class, sdk, "debug"));
        ADProvider p = ks();
        assertEquals("55", p.getAdId(1));
        // Before the launch, the ext blocks are not applied yet: type 3 still has its configured
        // id, and the interstitial version is 1.
        assertEquals("4000000276", p.getAdId(3));
        assertEquals(1, get(KSAdProvider.class, null, "INTERSTITIAL_AD_VERSION"));

        GameActivity a = launch();
        // After the launch, expire 2 has become 120000 ms, and emax 4 and ereset 9 are copied as
        // they stand.
        assertEquals(120000, KSAdProvider.AD_EXPIRE_MS);
        assertEquals(4, KSAdProvider.AD_ERROR_MAX);
        assertEquals(9, KSAdProvider.AD_ERROR_RESET_INTERVAL_MS);
        // s applies; n keeps its id but takes h; i2 wins over i; r fails its rule.
        assertEquals(asList("11", "4000000079", "33", "90009001"),
                asList(p.getAdId(1), p.getAdId(5), p.getAdId(3), p.getAdId(7)));
        // The native size joins the configured NATIVE_WIDTH of 640 and the n block's h of 300.
        assertEquals("640,300", p.getNativeAdSize(a));
        // The i2 block moves the interstitial to version 2.
        assertEquals(2, get(KSAdProvider.class, null, "INTERSTITIAL_AD_VERSION"));
        assertEquals(1, p.getAdStatus(a, 3));
    }

    @Test
    public void nativeShowsGroupImagesAndVideo() throws Exception {
        Buffer png = new Buffer();
        // A 4x4 PNG is served for every request; the dispatcher hands out a clone, since sending a
        // Buffer consumes it.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setBody(png.clone());
            }
        });
        server.start();
        try {
            // Material 3 with three URLs makes a group-image ad, which fetches all three images
            // during the load.
            System.setProperty("ks.stub.material", "3");
            System.setProperty("ks.stub.image.urls", server.url("/l") + "," + server.url("/m") + "," + server.url("/r"));
            GameActivity a = launch();
            ADProvider p = ks();
            p.loadAd(a, 5);
            await(() -> server.getRequestCount() == 3);
            // The show returns 1. Its last argument, 7, is the same value later passed to
            // isAdVisible.
            assertEquals(1, p.showNativeAd(a, 3, 0, 10, 20, 300, 200, 7));
            ImageView[] images = {a.findViewById(R.id.ad_image_left), a.findViewById(R.id.ad_image_mid), a.findViewById(R.id.ad_image_right)};
            for (ImageView image : images) {
                // Images are decoded off the main thread, so each view is awaited until it holds a
                // bitmap.
                await(() -> image.getDrawable() instanceof BitmapDrawable);
            }
            // The ad overlay is the frame layout's last child, since the show adds it on top.
            ViewGroup overlay = (ViewGroup) a.getFrameLayout().getChildAt(a.getFrameLayout().getChildCount() - 1);
            assertNotNull(img(overlay, R.drawable.enjoy_ks_ad_flag));
            assertNotNull(img(overlay, R.drawable.enjoy_ks_click_hint));
            assertEquals(1, p.isAdVisible(a, 5, 7));
            ((View) images[0].getParent()).performClick();
            img(overlay, R.drawable.enjoy_ks_button_close).performClick();
            idle(10);
            // After the close, the ad no longer counts as visible.
            assertEquals(0, p.isAdVisible(a, 5, 0));
            assertEquals(asList("5,2", "5,3", "5,4", "5,5"), events);

            // Material 1 is a video ad, shown in the same overlay.
            System.setProperty("ks.stub.material", "1");
            p.loadAd(a, 5);
            idle(10);
            p.showNativeAd(a, 1, 0, 0, 0, 300, 200, 0);
            idle(10);
            // The video plays inside the ad item, so taps on it reach the ad.
            ((View) find(overlay, "AD").getParent()).performClick();
            assertEquals("5,4", events.get(events.size() - 1));

            // An image ad with no valid image fails the load.
            System.setProperty("ks.stub.material", "2");
            // An empty URL list leaves the image ad without any image.
            System.setProperty("ks.stub.image.urls", "");
            p.loadAd(a, 5);
            idle(10);
            assertEquals("5,1", events.get(events.size() - 1));
        } finally {
            // Shutting down in finally frees the server even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    public void interstitialV1OwnOverlayAndV2BySdk() throws Exception {
        GameActivity a = launch();
        ADProvider p = ks();
        p.loadAd(a, 3);
        idle(10);
        p.showInterstitialAd(a);
        idle(10);
        ViewGroup overlay = (ViewGroup) a.getFrameLayout().getChildAt(a.getFrameLayout().getChildCount() - 1);
        // The version 1 overlay dims the game with black at alpha 0xB4, which is 180 of 255.
        assertEquals(0xB4000000, ((ColorDrawable) overlay.getBackground()).getColor());
        ((View) a.findViewById(R.id.ad_image).getParent()).performClick();
        img(overlay, R.drawable.enjoy_ks_button_close).performClick();
        idle(10);
        // Closing hides the overlay with GONE; it is not removed from the frame layout.
        assertEquals(View.GONE, overlay.getVisibility());

        // A version 2 id switches the interstitial to the SDK's own dialog after the restart.
        plugin("KSAdProvider").getJSONObject("CONFIG").put("INTERSTITIAL_V2_ID", "4000000277");
        restartApp();
        a = launch();
        p = ks();
        p.loadAd(a, 3);
        idle(10);
        p.showInterstitialAd(a);
        idle(10);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, "AD").performClick();
        find(dialog, "关闭").performClick();
        // Both versions emit the same four events in the same order.
        assertEquals(asList("3,2", "3,3", "3,4", "3,5", "3,2", "3,3", "3,4", "3,5"), events);
    }

    @Test
    @Config(qualifiers = "land")
    public void rewardShowsLandscapeWithTagAndFailsOnPlayError() throws Exception {
        GameActivity a = launch();
        ADProvider p = ks();
        p.loadAd(a, 7);
        idle(10);
        // The adPosTag from the show's JSON is copied as tag into the params of the events that
        // follow.
        p.showRewardAd(a, "{\"adPosTag\":9}");
        idle(10);
        // Under the land qualifier, the show logs true.
        assertTrue(logged("ENJOY_AD", "showRewardVideoAd : true"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "关闭").performClick();
        // Closing after the reward plays yields events 7 and 6 before the close event 5.
        assertEquals(asList("7,2", "7,3", "7,7", "7,6", "7,5"), events);
        for (int i = 1; i < 5; i++) {
            // Only the events after the first are checked for the tag.
            assertEquals(9, eventParams.get(i).getInt("tag"));
        }
        // A play error turns the show into event 1. It still carries the tag from this show, and
        // the status drops back to 1 so a new load is allowed.
        System.setProperty("ks.stub.play.error", "true");
        p.loadAd(a, 7);
        idle(10);
        p.showRewardAd(a, "{\"adPosTag\":4}");
        idle(10);
        assertEquals("7,1", events.get(events.size() - 1));
        assertEquals(4, eventParams.get(events.size() - 1).getInt("tag"));
        assertEquals(1, p.getAdStatus(a, 7));
    }

    @Test
    public void loadRightAfterShowKeepsShownAndNewAd() throws Exception {
        // Uses the version 2 interstitial so both types show in an SDK dialog with a close button.
        plugin("KSAdProvider").getJSONObject("CONFIG").put("INTERSTITIAL_V2_ID", "4000000277");
        restartApp();
        GameActivity a = launch();
        ADProvider p = ks();
        for (int type : new int[]{3, 7}) {
            p.loadAd(a, type);
            idle(10);
            showThenLoadFromGameThread(p, a, type);
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "关闭").performClick();
            // Status 3 after the close shows that the ad loaded right after the show was kept. No
            // failure event is emitted, while the shown ad still sends its close event.
            assertEquals(3, p.getAdStatus(a, type));
            assertFalse(events.contains(type + ",1"));
            assertTrue(events.contains(type + ",5"));
        }
    }

    @Test
    public void splashInFragmentMovesOnAtEndSkipOrNoAd() throws Exception {
        for (String n : new String[]{"TTAdProvider", "QQAdProvider"}) {
            // With SPLASH_FLAG 0 for TT and QQ, the splash container ends up holding the KS
            // fragment.
            plugin(n).getJSONObject("CONFIG").put("SPLASH_FLAG", 0);
        }
        restartApp();
        // The show end while paused waits for the resume.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        Fragment f = c.get().getSupportFragmentManager().findFragmentById(R.id.splash_container);
        assertTrue(f instanceof KsSplashScreenAd.SplashFragment);
        // The splash load is logged as a report naming provider 21 and its splash id.
        assertTrue(logged("ENJOY_GAME", "[1,3,21,\"4000000042\"]"));
        c.pause();
        // 4 s of looper time lets the splash end while the activity is paused, yet nothing starts
        // until the resume.
        idle(4000);
        assertNull(next(c.get()));
        c.resume();
        assertEquals(GameActivity.class.getName(), next(c.get()));

        c = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        View root = c.get().getSupportFragmentManager().findFragmentById(R.id.splash_container).getView();
        find(root, "AD").performClick();
        // A tap on the splash logs a report with 4 in second place for provider 21.
        assertTrue(logged("ENJOY_GAME", "[1,4,21,"));
        find(root, "跳过").performClick();
        assertEquals(GameActivity.class.getName(), next(c.get()));

        // With no ad, the splash moves straight on to GameActivity.
        System.setProperty("ks.stub.no.ad", "true");
        c = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        assertEquals(GameActivity.class.getName(), next(c.get()));
        // events is never cleared in this test, and splash outcomes go to the report log rather
        // than the ad listener, so it stays empty after all three splashes.
        assertTrue(events.isEmpty());
    }

    @Test
    public void failureExpiryAndResetRules() throws Exception {
        GameActivity a = launch();
        // Sub-providers built directly with these arguments each fail their load and report event
        // 1 for their type; both interstitial versions report as type 3.
        new KSNativeAdProvider(a, 0, 1, 1).loadAd();
        new KSInterstitialAdProvider(a, 0, 1, 1).loadAd();
        new KSInterstitialV2AdProvider(a, 0).loadAd();
        new KSRewardAdProvider(a, -1).loadAd();
        idle(10);
        assertEquals(asList("5,1", "3,1", "3,1", "7,1"), events);

        ADProvider p = ks();
        int[] types = {5, 3, 7};
        // With a maximum of 1, the first failed load leaves status 1 and the second drops it to 0.
        KSAdProvider.AD_ERROR_MAX = 1;
        System.setProperty("ks.stub.no.ad", "true");
        for (int expected = 1; expected >= 0; expected--) {
            for (int t : types) {
                p.loadAd(a, t);
                idle(10);
                assertEquals(expected, p.getAdStatus(a, t));
            }
        }
        for (int t : types) {
            // At status 0, loadAd refuses at once and returns 0.
            assertEquals(0, p.loadAd(a, t)); // no load while cooling down
        }
        System.clearProperty("ks.stub.no.ad");
        // The reset interval has not passed yet, so every type stays at 0; with the interval at 0,
        // the update clears the cool-down back to 1.
        update(a, p, 0);
        KSAdProvider.AD_ERROR_RESET_INTERVAL_MS = 0;
        update(a, p, 1);
        // Material 1 makes all three loads succeed, giving status 3.
        System.setProperty("ks.stub.material", "1");
        for (int t : types) {
            p.loadAd(a, t);
        }
        idle(10);
        update(a, p, 3);
        // With an expiry of 0, the next update treats the loaded ads as expired and sets them back
        // to 1.
        KSAdProvider.AD_EXPIRE_MS = 0;
        update(a, p, 1);
    }

    /** Runs the provider's update pass past its 60 s throttle; then each ad type has the status. */
    private static void update(GameActivity a, ADProvider p, int status) throws Exception {
        // The short sleep makes sure some time has passed since the last load or failure, so the
        // zero intervals are exceeded.
        Thread.sleep(5);
        Field f = KSAdProvider.class.getDeclaredField("lastCheckTimeStamp");
        f.setAccessible(true);
        // Zeroing lastCheckTimeStamp makes the throttle treat the last check as long past.
        f.set(p, 0L);
        assertEquals(1, p.onUpdate(a));
        for (int t : new int[]{5, 3, 7}) {
            assertEquals(status, p.getAdStatus(a, t));
        }
    }

    private static ADProvider ks() {
        // The KS provider is registered under id 21.
        return ADManager.getInstance().getProvider(21);
    }

    private static Object get(Class<?> c, Object o, String name) throws Exception {
        // Reads a private field through reflection; a null object reads a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String next(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the class name of the next activity started from this activity, or null when none
        // was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View img(ViewGroup group, int res) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Only direct children are searched, and an image matches by the resource its drawable
            // was created from.
            if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) {
                return v;
            }
        }
        return null;
    }
}
