/*
 * Binds a list of channel beans to list rows, showing a name chosen by the app's language
 * resource, either the channel number or a play marker for the current channel, and a heart icon
 * for favorites. A list of more than ten channels is reported as ten times its size, and every
 * position is folded back with modulo in getItem, getItemId and getView, so the list repeats. Each
 * bind asks FavoriteStore for favorite state and reads the current channel from the "channelID"
 * preference.
 */
package com.pelsatro.goddess.live.device;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    /**
     * Kept by reference, so addChannel and removeChannel change the caller's list as well.
     */
    private List<ChannelListBean> items;

    private static class ViewHolder {
        public TextView nameText;
        public TextView numberText;
        public ImageView loveIcon;
        public ImageView playIcon;
    }

    /**
     * Application-wide context, used for inflation and for the FavoriteStore and PrefsUtil
     * lookups.
     */
    private Context context = TVApplication.getInstance();

    public ChannelAdapter(List<ChannelListBean> channelList) {
        items = channelList;
    }

    public void removeChannel(ChannelListBean channelListBean) {
        items.remove(channelListBean);
        notifyDataSetInvalidated();
    }

    public void addChannel(ChannelListBean channelListBean) {
        items.add(channelListBean);
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // Null gives no rows and up to ten channels each appear once; for example, 12 channels
        // give 120 rows. An empty list returns 0 here, so the modulo below never divides by zero.
        if (items == null) {
            return 0;
        } else if (items.size() <= 10) {
            return items.size();
        } else {
            return items.size() * 10;
        }
    }

    @Override
    public Object getItem(int position) {
        // Folds a repeated position back to a real index, e.g. position 25 with 12 channels gives
        // index 1.
        return items.get(position % items.size());
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the folded index, so repeated copies of a channel share one id.
        return position % items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder tag = null;
        // A recycled row keeps its ViewHolder in the tag, so findViewById runs once per inflated
        // view.
        if (convertView == null) {
            tag = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.chal_list_item, null);
            tag.nameText = convertView.findViewById(R.id.tv_name);
            tag.numberText = convertView.findViewById(R.id.tv_channel_number);
            tag.loveIcon = convertView.findViewById(R.id.iv_item_love);
            tag.playIcon = convertView.findViewById(R.id.iv_item_player);
            convertView.setTag(tag);
        } else {
            tag = (ViewHolder) convertView.getTag();
        }
        ChannelListBean bean = items.get(position % items.size());
        // "chinese" prefers nameAS and falls back to name when it is null, "Fanti" uses nameTW,
        // and any other value uses nameEN.
        if (TVApplication.getAppResources().getString(R.string.language).equals("chinese")) {
            tag.nameText.setText(bean.getNameAS() != null ? bean.getNameAS() : bean.getName());
        } else if (TVApplication.getAppResources().getString(R.string.language).equals("Fanti")) {
            tag.nameText.setText(bean.getNameTW());
        } else {
            tag.nameText.setText(bean.getNameEN());
        }

        boolean favorite = FavoriteStore.getInstance(context).isFavorite(bean);
        if (favorite) {
            // Animates only when the heart goes from hidden to shown, so a row that already shows
            // it does not replay the scale-in on every bind.
            if (tag.loveIcon.getVisibility() == View.GONE) {
                playScaleIn(tag.loveIcon);
            }
            tag.loveIcon.setVisibility(View.VISIBLE);
        } else {
            tag.loveIcon.setVisibility(View.GONE);
        }

        int currentChannelNumber = PrefsUtil.getInt("channelID", context);
        // A tvnum of Integer.MAX_VALUE shows no number, and the current number becomes 0, so such
        // a row never matches below and never gets the play icon.
        if (bean.getTvnum() == Integer.MAX_VALUE) {
            tag.numberText.setText("");
            currentChannelNumber = 0;
        } else {
            tag.numberText.setText("" + bean.getTvnum());
        }

        if (bean.getTvnum() == currentChannelNumber) {
            // INVISIBLE rather than GONE keeps the number's space, so the play icon takes its
            // place without shifting the row.
            tag.numberText.setVisibility(View.INVISIBLE);
            tag.playIcon.setVisibility(View.VISIBLE);
        } else {
            tag.numberText.setVisibility(View.VISIBLE);
            tag.playIcon.setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * Grows the view from zero to full size on both axes over 500 ms, both animators started
     * together.
     */
    private void playScaleIn(View mIcon) {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mIcon, "scaleX", 0.0f, 1.0f);
        scaleXAnim.setDuration(500);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mIcon, "scaleY", 0.0f, 1.0f);
        scaleYAnim.setDuration(500);
        scaleXAnim.start();
        scaleYAnim.start();
    }

}
