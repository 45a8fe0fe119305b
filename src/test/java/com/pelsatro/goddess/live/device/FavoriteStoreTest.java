package com.pelsatro.goddess.live.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelsatro.goddess.TvTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved user, favourites and device config survive a new store (a restart). */
@RunWith(TvTestRunner.class)
public class FavoriteStoreTest {

    @Test
    public void userFavouritesAndConfigRoundTrip() throws Exception {
        User user = new User();
        user.setUserID("10000001");
        user.setPassword("123456");
        FavoriteStore.saveUser(user);
        assertEquals("123456", FavoriteStore.loadUser().getPassword());

        FavoriteStore.saveConfig("00:1A:2B:3C:4D:5E");
        assertEquals("00:1a:2b:3c:4d:5e", FavoriteStore.loadConfig());

        ChannelListBean channel = new ChannelListBean();
        channel.setId(1001);
        channel.setName("CCTV-1");
        FavoriteStore store = FavoriteStore.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(store.toggleFavorite(channel));
        java.lang.reflect.Field instance = FavoriteStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        store = FavoriteStore.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("CCTV-1", store.loadFavoriteList().get(0).getName());
        assertTrue(store.isFavorite(channel));
        assertFalse(store.toggleFavorite(channel));
        assertTrue(store.loadFavoriteList().isEmpty());
        store.clearFavorites();
        assertNull(store.loadFavoriteList());
    }
}
