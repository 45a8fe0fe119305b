/*
 * Application subclass that holds the single process-wide instance, a low-priority thread pool and
 * the debug-only LeakCanary watcher. onCreate stores the instance before anything else,
 * initialises RequestManager, and configures MobclickAgent analytics with encryption and crash
 * capture. It then sets debug logging from the manifest's debuggable flag. The static helpers
 * execute, getInstance and getAppResources all depend on onCreate having run.
 */
package com.pelsatro.goddess.publics;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.util.Log;

import com.pelsatro.goddess.live.security.RequestManager;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.util.AndroidUtil;

public class TVApplication extends Application {

	/** Reference to the only instance of this class */
	private static TVApplication instance;
	
	/**
     * Whether or not the application was built in debug mode.
     */
    public static boolean debuggable = true;
    
    /**
     * Every pool thread runs at Thread.MIN_PRIORITY.
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    };

    /**
     * Uses the processor count on Jelly Bean MR1 and later and 2 before that, never below 1. With
     * 4 processors the pool has 2 core and 4 maximum threads, and idle non-core threads end after
     * 2 seconds.
     */
    int maxPoolSize = Math.max(AndroidUtil.isJellyBeanMR1OrLater() ? Runtime.getRuntime().availableProcessors() : 2, 1);
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.min(2, maxPoolSize),
            maxPoolSize, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);

    /**
     * Runs the given task on the application's thread pool.
     *
     * @param command the runnable task
     */
    public static void execute(Runnable command) {
        // Throws NullPointerException if called before onCreate sets instance.
        instance.executor.execute(command);
    }
    
    private RefWatcher refWatcher;

    /**
     * Returns null unless onCreate installed LeakCanary, which happens only in a debuggable build
     * outside the analyzer process.
     */
    public static RefWatcher getRefWatcher(Context context) {
        TVApplication application = (TVApplication) context.getApplicationContext();
        return application.refWatcher;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that RequestManager.init, and any static helper it reaches, can use
		// getInstance.
		instance = this;
		/**
		 * 请求初始化
		 */
		RequestManager.getInstance().init(this);
            
		MobclickAgent.setDebugMode(false);
		MobclickAgent.enableEncrypt(true);
		
		//捕获程序崩溃日志
		MobclickAgent.setCatchUncaughtExceptions(true);	 
		MobclickAgent.setScenarioType(instance, MobclickAgent.EScenarioType.E_UM_ANALYTICS_OEM);
                
		// Until this line debuggable keeps its default of true; from here it mirrors the manifest
		// flag and also switches LogUtil output.
		debuggable = isDebuggable(this);
		LogUtil.setEnabled(debuggable);
		Log.i("DEBUG", "DEBUG" + debuggable);
		// LeakCanary runs its heap analysis in a separate process, where installing the watcher is
		// skipped.
		if (debuggable && !LeakCanary.isInAnalyzerProcess(this)) {
			refWatcher = LeakCanary.install(this);
		}
                
		
	}

	/**
	 * @return the main instance of the Application
	 */
	public static TVApplication getInstance() {
		return instance;
	}

	/**
	 * @return The resources (same as calling getAppContext().getResources())
	 */
	public static Resources getAppResources() {
		return instance.getResources();
	}
	
	 @Override
	    public void onLowMemory() {
	    	super.onLowMemory();
	    	LogUtil.info("内存不足");
	    }

	    @Override
	    public void onTrimMemory(int level) {
	    // Logs the trim level before passing it on.
	    LogUtil.info("内存不足"+level);
	        super.onTrimMemory(level);
	    }
	    
	    /**
         * Get whether or not the application was built in debug mode.
         */
        public static boolean isDebuggable(Context app) {
            // Returns true only when FLAG_DEBUGGABLE is set in the application flags; any
            // exception yields false.
            try {
                int flags = app.getApplicationInfo().flags;
                return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Exception e) {
                // do nothing
            }
            return false;
        }
}
