/*
 * Adapter that turns a list of User entries into contact rows, each showing a head image, the uid,
 * an online label and a device icon. getView reuses rows through the ListItemView holder kept as
 * the view tag. It sets every widget on each call, so a recycled row never keeps another user's
 * values.
 */
package com.obvotix.ble.mydo.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.R;

import java.util.List;

public class ContactAdapter extends BaseAdapter {
    private LayoutInflater listContainer;           //视图容器
    /**
     * The caller's list is stored by reference, not copied; changes to it appear after
     * notifyDataSetChanged.
     */
    private List<User> listItems;                     //列表集合
    private Context context;

    public ContactAdapter(Context context, List<User> listItems) {
        this.context = context;
        this.listContainer = LayoutInflater.from(context);
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int i) {
        return listItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        ListItemView holder = null;
        if (convertView == null) {
            holder = new ListItemView();
            // Inflated without a parent, so the layout parameters on the row's root element in the
            // XML are not applied.
            convertView = listContainer.inflate(R.layout.item_contacts, null);
            holder.image = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.online = (TextView) convertView.findViewById(R.id.contact_online);
            holder.toy_image = (ImageView) convertView.findViewById(R.id.contact_toy_image);
            convertView.setTag(holder);
        } else {
            holder = (ListItemView) convertView.getTag();
        }
        holder.name.setText(listItems.get(position).getuserUid());
        // Only a userStat of "1" consults the online flags. The icon is device_on only when both
        // the online and toy status are "1". For example, stat "1", online "1", toy "0" gives
        // R.string.str_zx with device_off. Any other stat shows R.string.str_wqrdd and device_off.
        if (listItems.get(position).getuserStat().equals("1")) {
            if (listItems.get(position).getuserOnline().equals("1")) {
                holder.online.setText(R.string.str_zx);
            } else {
                holder.online.setText(R.string.str_lx);
            }

            if (listItems.get(position).getuserOnline().equals("1") && listItems.get(position).getuserToyStat().equals("1")) {
                holder.toy_image.setImageResource(R.drawable.device_on);
            } else {
                holder.toy_image.setImageResource(R.drawable.device_off);
            }
        } else {
            holder.online.setText(R.string.str_wqrdd);
            holder.toy_image.setImageResource(R.drawable.device_off);
        }

        // 加载网络图片
        Glide.with(context).load(listItems.get(position).getuserHeadUrl()).centerCrop().placeholder(R.drawable.username).error(R.drawable.username).into(holder.image);
        return convertView;
    }

    public final class ListItemView {
        public ImageView image;   //头像
        public TextView name;     //用户名称
        public TextView online;   //在线状态
        public ImageView toy_image;  //设备状态图标
    }
}
