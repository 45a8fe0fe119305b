/*
 * Drives ChannelNavigator over one group of 23 channels and checks the page, position and channel
 * it reports after each move. Every navigator gets a listener that writes into the shared found
 * array and the channel field, so each assertion reads what the last call reported. Before each
 * move, playing() stores a channel with its page and position as the last channel in
 * FavoriteStore, and the move is expected to start from that channel.
 */
package com.pelsatro.goddess.live.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelsatro.goddess.live.bean.ChannelBean;
import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.GroudBean;
import com.pelsatro.goddess.live.bean.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelsatro.goddess.TvTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Paging of ten and the wrap-around of channel up/down and number keys. */
@RunWith(TvTestRunner.class)
public class ChannelNavigatorTest {
    /**
     * Slots hold the last page (0), position (1), column (2) and page size (3) reported; JUnit
     * builds a new instance per test method, so each test starts from zeros and a null channel.
     */
    private final int[] found = new int[4];
    private ChannelListBean channel;

    /**
     * Channel i gets id 1000+i and number i, so groups(23) yields numbers 1 to 23 at list indexes
     * 0 to 22.
     */
    private List<GroudBean> groups(int count) {
        List<ChannelListBean> list = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ChannelListBean c = new ChannelListBean();
            c.setId(1000 + i);
            c.setTvnum(i);
            list.add(c);
        }
        ChannelBean bean = new ChannelBean();
        bean.setList(list);
        GroudBean group = new GroudBean();
        group.setChannelBean(bean);
        return Arrays.asList(group);
    }

    /**
     * A null number takes the no-argument constructor; a string goes to the constructor that
     * jumpToChannel reads the typed number from.
     */
    private ChannelNavigator navigator(String number) {
        ChannelNavigator navigator = number == null ? new ChannelNavigator() : new ChannelNavigator(number);
        navigator.setListener(new ChannelNavigator.ChannelListener() {
            public void onPage(int page) { found[0] = page; }
            public void onChannel(ChannelListBean c) { channel = c; }
            public void onPosition(int position) { found[1] = position; }
            public void onColumn(int column) { found[2] = column; }
        });
        navigator.setPageListener(size -> found[3] = size);
        return navigator;
    }

    /**
     * The index is 0-based in the list, while the page is 1-based and the position is 0-based
     * within a page of ten; for example, index 22 is page 3, position 2.
     */
    private void playing(List<GroudBean> groups, int index, int page, int position) {
        ChannelListBean last = groups.get(0).getChannelBean().getList().get(index);
        Page p = new Page();
        p.setPage(page);
        p.setPosition(position);
        last.setPage(p);
        FavoriteStore.getInstance(RuntimeEnvironment.getApplication()).saveLastChannel(last);
    }

    @Test
    public void pagesOfTenAndWrapAround() {
        List<GroudBean> groups = groups(23);
        List<ChannelListBean> all = groups.get(0).getChannelBean().getList();
        // 23 channels in pages of ten give two full pages and a third page of three; page 4 is
        // past the end and gives null.
        assertEquals(3, ChannelNavigator.getPageCount(all));
        assertEquals(3, navigator(null).getPageChannels(all, 3).size());
        assertEquals(3, found[3]);
        assertNull(navigator(null).getPageChannels(all, 4));

        // Next from number 23, the last slot of the last page, wraps to number 1 at page 1,
        // position 0.
        playing(groups, 22, 3, 2);
        navigator(null).moveToNext(groups);
        assertEquals(1, channel.getTvnum());
        assertEquals(1, found[0]);
        assertEquals(0, found[1]);

        // Previous from number 1 wraps back to number 23 at page 3, position 2.
        playing(groups, 0, 1, 0);
        navigator(null).moveToPrevious(groups);
        assertEquals(23, channel.getTvnum());
        assertEquals(3, found[0]);
        assertEquals(2, found[1]);

        // Number 10 fills the last slot of page 1, so next must cross to page 2 rather than wrap
        // inside the page.
        playing(groups, 9, 1, 9);
        navigator(null).moveToNext(groups);
        assertEquals(11, channel.getTvnum());
        assertEquals(2, found[0]);
        assertEquals(0, found[1]);

        // Typed number 15 sits at index 14, which is page 14/10+1 = 2 and position 14%10 = 4.
        navigator("15").jumpToChannel(groups);
        assertEquals(15, channel.getTvnum());
        assertEquals(2, found[0]);
        assertEquals(4, found[1]);
    }

    @Test
    public void nextChannelFromAGroupWithoutChannelsFindsNone() {
        // A last channel is saved, but the group passed in has no ChannelBean, so no listener call
        // comes and channel stays null.
        playing(groups(3), 1, 1, 1);
        navigator(null).moveToNext(Arrays.asList(new GroudBean()));
        assertNull(channel);
    }
}
