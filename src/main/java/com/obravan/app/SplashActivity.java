/*
 * Picks one splash ad at launch by asking each ADManager provider in order and taking the first
 * that has one available. It then forwards its own create, pause, resume and key events to that
 * provider. Once an ad is chosen, moving on to GameActivity is left to the provider.
 */
package com.obravan.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.SplashADProvider;

/**
 * The launcher: shows the splash ad of the first provider that has one available, which moves on
 * to GameActivity when it ends; with none, it goes straight on.
 */
public class SplashActivity extends FragmentActivity {

    private SplashADProvider mSplashProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, so GameApplication must already have set the providers; an empty list
        // means no splash.
        for (ADProvider provider : ADManager.getInstance().getProviders()) {
            SplashADProvider splash = provider.getSplashAdProvider(this);
            if (splash != null && splash.isAdAvailable(this)) {
                mSplashProvider = splash;
                break;
            }
        }
        // With no ad, GameActivity starts at once and the splash finishes so Back does not return
        // to it.
        if (mSplashProvider == null) {
            Log.d("ENJOY_GAME", "SplashActivity => no splash ad");
            startActivity(new Intent(this, GameActivity.class));
            finish();
            return;
        }
        Log.d("ENJOY_GAME", "SplashActivity => splash ad of " + mSplashProvider.getId());
        // The provider gets onActivityCreate before loadAd, and loadAd also arms its timeout.
        mSplashProvider.onActivityCreate(this, savedInstanceState);
        mSplashProvider.loadAd(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSplashProvider != null) {
            mSplashProvider.onActivityPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSplashProvider != null) {
            mSplashProvider.onActivityResume(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true answer from the provider swallows the key; otherwise the normal handling applies.
        if (mSplashProvider != null && mSplashProvider.onActivityKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
