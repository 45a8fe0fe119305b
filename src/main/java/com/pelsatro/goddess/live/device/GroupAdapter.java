/*
 * Supplies the rows of a channel group list, each showing the group's resource name. The row at
 * the index passed as selected is drawn in green and the others in the secondary font colour. Rows
 * are reused through a ViewHolder stored in the view's tag.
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
import com.pelsatro.goddess.live.bean.GroudBean;
import com.pelsatro.goddess.publics.TVApplication;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private Context context = TVApplication.getInstance();
	private List<GroudBean> groups;
	/**
	 * Fixed at construction and compared with the row position, so showing a different selection
	 * needs a new adapter.
	 */
	private int selected;

	public GroupAdapter(List<GroudBean> groups, int selected) {
		this.groups = groups;
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chal_kind_item, null);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GroudBean groupBean = groups.get(position);
		// A group with a null name shows an empty row.
		if (groupBean.getResourceName() != null) {
			holder.nameView.setText(groupBean.getResourceName());
			// Only a row with a name gets a colour, and the comparison is by position, so row 2 is
			// green when selected is 2.
			if (selected == position) {
				holder.nameView.setTextColor(ContextCompat.getColor(context,
						R.color.font_green));
			} else {
				holder.nameView.setTextColor(ContextCompat.getColor(context,
						R.color.font_secondary));
			}
		} else {
			holder.nameView.setText("");
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView nameView;
	}

}
