/*
 * Checks two FavoriteStore rules in one run: the static config save and load hand back the MAC
 * string lower-cased, and clearing favourites leaves loadFavoriteList returning null rather than
 * an empty list.
 */
package com.pelsatro.goddess.live.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsatro.goddess.live.bean.ChannelListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelsatro.goddess.TvTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved MAC comes back in lower case; cleared favourites are gone. */
@RunWith(TvTestRunner.class)
public class FavoriteStoreTest {

    @Test
    public void savedMacIsLowerCaseAndFavouritesClear() throws Exception {
        FavoriteStore.saveConfig("00:1A:2B:3C:4D:5E");
        assertEquals("00:1a:2b:3c:4d:5e", FavoriteStore.loadConfig());

        ChannelListBean channel = new ChannelListBean();
        channel.setId(1001);
        channel.setName("CCTV-1");
        FavoriteStore store = FavoriteStore.getInstance(RuntimeEnvironment.getApplication());
        // The first toggle of this channel must report true, so the clear below runs after a
        // favourite was added.
        assertTrue(store.toggleFavorite(channel));
        store.clearFavorites();
        assertNull(store.loadFavoriteList());
    }
}
