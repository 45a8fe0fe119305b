/*
 * Bridges six in-process local broadcasts to one ScreenEventListener. register() creates one
 * receiver per action string and binds it to the app-wide LocalBroadcastManager. Each receiver's
 * onReceive hands the Intent unchanged to the matching listener callback. The receivers are kept
 * in fields so that unregister() can detach the same instances later. Calls must pair up:
 * register() before unregister(), and register() again only after unregister(), because a second
 * register() overwrites the fields and loses the earlier instances.
 */
package com.pelsatro.goddess.live.servers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsatro.goddess.live.listeners.broadcasts.ScreenEventListener;
import com.pelsatro.goddess.publics.TVApplication;

public class BroadcastRegistrar {

    /**
     * Uses the application context, so getInstance() returns the one process-wide manager that
     * every sender of these actions also posts to.
     */
    private Context context= TVApplication.getInstance();
    private LoginReceiver loginReceiver;
    private EcoTimeReceiver ecoTimeReceiver;
    private MenuReceiver menuReceiver;
    private RechargedReceiver rechargedReceiver;
    private ProfileReceiver profileReceiver;
    private LockscreenReceiver lockscreenReceiver;

    /**
     * Receives every event. It is fixed at construction and read by each receiver at delivery
     * time, so it must be non-null before any broadcast arrives.
     */
    private ScreenEventListener listener;

    public BroadcastRegistrar(ScreenEventListener listener){
        this.listener=listener;
    }
    public void register() {
        loginReceiver=new LoginReceiver();
        // Each action string below must match, character for character, the action used by whoever
        // sends the local broadcast. A mismatch means the event is never delivered, so keep the
        // spelling exactly as written.
        LocalBroadcastManager.getInstance(context).
                registerReceiver(loginReceiver,new IntentFilter("com.hulutv.login.service"));

        ecoTimeReceiver=new EcoTimeReceiver();
        LocalBroadcastManager.getInstance(context).
                registerReceiver(ecoTimeReceiver,new IntentFilter("com.hulutv.ecoTime.service"));
        menuReceiver=new MenuReceiver();

        LocalBroadcastManager.getInstance(context).
                registerReceiver(menuReceiver,new IntentFilter("com.hulutv.menu.receiver"));
        rechargedReceiver=new RechargedReceiver();
        LocalBroadcastManager.getInstance(context).
                registerReceiver(rechargedReceiver,new IntentFilter("com.hulutv.recharged.receiver"));
        profileReceiver=new ProfileReceiver();
        LocalBroadcastManager.getInstance(context).
                registerReceiver(profileReceiver,new IntentFilter("com.hulutv.porfile.receiver"));

        lockscreenReceiver=new LockscreenReceiver();
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(lockscreenReceiver,new IntentFilter("com.hulutv.lockscreen.receiver"));
    }

    /**
     * Detaches the six instances created by register(). It relies on those fields having been set,
     * so call it only after register().
     */
    public void unregister(){
        //注销广播
      LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(ecoTimeReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(menuReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(rechargedReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(profileReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(lockscreenReceiver);

    }

    /**
     * Each receiver is an inner (non-static) class so it can reach the outer listener field, and
     * it forwards the Intent without inspecting it.
     */
    private class LockscreenReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onLockscreen(intent);
        }
    }

    private class ProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onProfile(intent);
        }
    }

    private class RechargedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onRecharged(intent);
        }
    }

    private class MenuReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onMenu(intent);
        }
    }

    private class EcoTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onEcoTime(intent);
        }
    }

    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onLogin(intent);
        }
    }
}
