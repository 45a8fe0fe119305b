/*
 * Finds channels by number inside channel groups and steps to the previous or next channel,
 * reporting the result as a group column, a 1-based page of 10 channels, a 0-based position on
 * that page and the channel itself. Results go out only through ChannelListener and PageListener,
 * so a listener must be set before any call or the results are dropped. page, position and
 * columnIndex are shared state that moveToPrevious and moveToNext reload from the last channel
 * stored by FavoriteStore before stepping. A column index equal to the number of groups stands for
 * the favourites list instead of a group.
 */
package com.pelsatro.goddess.live.device;

import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.GroudBean;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.util.List;

public class ChannelNavigator {
	/**
	 * 1-based page number, with 10 channels per page.
	 */
	private int page = 1;
	/**
	 * 0-based position on the current page, 0 to 9.
	 */
	private int position = 0;
	/**
	 * Index into the group list; a value equal to the group count selects the favourites list.
	 */
	private int columnIndex = 0;
	private ChannelListener listener = null;
	private PageListener pageListener = null;
	/**
	 * Channel number as typed, compared with each channel's tvnum as a string; jumpToChannel needs
	 * it set through the one-argument constructor.
	 */
	private String keyNumber;
	
	public ChannelNavigator(){}
	
	public ChannelNavigator(String keyNumber) {
		this.keyNumber=keyNumber; 
	}
	
	
	public void jumpToChannel(List<GroudBean> groudList){
		for (int i = 0; groudList.size()>i; i++) {
			GroudBean groudBean=groudList.get(i);
			LogUtil.info(i);
			// The search ends at the first group that has no channel bean, so groups after it are
			// not searched.
			if (groudBean.getChannelBean()==null) {
				break;
			}
			for (ChannelListBean channeleBean : groudBean.getChannelBean().getList()) {
				
				if (keyNumber.equals(""+channeleBean.getTvnum())) {
					LogUtil.info("keyNumber="+keyNumber+",Tvnum="+channeleBean.getTvnum());
					// The listener hears page, position and channel from locateChannel first, then
					// the column.
					locateChannel(groudBean.getChannelBean().getList());
					setColumn(i);
					return;
				}
			}
		}
	
	}
	
	private void locateChannel(List<ChannelListBean> chanList){
		LogUtil.info("---------------"+chanList.size());
		int pageCount=  getPageCount(chanList);
		LogUtil.info("-------------"+pageCount);
		// Pages cover 10 channels each and the last takes the rest; for 23 channels, page 3 is
		// subList(20, 23) and a match at index 21 reports page 3, position 1.
		for (int i = 1; i <= pageCount; i++) {
			int start=(i-1)*10;
			int end=0;
			if (i==pageCount) {
				end=chanList.size();
			}else {
				end=i*10;
			}
			LogUtil.info("start="+start+",end="+end);
			List<ChannelListBean> pageChannels=
	                chanList.subList(start, end);
					
			for(int j=0;pageChannels.size()>j;j++){
			   ChannelListBean channele=	pageChannels.get(j);
			 
				if (keyNumber.equals(""+channele.getTvnum())) {
					LogUtil.info("__________page________:"+i);
					LogUtil.info("__________ge________:"+j);
					setPage(i);
					setPosition(j);
					setChannel(channele);
					return;
				}
			}
		}
		
	}

	/**
	 * These setters only forward to the listener and do not change the page, position or column
	 * fields.
	 */
	public void setPage(int page) {
		if (listener != null) {
			listener.onPage(page);
		}
	}

	public void setPosition(int position) {
		if (listener != null) {
			listener.onPosition(position);
		}
	}

	public void setColumn(int columnIndex) {
		if (listener != null) {
			listener.onColumn(columnIndex);
		}
	}

	public void setChannel(ChannelListBean channeleBean) {
		if (listener != null) {
			listener.onChannel(channeleBean);
		}
	}

	// Channels are shown in pages of 10
	public static int getPageCount(List<ChannelListBean> tvChannelBillList) {
		// For 23 channels, 23 % 10 = 3 adds a partial page, giving 3; for 20 channels the result
		// is exactly 2.
		int listSize = tvChannelBillList.size();
		if (listSize % 10 > 0) {
			return listSize / 10 + 1;
		}
		return listSize / 10;
	}

	public List<ChannelListBean> getPageChannels(
			List<ChannelListBean> tvChannelBillList, int i) {
		// Returns null for an empty list or for a page number past the last one.
		if (tvChannelBillList.size() == 0) {
			return null;
		}
		int listSize = tvChannelBillList.size();
		int pageCount = getPageCount(tvChannelBillList);
		LogUtil.info("pageCount:" + pageCount);
		if (i > pageCount) {
			return null;
		}

		List<ChannelListBean> list = null;
		// Only the last page reports its real size (23 channels, page 3 gives 3); other pages
		// report 0 to the PageListener.
		if (i == pageCount) {
			list = tvChannelBillList.subList((i - 1) * 10,
					listSize);
			setPageSize(listSize - (i - 1) * 10);
		} else {
			list = tvChannelBillList.subList((i - 1) * 10, i
					* 10);
			setPageSize(0);
		}

		return list;
	}
	
	public void setPageSize(int size) {
		if (pageListener !=null) {
			pageListener.onPageSize(size);
		}
	}

	private List<ChannelListBean> getCurrentColumnChannels(List<GroudBean> livesBeans) {
		// A negative column wraps to the last group.
		if (columnIndex < 0) {
			columnIndex = livesBeans.size() - 1;
		}
		GroudBean group = livesBeans.get(columnIndex);
		if (group.getChannelBean() == null) {
			return null;
		}

		return group.getChannelBean().getList();
	}


