/*
 * Drives the slide-out menu: each entry swaps the main content through the hosting MainActivity,
 * and the header shows the user's photo. onClick maps a menu id to a new content fragment and
 * title, using num to skip re-creating the page already shown, and passes them to switchFragment;
 * a tap that creates nothing toggles the menu instead. The store entry opens a browser chooser for
 * a store page with the account's credentials in the query. A RefreshHead event received through
 * EventBus starts getMyHead, which looks up the photo URL, downloads it to head.jpg and reports to
 * handler, which shows the image and records the outcome under the HEAD preference.
 */
package com.obvotix.ble.mydo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ble.mydo.AppConfig;
import com.obvotix.ble.mydo.MainActivity;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.view.CircleImageView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import dev.mxw.im.event.RefreshHead;
import dev.mxw.utils.FileUtil;

import java.io.File;

import okhttp3.Call;

import org.json.JSONObject;

public class LeftFragment extends Fragment implements View.OnClickListener {

	private static final String SET_UID = "UID";
	
	private View todayView;
	private View lastListView;
	private View discussView;
	private View favoritesView;
	private View commentsView;
	private View settingsView;
	private View contactView;
	private View vibrateView;
	private View vibrateMoreView;
	private View storeView;
	private CircleImageView head;
	private TextView name;
	
	/**
	 * Number of the content page last shown: 1 today, 2 to 8 the next menu entries in order, 10
	 * settings; it is set to 1 when the view is created.
	 */
	private int num;
	
