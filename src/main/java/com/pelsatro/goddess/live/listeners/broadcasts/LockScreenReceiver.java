/*
 * Broadcast receiver that only logs a fixed message for each broadcast it receives and changes no
 * state.
 */
package com.pelsatro.goddess.live.listeners.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsatro.goddess.publics.LogUtil;

/**
 * 监听是否锁屏
 */
public class LockScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogUtil.info("监听到锁屏广播");
    }
}
