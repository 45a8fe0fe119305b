package com.pelsatro.goddess.live.listeners.broadcasts;

import android.content.Intent;

/**
 * One method per broadcast of the app (login, eco time, menu, recharged, profile, lock screen),
 * each given the received intent.
 */
public interface ScreenEventListener
{
    void onLogin(Intent intent);

    void onEcoTime(Intent intent);

    void onMenu(Intent intent);

    void onRecharged(Intent intent);

    void onProfile(Intent intent);

    void onLockscreen(Intent intent);
}
