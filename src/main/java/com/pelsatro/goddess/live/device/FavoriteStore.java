/*
 * Stores app data on the device in two ways. Favorite channels and the last channel are
 * Java-serialized, Base64-encoded and kept as preference strings through one shared instance that
 * holds the needed context. The user object, a public key text, a verification image and a config
 * string are written as files in the disk cache directory by static methods, with the user and
 * config encrypted through CipherUtil. The favorite methods reload the whole list from preferences
 * on each call, so no list is cached in memory, and loadConfig turns a short plain config file
 * into the encrypted form.
 */
package com.pelsatro.goddess.live.device;

import android.content.Context;
import android.util.Base64;

import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.security.CipherUtil;
import com.pelsatro.goddess.publics.CacheDirUtil;
import com.pelsatro.goddess.publics.CacheUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sets and reads favorite channels
 */

public class FavoriteStore {

    /**
     * Set once by the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context context;

    private static FavoriteStore instance;

    /**
     * Gets the FavoriteStore instance
     */
    public static FavoriteStore getInstance(Context context) {
        // The first caller's context is kept; every later call returns the same instance whatever
        // context it passes.
        if (instance == null) {
            instance = new FavoriteStore();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Check to see if a channel is a favorite
     *
     * @return True means channel is a favorite
     */
    public boolean isFavorite(ChannelListBean channel) {
        // Deserializes the stored list on every call, and ChannelAdapter calls this once per bound
        // row.
        List<ChannelListBean> favorites = loadFavoriteList();
        boolean isFavorite = false;

        if (favorites != null) {

            for (int i = 0; i < favorites.size(); i++) {
                ChannelListBean c = favorites.get(i);
                LogUtil.info(c.getName() + "==" + channel.getName());
                // Matches by id, not by object identity; the names are only logged.
                if (c.getId() == channel.getId()) {
                    isFavorite = true;
                }
            }
        }
        return isFavorite;
    }

    /**
     * Sets the favorite state of a channel
     *
     * @return True means that channel is favorite, false means channel is not a favorite
     */
    public boolean toggleFavorite(ChannelListBean channel) {
        List<ChannelListBean> favorites = loadFavoriteList();
        boolean f = true;

        // No stored list yet: a new one holding only this channel is saved, and the result stays
        // true.
        if (favorites == null) {
            favorites = new ArrayList<ChannelListBean>();
            favorites.add(channel);

            saveFavoriteList(favorites);
        } else {
            boolean isFavorite = false;

            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(i).getId() == channel.getId()) {
                    favorites.remove(i);
                    isFavorite = true;
                }
            }

            // If any entry with the channel's id was removed, the shorter list is saved and false
            // is returned; otherwise the channel is appended and true is returned.
            if (isFavorite) {
                saveFavoriteList(favorites);
                f = false;
            } else {
                favorites.add(channel);
                saveFavoriteList(favorites);
            }
        }

        return f;
    }