	/**
	 * Holds the request URL after getMyHead runs, not the bare UID.
	 */
	String uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_menu, null);
		findViews(view);

		// Registered here and unregistered in onDestroyView, so each view lifetime registers once.
		EventBus.getDefault().register(this);
		
		// Each new view shows the Touch page first and sets num to 1, so tapping today right away
		// only toggles the menu.
		TouchFragment fragment = new TouchFragment();
		String title = getString(R.string.today);
		if (fragment != null) {
			switchFragment(fragment, title);
			num = 1;
		}
		
		return view;
	}

    /**
     * Under greenrobot EventBus 2 naming, this handler is delivered on the main thread; any
     * exception from starting the request is printed and ignored.
     */
    public void onEventMainThread(RefreshHead event) {
		try{
			getMyHead();
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 
    
    private void getMyHead(){
		SharedPreferences settings = getActivity().getSharedPreferences(SET_UID, Context.MODE_PRIVATE);
		
		uid = settings.getString(SET_UID, null);
    	
    	// The stored UID is appended as is; if none was saved the query ends in the text "null".
    	uid = "https://server.example/mobile_app/get_photo.php?uid="+uid;

    	OkHttpUtils.get().url(uid).build().execute(new StringCallback() {
    		@Override
    		public void onError(Call call, Exception e, int id) {
				Message msgM = new Message();
				msgM.what = -1;
				handler.sendMessage(msgM);
    		}
    		
    		@Override
    		public void onResponse(String response, int id) {
    			try{
    				JSONObject object = new JSONObject(response);
						// Only a ret of "1" leads to a download; anything else, or JSON that fails
						// to parse, sends -1.
						if(object.getString("ret").equals("1")){
							String imgUrl = object.getString("photo");
							
							// The photo URL is stored before the download finishes, so it is set
							// even if the download then fails.
							UploadFileService.me.setuserHeadUrl(imgUrl);
								
							// Always writes to the same head.jpg, replacing any earlier photo;
							// handler case 1 reads this exact path.
							OkHttpUtils.get().url(imgUrl).build().execute(new FileCallBack(AppConfig.getHeadFolderPath(), "head.jpg"){
								@Override
								public void onError(Call call, Exception e, int id) {
									Message msgM = new Message();
									msgM.what = -1;
									handler.sendMessage(msgM);
								}
								@Override
								public void onResponse(File file, int id) {
									Message msgM = new Message();
									msgM.what = 1;
									handler.sendMessage(msgM);
								}
							});
						}
						else{
							Message msgM = new Message();
							msgM.what = -1;
							handler.sendMessage(msgM);
						}
					
    			} catch (Exception e) {
    				e.printStackTrace();
					Message msgM = new Message();
					msgM.what = -1;
					handler.sendMessage(msgM);
    			}
    		}
    		});			
    }

    /**
     * Built when the fragment is constructed, so messages are handled on that thread's looper; 1
     * means the photo was saved, -1 means any failure.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
			case 1:
				try{
					// The file is checked again before decoding; the HEAD flag becomes true only
					// after the image is set on the header.
					String filePath = AppConfig.getHeadFolderPath()+"/head.jpg";
					if(FileUtil.isFileExist(filePath)){
						Bitmap bitmap=BitmapFactory.decodeFile(filePath, null);
						head.setImageBitmap(bitmap);
						
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("HEAD", Context.MODE_PRIVATE).edit();
						editor.putBoolean("HEAD", true);
						editor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case -1:
				// Uses the header view's context rather than getActivity, and records false for
				// any failed lookup or download.
				SharedPreferences.Editor editor = head.getContext().getSharedPreferences("HEAD", Context.MODE_PRIVATE).edit();
				editor.putBoolean("HEAD", false);
				editor.commit();
		        break;
			}
		}
	};

	public void findViews(View view) {
		head = (CircleImageView) view.findViewById(R.id.profile_image);
		name = (TextView) view.findViewById(R.id.profile_name);
		
		todayView = view.findViewById(R.id.tvToday);
		lastListView = view.findViewById(R.id.tvLastlist);
		discussView = view.findViewById(R.id.tvDiscussMeeting);
		favoritesView = view.findViewById(R.id.tvMyFavorites);
		commentsView = view.findViewById(R.id.tvMyComments);
		settingsView = view.findViewById(R.id.tvMySettings);
		contactView = view.findViewById(R.id.tvMycontacts);
		vibrateView = view.findViewById(R.id.tvMyVibrate);
		vibrateMoreView = view.findViewById(R.id.tvMoreVibrate);
		storeView = view.findViewById(R.id.tvStore);
		
		storeView.setOnClickListener(this);
		vibrateMoreView.setOnClickListener(this);
		vibrateView.setOnClickListener(this);
		todayView.setOnClickListener(this);
		lastListView.setOnClickListener(this);
		discussView.setOnClickListener(this);
		favoritesView.setOnClickListener(this);
		commentsView.setOnClickListener(this);
		settingsView.setOnClickListener(this);
		contactView.setOnClickListener(this);
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Both stay null when the tapped entry is already shown or unknown, which routes to the
		// menu toggle at the end.
		Fragment newContent = null;
		String title = null;
		switch (v.getId()) {
		case R.id.tvToday:
			// Each case sets num before switching, so a second tap on the same entry toggles the
			// menu instead of rebuilding the page.
			if(num != 1){
				num = 1;
				newContent = new TouchFragment();
				title = getString(R.string.today);
			}
			break;
			
		case R.id.tvLastlist:
			if(num != 2){
				num = 2;
				newContent = new SoundFragment();
				title = getString(R.string.lastList);
			}
			break;
			
		case R.id.tvDiscussMeeting:
			if(num != 3){
				num = 3;
				newContent = new MusicFragment();
				title = getString(R.string.discussMeetting);
			}
			break;
			
		case R.id.tvMyFavorites:
			if(num != 4){
				num = 4;
				newContent = new RemoteFragment();
				title = getString(R.string.myFavorities);
			}
			break;
			
		case R.id.tvMyComments:
			if(num != 5){
				num = 5;
				newContent = new FriendFragment();
				title = getString(R.string.myComments);
			}
			break;
			
		case R.id.tvMycontacts:
			if(num != 6){
				num = 6;
				newContent = new ContactsFragment();
				title = getString(R.string.myContacts);
			}
			break;
			
		case R.id.tvMyVibrate:
			if(num != 7){
				num = 7;
				newContent = new MyVibrateListFragment();
				title = getString(R.string.myVibrate);
			}
			break;
		case R.id.tvMoreVibrate:
			if(num != 8){
				num = 8;
				newContent = new VibrateFragment();
				title = getString(R.string.moreVibrate);
			}
			break;
			
		case R.id.tvMySettings:
			if(num != 10){
				num = 10;
				newContent = new MySettingsFragment();
				title = getString(R.string.settings);
			}
			break;
		
		// The store entry opens the page in a browser and returns early, leaving num, the content
		// and the menu as they were.
		case R.id.tvStore:
			if(num != 11){
				// Uid and password are URI-encoded so characters such as & or spaces cannot break
				// the query.
				String url = "https://store.example/user-simple.php?uid="+Uri.encode(UploadFileService.me.getuserUid())+"&ps="+Uri.encode(UploadFileService.me.getuserPassword());
				
				Intent intent =new Intent();  
				intent.setAction("android.intent.action.VIEW");  
				Uri content_url = Uri.parse(url);  
				intent.setData(content_url);  
				// When no app can view the URL, a toast is shown instead of the chooser.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null){  
				    intent.resolveActivity(getActivity().getPackageManager());  
				    getActivity().startActivity(Intent.createChooser(intent, "Select Browser"));    
				}
				else {
				    Toast.makeText(getActivity().getApplicationContext(), "Please download browser. ", Toast.LENGTH_SHORT).show();
				}
				
				return;
			}
			break;
		}
		if (newContent != null) {
			switchFragment(newContent, title);
		} else {
			((MainActivity) getActivity()).mytoggle();
		}
	}


	/**
	 * Does nothing while detached or when the host is not MainActivity; otherwise MainActivity's
	 * switchConent replaces the content.
	 */
	private void switchFragment(Fragment fragment, String title) {
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).switchConent(fragment, title);
		}
	}

	
	
	
}
