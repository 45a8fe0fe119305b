/*
 * Supplies rows for a programme listing, each showing a programme's start time and name. Each
 * row's colour is chosen again whenever it is drawn, using TimeUtils to test whether the
 * programme's time range covers the current time: matches are blue, all others use the secondary
 * font colour. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.pelsatro.goddess.live.device;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.live.bean.EpgDataBean;
import com.pelsatro.goddess.live.security.TimeUtils;
import com.pelsatro.goddess.publics.TVApplication;

import java.text.ParseException;
import java.util.List;

public class EpgAdapter extends BaseAdapter {

	/**
	 * Views are inflated and coloured with the application context rather than an activity.
	 */
	private Context context = TVApplication.getInstance();
	private List<EpgDataBean> epgList;
	private String channelName;

	public EpgAdapter(List<EpgDataBean> epgList, String channelName) {
		this.epgList = epgList;
		this.channelName = channelName;
	}

	@Override
	public int getCount() {
		return epgList.size();
	}

	@Override
	public Object getItem(int position) {
		return epgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated; a recycled row keeps its holder in the tag, and its text and
		// colour are set again below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.live_bills_item, null);
			holder.nameView = convertView.findViewById(R.id.tv_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EpgDataBean dataBean = epgList.get(position);

		holder.nameView.setText(dataBean.getStartTime() + "  "
				+ dataBean.getName());
		// On ParseException the row takes the colour of a programme not on air.
		try {
			// Highlight the programme that is currently on air
			if (TimeUtils.isInTimeRange(dataBean.getStartTime(),
					dataBean.getEndTime())) {
				holder.nameView.setTextColor(ContextCompat.getColor(context,
						R.color.blue));
			} else {
				holder.nameView.setTextColor(ContextCompat.getColor(context,
						R.color.font_secondary));
			}

		} catch (ParseException e) {
			e.printStackTrace();
			holder.nameView.setTextColor(ContextCompat.getColor(context,
					R.color.font_secondary));
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView nameView;
	}

}
