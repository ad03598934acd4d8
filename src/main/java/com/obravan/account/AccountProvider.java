/*
 * Base for account plug-ins: it stores the GameActivity passed to onActivityCreate, and
 * getActivity returns null until that call.
 */
package com.obravan.account;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.plugins.Plugin;

public abstract class AccountProvider extends Plugin {

    private GameActivity mActivity;

    @Override
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    public GameActivity getActivity() {
        return mActivity;
    }
}
