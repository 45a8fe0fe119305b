package com.pelsatro.goddess.live.listeners.broadcasts;

import android.content.Intent;

/**
 * One method per screen, unlock, boot and power broadcast, each given the received intent.
 */
public interface ScreenEventListener
{
    void onScreenOn(Intent intent);

    void onScreenOff(Intent intent);

    void onUserPresent(Intent intent);

    void onBootCompleted(Intent intent);

    void onPowerConnected(Intent intent);

    void onPowerDisconnected(Intent intent);
}
