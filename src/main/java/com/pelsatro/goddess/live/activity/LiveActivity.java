package com.pelsatro.goddess.live.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.GoddessService;
import com.pelsatro.goddess.live.api.SignatureBuilder;
import com.pelsatro.goddess.live.bean.AboutUs;
import com.pelsatro.goddess.live.bean.AppInfo;
import com.pelsatro.goddess.live.bean.ChannelBean;
import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.EpgBean;
import com.pelsatro.goddess.live.bean.EpgDataBean;
import com.pelsatro.goddess.live.bean.EpgListBean;
import com.pelsatro.goddess.live.bean.FipsBean;
import com.pelsatro.goddess.live.bean.GroudBean;
import com.pelsatro.goddess.live.bean.KeyBean;
import com.pelsatro.goddess.live.bean.MsgTypeBean;
import com.pelsatro.goddess.live.bean.Page;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.PushBean;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.bean.UserBean;
import com.pelsatro.goddess.live.bean.UserDataBean;
import com.pelsatro.goddess.live.bean.Version;
import com.pelsatro.goddess.live.device.ChannelAdapter;
import com.pelsatro.goddess.live.device.ChannelNavigator;
import com.pelsatro.goddess.live.device.EpgAdapter;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.device.GroupAdapter;
import com.pelsatro.goddess.live.device.MacAddressProvider;
import com.pelsatro.goddess.live.listeners.broadcasts.ScreenEventListener;
import com.pelsatro.goddess.live.login.LoginPopup;
import com.pelsatro.goddess.live.login.ProgressView;
import com.pelsatro.goddess.live.login.ResultView;
import com.pelsatro.goddess.live.player.PlayEventCallback;
import com.pelsatro.goddess.live.player.VlcVideoView;
import com.pelsatro.goddess.live.presenter.DatasExtraPresenter;
import com.pelsatro.goddess.live.presenter.DatasParamPresenter;
import com.pelsatro.goddess.live.presenter.DatasPresenter;
import com.pelsatro.goddess.live.presenter.EpgPresenter;
import com.pelsatro.goddess.live.presenter.KeyPresenter;
import com.pelsatro.goddess.live.presenter.ParentParamPresenter;
import com.pelsatro.goddess.live.presenter.ParentPresenter;
import com.pelsatro.goddess.live.presenter.PushPresenter;
import com.pelsatro.goddess.live.presenter.ServerPresenter;
import com.pelsatro.goddess.live.presenter.UserPresenter;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.live.security.DialogUtils;
import com.pelsatro.goddess.live.security.NetworkUtils;
import com.pelsatro.goddess.live.security.TimeUtils;
import com.pelsatro.goddess.live.servers.AboutUsApi;
import com.pelsatro.goddess.live.servers.BindDeviceApi;
import com.pelsatro.goddess.live.servers.BroadcastRegistrar;
import com.pelsatro.goddess.live.servers.ChannelApi;
import com.pelsatro.goddess.live.servers.LauncherBackground;
import com.pelsatro.goddess.live.servers.ServerPinger;
import com.pelsatro.goddess.live.servers.VersionInfo;
import com.pelsatro.goddess.publics.BaseActivity;
import com.pelsatro.goddess.publics.CacheUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.pelsatro.goddess.publics.view.IVideoView;
import com.pelsatro.goddess.publics.view.MarqueeText;
import com.forcetech.android.ForceTV;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, ResultView, PlayEventCallback, ScreenEventListener {
   /**
    * Page name passed to MobclickAgent in onResume and onPause.
    */
   private final String tag = "LiveActivity";
   /**
    * Time of the last Back press that showed the exit toast; a second press within 2000 ms of it
    * finishes the activity.
    */
   private long lastBackTime = 0;
   /**
    * Time and total received byte count from the previous speed sample; startTrafficMonitor seeds
    * both and every trafficRunnable tick replaces them.
    */
   private long lastTrafficTime = 0;
   private long lastTrafficBytes = 0;
   /**
    * 1-based page of channelList shown in programListView. prevPage and nextPage wrap it between 1
    * and pageCount, and it is saved with the channel so restoreChannelState can reopen the same
    * page.
    */
   private int pageIndex = 1;
   /**
    * Rows per page as used by saveCurrentChannel and by the start-up index (pageIndex - 1) *
    * pageSize + programPosition in loadChannelGroups.
    */
   private int pageSize = 10;
   private int pageCount;
   /**
    * Row count of the page on screen, reported by ChannelNavigator's page listener. The Down key
    * treats its last row as the page edge, and falls back to row 9 while it is still 0.
    */
   private int programPageTotal = 0;
   /**
    * Row of the chosen channel within its page, set by list clicks and ChannelNavigator callbacks;
    * playChannel copies it into listSelection so the playing row is highlighted next time the list
    * opens.
    */
   private int programPosition = 0;
   /**
    * Row currently selected in programListView, kept by onItemSelected. Up at row 0 and Down at
    * the page's last row turn the page.
    */
   private int programViewPosition = -1;
   /**
    * Row that showChannels and showChannelList select after installing a new adapter. The key
    * handlers set it to 9 or 0 before turning the page, so focus lands on the far row of the new
    * page.
    */
   private int listSelection = 0;
   private int pendingCount = 0;
   /**
    * Index in groupList of the group on screen; the value groupList.size() stands for the
    * favorites footer row.
    */
   private int columnPosition = 0;
   /**
    * Digits typed since the last number jump; only while it is below 4 is the digit shown and the
    * 3 s jump timer re-armed.
    */
   private int numberCount = 0;
   private int columnsPerRow = 3;
   private GroupAdapter columnAdapter;
   private ChannelAdapter programAdapter;
   /**
    * Frame animation taken from progressImage's background; showLoading and hideLoading start and
    * stop it.
    */
   private AnimationDrawable loadingAnimation = null;
   private StringBuffer numberBuffer = new StringBuffer();
   /**
    * Non-null only while a login popup is open, which keeps showLoginDialog from opening a second
    * one.
    */
   private LoginPopup loginPopup = null;
   /**
    * Channel being played or about to be played. playChannel, the player error retries and
    * initPlayerInfo all act on it.
    */
   private ChannelListBean currentChannel = null;
   /**
    * Guide entries of the last channel whose guide was fetched, replaced by onEpgResult and
    * windowed by loadEpgList.
    */
   private List<EpgDataBean> epgList = new ArrayList<>();
   /**
    * Channel groups for columnListView, replaced as a whole on the UI thread by loadChannelGroups;
    * index 0 is the all-channels group built there.
    */
   private List<GroudBean> groupList = new ArrayList<>();
   /**
    * Channels of the group or favorites list on screen; the list listeners, paging and
    * restoreChannelState read and replace it.
    */
   private List<ChannelListBean> channelList = new ArrayList<>();
   private String currentGroupName = "null";
   /**
    * Digits typed so far as text; handleNumberInput compares it with the shown channel number and
    * hands it to ChannelNavigator.
    */
   private String numberInput = "1";
   /**
    * Set by playUrl once a stream has been started; onStart resumes players and the heartbeat only
    * when it is non-null.
    */
   private String playingFilmId = null;
   private String lastUrl = null;
   private String macAddress;
   /**
    * Set by onKeyLongPress so that the key-up following a long Left or Right press does not also
    * turn the page.
    */
   private boolean longPressed = false;
   /**
    * True when a Left or Right key-down was a short press, which lets the matching key-up page the
    * list.
    */
   private boolean keyDirectionReady = false;
   /**
    * True while the favorites footer is the selected group, so a long-press toggle also adds or
    * removes the row in the adapter on screen.
    */
   private boolean favoritesShown = false;
   /**
    * True while the group column is slid in; the program list only hands focus back to it with
    * Left while this holds.
    */
   private boolean columnsVisible = false;
   private boolean firstLaunch = true;
   /**
    * When true, dismissing the login popup exits the process. Every listener path that leaves the
    * popup on purpose clears it before dismissing.
    */
   private boolean exitOnDismiss = true;
   private boolean autoPlay = true;
   /**
    * Whether the pending guide request should also start playback. onEpgResult reads the value
    * from the latest playChannelById call, whichever response arrives.
    */
   private boolean playOnEpg = false;
   /**
    * Runs every delayed UI action by message code; onStop removes the pending codes.
    */
   private Handler handler = new MessageHandler(this);
   /**
    * Identifiers for the proxy switch command. filmId comes from the guide response. comboId and
    * groupResourceId come from the chosen row, and onEpgResult copies groupResourceId into
    * resourceId. channelId is the id given to playChannelById with play true.
    */
   private String filmId = "";
   private int comboId = 0;
   private int resourceId = -1;
   private int groupResourceId = 0;
   private Datas datas;
   private int channelId;
   /**
    * Signature made by buildChannelKey and sent as the key parameter of the switch command.
    */
   private String channelKey;
   /**
    * Host and port of the udp entry from the user data response, sent as the server parameter of
    * every switch command.
    */
   private String serverAddress;
   /**
    * Device key read in initViews. The value "error" blocks decoder setup, and loginFlow sends it
    * with the version request.
    */
   private String key = null;
   private BroadcastRegistrar broadcastRegistrar;
   private LinearLayout programLeftLayout;
   private FrameLayout columnFrame;
   private ListView programListView;
   private ListView columnListView;
   private ListView premonitoryListView;
   private LinearLayout bottomLayout;
   private TextView leftArrow;
   private TextView rightArrow;
   private TextView errorText;
   private MarqueeText upMessageText;
   private ImageView progressImage;
   private VlcVideoView vlcView;
   /**
    * Partial wake lock created only by startVlcPlayer. The VLC callbacks acquire it once playback
    * starts, and onVideoError and onPause release it.
    */
   private PowerManager.WakeLock wakeLock;
   private SurfaceView playerSurface;
   private Context context;
   private int decodeMode;
   private TextView numberKeyText;
   private IVideoView videoView;
   private FrameLayout videoViewLayout;
   private MarqueeText channelNameText;
   private TextView channelNumberText;
   private MarqueeText nowChannelText;
   private MarqueeText paradeChannelText;
   private TextView dateTimeText;
   private RelativeLayout liveErrorView;
   private TextView kbText;
   private TextView topKbText;
   private TextView centerKbText;
   private TextView versionText;
   private TextView macText;
   private TextView percentageText;
   private RelativeLayout launcherView;
   private ImageView launcherBg;
   private RoundCornerProgressBar updateProgressBar;
   private TextView progressText;
   private RelativeLayout progressLayout;
   private TextView menuText;
   private RelativeLayout liveView;
   private DrawerLayout drawerLayout;
   private RelativeLayout rightDrawer;
   private TextView usernameText;
   private TextView dayText;
   private TextView ecoStatusText;
   private TextView decodeStatusText;
   private TextView kbStatusText;
   private TextView timeStatusText;
   private TextView loadStatusText;
   private TextView versionRightText;
   private TextView macRightText;
   private TextView contactUsText;
   private TextView cleanStatusText;
   private ImageView rightIcon;
   private LinearLayout rechargedLayout;
   private LinearLayout ecoModeLayout;
   private LinearLayout decodeLayout;
   private LinearLayout timeViewLayout;
   private LinearLayout kbViewLayout;
   private LinearLayout loadViewLayout;
   private LinearLayout cleanViewLayout;
   private LinearLayout forgetViewLayout;
   private LinearLayout programViewLayout;
   TextView ecoTitle;
   TextView decodeTitle;
   TextView timeTitle;
   TextView kbTitle;
   TextView loadTitle;
   TextView cleanTitle;
   /**
    * Keeps the channel panel open while its list is scrolled: a fling cancels the pending
    * auto-hide message, and coming to rest re-arms it for 10 s.
    */
   private AbsListView.OnScrollListener programScrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
         switch(scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
               LiveActivity.this.handler.removeMessages(65537);
               break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
               LiveActivity.this.handler.sendEmptyMessageDelayed(65537, 10000);
               break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
         }
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // Shifts the selection by one list length when the view nears either end. With 20
         // channels, a first visible row of 1 jumps to row 22. With an adapter of 60 rows, first
         // row 52 and 8 visible, 60 > 58 so the selection moves to 32.
         if (firstVisibleItem <= 2) {
            programListView.setSelection(channelList.size() + 2);
         } else if (firstVisibleItem + visibleItemCount > programAdapter.getCount() - 2) {
            programListView.setSelection(firstVisibleItem - channelList.size());
         }
      }
   };
   /**
    * Same auto-hide handling as programScrollListener, with no wrap-around in onScroll.
    */
   private AbsListView.OnScrollListener columnScrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
         switch(scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
               LiveActivity.this.handler.removeMessages(65537);
               break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
               LiveActivity.this.handler.sendEmptyMessageDelayed(65537, 10000);
               break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
         }
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
   };
   /**
    * A click on a group shows its whole channel list unpaged and restarts the 10 s auto-hide.
    */
   private AdapterView.OnItemClickListener columnClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         handler.removeMessages(65537);
         handler.sendEmptyMessageDelayed(65537, 10000);
         GroudBean groudBean = (GroudBean) parent.getAdapter().getItem(position);
         columnPosition = position;
         // The favorites footer was added without a data object, so its item is null and a click
         // on it only moves columnPosition; favorites are loaded by the select listener instead.
         if (groudBean != null && groudBean.getChannelBean() != null && groudBean.getChannelBean().getList() != null) {
            favoritesShown = false;
            channelList = groudBean.getChannelBean().getList();
            LogUtil.info("channelListBeanList:" + channelList.size());
            showChannels(channelList);
         }
      }
   };
   /**
    * Moving the D-pad highlight over a group shows that group one page at a time, at the current
    * pageIndex.
    */
   private AdapterView.OnItemSelectedListener columnSelectListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         GroudBean columnBean = (GroudBean) parent.getAdapter().getItem(position);
         columnPosition = position;
         LogUtil.info("columnArraryId=" + columnPosition);
         if (columnBean != null && columnBean.getChannelBean() != null && columnBean.getChannelBean().getList() != null) {
            favoritesShown = false;
            LogUtil.info("===" + columnBean.getGroudPass());
            channelList = columnBean.getChannelBean().getList();
            LogUtil.info("channelListBeanList:" + channelList.size());
            showChannelList(channelList);
         } else if (columnPosition == groupList.size()) {
            favoritesShown = true;
            LogUtil.info("收藏");
            List<ChannelListBean> collcets = FavoriteStore.getInstance(TVApplication.getInstance()).loadFavoriteList();
            if (collcets != null) {
               LogUtil.info("collcets:" + collcets.size());
               channelList = collcets;
               showChannelList(collcets);
            } else {
               List<ChannelListBean> list = new ArrayList<>();
               showChannelList(list);
            }
         }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   };
   private Handler uiHandler = new Handler();
   /**
    * Samples the device-wide received byte count every 1500 ms to show a download rate in three
    * labels, and refreshes the clock on the same tick.
    */
   private final Runnable trafficRunnable = new Runnable() {
      private long now = 0;
      private long rxBytes = 0;
      private long speed = 0;
      String speedText = null;

      @Override
      public void run() {
         if (lastTrafficTime != 0 && lastTrafficBytes != 0) {
            now = System.currentTimeMillis();
            rxBytes = TrafficStats.getTotalRxBytes();
            // The rate is only recomputed when both time and bytes moved; otherwise the previous
            // text is shown again.
            if (now - lastTrafficTime != 0 && rxBytes - lastTrafficBytes != 0) {
               // Bytes per millisecond, times 1000 for per second, over 1024 for the smaller unit.
               // Example: 3,072,000 bytes in 1500 ms gives 2048 per ms, then 2,048,000 / 1024 =
               // 2000, which is over 1000 and prints as "1.95Mb/s".
               speed = (((rxBytes - lastTrafficBytes) / (now - lastTrafficTime)) * 1000 / 1024);
               if (speed > 1000) {
                  DecimalFormat decimalFormat = new DecimalFormat("#.##");
                  speedText = decimalFormat.format(speed / 1024d) + "Mb/s";
               } else {
                  speedText = speed + "Kb/s";
               }
            }
         }
         kbText.setText(speedText);
         centerKbText.setText(speedText);
         topKbText.setText(speedText);
         lastTrafficBytes = rxBytes;
         lastTrafficTime = now;
         // Re-posts itself, so the meter keeps running until onStop removes the callback.
         uiHandler.postDelayed(trafficRunnable, 1500);
         dateTimeText.setText(TimeUtils.formatCurrentTime());
      }
   };
   /**
    * Sends a heartbeat and re-posts itself every 120 s. It is started after a successful login and
    * removed by onStop and by a failed heartbeat.
    */
   private Runnable heartbeatRunnable = new Runnable() {
      @Override
      public void run() {
         sendHeartbeat();
         uiHandler.postDelayed(heartbeatRunnable, 120 * 1000);
      }
   };
   /**
    * Launchable apps without the system flag, filled by loadInstalledApps on a worker thread and
    * scanned by startupFlow.
    */
   private List<AppInfo> installedApps = null;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.activity_main_live);
      context = this;
      initViews();
      // From M on, the MAC check and login wait for this request's answer in
      // onRequestPermissionsResult. Older versions start them directly in startupFlow.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
      }
      startupFlow();
      setupListeners();
      registerBroadcastReceivers();
   }

   /**
    * Binds every view, sets the launcher background, adds the favorites footer and reads the
    * device key. It then applies the stored decoder choice and setting labels, unless the key
    * could not be read.
    */
   private void initViews() {
      ecoTitle = findViewById(R.id.tv_eco_title);
      decodeTitle = findViewById(R.id.tv_decode_title);
      timeTitle = findViewById(R.id.tv_time_title);
      kbTitle = findViewById(R.id.tv_kb_title);
      loadTitle = findViewById(R.id.tv_load_title);
      cleanTitle = findViewById(R.id.tv_clean_title);
      programLeftLayout = findViewById(R.id.ll_left_program);
      columnFrame = findViewById(R.id.fl_column_view);
      columnListView = findViewById(R.id.lv_column);
      programViewLayout = findViewById(R.id.ll_program_view);
      programListView = findViewById(R.id.lv_program);
      premonitoryListView = findViewById(R.id.lv_premonitory);
      leftArrow = findViewById(R.id.ib_left_arrow);
      rightArrow = findViewById(R.id.ib_right_arrow);
      bottomLayout = findViewById(R.id.rl_bottom_layout);
      errorText = findViewById(R.id.tv_error);
      upMessageText = findViewById(R.id.tv_upmessage);
      progressImage = findViewById(R.id.iv_progress);
      progressImage.setVisibility(View.GONE);
      // progressImage's background must be an AnimationDrawable, or this cast fails.
      loadingAnimation = (AnimationDrawable) progressImage.getBackground();
      channelNameText = findViewById(R.id.tv_channel_name);
      kbText = findViewById(R.id.tv_kb);
      topKbText = findViewById(R.id.tv_top_kb);
      channelNumberText = findViewById(R.id.tv_channel_number_now);
      nowChannelText = findViewById(R.id.tv_channel_now);
      paradeChannelText = findViewById(R.id.tv_channel_parade);
      dateTimeText = findViewById(R.id.tv_datatime);
      numberKeyText = findViewById(R.id.tv_number_key);
      liveErrorView = findViewById(R.id.rl_live_error_view);
      liveErrorView.setVisibility(View.GONE);
      centerKbText = findViewById(R.id.tv_center_kb);
      versionText = findViewById(R.id.tv_version);
      macText = findViewById(R.id.tv_mac);
      percentageText = findViewById(R.id.tv_percentage);
      launcherView = findViewById(R.id.rl_launcher_view);
      launcherView.setVisibility(View.VISIBLE);
      launcherBg = findViewById(R.id.iv_launcher_bg);
      updateProgressBar = findViewById(R.id.roundCornerProgressBar);
      progressText = findViewById(R.id.tv_text);
      progressLayout = findViewById(R.id.rl_progressbar);
      menuText = findViewById(R.id.tv_menu);
      liveView = findViewById(R.id.rl_live_view);
      drawerLayout = findViewById(R.id.drawer_layout);
      rightDrawer = findViewById(R.id.right_drawer);
      usernameText = findViewById(R.id.tv_username);
      dayText = findViewById(R.id.tv_day);
      ecoStatusText = findViewById(R.id.tv_eco_status);
      decodeStatusText = findViewById(R.id.tv_decode_status);
      versionRightText = findViewById(R.id.tv_version_right);
      macRightText = findViewById(R.id.tv_mac_right);
      contactUsText = findViewById(R.id.tv_contact_us);
      timeStatusText = findViewById(R.id.tv_time_status);
      kbStatusText = findViewById(R.id.tv_kb_status);
      loadStatusText = findViewById(R.id.tv_load_status);
      cleanStatusText = findViewById(R.id.tv_clean_status);
      rightIcon = findViewById(R.id.iv_right_icon);
      rechargedLayout = findViewById(R.id.ll_recharged);
      ecoModeLayout = findViewById(R.id.ll_eco_mode);
      decodeLayout = findViewById(R.id.ll_decode);
      timeViewLayout = findViewById(R.id.ll_time_view);
      kbViewLayout = findViewById(R.id.ll_kb_view);
      loadViewLayout = findViewById(R.id.ll_load_view);
      cleanViewLayout = findViewById(R.id.ll_clean_view);
      forgetViewLayout = findViewById(R.id.ll_forget_view);
      LauncherBackground launcherBackground = new LauncherBackground();
      if (launcherBackground.getBitmap() != null) {
         launcherBg.setImageBitmap(launcherBackground.getBitmap());
      } else {
         launcherBg.setBackgroundResource(R.drawable.ic_bg);
      }
      videoView = findViewById(R.id.videoView);
      playerSurface = findViewById(R.id.player_surface);
      videoViewLayout = findViewById(R.id.videoViewlayout);
      // The favorites row is a footer, so its position equals groupList.size(). The select
      // listener, the Left-key focus move and restoreChannelState all rely on that index.
      View footerView = LayoutInflater.from(context).inflate(R.layout.chal_kind_item, null);
      TextView txt = footerView.findViewById(R.id.tv_name);
      txt.setText(getResources().getString(R.string.collect));
      columnListView.addFooterView(footerView);
      String dpi = getResources().getString(R.string.dpi);
      LogUtil.info("dpi----------:" + dpi);
      DisplayMetrics dm = getResources().getDisplayMetrics();
      int width = dm.widthPixels;
      int height = dm.heightPixels;
      LogUtil.info("width:" + width + ",height:" + height);
      GoddessService goddessService = new GoddessService();
      LogUtil.info("---------------goddess:");
      key = goddessService.getKey(context);
      percentageText.setText(getResources().getString(R.string.start) + "初始化程序");
      // On a failed key read, a fixed marker is shown and decoder setup is skipped, so decodeMode
      // stays 0.
      if (key.equals("error")) {
         errorText.setVisibility(View.VISIBLE);
         errorText.setText("x000x000x000");
      } else {
         applyDecodeSetting();
         refreshSettingLabels();
      }
   }

   /**
    * Each stored flag means the feature is switched off when true: "energy" shows the close label,
    * "time_show" hides the clock, "speed_open_close" hides the top speed label and
    * "load_open_close" disables the loading spinner.
    */
   private void refreshSettingLabels() {
      if (PrefsUtil.getBoolean("energy", TVApplication.getInstance())) {
         ecoStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
      } else {
         ecoStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
      }
      if (PrefsUtil.getBoolean("time_show", TVApplication.getInstance())) {
         timeStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
         dateTimeText.setVisibility(View.GONE);
      } else {
         timeStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
         dateTimeText.setVisibility(View.VISIBLE);
      }
      if (PrefsUtil.getBoolean("speed_open_close", TVApplication.getInstance())) {
         kbStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
         topKbText.setVisibility(View.GONE);
      } else {
         kbStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
         topKbText.setVisibility(View.VISIBLE);
      }
      if (PrefsUtil.getBoolean("load_open_close", TVApplication.getInstance())) {
         loadStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
      } else {
         loadStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
      }
   }

   /**
    * Maps the stored "decode" value to a player. An unset value of 0 is stored as 1 first. 1 uses
    * the system VideoView, 2 only stops it, and 3 builds a VLC view. playUrl starts a stream only
    * for modes 1 and 3.
    */
   private void applyDecodeSetting() {
      int decode = PrefsUtil.getInt("decode", TVApplication.getInstance());
      LogUtil.info("decode:" + decode);
      if (decode == 0) {
         PrefsUtil.put("decode", 1, TVApplication.getInstance());
         decode = PrefsUtil.getInt("decode", TVApplication.getInstance());
      }
      if (decode == 1) {
         decodeStatusText.setText("(" + getResources().getString(R.string.hw_dec) + ")");
         decodeMode = 1;
         startSystemPlayer();
      } else if (decode == 2) {
         decodeStatusText.setText("(" + getResources().getString(R.string.software_dec) + ")");
         decodeMode = 2;
         stopSystemPlayer();
      } else if (decode == 3) {
         decodeMode = 3;
         decodeStatusText.setText("(" + getResources().getString(R.string.software_vlc) + ")");
         startVlcPlayer();
      }
   }

   /**
    * Lists installed apps on a worker thread, then continues on the UI thread, because the dialogs
    * and view updates that follow need it.
    */
   private void startupFlow() {
      TVApplication.execute(new Runnable() {
         @Override
         public void run() {
            loadInstalledApps();
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // an older installation of the app has to be removed first
                  if (installedApps != null) {
                     for (AppInfo info : installedApps) {
                        // When the listed package is installed, the uninstall dialog is shown and
                        // the rest of start-up, including the proxy and login, does not run.
                        if ("com.pelsatro.zhonghua1".equals(info.getPackageName())) {
                           showUninstallDialog(info.getPackageName());
                           return;
                        }
                     }
                  }
                  // Without a network only the error text is shown and nothing else starts; there
                  // is no retry here.
                  if (NetworkUtils.isNetworkConnected()) {
                     startForceTv();
                     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        checkMacAndStart();
                     }
                     LogUtil.info("apntype=" + NetworkUtils.getApnType(TVApplication.getInstance()));
                  } else {
                     showMessageRes(R.string.network_error_tips);
                  }
               }
            });
         }
      });
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      handlePermissionResult(requestCode, grantResults);
   }

   /**
    * Request code 0 matches the storage request in onCreate. A grant starts the MAC check. A
    * refusal shows a dialog that cannot be cancelled and whose only button ends the process.
    */
   private void handlePermissionResult(int code, int[] result) {
      if (code == 0) {
         if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            checkMacAndStart();
         } else {
            LogUtil.debug("-=-=-=--=-=-=-=-=-=-=-===:没授权");
            DialogUtils.createBaseDialog(context)
                .title(R.string.system_notification)
                .cancelable(false)
                .titleColorRes(R.color.font_yellow)
                .content("启动应用必须获取存储权限!")
                .negativeText(R.string.exit_app)
                .negativeFocus(true)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                     @Override
                     public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        System.exit(0);
                     }
                  }
                ).build().show();
         }
      }
   }

   /**
    * Opens the system uninstall screen for pkg through ACTION_DELETE with a "package:" URI and
    * finishes this activity; the other button ends the process.
    */
   private void showUninstallDialog(final String pkg) {
      DialogUtils.createTextDialog(context, "安装了新版本应用必须卸载旧版本应用才可以启动")
          .title(R.string.system_notification)
          .cancelable(false)
          .titleColorRes(R.color.font_yellow)
          .positiveText("去卸载")
          .negativeText(R.string.exit_app)
          .positiveFocus(true)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                   Uri uri = Uri.parse("package:" + pkg);
                   Intent uninstall = new Intent(Intent.ACTION_DELETE);
                   uninstall.setData(uri);
                   startActivity(uninstall);
                   finish();
                }
             }
          ).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                   System.exit(0);
                }
             }
          ).build().show();
   }

   /**
    * Goes through the guide request with play set, so playback starts only after onEpgResult has
    * the film id.
    */
   private void initPlayerInfo(ChannelListBean channelListBean) {
      LogUtil.info("____initPlayerInfo___");
      if (channelListBean != null && !channelListBean.equals("")) {
         playChannelById(channelListBean.getId(), true);
      }
   }

   /**
    * Posts to the UI thread so worker threads can call it. The text is only set while the error
    * view is hidden, so the first message stays until something hides the view.
    */
   private void showMessageRes(final int stringId) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (errorText.getVisibility() == View.GONE) {
               errorText.setVisibility(View.VISIBLE);
               errorText.setText(getResources().getString(stringId));
            }
         }
      });
   }

   /**
    * Wires the lists, arrows, menu and drawer entries. It also sets the D-pad rules that move
    * focus between the group column and the channel list and that turn pages at the list edges.
    */
   private void setupListeners() {
      programListView.setOnItemSelectedListener(this);
      programListView.setOnItemClickListener(this);
      programListView.setOnItemLongClickListener(this);
      programListView.setOnScrollListener(programScrollListener);
      programLeftLayout.setOnClickListener(this);
      leftArrow.setOnClickListener(this);
      rightArrow.setOnClickListener(this);
      rechargedLayout.setOnClickListener(this);
      ecoModeLayout.setOnClickListener(this);
      decodeLayout.setOnClickListener(this);
      menuText.setOnClickListener(this);
      timeViewLayout.setOnClickListener(this);
      kbViewLayout.setOnClickListener(this);
      loadViewLayout.setOnClickListener(this);
      cleanViewLayout.setOnClickListener(this);
      forgetViewLayout.setOnClickListener(this);
      // The drawer entries must be focusable for a remote control to reach and click them.
      rechargedLayout.setFocusableInTouchMode(true);
      ecoModeLayout.setFocusableInTouchMode(true);
      decodeLayout.setFocusableInTouchMode(true);
      timeViewLayout.setFocusableInTouchMode(true);
      kbViewLayout.setFocusableInTouchMode(true);
      loadViewLayout.setFocusableInTouchMode(true);
      cleanViewLayout.setFocusableInTouchMode(true);
      forgetViewLayout.setFocusableInTouchMode(true);
      rechargedLayout.setFocusable(true);
      ecoModeLayout.setFocusable(true);
      decodeLayout.setFocusable(true);
      timeViewLayout.setFocusable(true);
      kbViewLayout.setFocusable(true);
      loadViewLayout.setFocusable(true);
      cleanViewLayout.setFocusable(true);
      forgetViewLayout.setFocusable(true);
      columnListView.setOnItemClickListener(columnClickListener);
      columnListView.setOnItemSelectedListener(columnSelectListener);
      columnListView.setOnScrollListener(columnScrollListener);
      columnListView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Right on the group column hands focus to the first channel row. The move is posted
            // so it runs after the column has handled the key, and returning false lets the list
            // act on the key too.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
               keyDirectionReady = false;
               programListView.post(new Runnable() {
                  @Override
                  public void run() {
                     programListView.setFocusable(true);
                     programListView.setFocusableInTouchMode(true);
                     programListView.requestFocus();
                     programListView.setSelection(0);
                     listSelection = 0;
                  }
               });
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
               handler.removeMessages(65537);
               handler.sendEmptyMessageDelayed(65537, 10000);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
               handler.removeMessages(65537);
               handler.sendEmptyMessageDelayed(65537, 10000);
            }
            return false;
         }
      });
      programListView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events navigate, but both down and up events restart the 10 s
            // auto-hide below.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
               if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                  // Left only leaves the channel list when the group column is slid in. If the
                  // current group name matches the favorites label, the footer row is reselected.
                  if (columnsVisible) {
                     columnListView.post(new Runnable() {
                        @Override
                        public void run() {
                           columnListView.setFocusable(true);
                           columnListView.setFocusableInTouchMode(true);
                           columnListView.requestFocus();
                           LogUtil.info(currentGroupName);
                           if (getResources().getString(R.string.collect).equals(currentGroupName)) {
                              LogUtil.info(currentGroupName);
                              columnListView.setSelection(groupList.size());
                           }
                           programListView.setFocusable(false);
                           programListView.setFocusableInTouchMode(false);
                        }
                     });
                  }
               } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                  if (columnsVisible) {
                  }
               } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                  LogUtil.info("programViewPosition=" + programViewPosition);
                  // Up on the first row opens the previous page with row 9 selected.
                  if (programViewPosition == 0) {
                     listSelection = 9;
                     prevPage();
                  }
               } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                  LogUtil.info("programViewPosition=" + programViewPosition);
                  // Down on the last row of the page opens the next page at row 0. Example: with
                  // programPageTotal 7, Down on row 6 turns the page. Before any page size is
                  // reported, row 9 counts as last.
                  if (programPageTotal > 0) {
                     if (programViewPosition == programPageTotal - 1) {
                        listSelection = 0;
                        nextPage();
                     }
                  } else if (programViewPosition == 9) {
                     listSelection = 0;
                     nextPage();
                     LogUtil.info("下一页");
                  }
               }
            }
            handler.removeMessages(65537);
            handler.sendEmptyMessageDelayed(65537, 10000);
            return false;
         }
      });
      // Touching the video toggles the channel panel. Opening it shows the whole current list
      // unpaged, slides the panel in and arms the 10 s auto-hide.
      liveView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (!programLeftLayout.isShown()) {
               showChannels(channelList);
               handler.removeMessages(65538);
               handler.sendEmptyMessage(65538);
               handler.removeMessages(65537);
               handler.sendEmptyMessageDelayed(65537, 10000);
            } else {
               slideOutView(programLeftLayout);
            }
         }
      });
   }

   /**
    * Used for decode value 2, which leaves the system player hidden and stopped.
    */
   private void stopSystemPlayer() {
      if (videoView.isPlaying()) {
         videoView.stopPlayback();
      }
      videoView.setVisibility(View.GONE);
   }

   /**
    * Switches to the system VideoView: any VLC view is released and dropped, and its container
    * hidden.
    */
   private void startSystemPlayer() {
      if (vlcView != null) {
         vlcView.setVisibility(View.GONE);
         vlcView.release();
         vlcView = null;
      }
      videoViewLayout.setVisibility(View.GONE);
      videoView.setVisibility(View.VISIBLE);
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
         @Override
         public void onPrepared(MediaPlayer mp) {
            hideLoading();
            handler.removeMessages(65540);
            // Once the stream is prepared, the info bar is hidden after 5 s; any earlier hide
            // request is removed first so only one is pending.
            handler.sendEmptyMessageDelayed(65540, 5000);
            LogUtil.info("videoView.isPlaying:" + videoView.isPlaying());
            handler.sendEmptyMessageDelayed(65541, 5 * 1000);
         }
      });
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
         @Override
         public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.info("player error");
            hideLoading();
            // A player error re-sends the switch command for the same channel. Returning false
            // also lets MediaPlayer call its completion listener.
            playChannel(currentChannel);
            return false;
         }
      });
   }

   /**
    * Builds a fresh VLC view that fills videoViewLayout and reports back through the
    * PlayEventCallback methods of this activity. It also creates the wake lock those callbacks
    * use.
    */
   private void startVlcPlayer() {
      if (videoView.isPlaying()) {
         videoView.stopPlayback();
      }
      videoView.setVisibility(View.GONE);
      vlcView = new VlcVideoView(TVApplication.getInstance());
      vlcView.setOnPlayListener(this);
      vlcView.setVisibility(View.VISIBLE);
      videoViewLayout.addView(vlcView);
      videoViewLayout.setVisibility(View.VISIBLE);
      vlcView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
      vlcView.getHolder().setFixedSize(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
      vlcView.requestLayout();
      vlcView.invalidate();
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // The lock is created here but not yet held. The VLC callbacks only fire after this method
      // has run, so they never see a null wakeLock.
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiveActivity");
   }

   @Override
   public void onVideoPrepared(org.videolan.libvlc.MediaPlayer mediaPlayer) {
      hideLoading();
      handler.removeMessages(65540);
      handler.sendEmptyMessageDelayed(65540, 5000);
      handler.sendEmptyMessageDelayed(65541, 5000);
      if (!wakeLock.isHeld()) {
         wakeLock.acquire();
      }
   }

   @Override
   public void onVideoPlaying(org.videolan.libvlc.MediaPlayer mediaPlayer) {
      if (!wakeLock.isHeld()) {
         wakeLock.acquire();
      }
   }

   @Override
   public void onVideoBuffering(org.videolan.libvlc.MediaPlayer mediaPlayer, int percent) {
      LogUtil.info(percent + "%");
   }

   @Override
   public void onVideoError(org.videolan.libvlc.MediaPlayer mediaPlayer) {
      playChannel(currentChannel);
      if (wakeLock.isHeld()) {
         wakeLock.release();
      }
   }

   private void registerBroadcastReceivers() {
      broadcastRegistrar = new BroadcastRegistrar(this);
      broadcastRegistrar.register();
   }

   @Override
   public void onLogin(Intent intent) {
      LogUtil.info("toLogin server:" + intent.getStringExtra("toLogin"));
   }

   @Override
   public void onEcoTime(Intent intent) {
      // Schedules the eco-mode shutdown message; the default here applies when the broadcast
      // carries no delay.
      long delay = intent.getLongExtra("ecoTime", 7070000L);
      handler.sendEmptyMessageDelayed(65542, delay);
   }

   @Override
   public void onMenu(Intent intent) {
   }

   @Override
   public void onRecharged(Intent intent) {
      String cardNumber = intent.getStringExtra("number");
      String cardPassword = intent.getStringExtra("password");
      Map<String, String> parames = new HashMap<>();
      parames.put("number", cardNumber);
      parames.put("password", cardPassword);
      rechargeRequest(cardNumber, cardPassword);
   }

   @Override
   public void onProfile(Intent intent) {
      LogUtil.info("porfile password success:" + intent.getStringExtra("porfile"));
      showToast(getResources().getString(R.string.user_password_lock), Toast.LENGTH_LONG);
      // Closes the activity 5 s after the toast, through the handler's finish message.
      handler.sendEmptyMessageDelayed(65558, 5 * 1000);
   }

   @Override
   public void onLockscreen(Intent intent) {
      if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
         LogUtil.info("屏幕亮");
      } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
         LogUtil.info("屏幕黑");
      } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
         LogUtil.info("屏幕解锁");
      }
   }

   /**
    * Shows the whole list in one adapter with no paging, used when a group is clicked or the panel
    * is opened by touch.
    */
   private void showChannels(List<ChannelListBean> data) {
      if (data.size() == 0) {
         programAdapter = new ChannelAdapter(new ArrayList<ChannelListBean>());
         programListView.setAdapter(programAdapter);
      } else {
         programAdapter = new ChannelAdapter(data);
         programListView.setAdapter(programAdapter);
         programListView.setSelection(listSelection);
         programListView.setFocusableInTouchMode(true);
         programListView.setFocusable(true);
      }
   }

   /**
    * Shows one page of data through ChannelNavigator and keeps pageCount and programPageTotal in
    * step with it.
    */
   private void showChannelList(List<ChannelListBean> data) {
      if (data.size() == 0) {
         programAdapter = new ChannelAdapter(new ArrayList<ChannelListBean>());
         programListView.setAdapter(programAdapter);
         LogUtil.info("ChannelListBean list=0");
      } else {
         pageCount = ChannelNavigator.getPageCount(data);
         LogUtil.info("--------page-----:" + pageIndex);
         ChannelNavigator channelNavigator = new ChannelNavigator();
         channelNavigator.setPageListener(new ChannelNavigator.PageListener() {
            @Override
            public void onPageSize(int size) {
               programPageTotal = size;
            }
         });
         // A page number left over from a longer list is reset. Example: pageIndex 4 after
         // switching to a group with 2 pages shows page 1.
         if (pageIndex > pageCount) {
            pageIndex = 1;
         }
         List<ChannelListBean> newlist = channelNavigator.getPageChannels(data, pageIndex);
         if (newlist != null) {
            programAdapter = new ChannelAdapter(newlist);
            programListView.setAdapter(programAdapter);
            LogUtil.info(listSelection);
            programListView.setSelection(listSelection);
            programListView.setFocusableInTouchMode(true);
            programListView.setFocusable(true);
         }
      }
   }

   /**
    * Wraps around: page 1 goes to the last page. Example: with 3 pages, 1 goes to 3, then 2, then
    * 1 again.
    */
   private void prevPage() {
      if (pageIndex == 1) {
         pageIndex = pageCount;
      } else {
         pageIndex--;
      }
      showChannelList(channelList);
   }

   /**
    * Wraps around: the last page goes back to page 1.
    */
   private void nextPage() {
      if (pageIndex == pageCount) {
         pageIndex = 1;
      } else {
         pageIndex++;
      }
      showChannelList(channelList);
   }

   /**
    * Runs 3 s after the last digit key. A number equal to the one already shown only produces a
    * toast. Otherwise ChannelNavigator searches all groups, and on a hit the channel's position is
    * saved and playback starts. The typed digits are cleared either way.
    */
   private void handleNumberInput() {
      if (channelList.size() != 0) {
         String tvNumber = channelNumberText.getText().toString();
         // An array because the anonymous listener cannot assign a local variable; it records
         // whether onChannel was called.
         final boolean[] channelFound = new boolean[]{false};
         LogUtil.info("tvNumber=" + tvNumber + ",keyCodeAdd=" + numberInput);
         if (!numberInput.equals(tvNumber)) {
            ChannelNavigator channelNavigator = new ChannelNavigator(numberInput);
            channelNavigator.setListener(new ChannelNavigator.ChannelListener() {
               @Override
               public void onPage(int page) {
                  pageIndex = page;
               }

               @Override
               public void onPosition(int position) {
                  programPosition = position;
               }

               @Override
               public void onColumn(int column) {
                  columnPosition = column;
               }

               // onPage, onPosition and onColumn must have arrived before this call, since their
               // values are copied into the saved Page here.
               @Override
               public void onChannel(ChannelListBean channel) {
                  currentChannel = channel;
                  LogUtil.info("cid----------" + columnPosition);
                  LogUtil.info("page----------" + pageIndex);
                  LogUtil.info("pos----------" + programPosition);
                  channelFound[0] = true;
                  Page page = new Page();
                  page.setPage(pageIndex);
                  page.setPosition(programPosition);
                  page.setColumnArraryId(columnPosition);
                  currentChannel.setPage(page);
                  FavoriteStore.getInstance(TVApplication.getInstance()).saveLastChannel(currentChannel);
                  showLoading();
                  LogUtil.info("channelListBean=" + currentChannel.toString());
                  stopPlayers();
                  initPlayerInfo(currentChannel);
                  numberKeyText.setText("");
                  numberKeyText.setVisibility(View.GONE);
                  setCurrentChannel(currentChannel);
               }
            });
            // channelFound is read right after this call, so a hit counts only if onChannel was
            // called before jumpToChannel returned.
            channelNavigator.jumpToChannel(groupList);
            if (channelFound[0]) {
               LogUtil.info("channelListBean=" + currentChannel.toString());
            } else {
               numberKeyText.setText("");
               numberKeyText.setVisibility(View.GONE);
               showToast(getResources().getString(R.string.no_channel), Toast.LENGTH_SHORT);
            }
         } else {
            numberKeyText.setText("");
            numberKeyText.setVisibility(View.GONE);
            showToast(getResources().getString(R.string.now_channel), Toast.LENGTH_SHORT);
         }
         numberBuffer = new StringBuffer();
         numberCount = 0;
      }
   }

   /**
    * Starts the stream from the local proxy, named by the filmId field that onEpgResult set. The
    * argument is only recorded in playingFilmId, which lets onStart resume playback later.
    */
   private void playUrl(String switchedFilmId) {
      playingFilmId = switchedFilmId;
      String playUrl = "http://127.0.0.1:9906/" + filmId + ".ts";
      LogUtil.info(playUrl);
      if (decodeMode == 1) {
         LogUtil.info("videoView");
         videoView.setVideoPath(playUrl);
         videoView.start();
      } else if (decodeMode == 3) {
         vlcView.startPlayback(playUrl);
         if (vlcView != null) {
            vlcView.getVLCVout().setWindowSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
         }
      }
      // Saves the channel's page, row and group after every start, so the next launch reopens it.
      saveCurrentChannel();
   }

   /**
    * Stops the current player, updates the channel labels and asks the local proxy, on a pool
    * thread, to switch to this channel. The handler starts the stream only when that command gets
    * through.
    */
   private void playChannel(ChannelListBean item) {
      onBeforePlay();
      if (item != null) {
         LogUtil.info("播放channel=" + item.toString());
         currentChannel = item;
         listSelection = programPosition;
         channelNameText.setText(item.getName());
         channelNumberText.setText("" + item.getTvnum());
         LogUtil.info("channelNumberTextView 设置台号=" + item.getTvnum() + ",设置名字=" + item.getName());
         Map<String, String> dataMap = new HashMap<String, String>();
         dataMap.put("filmid", filmId);
         dataMap.put("cmd", "switch_chan");
         dataMap.put("server", serverAddress);
         dataMap.put("link", "");
         dataMap.put("mac", getMacAddress());
         String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
         String keyStr = getMacAddress() + feature + "ip._@";
         dataMap.put("playkey", PrefsUtil.getString("comm_token", TVApplication.getInstance()));
         dataMap.put("username", feature);
         dataMap.put("channelid", "" + comboId);
         // Column id is the group and package joined by a colon; example: resourceId 12 and
         // comboId 3 give "12:3".
         dataMap.put("columnid", resourceId + ":" + comboId);
         dataMap.put("vodid", "" + channelId);
         dataMap.put("key", channelKey);
         // THREAD_POOL_EXECUTOR lets the command run next to other AsyncTasks instead of queueing
         // behind them.
         new CommandTask(dataMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
   }

   /**
    * Frees the running player so that the next channel can start, and shows the loading view.
    */
   private void onBeforePlay() {
      stopPlayers();
      showLoading();
   }

   private void showNotice(String text) {
      DialogUtils.createTextDialog(context, text)
          .title(R.string.system_notification)
          .positiveText(R.string.comfirm)
          .positiveFocus(true)
          .show();
   }

   /**
    * Closes the eco-mode hint dialog before playback continues or the activity finishes.
    */
   private void resumeAfterEco() {
      dismissAlertDialog();
   }

   /**
    * Packs the page, page size, row, group index and group id into the current channel and stores
    * it through FavoriteStore. It also stores the channel number under "channelID", which
    * onItemClick compares to spot a repeat pick.
    */
   private void saveCurrentChannel() {
      Page page = new Page();
      page.setPage(pageIndex);
      page.setNumber(pageSize);
      page.setPosition(programPosition);
      page.setColumnArraryId(columnPosition);
      LogUtil.info("columnGroudid=" + groupResourceId);
      page.setColumnid(groupResourceId);
      PrefsUtil.put("channelID", getCurrentChannel().getTvnum(), TVApplication.getInstance());
      if (getCurrentChannel() != null) {
         LogUtil.info("保存" + getCurrentChannel().toString());
         getCurrentChannel().setPage(page);
         FavoriteStore.getInstance(TVApplication.getInstance()).saveLastChannel(getCurrentChannel());
      } else {
         LogUtil.info("getChannelListBean 为null");
      }
   }

   /**
    * Reloads the last saved channel and its place, then picks channelList from groupList. A saved
    * group index equal to the group count means favorites. A larger index, left from a longer
    * group list, resets to group 0 and clears the stored favorites.
    */
   private void restoreChannelState() {
      currentChannel = FavoriteStore.getInstance(TVApplication.getInstance()).loadLastChannel();
      if (currentChannel != null) {
         pageIndex = currentChannel.getPage().getPage();
         programPosition = currentChannel.getPage().getPosition();
         listSelection = programPosition;
         columnPosition = currentChannel.getPage().getColumnArraryId();
         resourceId = currentChannel.getPage().getColumnid();
         LogUtil.info("mResgroud_id=" + resourceId);
      } else {
         columnPosition = 0;
      }
      // With no saved channel, resourceId keeps its previous value, which starts at -1.
      groupResourceId = resourceId;
      if (groupList.size() != 0) {
         LogUtil.info("columnArraryId=" + columnPosition);
         if (columnPosition == groupList.size()) {//是否为收藏的栏目
            LogUtil.info("表示当前栏目为收藏");
            channelList = FavoriteStore.getInstance(TVApplication.getInstance()).loadFavoriteList();
         } else {
            if (columnPosition > groupList.size()) {
               columnPosition = 0;
               FavoriteStore.getInstance(TVApplication.getInstance()).clearFavorites();
            }
            GroudBean columnBean = groupList.get(columnPosition);
            if (columnBean.getChannelBean() != null) {
               LogUtil.info(columnBean.getChannelBean());
               // A group with a channel holder but no list falls back to the stored favorites, or
               // to an empty list. A group with no holder at all leaves channelList as it was.
               if (columnBean.getChannelBean().getList() == null) {
                  List<ChannelListBean> collect = FavoriteStore.getInstance(TVApplication.getInstance()).loadFavoriteList();
                  if (collect != null) {
                     channelList = collect;
                  } else {
                     channelList = new ArrayList<>();
                  }
               } else {
                  channelList = columnBean.getChannelBean().getList();
                  LogUtil.info("columnArraryId:" + columnPosition + "," + columnBean.getChannelBean().getList());
               }
            }
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The screen is forced to landscape on every resume, and the speed meter restarts; onStop
      // removes it again.
      if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      MobclickAgent.onPageStart(tag);
      MobclickAgent.onResume(context);
      startTrafficMonitor();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Players and heartbeat are only resumed once a stream has been started; before that, login
      // has not finished.
      if (playingFilmId != null) {
         resumePlayers();
         uiHandler.postDelayed(heartbeatRunnable, 120 * 1000);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      MobclickAgent.onPageEnd(tag);
      MobclickAgent.onPause(context);
      pausePlayers();
      // The wake lock exists only after a VLC view was built, hence the null check.
      if (wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      LogUtil.info("-----onStop------");
      // Drops every pending delayed UI action and both repeating Runnables, so nothing fires while
      // the activity is not visible.
      handler.removeMessages(65540);
      handler.removeMessages(65554);
      handler.removeMessages(65542);
      handler.removeMessages(65537);
      handler.removeMessages(65538);
      handler.removeMessages(65541);
      handler.removeMessages(65543);
      handler.removeMessages(65552);
      handler.removeMessages(65555);
      handler.removeMessages(65557);
      handler.removeMessages(65559);
      handler.removeMessages(65560);
      handler.removeMessages(65545);
      handler.removeMessages(65539);
      handler.removeMessages(65561);
      uiHandler.removeCallbacks(trafficRunnable);
      uiHandler.removeCallbacks(heartbeatRunnable);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Stops the ForceTV library, unregisters the receivers and, in debuggable builds, hands the
      // activity to the leak watcher.
      ForceTV.stop();
      broadcastRegistrar.unregister();
      if (TVApplication.debuggable) {
         TVApplication.getRefWatcher(TVApplication.getInstance()).watch(this);
      }
      MobclickAgent.onProfileSignOff();
   }

   private void stopPlayers() {
      if (videoView.isPlaying()) {
         LogUtil.info("videoView isPlaying");
         videoView.stopPlayback();
      }
      if (vlcView != null) {
         vlcView.release();
         LogUtil.info("videoView is!=null");
      }
   }

   private void pausePlayers() {
      if (videoView.isPlaying()) {
         videoView.pause();
      }
      if (vlcView != null) {
         vlcView.pause();
      }
   }

   private void resumePlayers() {
      videoView.start();
      if (vlcView != null) {
         vlcView.play();
      }
   }

   @Override
   public void onClick(View v) {
      // Handles the arrow buttons, the menu button and the drawer entries. Toggles flip a stored
      // flag and its label at once.
      switch (v.getId()) {
         case R.id.ib_left_arrow://显示栏目列表
            if (columnListView.isShown()) {
               columnListView.setVisibility(View.INVISIBLE);
               programListView.setFocusable(true);
               programListView.setFocusableInTouchMode(true);
               programListView.requestFocus();
               hideColumnList();
            } else {
               columnListView.setVisibility(View.VISIBLE);
               showColumnList();
               showColumnListAnimated();
            }
            break;
         case R.id.ib_right_arrow://显示E节目单
            if (premonitoryListView.isShown()) {
               hidePremonitoryList();
            } else {
               premonitoryListView.setVisibility(View.VISIBLE);
               showPremonitoryList();
            }
            break;
         case R.id.tv_menu:
            if (programLeftLayout.isShown()) {
               slideOutView(programLeftLayout);
            }
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
               drawerLayout.closeDrawer(rightDrawer);
            } else {
               drawerLayout.openDrawer(rightDrawer);
               LogUtil.info("-------openDrawer--------");
               rechargedLayout.requestFocus();
            }
            break;
         case R.id.ll_recharged:
            showRechargeDialog(this);
            break;
         case R.id.ll_eco_mode:
            boolean mode = PrefsUtil.getBoolean("energy", TVApplication.getInstance());
            // Flips "energy". A true value later shows the close label and skips the eco dialog in
            // MessageHandler.
            if (mode) {
               ecoStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
               PrefsUtil.put("energy", false, TVApplication.getInstance());
            } else {
               ecoStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
               PrefsUtil.put("energy", true, TVApplication.getInstance());
            }
            break;
         case R.id.ll_decode:
            DialogUtils.createTextDialog(context, getResources().getString(R.string.are_you_sure))
                .title(R.string.decoder)
                .positiveText(R.string.comfirm)
                .negativeText(R.string.cancel)
                .negativeFocus(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                          dialog.dismiss();
                          int decode = PrefsUtil.getInt("decode", TVApplication.getInstance());
                          // Confirming switches between the system player (1) and VLC (3) and
                          // rebuilds playback. A stored 2 is left unchanged.
                          if (decode == 3) {
                             PrefsUtil.put("decode", 1, TVApplication.getInstance());
                             restartDecode();
                          } else if (decode == 1) {
                             PrefsUtil.put("decode", 3, TVApplication.getInstance());
                             restartDecode();
                          }
                       }
                    }
                ).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                           dialog.dismiss();
                        }
                     }
                ).show();
            break;
         case R.id.ll_time_view:
            boolean timeShow = PrefsUtil.getBoolean("time_show", TVApplication.getInstance());
            if (timeShow) {
               timeStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
               PrefsUtil.put("time_show", false, TVApplication.getInstance());
               dateTimeText.setVisibility(View.VISIBLE);
            } else {
               timeStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
               PrefsUtil.put("time_show", true, TVApplication.getInstance());
               dateTimeText.setVisibility(View.GONE);
            }
            break;
         case R.id.ll_kb_view:
            boolean kbShow = PrefsUtil.getBoolean("speed_open_close", TVApplication.getInstance());
            if (kbShow) {
               kbStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
               PrefsUtil.put("speed_open_close", false, TVApplication.getInstance());
               topKbText.setVisibility(View.VISIBLE);
            } else {
               kbStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
               PrefsUtil.put("speed_open_close", true, TVApplication.getInstance());
               topKbText.setVisibility(View.GONE);
            }
            break;
         case R.id.ll_load_view:
            boolean loadShow = PrefsUtil.getBoolean("load_open_close", TVApplication.getInstance());
            // When the spinner is being switched off, hideLoading runs before the flag is stored.
            // hideLoading does nothing once the flag is true, so reversing these lines would leave
            // a visible spinner on screen.
            if (loadShow) {
               loadStatusText.setText("(" + getResources().getString(R.string.eco_mode_open) + ")");
               PrefsUtil.put("load_open_close", false, TVApplication.getInstance());
            } else {
               loadStatusText.setText("(" + getResources().getString(R.string.eco_mode_close) + ")");
               hideLoading();
               PrefsUtil.put("load_open_close", true, TVApplication.getInstance());
            }
            break;
         case R.id.ll_clean_view:
            DialogUtils.createBaseDialog(context)
                .title(R.string.clean_cache_hint)
                .positiveText(R.string.comfirm)
                .negativeText(R.string.cancel)
                .negativeFocus(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                          if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                             drawerLayout.closeDrawer(rightDrawer);
                          }
                          dialog.dismiss();
                          clearCacheAndExit(false);
                       }
                    }
                ).onNegative(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                          dialog.dismiss();
                       }
                    }).show();
            break;
         case R.id.ll_forget_view:
            // Cleared so that closing a login popup while the reset screen is open does not end
            // the process; onActivityResult handles the return.
            exitOnDismiss = false;
            Intent intent = new Intent(this, ForgetPassActivity.class);
            intent.putExtra("data", getDatas());
            startActivityForResult(intent, 2);
            break;
         default:
            break;
      }
   }

   private void restartDecode() {
      // Above API 19 the notice is a dialog, otherwise a toast. The stored choice is then applied
      // and the current channel replayed on the new player.
      if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
         showNotice(getResources().getString(R.string.keep_decode));
      } else {
         showToast(getResources().getString(R.string.keep_decode), Toast.LENGTH_SHORT);
      }
      applyDecodeSetting();
      playChannel(currentChannel);
   }

   /**
    * Shows a wait dialog, clears local data (from the MAC error path) or the cache (from the
    * drawer) on a background thread, then ends the process. Restarting the app is left to the
    * user.
    */
   private void clearCacheAndExit(final boolean isTestMac) {
      final MaterialDialog dialogWaiting = DialogUtils.createBaseDialog(context)
          .title(R.string.clean_cache)
          .content(R.string.please_wait)
          .progress(true, 0)
          .progressIndeterminateStyle(true).show();
      new AsyncTask<String, Integer, Integer>() {
         @Override
         protected Integer doInBackground(String... params) {
            int i = 0;
            if (isTestMac) {
               CacheUtils.clearLocalData(TVApplication.getInstance());
            } else {
               CacheUtils.clearCache(TVApplication.getInstance());
            }
            // After clearing, counts 0 to 100 with a 30 ms pause each, about 3 s, so the wait
            // dialog stays up.
            while (i <= 100) {
               publishProgress(i);
               try {
                  Thread.sleep(30);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               i++;
            }
            return i;
         }

         @Override
         protected void onPostExecute(Integer result) {
            onCleanFinished(result);
         }

         protected void onCleanFinished(Integer result) {
            super.onPostExecute(result);
            dialogWaiting.dismiss();
            System.exit(0);
         }
      }.execute();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // With the panel closed, Up and Down change channel and Left and Right change volume. With
      // it open, Left and Right are tracked for long presses and paged on key-up. Menu toggles the
      // drawer, and Back and digits are handled after the switch.
      boolean returnValue = true;
      switch (keyCode) {
         // Up calls channelDown and Down calls channelUp. Removing the pending play message first
         // means quick repeated presses only play the last channel reached.
         case KeyEvent.KEYCODE_DPAD_UP:
            if (!programLeftLayout.isShown()) {
               if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                  handler.removeMessages(65557);
                  handler.removeMessages(65540);
                  channelDown();
               }
               break;
            }
            return returnValue;
         case KeyEvent.KEYCODE_DPAD_DOWN:
            if (!programLeftLayout.isShown()) {
               if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                  handler.removeMessages(65557);
                  handler.removeMessages(65540);
                  channelUp();
               }
               break;
            }
            return returnValue;
         case KeyEvent.KEYCODE_DPAD_LEFT:
            handler.removeMessages(65537);
            handler.sendEmptyMessageDelayed(65537, 10000);//重置定时器
            // startTracking is required for onKeyLongPress to fire. keyDirectionReady is then true
            // only when the press was not a long one.
            if (programLeftLayout.isShown()) {//是否打开了
               event.startTracking();
               LogUtil.info("onKeyDown----" + longPressed);
               if (longPressed) {
                  keyDirectionReady = false;
               } else {
                  keyDirectionReady = true;
               }
               return returnValue;
            }
            decreaseVolume();
            break;
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            handler.removeMessages(65537);
            handler.sendEmptyMessageDelayed(65537, 10000);//重置定时器
            if (programLeftLayout.isShown()) {
               event.startTracking();
               LogUtil.info("onKeyDown----" + longPressed);
               if (longPressed) {
                  keyDirectionReady = false;
               } else {
                  keyDirectionReady = true;
               }
               return returnValue;
            }
            increaseVolume();
            break;
         case KeyEvent.KEYCODE_MENU:
            if (programLeftLayout.isShown()) {
               slideOutView(programLeftLayout);
            }
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
               drawerLayout.closeDrawer(rightDrawer);
            } else {
               drawerLayout.openDrawer(rightDrawer);
               LogUtil.info("-------openDrawer--------");
               rechargedLayout.requestFocus();
            }
            break;
         default:
            break;
      }
      // Back closes the panel first, then the drawer. Only then does it take two presses within 2
      // s to exit. Example: a press at 0 s shows the toast, a press at 1.5 s finishes, and one at
      // 2.5 s shows the toast again.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (programLeftLayout.isShown()) {
            slideOutView(programLeftLayout);
         } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(rightDrawer);
         } else if (System.currentTimeMillis() - lastBackTime > 2 * 1000) {
            showToast(getResources().getString(R.string.exit_apps), Toast.LENGTH_SHORT);
            lastBackTime = System.currentTimeMillis();
         } else {
            finish();
         }
      } else {
         // number keys build up a channel number that is switched to after a short delay
         if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so the difference is the digit. Example:
            // keys 1, 2, 5 build "125".
            numberCount++;
            numberInput = numberBuffer.append(keyCode - KeyEvent.KEYCODE_0).toString();
            LogUtil.info(numberInput);
            // A fourth digit is still appended but not shown, and it does not restart the timer;
            // the jump fires 3 s after the third digit with all digits typed so far.
            if (numberCount < 4) {
               if (numberKeyText.getVisibility() == View.VISIBLE) {
                  numberKeyText.setVisibility(View.GONE);
                  numberKeyText.setText("");
               }
               numberKeyText.setVisibility(View.VISIBLE);
               numberKeyText.setText("" + numberInput);
               handler.removeMessages(65555);
               handler.sendEmptyMessageDelayed(65555, 3000);
            }
         }
         // Digits and all other keys outside the switch still go to the default handling.
         returnValue = super.onKeyDown(keyCode, event);
      }
      return returnValue;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean returnValue = true;
      switch (keyCode) {
         case KeyEvent.KEYCODE_DPAD_LEFT:
            event.startTracking();
            LogUtil.info("---------------left-----------------");
            LogUtil.info(keyDirectionReady);
            if (programLeftLayout.isShown()) {
               // A short press pages only when the channel list has focus and the group column is
               // hidden; afterwards both flags are reset for the next press.
               if (keyDirectionReady) {
                  LogUtil.info("programlistView:" + programListView.isFocused() + ",programlistView:" + programListView.isShown() + "," + "columnListView:" + columnListView.isShown());
                  if (programListView.isFocused() && programListView.isShown() && !columnListView.isShown()) {//打开了并且栏目没有显示
                     prevPage();
                  }
               }
               longPressed = false;
               keyDirectionReady = true;
               return returnValue;
            }
            break;
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            event.startTracking();
            LogUtil.info(keyDirectionReady);
            if (programLeftLayout.isShown()) {
               if (keyDirectionReady) {
                  if (programListView.isFocused() && programListView.isShown() && !columnListView.isShown()) {
                     nextPage();
                  }
               }
               longPressed = false;
               keyDirectionReady = true;
               return returnValue;
            }
            break;
         // CENTER opens the panel with the group column prepared but hidden, and focuses the
         // channel list once layout has run.
         case KeyEvent.KEYCODE_DPAD_CENTER:
            if (!programLeftLayout.isShown()) {
               LogUtil.info("长按CENTER OK");
               restoreChannelState();
               showChannelList(channelList);
               showColumnList();
               handler.removeMessages(65538);
               handler.sendEmptyMessage(65538);
               handler.removeMessages(65537);
               handler.sendEmptyMessageDelayed(65537, 10000);
               programListView.post(new Runnable() {
                  @Override
                  public void run() {
                     programListView.requestFocus();
                  }
               });
            }
            break;
         // ENTER does the same as CENTER, and also runs hideColumnList, which animates the column
         // away and resets focus.
         case KeyEvent.KEYCODE_ENTER:
            if (!programLeftLayout.isShown()) {
               LogUtil.info("长按ENTER OK");
               restoreChannelState();
               showChannelList(channelList);
               showColumnList();
               hideColumnList();
               handler.removeMessages(65538);
               handler.sendEmptyMessage(65538);
               handler.removeMessages(65537);
               handler.sendEmptyMessageDelayed(65537, 10000);
               programListView.post(new Runnable() {
                  @Override
                  public void run() {
                     programListView.requestFocus();
                  }
               });
            }
            break;
         default:
            break;
      }
      returnValue = super.onKeyUp(keyCode, event);
      return returnValue;
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
               LogUtil.info("长按左键");
               longPressed = true;
               keyDirectionReady = false;
               if (columnListView.isShown()) {
                  hideColumnList();
               } else {
                  showColumnListAnimated();
               }
               break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
               LogUtil.info("长按右键");
               longPressed = true;
               keyDirectionReady = false;
               if (premonitoryListView.isShown()) {
                  hidePremonitoryList();
               } else {
                  showPremonitoryList();
               }
               break;
            default:
               break;
         }
      }
      return super.onKeyLongPress(keyCode, event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      LogUtil.info("点击屏幕");
      return super.onTouchEvent(event);
   }

   /**
    * Stops playback at once and shows the info bar with the previous channel, but only plays it 1
    * s later through the handler. This lets a held key skip channels without starting each stream.
    */
   private void channelDown() {
      LogUtil.info("加一个台");
      stopPlayers();
      showLoading();
      ChannelNavigator channelNavigator = new ChannelNavigator();
      channelNavigator.setListener(new ChannelNavigator.ChannelListener() {
         @Override
         public void onPage(int page) {
            pageIndex = page;
         }

         @Override
         public void onPosition(int position) {
            programPosition = position;
         }

         @Override
         public void onColumn(int column) {
            columnPosition = column;
         }

         @Override
         public void onChannel(ChannelListBean channel) {
            Page page = new Page();
            page.setPage(pageIndex);
            page.setPosition(programPosition);
            page.setColumnArraryId(columnPosition);
            channel.setPage(page);
            setCurrentChannel(channel);
            FavoriteStore.getInstance(TVApplication.getInstance()).saveLastChannel(channel);
            showBottomBar(bottomLayout);
            channelNameText.setText(channel.getName());
            channelNumberText.setText("" + channel.getTvnum());
            // Paired with the removeMessages in onKeyDown, so only the last pending channel in a
            // burst is played.
            Message nextMsg = new Message();
            nextMsg.what = 65557;
            nextMsg.obj = channel;
            handler.sendMessageDelayed(nextMsg, 1000);
         }
      });
      channelNavigator.moveToPrevious(groupList);
   }

   /**
    * Same flow as channelDown, moving to the next channel.
    */
   private void channelUp() {
      LogUtil.info("下一个台");
      stopPlayers();
      showLoading();
      ChannelNavigator channelNavigator = new ChannelNavigator();
      channelNavigator.setListener(new ChannelNavigator.ChannelListener() {
         @Override
         public void onPage(int page) {
            pageIndex = page;
         }

         @Override
         public void onPosition(int position) {
            programPosition = position;
         }

         @Override
         public void onColumn(int column) {
            columnPosition = column;
         }

         @Override
         public void onChannel(ChannelListBean channel) {
            Page page = new Page();
            page.setPage(pageIndex);
            page.setPosition(programPosition);
            page.setColumnArraryId(columnPosition);
            channel.setPage(page);
            setCurrentChannel(channel);
            FavoriteStore.getInstance(TVApplication.getInstance()).saveLastChannel(channel);
            showBottomBar(bottomLayout);
            channelNameText.setText(channel.getName());
            channelNumberText.setText("" + channel.getTvnum());
            Message nextMsg = new Message();
            nextMsg.what = 65557;
            nextMsg.obj = channel;
            handler.sendMessageDelayed(nextMsg, 1000);
         }
      });
      channelNavigator.moveToNext(groupList);
   }

   /**
    * Rebuilds the group adapter around the current group and selects it. The list is left
    * invisible, and the animated show or the arrow click makes it visible.
    */
   private void showColumnList() {
      LogUtil.info(columnPosition);
      columnListView.setVisibility(View.INVISIBLE);
      columnAdapter = new GroupAdapter(groupList, columnPosition);
      columnListView.setAdapter(columnAdapter);
      columnListView.setSelection(columnPosition);
   }

   /**
    * Fades the group column out over 500 ms and slides the channel list back left by the column's
    * width. Focus returns to the channel list; the column turns invisible only when the fade ends.
    */
   private void hideColumnList() {
      columnsVisible = false;
      ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(columnListView, "alpha", 1f, 0f);
      alphaAnimator.setDuration(500);
      alphaAnimator.start();
      alphaAnimator.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) {
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            columnListView.setVisibility(View.INVISIBLE);
         }

         @Override
         public void onAnimationCancel(Animator animation) {
         }

         @Override
         public void onAnimationRepeat(Animator animation) {
         }
      });
      LogUtil.info("---------" + columnListView.getWidth());
      ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(programViewLayout, "translationX", columnListView.getWidth(), 0f);
      translationAnimator.setDuration(500);
      translationAnimator.start();
      columnListView.setFocusable(false);
      columnListView.setFocusableInTouchMode(false);
      programListView.setFocusable(true);
      programListView.setFocusableInTouchMode(true);
      programListView.requestFocus();
   }

   /**
    * Slides the channel list right by the column width while the column fades in, and widens the
    * frame to hold both. Focus moves to the column after layout.
    */
   private void showColumnListAnimated() {
      columnsVisible = true;
      columnListView.setVisibility(View.VISIBLE);
      programViewLayout.setVisibility(View.VISIBLE);
      ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(programViewLayout, "translationX", 0f, columnListView.getWidth());
      translationAnimator.setDuration(500);
      translationAnimator.start();
      ObjectAnimator.ofFloat(columnListView, "alpha", 0f, 1f).setDuration(200).start();
      setColumnWidth(columnListView.getWidth() + programViewLayout.getWidth(), 0);
      columnListView.post(new Runnable() {
         @Override
         public void run() {
            columnListView.setFocusable(true);
            columnListView.setFocusableInTouchMode(true);
            columnListView.requestFocus();
            programListView.setFocusable(false);
            programListView.setFocusableInTouchMode(false);
         }
      });
   }

   /**
    * Fades and slides the guide list in, widens the frame to hold it, and fills it from epgList.
    */
   private void showPremonitoryList() {
      premonitoryListView.setVisibility(View.VISIBLE);
      ObjectAnimator.ofFloat(premonitoryListView, "alpha", 0f, 1f).setDuration(500).start();
      ObjectAnimator.ofFloat(premonitoryListView, "translationX", columnListView.getWidth() * -1, 0f).setDuration(500).start();
      // The guide list measures 0 before its first layout, so the channel list width stands in.
      // Example: column 200, channel list 400 and an unmeasured guide give a frame of 400 + 200 +
      // 400 = 1000.
      int appendSize = premonitoryListView.getWidth() == 0 ? programViewLayout.getWidth() : premonitoryListView.getWidth();
      if (columnListView.isShown()) {
         setColumnWidth(appendSize + (columnListView.getWidth() + programViewLayout.getWidth()), 0);
      } else {
         setColumnWidth(appendSize + programViewLayout.getWidth(), 0);
      }
      loadEpgList();
   }

   /**
    * The frame shrinks to the channel list width at once. When the slide ends, it is set again,
    * including the column width if the column is showing.
    */
   private void hidePremonitoryList() {
      ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(premonitoryListView, "alpha", 1f, 0f);
      alphaAnimator.setDuration(500);
      alphaAnimator.start();
      ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(premonitoryListView, "translationX", 0f, columnListView.getWidth() * -1);
      translationAnimator.setDuration(500);
      translationAnimator.start();
      setColumnWidth(programViewLayout.getWidth(), 0);
      translationAnimator.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) {
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            premonitoryListView.setVisibility(View.GONE);
            if (columnListView.isShown()) {
               setColumnWidth(columnListView.getWidth() + programViewLayout.getWidth(), 0);
            } else {
               setColumnWidth(programViewLayout.getWidth(), 0);
            }
         }

         @Override
         public void onAnimationCancel(Animator animation) {

         }

         @Override
         public void onAnimationRepeat(Animator animation) {

         }
      });
   }

   /**
    * Shows a window around the programme airing now: four entries before it through four after it,
    * clipped to the list. Example: 20 entries with the current one at index 2 show 0 to 6; at
    * index 18 they show 14 to 19. If none is airing, the window is empty; if several match, the
    * last one counts.
    */
   private void loadEpgList() {
      if (epgList != null) {
         int fromIndex = 0;
         int toIndex = 0;
         for (int i = 0; i < epgList.size(); i++) {
            EpgDataBean data = epgList.get(i);
            try {
               if (TimeUtils.isInTimeRange(data.getStartTime(), data.getEndTime())) {
                  fromIndex = i - 4;
                  if (fromIndex <= 0) {
                     fromIndex = 0;
                  }
                  toIndex = i + 5;
                  if (toIndex >= epgList.size()) {
                     toIndex = epgList.size();
                  }
               }
            } catch (ParseException e) {
               e.printStackTrace();
            }
         }
         LogUtil.info(fromIndex + "," + toIndex);
         premonitoryListView.setAdapter(new EpgAdapter(epgList.subList(fromIndex, toIndex), null));
      } else {
         premonitoryListView.setAdapter(new EpgAdapter(new ArrayList<EpgDataBean>(), null));
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      programPosition = position;
      ChannelListBean channelListBean = (ChannelListBean) parent.getAdapter().getItem(position);
      if (channelListBean != null) {
         setCurrentChannel(channelListBean);
         int selected = PrefsUtil.getInt("channelID", TVApplication.getInstance());
         if (selected == channelListBean.getTvnum() && selected != Integer.MAX_VALUE) {
            showToast(getResources().getString(R.string.now_channel), Toast.LENGTH_SHORT);
         } else {
            LogUtil.info(channelListBean.getName());
            LogUtil.info("频道  Id==" + channelListBean.getId());
            LogUtil.info("台号==" + channelListBean.getTvnum());
            groupResourceId = channelListBean.getResourceId();
            comboId = channelListBean.getComboId();
            LogUtil.info("分类栏目的的id==" + groupResourceId);
            playChannelById(channelListBean.getId(), true);
            PrefsUtil.put("channelID", channelListBean.getTvnum(), TVApplication.getInstance());
            showLoading();
            programAdapter.notifyDataSetChanged();
            stopPlayers();
         }
      }
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      programViewPosition = position;
      ChannelListBean channelListBean = (ChannelListBean) parent.getAdapter().getItem(position);
      if (channelListBean != null && premonitoryListView.isShown()) {
         groupResourceId = channelListBean.getResourceId();
         comboId = channelListBean.getComboId();
         playChannelById(channelListBean.getId(), false);
      }
      LogUtil.info("选中第" + programViewPosition);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {

   }

   @TargetApi(19)
   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      ChannelListBean channelListBean = (ChannelListBean) parent.getAdapter().getItem(position);
      boolean isSelect = FavoriteStore.getInstance(TVApplication.getInstance()).toggleFavorite(channelListBean);
      if (isSelect) {
         showToast(getResources().getString(R.string.add_chal_fav), Toast.LENGTH_SHORT);
         programAdapter.notifyDataSetChanged();
         if (favoritesShown) {
            LogUtil.info(channelListBean.getName());
            programAdapter.addChannel(channelListBean);
         }
      } else {
         showToast(getResources().getString(R.string.del_chal_fav), Toast.LENGTH_SHORT);
         programAdapter.notifyDataSetChanged();
         if (favoritesShown) {
            programAdapter.removeChannel(channelListBean);
            List<ChannelListBean> listBeanList = FavoriteStore.getInstance(TVApplication.getInstance()).loadFavoriteList();
            LogUtil.info(listBeanList.size());
            if (listBeanList.size() == 0) {
               showColumnListAnimated();
            }
         }
      }
      return true;
   }

   /**
    * Starts the ForceTV library on its own thread so the UI thread does not wait for it.
    */
   private void startForceTv() {
      new Thread(new Runnable() {
         @Override
         public void run() {
            ForceTV.a();
         }
      }).start();
   }

   /**
    * Asks for the MAC. A null, empty or "error" answer shows the MAC error dialog. A usable MAC is
    * shown with the app version and starts the login chain.
    */
   private void checkMacAndStart() {
      percentageText.setText(getResources().getString(R.string.start) + "初始化设备");
      MacAddressProvider macProvider = new MacAddressProvider();
      macProvider.setListener(new MacAddressProvider.MacListener() {
         @Override
         public void onMacReceived(String mac) {
            if (mac == null || mac.equals("")) {
               showMacError();
            } else if (mac.equals("error")) {
               showMacError();
            } else {
               LogUtil.info("mac:" + mac);
               setMacAddress(mac);
               macText.setText(mac);
               Version version = VersionInfo.getVersionInfo();
               versionText.setText("V" + version.getName());
               macRightText.setText(mac);
               versionRightText.setText("V" + version.getName());
               loginFlow();
            }
         }
      });
      macProvider.requestMac();
   }

   /**
    * Offers to clear local data and exit, or to exit without clearing.
    */
   private void showMacError() {
      showToast("mac error", Toast.LENGTH_SHORT);
      DialogUtils.createTextDialog(context, getResources().getString(R.string.mac_error_hint))
          .positiveText(R.string.to_clear_local)
          .negativeText(R.string.cancel)
          .negativeFocus(true)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                   dialog.dismiss();
                   clearCacheAndExit(true);
                }
             }
          ).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                   dialog.dismiss();
                   System.exit(0);
                }
             }
          ).show();
   }

   /**
    * Always fetches the guide for id; with play true, the id is also kept for the switch command
    * and the response starts playback.
    */
   private void playChannelById(final int id, Boolean play) {
      if (play) {
         channelId = id;
      }
      playOnEpg = play;
      LogUtil.info("频道的id=" + id);
      new EpgPresenter(this).fetch(PrefsUtil.getString("comm_token", TVApplication.getInstance()), id);
   }

   /**
    * First step of the login chain. The version response reaches onVersionResult, and re-login
    * after a bind, key update or lost session starts again here.
    */
   private void loginFlow() {
      percentageText.setText(getResources().getString(R.string.start) + "检查版本");
      new DatasPresenter(this).fetch(key);
   }

   /**
    * Makes a new random 24-character string and stores it under "comm_str" before sending the key
    * agreement request; onHandshakeResult gets the answer.
    */
   private void requestKeyAgree(String token, String agreed) {
      percentageText.setText(getResources().getString(R.string.start) + "初始化链接协商");
      String commstr = CryptoUtils.randomString(24);
      PrefsUtil.putString("comm_str", commstr, TVApplication.getInstance());
      new DatasParamPresenter(this).fetch(token, agreed, key);
   }

   /**
    * Fetches the contact text on a plain thread, then on the UI thread logs in with the stored
    * account, or opens the login popup when no complete account is stored.
    */
   private void checkAboutUs(final String token) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            AboutUsApi aboutUsApi = new AboutUsApi();
            AboutUs fetched = null;
            try {
               fetched = aboutUsApi.fetchAboutUs(token);
            } catch (Exception e) {
               e.printStackTrace();
            }
            // the contact line is all that needs the about-us data: the login step runs without it
            final AboutUs aboutUs = fetched;
            LogUtil.info("aboutUs:" + aboutUs);
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (aboutUs != null) {
                     contactUsText.setText(aboutUs.getLxwm());
                  }
                  if ("com.pelsatro.xinui".equals(TVApplication.getInstance().getPackageName())) {
                     rightIcon.setImageResource(R.drawable.ic_xinui);
                  } else {
                     rightIcon.setImageResource(R.drawable.ic_launcher);
                  }
                  User user = FavoriteStore.loadUser();
                  if (user.getUserID() == null) {
                     showLoginDialog(false);
                  } else {
                     String account = user.getUserID();
                     String password = user.getPassword();
                     if (account != null && password != null) {
                        loginRequest(account, password);
                     } else {
                        showLoginDialog(false);
                     }
                  }
               }
            });
         }
      }).start();
   }

   private void fetchPush() {
      new PushPresenter(this).fetch(PrefsUtil.getString("comm_token", TVApplication.getInstance()));
   }

   private void fetchKey(String token, String rsaUpdate) {
      new KeyPresenter(this).fetch(token, rsaUpdate);
   }

   private void sendHeartbeat() {
      new ParentPresenter(this).fetch(PrefsUtil.getString("comm_token", TVApplication.getInstance()));
   }

   /**
    * Opens the login popup if none is open. Closing it exits the process unless a listener path
    * clears exitOnDismiss first. Success loads user data and push messages and restarts the
    * two-minute heartbeat.
    */
   private void showLoginDialog(boolean showCloseButton) {
      if (loginPopup == null) {
         exitOnDismiss = true;
         loginPopup = new LoginPopup(this, videoView, getDatas(), showCloseButton);
         loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
               LogUtil.info("=========onDismiss=========");
               loginPopup = null;
               if (exitOnDismiss) {
                  System.exit(0);
               }
            }
         });
         loginPopup.setListener(new LoginPopup.LoginListener() {
            @Override
            public void onLoginSuccess() {
               exitOnDismiss = false;
               loginPopup.dismiss();
               loginPopup = null;
               LogUtil.info("登录成功");
               loadUserData();
               fetchPush();
               uiHandler.removeCallbacks(heartbeatRunnable);
               uiHandler.postDelayed(heartbeatRunnable, 120 * 1000);
            }

            @Override
            public void onAccountRequired(Parent parent) {
               exitOnDismiss = false;
               // Only this data code restarts the login chain; any other code leaves the popup
               // open.
               if (parent.getDataCode().equals("6002")) {
                  loginFlow();
               }
            }

            @Override
            public void onBindCancelled() {
               exitOnDismiss = false;
               loginPopup.dismiss();
               loginPopup = null;
               System.exit(0);
            }

            @Override
            public void onForgetPassword() {
               exitOnDismiss = false;
               Intent intent = new Intent(LiveActivity.this, ForgetPassActivity.class);
               intent.putExtra("data", datas);
               startActivityForResult(intent, 2);
               loginPopup.dismiss();
               loginPopup = null;
            }
         });
      }
   }

   /**
    * Sends the version response's token, the account and the MAC; onLoginResult gets the answer.
    */
   private void loginRequest(final String account, final String password) {
      percentageText.setText(getResources().getString(R.string.start) + "登录程序...");
      new ParentParamPresenter(this).fetch(datas.getToken(), account, password, getMacAddress());
   }

   /**
    * Asks for the account data with the stored comm token; onUserResult gets the answer.
    */
   private void loadUserData() {
      percentageText.setText(getResources().getString(R.string.start) + getResources().getString(R.string.load_data));
      new UserPresenter(this).fetch(PrefsUtil.getString("comm_token", TVApplication.getInstance()));
   }

   /**
    * Fetches every group of every package one request at a time on a worker thread, collecting all
    * channels for an extra all-channels group. Any exception, for example a group without a
    * channel list, shows the load-failed message. With no packages, no group is built at all.
    */
   private void loadChannelGroups(final UserBean userBean) {
      percentageText.setText(getResources().getString(R.string.start) + getResources().getString(R.string.load_data));
      TVApplication.execute(new Runnable() {
         @Override
         public void run() {
            ChannelApi channelApi = new ChannelApi();
            String commToken = PrefsUtil.getString("comm_token", TVApplication.getInstance());
            try {
               List<UserDataBean> userDatas = userBean.getUserData();
               // built here and put in place on the UI thread, which reads the groups meanwhile
               final List<GroudBean> groups = new ArrayList<>();
               List<ChannelListBean> allChannels = new ArrayList<>();
               for (int j = 0; userDatas.size() > j; j++) {
                  UserDataBean userDataBean = userDatas.get(j);
                  for (GroudBean groudBean : userDataBean.getGroud()) {
                     int resgroudId = groudBean.getResourceId();
                     LogUtil.info("调用获取频道接口");
                     LogUtil.info("resgroud_id:" + resgroudId);
                     ChannelBean channelBean = channelApi.getChannels(commToken, resgroudId, userDataBean.getComboId());
                     groudBean.setChannelBean(channelBean);
                     groups.add(groudBean);
                     // Channels are collected across all packages, so a channel found in two
                     // groups appears twice in the all-channels group.
                     allChannels.addAll(channelBean.getList());
                  }
                  LogUtil.info(userDatas.size() + "," + j);

                  // after the last package a group holding every channel is put first
                  if (userDatas.size() - 1 == j) {
                     ChannelBean channelBean = new ChannelBean();
                     channelBean.setList(allChannels);
                     GroudBean groudBean = new GroudBean();
                     groudBean.setResourceId(-1);
                     groudBean.setResourceName(getResources().getString(R.string.all_channel));
                     groudBean.setChannelBean(channelBean);
                     groups.add(0, groudBean);
                  }
               }
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     groupList.clear();
                     groupList.addAll(groups);
                     restoreChannelState();
                     if (!channelList.isEmpty()) {
                        launcherView.setVisibility(View.GONE);
                        // Falls back to the first row when the saved place lies past the list.
                        // Example: page 3, row 4 gives index 24; with 20 channels that resets to
                        // page 1, row 0.
                        if ((pageIndex - 1) * pageSize + programPosition >= channelList.size()) {
                           pageIndex = 1;
                           programPosition = 0;
                        }
                        currentChannel = channelList.get((pageIndex - 1) * pageSize + programPosition);
                        resourceId = currentChannel.getResourceId();
                        comboId = currentChannel.getComboId();
                        groupResourceId = currentChannel.getResourceId();
                        LogUtil.info("resgroud_id:" + resourceId);
                        playChannelById(currentChannel.getId(), true);
                     }
                  }
               });
            } catch (Exception e) {
               e.printStackTrace();
               showMessageRes(R.string.data_load_failed);
            }
         }
      });
   }

   /**
    * Sends the card details with the stored comm token; onRechargeResult gets the answer.
    */
   private void rechargeRequest(String cardno, String cardpassword) {
      LogUtil.info("调用充值接口");
      new DatasExtraPresenter(this).fetch(PrefsUtil.getString("comm_token", TVApplication.getInstance()), cardno, cardpassword);
   }

   /**
    * Signs the film, package, group and channel ids with the stored config string and then sends
    * the switch command for currentChannel.
    */
   private void buildChannelKey(String filmid, int cid, int resgroud_id, int id) {
      LogUtil.info("调用Fcvs");
      LogUtil.info("mResgroud_id=" + resgroud_id + ",id=" + id + ",columnArraryId=" + columnPosition);
      String cvmsUrl = FavoriteStore.loadConfig();
      channelKey = new SignatureBuilder().buildSignature(cvmsUrl, filmid, cid, resgroud_id, id);
      LogUtil.info("channelListBean=" + currentChannel);
      playChannel(currentChannel);
   }

   /**
    * Downloads through ServerPresenter; PlayerDownloadListener shows progress and opens the
    * installer when done.
    */
   private void downloadUpdate(String url) {
      new ServerPresenter(context, new PlayerDownloadListener()).execute(url);
   }

   /**
    * Stores the version response, which later steps read through getDatas, and picks the next
    * step. The branches are ordered: a forced update only downloads; an update plus a key change
    * asks first; a key change alone goes straight to key agreement; an update alone asks first;
    * otherwise key agreement runs.
    */
   @Override
   public void onVersionResult(final Datas datas) {
      if (datas != null) {
         LogUtil.info("Agreed=" + datas.getAgreed());
         LogUtil.info("Appurl=" + datas.getAppurl());
         LogUtil.info("Appver=" + datas.getAppver());
         LogUtil.info("Apptype=" + datas.getApptype());
         setDatas(datas);
         if (datas.getApptype() != null && datas.getApptype().equals("App_Forced_Update") && datas.getAppver() != null && datas.getAppurl() != null) {
            LogUtil.info("表示Code为4030 应用强制更新");
            downloadUpdate(datas.getAppurl());
         } else if (datas.getApptype() != null && datas.getAppver() != null && datas.getAppurl() != null && datas.getRsaUpdate() != null && datas.getToken() != null && datas.getAgreed() != null) {
            LogUtil.info("情况4:有应用更新、有RSA更新、认证通过");
            DialogUtils.createTextDialog(context, getResources().getString(R.string.update_check))
                .title(R.string.updatebut)
                .positiveText(R.string.downloading)
                .negativeText(R.string.cancel)
                .negativeFocus(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                          downloadUpdate(datas.getAppurl());
                          dialog.dismiss();
                       }
                    }
                ).onNegative(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                          requestKeyAgree(datas.getToken(), datas.getAgreed());
                          dialog.dismiss();
                       }
                    }
                ).show();
         } else if (datas.getRsaUpdate() != null && datas.getToken() != null && datas.getAgreed() != null) {
            LogUtil.info("情况3:无应用更新、有RSA更新、认证通过");
            requestKeyAgree(datas.getToken(), datas.getAgreed());
         } else if (datas.getApptype() != null && datas.getAppver() != null && datas.getAppurl() != null && datas.getToken() != null && datas.getAgreed() != null) {
            LogUtil.info("情况2:有应用更新、无RSA更新、认证通过");
            DialogUtils.createTextDialog(context, getResources().getString(R.string.update_check))
                .title(R.string.updatebut)
                .positiveText(R.string.downloading)
                .negativeText(R.string.cancel)
                .negativeFocus(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                          downloadUpdate(datas.getAppurl());
                          dialog.dismiss();
                       }
                    }
                ).onNegative(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                          requestKeyAgree(datas.getToken(), datas.getAgreed());
                          dialog.dismiss();
                       }
                    }
                ).show();
         } else if (datas.getToken() != null && datas.getAgreed() != null) {
            LogUtil.info("情况1:无应用更新、无RSA更新、认证通过");
            requestKeyAgree(datas.getToken(), datas.getAgreed());
         } else {
            LogUtil.info("解密数据失败" + datas.getDataCode());
         }
      } else {
         LogUtil.info("解密数据失败");
      }
   }

   @Override
   public void onHandshakeResult(Datas datas) {
      if (datas != null && datas.getCommToken() != null) {
         PrefsUtil.putString("comm_token", datas.getCommToken(), TVApplication.getInstance());
      }
      Datas currentDatas = getDatas();
      if (currentDatas.getRsaUpdate() != null) {
         LogUtil.info("RsaUpdate:" + currentDatas.getRsaUpdate());
         LogUtil.info("开始调用更新公钥");
         fetchKey(currentDatas.getToken(), currentDatas.getRsaUpdate());
      } else {
         checkAboutUs(currentDatas.getToken());
      }
   }

   @Override
   public void onPublicKeyResult(KeyBean keyBean) {
      if (keyBean != null) {
         if (keyBean.getCode().equals("0")) {
            LogUtil.info("rsa_public_key=" + keyBean.getPublicKey());
            FavoriteStore.saveRsaKey(keyBean.getPublicKey());
            String rsa_public_key = FavoriteStore.loadRsaKey();
            loginFlow();
            LogUtil.info("rsa=" + rsa_public_key);
         } else {
            LogUtil.info("保存公钥失败" + keyBean.getCode());
         }
      }
   }

   @Override
   public void onPushResult(PushBean pushBean) {
      if (pushBean != null) {
         if (pushBean.getCode() == 2000) {
            LogUtil.info("推送成功");
            LogUtil.info("pushBean" + pushBean.toString());
            List<MsgTypeBean> list = pushBean.getMsglits();
            for (MsgTypeBean bean : list) {
               LogUtil.info("msglits:" + list.toString());
               showPushMessage(bean);
            }
         } else {
            LogUtil.info("处理推送失败:" + pushBean.getCode());
         }
      }
   }

   private void showPushMessage(MsgTypeBean bean) {
      if (bean != null) {
         int type = bean.getType();
         if (type == 0) {
            DialogUtils.createTextDialog(context, bean.getMsg())
                .title(R.string.system_notification)
                .positiveText(R.string.comfirm)
                .positiveFocus(true)
                .show();
         } else if (type == 1) {//跑马灯
            sendPushMessage(bean);
         } else if (type == 2) {
            DialogUtils.createTextDialog(context, bean.getMsg())
                .title(R.string.system_notification)
                .positiveText(R.string.comfirm)
                .positiveFocus(true)
                .show();
         } else if (type == 3) {
            DialogUtils.createTextDialog(context, bean.getMsg())
                .title(R.string.system_notification)
                .positiveText(R.string.comfirm)
                .positiveFocus(true)
                .show();
         }
      }
   }

   /**
    * Hands the text to the handler, which shows it in the marquee and hides it 120 s later.
    */
   private void sendPushMessage(MsgTypeBean bean) {
      LogUtil.info("--------msgTypeBean-------");
      Message upMessage = new Message();
      upMessage.what = 65552;
      upMessage.obj = bean.getMsg();
      handler.sendMessage(upMessage);
   }

   @Override
   public void onHeartbeatResult(final Parent parent) {
      if (parent != null) {
         if (parent.getCode() == 2000) {
            LogUtil.info("心跳成功");
         } else if (parent.getCode() == 4011) {
            DialogUtils.createTextDialog(context, getResources().getString(R.string.offline_hint))
                .title(R.string.system_notification)
                .positiveText(R.string.again_login)
                .negativeText(R.string.exit_app)
                .negativeFocus(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                          dialog.dismiss();
                          loginFlow();
                       }
                    }
                ).onNegative(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                          dialog.dismiss();
                          System.exit(0);
                       }
                    }
                ).show();
         } else {
            LogUtil.info("心跳失败" + parent.getCode());
            stopPlayers();
            ForceTV.stop();
            DialogUtils.createTextDialog(context, "您的账号已失效，请联系销售商")
                .title(R.string.system_notification)
                .positiveText(R.string.again_login)
                .negativeText(R.string.exit_app)
                .negativeFocus(true)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                          dialog.dismiss();
                          // The library was stopped above, so it is started again before logging
                          // in.
                          startForceTv();
                          loginFlow();
                       }
                    }
                ).onNegative(new MaterialDialog.SingleButtonCallback() {
                       @Override
                       public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                          dialog.dismiss();
                          System.exit(0);
                       }
                    }
                ).show();
            uiHandler.removeCallbacks(heartbeatRunnable);
         }
      }
   }

   @Override
   public void onUserResult(UserBean userBean) {
      if (userBean != null && userBean.getCode() != null) {
         if (userBean.getCode().equals("1301")) {
            LogUtil.info("用户数据获取错误");
         } else if (userBean.getCode().equals("1302")) {
            LogUtil.info("设备令牌错误");
         } else if (userBean.getCode().equals("1303")) {
            showRechargeDialog(TVApplication.getInstance());
            disableFocusables();
         } else if (userBean.getCode().equals("2000")) {
            User user = FavoriteStore.loadUser();
            usernameText.setText(user.getAlias() == null ? user.getUserID() : user.getAlias());
            List<UserDataBean> listBean = userBean.getUserData();
            List<FipsBean> fipsBeanList = userBean.getFips();
            for (int i = 0; i < fipsBeanList.size(); i++) {
               FipsBean fipsBean = fipsBeanList.get(i);
               String mip = fipsBean.getIp();
               // Every udp entry overwrites serverAddress, so when several exist the last one is
               // used.
               if (fipsBean.getType().equals("udp")) {
                  serverAddress = mip + ":" + fipsBean.getPort();
               }
               LogUtil.info("mip=" + serverAddress);
            }
            // Remaining days are summed across packages; example: 30 and 15 show "45" with the
            // days suffix.
            int time = 0;
            for (int i = 0; i < listBean.size(); i++) {
               time = listBean.get(i).getUserTime() + time;
            }
            LogUtil.info("time=" + time);
            dayText.setText(time + getResources().getString(R.string.days_remaining));
            loadChannelGroups(userBean);
            enableFocusables();
         }
      }
   }

   @Override
   public void onEpgResult(EpgBean epgBean) {
      if (epgBean != null) {
         if (epgBean.getCode() == 2000) {
            LogUtil.info("获取epg成功");
            EpgListBean epgListBeans = epgBean.getList();
            LogUtil.info("p2p=" + epgListBeans.getP2p());
            // a channel browsed in the list only shows its guide: the playing channel's ids stay
            if (playOnEpg) {
               filmId = epgListBeans.getFilmid();
               LogUtil.info("filmid=" + filmId);
               LogUtil.info("mResgroud_id=" + groupResourceId);
               resourceId = groupResourceId;
               buildChannelKey(filmId, comboId, resourceId, channelId);
            }
            epgList = epgListBeans.getEpg();
            if (epgList != null) {
               LogUtil.info("billsList===" + epgList.size());
               if (premonitoryListView.isShown()) {
                  loadEpgList();
               }
               if (epgList != null) {
                  // For the entry airing now, the label shows its name, and the next label shows
                  // the following entry, or is blank when it is the last entry.
                  for (int i = 0; i < epgList.size(); i++) {
                     EpgDataBean epgDataBean = epgList.get(i);
                     try {
                        if (TimeUtils.isInTimeRange(epgDataBean.getStartTime(), epgDataBean.getEndTime())) {
                           LogUtil.info(epgDataBean.getName());
                           nowChannelText.setText(getResources().getString(R.string.now_player_show) + epgDataBean.getName());
                           if (epgList.size() - 1 == i) {
                              paradeChannelText.setText("");
                           } else {
                              EpgDataBean nextEpgDataBean = epgList.get(i + 1);
                              LogUtil.info(nextEpgDataBean.getName());
                              paradeChannelText.setText(getResources().getString(R.string.next_player_show) + nextEpgDataBean.getName());
                           }
                        }
                     } catch (ParseException e) {
                        e.printStackTrace();
                     }
                  }
               } else {
                  nowChannelText.setText("No data");
                  paradeChannelText.setText("");
               }
            }
         } else {
            LogUtil.info("获取epg失败" + epgBean.getCode());
         }
      }
   }

   @Override
   public void onLoginResult(final Parent parent) {
      if (parent != null) {
         if (parent.getDataCode() != null) {
            if (parent.getCode() == 4060) {
               showBindDeviceDialog(parent.getDataCode());
            } else if (parent.getCode() == 2000) {
               LogUtil.info("登陆成功");
               sendHeartbeat();
               loadUserData();
               fetchPush();
               uiHandler.removeCallbacks(heartbeatRunnable);
               uiHandler.postDelayed(heartbeatRunnable, 120 * 1000);
            } else {
               if (parent.getDataCode().equals("6004")) {
                  showLoginDialog(true);
               } else if (parent.getDataCode().equals("6008")) {
                  showBindDeviceDialog(parent.getDataCode());
               } else {
                  showLoginDialog(false);
               }
               LogUtil.info("登陆失败" + parent.getDataCode());
            }
         }
      } else {
         showLoginDialog(false);
         LogUtil.info("登陆失败" + datas.getDataCode());
      }
   }

   /**
    * The bind dialog shows no button to cancel; the binding runs only when its positive button is
    * pressed.
    */
   private void showBindDeviceDialog(final String code) {
      DialogUtils.createTextDialog(context, getResources().getString(R.string.bind_device_hint))
          .title(R.string.system_notification)
          .positiveText(R.string.to_bind_device)
          .negativeText(R.string.cancel)
          .positiveFocus(true)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                   dialog.dismiss();
                   bindDevice(code);
                }
             }
          ).show();
   }

   /**
    * Binds this MAC on a worker thread behind a wait dialog. Data code "0" restarts the login
    * chain; any other result, or an exception, shows a failure toast.
    */
   private void bindDevice(final String code) {
      final MaterialDialog dialogWaiting = DialogUtils.createBaseDialog(context)
          .content(R.string.please_wait)
          .progress(true, 0)
          .build();
      dialogWaiting.show();
      TVApplication.execute(new Runnable() {
         @Override
         public void run() {
            String commToken = PrefsUtil.getString("comm_token", TVApplication.getInstance());
            BindDeviceApi bindDeviceApi = new BindDeviceApi();
            Datas resultDatas = null;
            try {
               resultDatas = bindDeviceApi.bindDevice(commToken, code, getMacAddress(), getDatas().getToken());
            } catch (Exception e) {
               e.printStackTrace();
            }
            final Datas bindResult = resultDatas;
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  dialogWaiting.dismiss();
                  if (bindResult != null && "0".equals(bindResult.getDataCode())) {
                     LogUtil.info("绑定成功!");
                     showToast(TVApplication.getAppResources().getString(R.string.bind_device_success), Toast.LENGTH_SHORT);
                     loginFlow();
                  } else {
                     showToast(TVApplication.getAppResources().getString(R.string.bind_device_failed), Toast.LENGTH_SHORT);
                  }
               }
            });
         }
      });
   }

   @Override
   public void onRechargeResult(final Datas datas) {
      if (datas != null) {
         if (datas.getDataCode().equals("0")) {
            LogUtil.info("充值成功");
            showToast(TVApplication.getAppResources().getString(R.string.recharged_succeed), Toast.LENGTH_SHORT);
            loadUserData();
         } else if (datas.getDataCode().equals("1402")) {
            LogUtil.info("充值数据不存在");
         } else if (datas.getDataCode().equals("1403")) {
            LogUtil.info("充值数据与应用不匹配");
         } else if (datas.getDataCode().equals("1404")) {
            LogUtil.info("充值数据无效");
         } else if (datas.getDataCode().equals("1408")) {
            LogUtil.info("1408充值状态更新失败");
         } else {
            LogUtil.info("充值失败" + datas.getDataCode());
            showToast(TVApplication.getAppResources().getString(R.string.recharged_failed), Toast.LENGTH_SHORT);
         }
      }
   }

   /**
    * The spinner is skipped when the user turned it off, and it is not restarted when already
    * visible.
    */
   public void showLoading() {
      if (!PrefsUtil.getBoolean("load_open_close", TVApplication.getInstance()) && progressImage.getVisibility() == View.GONE) {
         progressImage.setVisibility(View.VISIBLE);
         centerKbText.setVisibility(View.VISIBLE);
         if (loadingAnimation != null) {
            loadingAnimation.start();
         }
      }
   }

   /**
    * Also gated by the stored flag, which is why the drawer toggle hides the spinner before
    * storing true.
    */
   public void hideLoading() {
      if (!PrefsUtil.getBoolean("load_open_close", TVApplication.getInstance())) {
         progressImage.setVisibility(View.GONE);
         centerKbText.setVisibility(View.GONE);
         if (loadingAnimation != null) {
            loadingAnimation.stop();
         }
      }
   }

   @Override
   public void onError(String error) {
      if (TVApplication.debuggable) {
         errorText.setVisibility(View.VISIBLE);
         errorText.setText(error);
      }
   }

   @Override
   public void onError(Exception e) {
      if (TVApplication.debuggable) {
         errorText.setVisibility(View.VISIBLE);
         errorText.setText(e.toString());
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      LogUtil.info("---------onActivityResult-------" + requestCode + "," + resultCode);
      if (resultCode == 1) {
         User user = FavoriteStore.loadUser();
         if (user.getUserID() == null) {
            showLoginDialog(false);
         } else {
            loginRequest(user.getUserID(), user.getPassword());
            exitOnDismiss = true;
         }
      }
   }

   /**
    * Resizes the frame that holds the column, channel and guide lists to width, at full height.
    */
   private void setColumnWidth(int width, int height) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
      columnFrame.setLayoutParams(params);
   }

   public void startTrafficMonitor() {
      // Seeds the previous sample so the first tick, 1500 ms later, can compute a rate.
      lastTrafficBytes = TrafficStats.getTotalRxBytes();
      lastTrafficTime = System.currentTimeMillis();
      uiHandler.postDelayed(trafficRunnable, 1500);
   }

   /**
    * Used while the account needs a recharge: every drawer entry except recharge stops taking
    * focus and is greyed, so only recharge can be reached.
    */
   private void disableFocusables() {
      ecoModeLayout.setFocusable(false);
      ecoModeLayout.setFocusableInTouchMode(false);
      decodeLayout.setFocusable(false);
      decodeLayout.setFocusableInTouchMode(false);
      timeViewLayout.setFocusable(false);
      timeViewLayout.setFocusableInTouchMode(false);
      kbViewLayout.setFocusable(false);
      kbViewLayout.setFocusableInTouchMode(false);
      loadViewLayout.setFocusable(false);
      loadViewLayout.setFocusableInTouchMode(false);
      cleanViewLayout.setFocusable(false);
      cleanViewLayout.setFocusableInTouchMode(false);
      forgetViewLayout.setFocusable(false);
      forgetViewLayout.setFocusableInTouchMode(false);
      ecoStatusText.setTextColor(getResources().getColor(R.color.gray_dark));
      decodeStatusText.setTextColor(getResources().getColor(R.color.gray_dark));
      timeStatusText.setTextColor(getResources().getColor(R.color.gray_dark));
      kbStatusText.setTextColor(getResources().getColor(R.color.gray_dark));
      loadStatusText.setTextColor(getResources().getColor(R.color.gray_dark));
      cleanStatusText.setTextColor(getResources().getColor(R.color.gray_dark));
      ecoTitle.setTextColor(getResources().getColor(R.color.gray_dark));
      decodeTitle.setTextColor(getResources().getColor(R.color.gray_dark));
      timeTitle.setTextColor(getResources().getColor(R.color.gray_dark));
      kbTitle.setTextColor(getResources().getColor(R.color.gray_dark));
      loadTitle.setTextColor(getResources().getColor(R.color.gray_dark));
      cleanTitle.setTextColor(getResources().getColor(R.color.gray_dark));
   }

   /**
    * Reverses disableFocusables after a successful user data load.
    */
   private void enableFocusables() {
      ecoModeLayout.setFocusable(true);
      ecoModeLayout.setFocusableInTouchMode(true);
      decodeLayout.setFocusable(true);
      decodeLayout.setFocusableInTouchMode(true);
      timeViewLayout.setFocusable(true);
      timeViewLayout.setFocusableInTouchMode(true);
      kbViewLayout.setFocusable(true);
      kbViewLayout.setFocusableInTouchMode(true);
      loadViewLayout.setFocusable(true);
      loadViewLayout.setFocusableInTouchMode(true);
      cleanViewLayout.setFocusable(true);
      cleanViewLayout.setFocusableInTouchMode(true);
      forgetViewLayout.setFocusable(true);
      forgetViewLayout.setFocusableInTouchMode(true);
      ecoStatusText.setTextColor(getResources().getColor(R.color.white_d));
      decodeStatusText.setTextColor(getResources().getColor(R.color.white_d));
      timeStatusText.setTextColor(getResources().getColor(R.color.white_d));
      kbStatusText.setTextColor(getResources().getColor(R.color.white_d));
      loadStatusText.setTextColor(getResources().getColor(R.color.white_d));
      cleanStatusText.setTextColor(getResources().getColor(R.color.white_d));
      ecoTitle.setTextColor(getResources().getColor(R.color.white_d));
      decodeTitle.setTextColor(getResources().getColor(R.color.white_d));
      timeTitle.setTextColor(getResources().getColor(R.color.white_d));
      kbTitle.setTextColor(getResources().getColor(R.color.white_d));
      loadTitle.setTextColor(getResources().getColor(R.color.white_d));
      cleanTitle.setTextColor(getResources().getColor(R.color.white_d));
   }

   /**
    * Slides the panel off to the left over 500 ms and shrinks the frame at once. When the slide
    * ends, the channel list's offset is reset without animation, and the guide list, panel, group
    * column and menu are hidden, so the next open starts from a closed layout.
    */
   private void slideOutView(final View view) {
      LogUtil.info(view.getWidth());
      ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, view.getWidth() * -1);
      translationAnimator.setDuration(500);
      translationAnimator.start();
      setColumnWidth(programViewLayout.getWidth(), 0);
      translationAnimator.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) {
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            columnsVisible = false;
            ObjectAnimator.ofFloat(programViewLayout, "translationX", columnListView.getWidth(), 0f).setDuration(0).start();
            premonitoryListView.setVisibility(View.GONE);
            programLeftLayout.setVisibility(View.GONE);
            columnListView.setVisibility(View.GONE);
            menuText.setVisibility(View.GONE);
         }

         @Override
         public void onAnimationCancel(Animator animation) {

         }

         @Override
         public void onAnimationRepeat(Animator animation) {

         }
      });
   }

   /**
    * Shows the panel and menu and slides the panel in from its own width to the left. The info bar
    * is hidden and its timed hide cancelled, so the two never show together.
    */
   private void slideInView(View view) {
      programLeftLayout.setVisibility(View.VISIBLE);
      menuText.setVisibility(View.VISIBLE);
      LogUtil.info(view.getWidth());
      ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationX", view.getWidth() * -1, 0f);
      translationAnimator.setDuration(500);
      translationAnimator.start();
      if (bottomLayout.isShown()) {
         hideBottomBar(bottomLayout);
         handler.removeMessages(65540);
      }
   }

   @TargetApi(21)
   private void hideBottomBar(View view) {
      if (bottomLayout.getVisibility() == View.VISIBLE) {
         bottomLayout.setVisibility(View.GONE);
      }
   }

   @TargetApi(21)
   private void showBottomBar(View view) {
      if (programLeftLayout.isShown()) {
         slideOutView(programLeftLayout);
         handler.removeMessages(65537);
      }
      if (bottomLayout.getVisibility() == View.GONE) {
         bottomLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Lists launcher activities sorted by label and keeps those whose app lacks the system flag.
    * The bit test is zero only when FLAG_SYSTEM is clear. Labels and icons are loaded here on the
    * worker thread.
    */
   private List<AppInfo> loadInstalledApps() {
      installedApps = new ArrayList<>();
      PackageManager packageManager = getPackageManager();
      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
      Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));
      if (installedApps != null) {
         installedApps.clear();
         for (ResolveInfo reInfo : resolveInfoList) {
            String activityName = reInfo.activityInfo.name;
            String pkgName = reInfo.activityInfo.packageName;
            String appLabel = (String) reInfo.loadLabel(packageManager);
            Drawable icon = reInfo.loadIcon(packageManager);
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName(pkgName, activityName));
            try {
               int flags = getPackageManager().getPackageInfo(pkgName, 0).applicationInfo.flags;
               if ((flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                  AppInfo appInfo = new AppInfo();
                  appInfo.setAppLabel(appLabel);
                  appInfo.setPackageName(pkgName);
                  appInfo.setAppIcon(icon);
                  appInfo.setIntent(launchIntent);
                  installedApps.add(appInfo);
               }
            } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
            }
         }
      }
      return installedApps;
   }

   public ChannelListBean getCurrentChannel() {
      return currentChannel;
   }

   public void setCurrentChannel(ChannelListBean currentChannel) {
      this.currentChannel = currentChannel;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public Datas getDatas() {
      return datas;
   }

   public void setDatas(Datas datas) {
      this.datas = datas;
   }

   /**
    * Runs the download again for a redirected URL on a new thread.
    */
   private class UrlFetchThread extends Thread {
      private String url;

      public UrlFetchThread(String url) {
         this.url = url;
      }

      @Override
      public void run() {
         new ServerPresenter(LiveActivity.this.context, new PlayerDownloadListener()).execute(url);
      }
   }

   /**
    * Reports download progress on the UI thread and opens the system installer for the finished
    * file.
    */
   private class PlayerDownloadListener implements ProgressView {

      @Override
      public void onRedirect(String url) {
         new UrlFetchThread(url).start();
      }

      @Override
      public void onProgress(final long total, final long current) {
         LogUtil.info(total);
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               hideBottomBar(bottomLayout);
               progressLayout.setVisibility(View.VISIBLE);
               updateProgressBar.setMax(total);
               updateProgressBar.setProgress(current);
               // Percent of bytes received; example: 3,500,000 of 10,000,000 bytes shows 35%.
               progressText.setText(LiveActivity.this.getResources().getString(R.string.new_version) + current * 100L / total + "%");
            }
         });
      }

      @Override
      public void onComplete() {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               progressLayout.setVisibility(View.GONE);
               // The download is read from "Apk.apk" in the app's files directory.
               File apkFile = new File(context.getFilesDir().getAbsolutePath(), "Apk.apk");
               Intent install = new Intent(Intent.ACTION_VIEW);
               // From N on, a file URI given to another app throws, so the file goes out through
               // the FileProvider under the package name plus ".fileProvider" with read permission
               // granted. That authority has to match the provider declared for the app.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
                  LogUtil.info("contentUri:" + contentUri);
                  install.setDataAndType(contentUri, "application/vnd.android.package-archive");
               } else {
                  install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
               }
               startActivity(install);
            }
         });
      }

      @Override
      public void onStatus(String message) {
         LogUtil.info(message);
      }

      @Override
      public void onError(final Exception e) {
         LogUtil.info(e.toString());
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               showToast(e.getMessage(), Toast.LENGTH_SHORT);
            }
         });
      }

      @Override
      public void onInfo(String message) {
         LogUtil.info(message);
      }
   }

   /**
    * Sends one command to the local proxy in the background. On success the handler starts the
    * stream for the film id from the same command.
    */
   private final class CommandTask extends AsyncTask<String, Integer, Boolean> {

      private Map<String, String> params;

      public CommandTask(Map<String, String> params) {
         this.params = params;
      }

      @Override
      protected Boolean doInBackground(String... strings) {
         // The command is a URL query. Everything after userid is packed into that one value with
         // '$' separators, in the order mac, playkey, username, channelid, columnid, vodid, key.
         String urlStr = "http://127.0.0.1:9906/cmd.xml?cmd=" + params.get("cmd") + "&id=" + params.get("filmid")
             + "&server=" + params.get("server") + "&link=" + params.get("link") + "&userid=$mac=" + params.get("mac")
             + "$playkey=" + params.get("playkey") + "$username=" + params.get("username") + "$channelid=" + params.get("channelid")
             + "$columnid=" + params.get("columnid") + "$vodid=" + params.get("vodid") + "$key=" + params.get("key");
         LogUtil.info("cmd=" + params.get("cmd"));
         ServerPinger serverPinger = new ServerPinger();
         return serverPinger.isReachable(urlStr);
      }

      @Override
      protected void onPostExecute(Boolean success) {
         super.onPostExecute(success);
         LogUtil.info(success);
         // Starting the stream waits for a successful command; on failure the loading view stays
         // up and nothing plays.
         if (success) {
            Message playMsg = new Message();
            playMsg.what = 65539;
            playMsg.obj = params.get("filmid");
            LiveActivity.this.handler.sendMessage(playMsg);
         }
      }
   }

   /**
    * Runs the delayed UI actions by message code. Messages are ignored once the activity held by
    * the weak reference is gone.
    */
   private class MessageHandler extends Handler {
      private WeakReference<Activity> activityRef = null;

      public MessageHandler(Activity activity) {
         activityRef = new WeakReference<Activity>(activity);
      }

      @Override
      public void handleMessage(final Message msg) {
         super.handleMessage(msg);
         if (activityRef.get() != null) {
            switch (msg.what) {
               case 65537:
                  slideOutView(programLeftLayout);
                  break;
               case 65538:
                  slideInView(programLeftLayout);
                  break;
               case 65539:
                  LogUtil.info(msg.obj);
                  if (msg.obj != null) {
                     playUrl((String) msg.obj);
                  }
                  break;
               case 65540:
                  hideBottomBar(bottomLayout);
                  break;
               // Eco shutdown: the proxy and players always stop. The continue-or-exit dialog
               // appears only when "energy" is false; otherwise playback stays stopped with no
               // prompt.
               case 65542:
                  final boolean mode = PrefsUtil.getBoolean("energy", TVApplication.getInstance());
                  ForceTV.stop();
                  stopPlayers();
                  if (!mode) {
                     showHintDialog(getResources().getString(R.string.eco_mode_open_close),
                         null, getResources().getString(R.string.continue_player), View.VISIBLE,
                         getString(R.string.exit_app), View.VISIBLE, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                               LogUtil.info("onClick contiuner");
                               resumeAfterEco();
                               // The library was stopped above, so it is started again before the
                               // current channel is replayed.
                               ForceTV.a();
                               initPlayerInfo(currentChannel);
                            }
                         }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                               LogUtil.info("onClick exit");
                               handler.removeMessages(65542);
                               resumeAfterEco();
                               finish();
                            }
                         });
                  }
                  break;
               case 65543:
                  hideColumnList();
                  break;
               // Shows a pushed line in the marquee and replaces any pending hide with a new one
               // 120 s out.
               case 65552:
                  pendingCount = 0;
                  LogUtil.info(msg.obj);
                  if (msg.obj != null) {
                     upMessageText.setVisibility(View.VISIBLE);
                     upMessageText.setText(msg.obj.toString());
                     handler.removeMessages(65554);
                     handler.sendEmptyMessageDelayed(65554, 120000);
                  }
                  break;
               case 65554:
                  upMessageText.setVisibility(View.INVISIBLE);
                  handler.removeMessages(65554);
                  break;
               case 65555:
                  handleNumberInput();
                  break;
               // A channel object plays through the guide request and is recorded as "channelID";
               // a message without one only hides the spinner.
               case 65557:
                  LogUtil.info("channel----NEXT-------");
                  if (msg.obj == null) {
                     hideLoading();
                  } else if (msg.obj instanceof ChannelListBean) {
                     currentChannel = (ChannelListBean) msg.obj;
                     handler.removeMessages(65540);
                     PrefsUtil.put("channelID", currentChannel.getTvnum(), TVApplication.getInstance());
                     initPlayerInfo(currentChannel);
                  }
                  break;
               case 65558:
                  LiveActivity.this.finish();
                  break;
               case 65560:
                  showToast(getResources().getString(R.string.recharged_failed), Toast.LENGTH_SHORT);
                  break;
               default:
                  break;
            }
         }
      }
   }
}