    /**
     * Saves the list to the preferences
     *
     * @param favorites List to save
     * @return True means list saved
     */
    public boolean saveFavoriteList(List<ChannelListBean> favorites) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean saved = false;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            // Writing a list that holds anything not serializable throws an IOException, which is
            // caught below, so the method returns false and the stored string is left unchanged.
            out.writeObject(favorites);
            // Base64.DEFAULT may insert line breaks; loadFavoriteList decodes with the same flag,
            // which accepts them.
            String base64 = new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
            PrefsUtil.putString("channelList", base64, context);
            saved = true;
        } catch (IOException e) {
            LogUtil.error("Save Fav list err " + e);
        }

        return saved;
    }

    /**
     * Loads List object from the preferences
     *
     * @return List object of favorite channels, or null of none
     */
    @SuppressWarnings("unchecked")
    public List<ChannelListBean> loadFavoriteList() {
        String sProfiles = PrefsUtil.getString("channelList", context);

        // An empty stored string is read as no list, and null, not an empty list, is returned.
        if (sProfiles.equals("")) {
            return null;
        }
        byte[] bytes = Base64.decode(sProfiles, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        List<ChannelListBean> list = null;
        try {
            ObjectInputStream is = new ObjectInputStream(bais);
            // Any decode or class failure is swallowed and null comes back, the same as having no
            // favorites.
            list = (List) is.readObject();
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * Clears the saved list of favorite channels
     */
    public void clearFavorites() {
        PrefsUtil.remove("channelList", context);
    }


    /**
     * Same encoding as saveFavoriteList, but for one channel under the "channel" key; an
     * IOException makes it return false.
     */
    public boolean saveLastChannel(ChannelListBean channel) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean saved = false;
        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(channel);
            String base64 = new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
            PrefsUtil.putString("channel", base64, context);
            saved = true;
        } catch (IOException e) {
        }

        return saved;
    }

    /**
     * Returns null when nothing is stored or when decoding or the cast fails.
     */
    public ChannelListBean loadLastChannel() {
        String sProfiles = PrefsUtil.getString("channel", context);

        if (sProfiles.equals("")) {
            return null;
        }

        byte[] bytes = Base64.decode(sProfiles, Base64.DEFAULT);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ChannelListBean channel = null;
        try {
            ObjectInputStream is = new ObjectInputStream(bais);
            channel = (ChannelListBean) is.readObject();
        } catch (Exception e) {

        }
        return channel;
    }


    /**
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }


    /**
     * Serializes the user, Base64-encodes it, encrypts the text and writes it as ".info" in the
     * disk cache directory; loadUser reverses the steps. A write failure is printed and reported
     * to analytics with the exception text.
     */
    public static void saveUser(User user) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(user);
            String base64 = new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
            base64 = new CipherUtil().encrypt(base64, "YOUR_CIPHER_KEY");

            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            File path = new File(tempPath.toString());
            if (path.exists()) {
                path.delete();
            }
            path.mkdirs();
            FileOutputStream outStream = new FileOutputStream(path + File.separator + ".info");
            outStream.write(base64.getBytes());
            outStream.close();
            LogUtil.debug("-=-=-=-==---===--==--==-saveUser:" + path + File.separator + ".info");
            LogUtil.info(" save sd");

        } catch (FileNotFoundException e) {
            MobclickAgent.reportError(TVApplication.getInstance(), e.toString() + "save failed FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            MobclickAgent.reportError(TVApplication.getInstance(), e.toString() + "save failed Exception");
            e.printStackTrace();
        }
    }

    public static User loadUser() {

        String newfile = null;
        // A fresh User is returned unless every later step succeeds.
        User user = new User();
        StringBuilder sb = new StringBuilder();
        try {
            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            File ftempPath = CacheDirUtil.getCacheDirectory(TVApplication.getInstance(), true);


            // Moves ".info" from the CacheDirUtil directory into the CacheUtils directory and
            // deletes the old copy, so the read below always uses the new location.
            if ((new File(ftempPath.toString()).exists())) {
                copyFile(ftempPath + File.separator + ".info", tempPath + File.separator + ".info");
                File delefile = new File(ftempPath + File.separator + ".info");

                if (delefile.isFile() && delefile.exists()) {
                    delefile.delete();
                }
            }


            File sdfile = new File(tempPath, ".info");

            LogUtil.info("sdfile=" + sdfile.toString());
            FileInputStream inStream = new FileInputStream(sdfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    inStream));
            String s;
            // Lines are joined without separators, so line breaks in the file are dropped.
            while ((s = br.readLine()) != null) {
                sb.append(s);
            }
            newfile = sb.toString();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (newfile != null) {
            // Content of 30 characters or fewer is never decrypted, and the default User is
            // returned.
            if (newfile.length() > 30) {
                newfile = new CipherUtil().decrypt(newfile, "YOUR_CIPHER_KEY");
                if (newfile != null) {
                    byte[] bytes = Base64.decode(newfile, Base64.DEFAULT);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    try {
                        ObjectInputStream is = new ObjectInputStream(bais);
                        user = (User) is.readObject();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return user;
    }

    /**
     * Removes the "rsa_public" marker and the PEM header and footer, keeping the key body with its
     * line breaks, and writes it unencrypted as ".key".
     */
    public static void saveRsaKey(String publicK) {
        try {
            LogUtil.info("rsa=" + publicK);
            publicK = publicK.replace("rsa_public", "");
            LogUtil.info("rsa=" + publicK);
            publicK = publicK.replace("-----BEGIN PUBLIC KEY-----", "");
            LogUtil.info("rsa=" + publicK);
            publicK = publicK.replace("-----END PUBLIC KEY-----", "");
            LogUtil.info("rsa=" + publicK);

            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            LogUtil.info(tempPath.toString());
            File path = new File(tempPath + "");
            if (path.exists()) {
                path.delete();
            }
            path.mkdirs();
            FileOutputStream outStream = new FileOutputStream(path + File.separator + ".key");
            outStream.write(publicK.getBytes());
            outStream.close();
            LogUtil.info(" save sd");

        } catch (FileNotFoundException e) {
            MobclickAgent.reportError(TVApplication.getInstance(), e.toString() + "save failed FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            MobclickAgent.reportError(TVApplication.getInstance(), e.toString() + "save failed Exception");
            e.printStackTrace();
        }
    }

    /**
     * Joins the file's lines, so a multi-line key body comes back as one line; an unreadable file
     * gives null.
     */
    public static String loadRsaKey() {

        String newfile = null;
        StringBuilder sb = new StringBuilder();
        try {
            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            File sdfile = new File(tempPath, ".key");

            FileInputStream inStream = new FileInputStream(sdfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s);
            }
            newfile = sb.toString();
            LogUtil.info("rsa=" + newfile);


            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newfile;
    }


    /**
     * Writes the raw bytes unchanged as "verify.png" in the disk cache directory; errors are only
     * printed.
     */
    public static void saveVerifyImage(byte[] byteArray) {
        try {
            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            LogUtil.info(tempPath.toString());
            File path = new File(tempPath + "");
            if (path.exists()) {
                path.delete();
            }
            path.mkdirs();
            FileOutputStream outStream = new FileOutputStream(path + File.separator + "verify.png");

            outStream.write(byteArray);
            outStream.flush();
            outStream.close();
            LogUtil.info(" save sd");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * There are four outcomes. An unreadable file gives null. Content over 30 characters is
     * decrypted and returned in lower case, or as "error" if decryption yields null. Shorter
     * content is taken as plain text: for "x,AB" the part after the first comma, "AB", is kept,
     * saved encrypted through saveConfig and returned as "ab", so the next load takes the decrypt
     * path.
     */
    public static String loadConfig() {

        String newfile = null;
        StringBuilder sb = new StringBuilder();
        try {
            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            File sdfile = new File(tempPath, ".conf");

            LogUtil.info("sdfile=" + sdfile);
            FileInputStream inStream = new FileInputStream(sdfile);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    inStream));
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s);
            }
            newfile = sb.toString();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (newfile != null) {
            if (newfile.length() > 30) {
                newfile = new CipherUtil().decrypt(newfile, "YOUR_CIPHER_KEY");
                if (newfile == null)
                    return "error";
                return newfile.toLowerCase(Locale.ENGLISH);
            } else {
                if (newfile.contains(",")) {
                    String[] datas = newfile.split(",");
                    newfile = datas[1];
                }
                saveConfig(newfile);
                return newfile.toLowerCase(Locale.ENGLISH);
            }
        }
        return null;
    }

    /**
     * Encrypts the text and writes it as ".conf" in the disk cache directory, keeping its case;
     * MacAddressProvider stores each resolved address here, and loadConfig returns it lower-cased.
     */
    public static void saveConfig(String config) {
        try {
            config = new CipherUtil().encrypt(config, "YOUR_CIPHER_KEY");
            File tempPath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true);
            LogUtil.info(tempPath.toString());
            File path = new File(tempPath + "");
            if (path.exists()) {
                path.delete();
            }
            path.mkdirs();
            FileOutputStream outStream = new FileOutputStream(path + File.separator + ".conf");
            outStream.write(config.getBytes());


            outStream.close();
            LogUtil.info(" save sd");
        } catch (FileNotFoundException e) {
            MobclickAgent.reportError(TVApplication.getInstance(), e.toString() + "save failed FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            MobclickAgent.reportError(TVApplication.getInstance(), e.toString() + "save failed Exception");
            e.printStackTrace();
        }
    }

}
