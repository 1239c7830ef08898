/*
 * Shows the device's video files, found by Utils.getSDCardVideoFiles, as rows with a Glide
 * thumbnail, name, time and size. A tap opens PreviewActivity with the row position. onCreateView
 * starts an AsyncTask that fills videoinfos in the background, then posts message 1. The Handler
 * then builds the adapter, or shows a "no videos" toast when the list is empty.
 */
package com.obvotix.ble.mydo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.PreviewActivity;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.Utils;
import com.obvotix.ble.mydo.VideoModel;

import dev.mxw.factory.ToastFactory;

import java.util.ArrayList;
import java.util.List;

public class RemoteFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Public and replaced wholesale by each scan; the adapter holds this same list object.
	 */
	public List<VideoModel> videoinfos = new ArrayList<VideoModel>();
	private ListView lv;
	VideoLsitAdapter listViewAdapter;
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				// The toast is shown only while the fragment is attached, because getString needs
				// a host and throws otherwise.
				if (videoinfos.size() > 0) {
					listViewAdapter = new VideoLsitAdapter(getActivity(),
							videoinfos);
					lv.setAdapter(listViewAdapter);
				} else if (isAdded()) {
					ToastFactory.showToast(getActivity(),getString(R.string.str_myspwj));
				}
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// here.
			return false;
		}
	});

	public class MyTask extends
			AsyncTask<Void, Integer, List<VideoModel>> {
		@Override
		protected List<VideoModel> doInBackground(Void... params) {
			// The result is stored in the field, which the handler reads after onPostExecute posts
			// code 1.
			videoinfos = Utils.getSDCardVideoFiles(getActivity());
			return videoinfos;
		}
		@Override
		protected void onPostExecute(List<VideoModel> result) {
			super.onPostExecute(result);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View li = inflater.inflate(R.layout.frag_remote,null);
		lv = (ListView) li.findViewById(R.id.lv_videolist);
		lv.setOnItemClickListener(this);
		// The scan runs once per view creation, not on resume, so the list refreshes only when the
		// view is rebuilt.
		new MyTask().execute();
		return li;
	}
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent(getActivity(), PreviewActivity.class);
		// Only the row index is sent, as the "position" extra.
		intent.putExtra("position", arg2);
		startActivity(intent);
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class VideoLsitAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<VideoModel> listItems;
		private Context context;

		public VideoLsitAdapter(Context context, List<VideoModel> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView holder = null;
			if (convertView == null) {
				holder = new ListItemView();
				convertView = listContainer.inflate(R.layout.simpleadapter,
						null);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv_thm);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				// The size text goes into the view with id tv_path.
				holder.size = (TextView) convertView.findViewById(R.id.tv_path);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ListItemView) convertView.getTag();
			}
			holder.name.setText(listItems.get(position).getName());
			holder.time.setText(listItems.get(position).getTime());
			holder.size.setText(listItems.get(position).getSize());
			
			// The thumbnail loads from the video's path, with the play icon shown while loading
			// and on failure.
			Glide.with(context).load(listItems.get(position).getPath())
			.centerCrop()
			.placeholder(R.drawable.icn_play_big)
			.error(R.drawable.icn_play_big)
			.into(holder.iv);
			
			return convertView;
		}

		public final class ListItemView {
			public ImageView iv;
			public TextView name;
			public TextView size;
			public TextView time;
		}
	}
}
