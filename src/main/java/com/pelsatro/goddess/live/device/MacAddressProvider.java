/*
 * Finds a device MAC address and hands it to a MacListener. requestMac first returns the value
 * cached by FavoriteStore.loadConfig. Otherwise it either resolves at once or, when NetworkUtils
 * says Wi-Fi should be enabled, turns Wi-Fi on in a background task, waits 2 seconds through the
 * handler, resolves, and turns Wi-Fi off again. resolveMac tries a chain of sources in a fixed
 * order and caches a usable result with saveConfig, so later requests skip the lookup. A failed
 * lookup is delivered as the string "error", never as null.
 */
package com.pelsatro.goddess.live.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.pelsatro.goddess.live.security.NetworkUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MacAddressProvider {

    /**
     * Called either synchronously inside requestMac or enableWifi, or later from the handler once
     * Wi-Fi has been switched on.
     */
    public interface MacListener {
        void onMacReceived(String mac);
    }

    /**
     * GET_MAC arrives only from enableWifi's delayed message, after wifiManager has been set, and
     * Wi-Fi is turned off again once the address is delivered.
     */
    private class WifiHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case GET_MAC:
                    // 解析mac地址
                    deliverMac(resolveMac());
                    // 关闭wifi
                    if (MacAddressProvider.this.wifiManager != null) {
                        MacAddressProvider.this.wifiManager.setWifiEnabled(false);
                    }
                    break;
            }
        }
    }

    /**
     * With no listener set, results are dropped.
     */
    private MacListener listener;

    public void setListener(MacListener listener) {
        this.listener = listener;
    }

    private void deliverMac(String mac) {
        if (listener != null) {
            listener.onMacReceived(mac);
        }
    }

    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates this
     * provider, so the delayed lookup runs on that thread.
     */
    private Handler handler = new WifiHandler();
    private WifiManager wifiManager = null;

    /**
     * If Wi-Fi is already on, the address is resolved at once and Wi-Fi is left as it was;
     * otherwise setWifiEnabled(true) runs off the calling thread.
     */
    public void enableWifi() {
        wifiManager = (WifiManager) TVApplication.getInstance().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            deliverMac(resolveMac());
            return;
        }
        LogUtil.info("正在打开wifi");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return setWifiInBackground(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onWifiEnabled((Boolean) o);
            }

            protected Boolean setWifiInBackground(Object... objects) {
                return MacAddressProvider.this.wifiManager.setWifiEnabled(true);
            }

            protected void onWifiEnabled(Boolean o) {
                super.onPostExecute(o);
                // The returned Boolean is not checked, so the lookup 2000 ms later runs even if
                // enabling Wi-Fi failed.
                handler.sendEmptyMessageDelayed(GET_MAC, 2000);
            }
        }.execute();
    }

    public void requestMac() {
        // A cached config value, even "error", is delivered as it is and no lookup is made.
        String mac = FavoriteStore.loadConfig();
        if (mac != null) {
            deliverMac(mac);
            return;
        }
        if (NetworkUtils.shouldEnableWifi(TVApplication.getInstance())) {
            enableWifi();
        } else {
            deliverMac(resolveMac());
        }
    }

    private static final int GET_MAC = 65537;

    /**
     * On Android 6.0 and later, the sysfs read and then the NetworkInterface lookup are each tried
     * with type null and then "w", and if all four are empty the result becomes "error". That
     * skips the eth0 file, WifiInfo and busybox fallbacks, which therefore run only on older
     * versions.
     */
    public String resolveMac() {
        String mac = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mac = readInterfaceMac(null);
            LogUtil.info("6.0 local mac:" + mac);
            if (mac == null || mac.equals("")) {
                mac = readInterfaceMac("w");
                LogUtil.info("6.0 wifi mac:" + mac);
            }

            if (mac == null || mac.equals("")) {
                mac = getInterfaceMac(null);
                LogUtil.info("7.0 local mac:" + mac);
            }

            if (mac == null || mac.equals("")) {
                mac = getInterfaceMac("w");
                LogUtil.info("7.0 local mac:" + mac);
            }

            if (mac == null || mac.equals("")) {
                mac = "error";
            }
        }

        if (mac == null || mac.equals("")) {
            mac = readEthernetMac();
        }

        if (mac == null || mac.equals("")) {
            mac = wifiMacAddress();
        }

        if (mac == null || mac.equals("")) {
            mac = readIfconfigMac();
        }

        if (mac != null && !mac.equals("")) {
            if (!mac.equals("error")) {
                // The all-zero-suffix value is turned into "error" and not cached; any other value
                // is trimmed and saved through saveConfig.
                if (mac.equals("02:00:00:00:00:00")) {
                    mac = "error";
                } else {
                    FavoriteStore.saveConfig(mac.trim());
                }
            }
        } else {
            mac = "error";
        }

        return mac;
    }

    /**
     * Reads /sys/class/net/eth0/address and joins its lines in lower case; a missing file or a
     * read error gives null.
     */
    public String readEthernetMac() {
        String mac = null;
        StringBuilder stringBuilder = new StringBuilder();
        File dir = new File("/sys/class/net/eth0/address");
        if (dir.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(dir));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                stringBuilder = null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (stringBuilder != null) {
                mac = stringBuilder.toString().toLowerCase(Locale.ENGLISH);
            }
        }
        return mac;
    }

    /**
     * Keeps the text after "HWaddr" in the first matching ifconfig line, minus that line's last
     * character, in lower case; the space that follows "HWaddr" is kept, and saveConfig's trim
     * removes it later.
     */
    public String readIfconfigMac() {
        String mac = null;
        String mac_data = findLineInCommand("busybox ifconfig", "HWaddr");
        if (null != mac_data) {
            if(mac_data.length() > 0 && mac_data.contains("HWaddr")){
                mac_data = mac_data.substring(mac_data.indexOf("HWaddr") +
                        "HWaddr".length(),mac_data.length()-1);
            }else{
                mac_data = null;
            }
        }
        if (mac_data != null) {
            mac = mac_data.toString().toLowerCase(Locale.ENGLISH);
        }
        return mac;
    }

    /**
     * Returns the first output line containing the substring, or null when none does or the
     * command fails to start.
     */
    public String findLineInCommand(String command, String substring) {
        try {
            Process p = Runtime.getRuntime().exec(command);
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (null != (line = br.readLine())) {
                if (line.contains(substring))
                    return line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * The type is put in front of "lan0" to build the sysfs path, and the first output line,
     * trimmed, is used. If that is empty, the eth0 address file is cut to 17 characters, the
     * length of six hex pairs with colons. If that also fails, the empty string is returned.
     */
    public String readInterfaceMac(String type) {
        String str = "";
        String macSerial = "";
        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/" + type + "lan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            LogUtil.info("6.0mac------" + macSerial);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (macSerial == null || "".equals(macSerial)) {
            try {
                return readFile("/sys/class/net/eth0/address")
                        .toLowerCase(Locale.ENGLISH).substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (macSerial != null) {
            macSerial = macSerial.toString().toLowerCase(Locale.ENGLISH);
        }


        return macSerial;
    }

    public static String readFile(String file) throws IOException {
        FileReader reader = new FileReader(file);
        String content = readAll(reader);

        reader.close();

        return content;
    }

    /**
     * Reads in 4096-character chunks until the reader reports end of input; unlike the line
     * readers here, it keeps line breaks.
     */
    public static String readAll(Reader rdr) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;

        while ((n = rdr.read(buf)) >= 0)
            sb.append(buf, 0, n);

        return sb.toString();
    }

    public String wifiMacAddress() {
        WifiManager wifiManager = (WifiManager) TVApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Matches the interface name against type plus "lan0", ignoring case, and prints each byte as
     * two upper-case hex digits with a colon. For bytes 0x0A and 0xFF that gives "0A:FF:", which
     * becomes "0a:ff" once the trailing colon is removed. A null hardware address returns at once,
     * and any exception gives null.
     */
    public static String getInterfaceMac(String t) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase(t + "lan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString().toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
