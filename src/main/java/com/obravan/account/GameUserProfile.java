package com.obravan.account;

import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.BaseUtils;

/**
 * The current player as far as the SDK knows it: the game's user id and the launch count.
 */
public class GameUserProfile {

    private final String mUid;
    private final int mLaunchCount;

    private GameUserProfile(String uid, int launchCount) {
        mUid = uid;
        mLaunchCount = launchCount;
    }

    public static GameUserProfile getCurrentProfile() {
        return new GameUserProfile(GameActivity.s_uid, BaseUtils.getLaunchCount());
    }

    public String getUid() {
        return mUid;
    }

    public int getLaunchCount() {
        return mLaunchCount;
    }
}