	// Steps back one channel from the last played one, wrapping to the end of the list
	public void moveToPrevious(List<GroudBean> groups) {
		// With no stored last channel, stepping starts from channel number 1 and the current field
		// values.
		int tvnum = 1;
		ChannelListBean lastChannele = FavoriteStore.getInstance(
				TVApplication.getInstance()).loadLastChannel();
		if (lastChannele != null) {
			if (lastChannele.getPage() != null) {
				page = lastChannele.getPage().getPage();
				position = lastChannele.getPage().getPosition();
				columnIndex = lastChannele.getPage().getColumnArraryId();
			}

			tvnum = lastChannele.getTvnum();
		}
		List<ChannelListBean> channeleListBeans = null;
		if (columnIndex == groups.size()) {
			FavoriteStore favoriteStore = FavoriteStore
					.getInstance(TVApplication.getInstance());
			channeleListBeans = favoriteStore.loadFavoriteList();
		} else {
			channeleListBeans = getCurrentColumnChannels(groups);
		}

		if (channeleListBeans == null) {
			return;
		}
		// On later pages the position rolls back across pages: page 2, position 0 becomes page 1,
		// position 9.
		if (page > 1) {
			position -=  1;
			if (position == -1) {
				position = 9;
				page -= 1;
			}

		} else if (page == 1) {
			if (position > 0) {
				position -=  1;
			} else {
				// Before the first channel it wraps to the last one: with 23 channels, position
				// (23 - 1) % 10 = 2 on page 3.
				position = (channeleListBeans.size() - 1) % 10;
				page = getPageCount(channeleListBeans);
			}

		}
		LogUtil.info("columnArraryId:" + columnIndex);
		LogUtil.info("page:" + page);
		LogUtil.info("position:" + position);
		setPage(page);
		setColumn(columnIndex);
		setPosition(position);
		// The reported channel is found by number rather than by page and position: the one before
		// the matching tvnum, or the last channel when the match is at index 0.
		for (int i = 0; channeleListBeans.size()>i; i++) {
			ChannelListBean channel=channeleListBeans.get(i);
			if(channel.getTvnum()==tvnum){
				if ((i == 0)) {
					ChannelListBean channele=channeleListBeans.get(channeleListBeans.size()-1);
					LogUtil.info("channele="+channele.toString());
					setChannel(channele);
				} else {
					ChannelListBean channele=channeleListBeans.get(i-1);
					LogUtil.info("channele="+channele.toString());
					setChannel(channele);
				}
			}
		}

	}

	// Steps forward one channel from the last played one, wrapping to the start of the list
	public void moveToNext(List<GroudBean> groups) {
		int tvnum = 1;
		ChannelListBean lastChannele = FavoriteStore.getInstance(
				TVApplication.getInstance()).loadLastChannel();
		if (lastChannele != null) {
			if (lastChannele.getPage() != null) {
				page = lastChannele.getPage().getPage();
				position = lastChannele.getPage().getPosition();
				columnIndex = lastChannele.getPage().getColumnArraryId();
			}

			tvnum = lastChannele.getTvnum();
		}

		LogUtil.info("columnArraryId=" + columnIndex);
		List<ChannelListBean> channeleListBeans = null;
		if (columnIndex == groups.size()) {
			FavoriteStore favoriteStore = FavoriteStore
					.getInstance(TVApplication.getInstance());
			channeleListBeans = favoriteStore.loadFavoriteList();
		} else {
			GroudBean groudBean = groups.get(columnIndex);
			if (groudBean.getChannelBean() != null)
				channeleListBeans = groudBean.getChannelBean().getList();
		}
		if (channeleListBeans == null) {
			return;
		}
		// A stored page beyond this list's page count stops the step with no listener calls.
		int pages = getPageCount(channeleListBeans);
		if (page > pages) {
			return;
		}
		
		if (pages > page) {
			position += 1;
			if (position > 9) {
				page += 1;
				position = 0;
			}
		} else if (pages == page) {
			// On the last page the last position wraps to page 1, position 0; with 23 channels,
			// position 2 on page 3 becomes page 1, position 0.
			int pagePosition = (channeleListBeans.size() - 1) % 10;
			if (position == pagePosition) {
				page = 1;
				position = 0;
			} else {
				if (pagePosition > position) {
					position += 1;
				}
			}
		}
		
		LogUtil.info("columnArraryId:" + columnIndex);
		LogUtil.info("page:" + page);
		LogUtil.info("position:" + position);
		setPage(page);
		setColumn(columnIndex);
		setPosition(position);
		
		// The channel after the matching tvnum is reported, wrapping from the last channel to the
		// first.
		for (int i = 0; channeleListBeans.size()>i; i++) {
			ChannelListBean channel=channeleListBeans.get(i);
			if(channel.getTvnum()==tvnum){
				if ((channeleListBeans.size()-1 == i)) {
					ChannelListBean channele=channeleListBeans.get(0);
					setChannel(channele);
				} else {
					ChannelListBean channele=channeleListBeans.get(i+1);
					setChannel(channele);
				}
			}
		}

	}

	public void setListener(ChannelListener listener) {
		this.listener = listener;
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public interface ChannelListener {
		void onPage(int page);

		void onChannel(ChannelListBean channeleBean);

		void onPosition(int position);

		void onColumn(int column);
	}

	public  interface PageListener {
		void onPageSize(int pageSize);
        
	}
}
