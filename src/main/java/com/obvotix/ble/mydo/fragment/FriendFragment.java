/*
 * Shows a three-page tabbed screen and loads the signed-in user's own profile. onCreateView wires
 * three clickable tab headers and a NoPreloadViewPager fed by a FragmentPagerAdapter over
 * fFragment1, fFragment2 and fFragment3. A header click moves the pager, and each page change
 * calls setBtn to show that tab's underline. On each onResume, when a UID and PASS are stored, a
 * worker thread asks the server for the user's open id, fetches the profile into the static myInfo
 * and then tells fFragment3 through upInfo.
 */
package com.obvotix.ble.mydo.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvotix.ble.mydo.FriendInfo;
import com.obvotix.ble.mydo.FriendListInfo;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.view.NoPreloadViewPager;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendFragment extends Fragment implements View.OnClickListener {

	/**
	 * Tab constants double as pager positions and as the header view tags, so a tag read in
	 * onClick is passed straight to setCurrentItem.
	 */
	public static final int TAB1 = 0;
	public static final int TAB2 = 1;
	public static final int TAB3 = 2;
	
	/**
	 * Created only once per instance; getUserInfo calls upInfo on fragment3 and onDestroy removes
	 * all three.
	 */
	fFragment1 fragment1;
	fFragment2 fragment2;
	fFragment3 fragment3;
	
    private TextView mTv1;  
    private TextView mTv2;  
    private TextView mTv3;  
    private RelativeLayout mRel1;  
    private RelativeLayout mRel2;  
    private RelativeLayout mRel3;  
    private View mView1;  
    private View mView2;  
    private View mView3;
	private NoPreloadViewPager mViewPage;  
    private List<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentPagerAdapter mAdapter;
	
	/**
	 * Static, so the values outlive this fragment and are shared by every instance; getUserInfo
	 * writes them from its worker thread.
	 */
	public static String my_open_id = null;			// 自己的OPID
	public static FriendInfo myInfo = null;			// 自己的资料
	public static List<FriendListInfo> friendInfos1  = new ArrayList<FriendListInfo>();		// 好友列表
	public static List<FriendListInfo> friendInfos2  = new ArrayList<FriendListInfo>(); 	// 我的群组
	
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
		
		View view = inflater.inflate(R.layout.frag_friend, null);
		
		mTv1 = (TextView) view.findViewById(R.id.ftab1);  
        mTv2 = (TextView) view.findViewById(R.id.ftab2);  
        mTv3 = (TextView) view.findViewById(R.id.ftab3);  
        mView1 = view.findViewById(R.id.fline1);  
        mView2 = view.findViewById(R.id.fline2);  
        mView3 = view.findViewById(R.id.fline3);  
        mRel1 = (RelativeLayout) view.findViewById(R.id.fRel1);  
        mRel2 = (RelativeLayout) view.findViewById(R.id.fRel2);  
        mRel3 = (RelativeLayout) view.findViewById(R.id.fRel3);  
        mViewPage = (NoPreloadViewPager) view.findViewById(R.id.fviewpager);  
        
        // Tags hold the page index that onClick reads back: header 1 carries 0 and header 3
        // carries 2.
        mRel1.setTag(TAB1);  
        mRel2.setTag(TAB2);  
        mRel3.setTag(TAB3);  
        mRel1.setOnClickListener(this);  
        mRel2.setOnClickListener(this);  
        mRel3.setOnClickListener(this);  
        
        if (mFragments.isEmpty()) {		// 视图重建时沿用已有的页
            fragment1 = new fFragment1();
            fragment2 = new fFragment2();
            fragment3 = new fFragment3();
            
            mFragments.add(fragment1);
            mFragments.add(fragment2);
            mFragments.add(fragment3);
        }
		
		// The adapter is built on the child fragment manager, so the pages are nested under this
		// fragment rather than the activity; getCount returns the list size, three after the fill
		// above.
		mAdapter = new FragmentPagerAdapter(this.getChildFragmentManager()) {  
            @Override  
            public int getCount() {  
                return mFragments.size();  
            }  
  
            @Override  
            public Fragment getItem(int position) {  
                return mFragments.get(position);  
            }  
        };
		
        mViewPage.setOffscreenPageLimit(0);
        mViewPage.setAdapter(mAdapter);  
        mViewPage.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {

			// Keeps the underline in step with swipes as well as header taps.
			@Override  
            public void onPageSelected(int position) {  
                setBtn(position);  
            }  
			
            @Override  
            public void onPageScrolled(int arg0, float arg1, int arg2) {  
  
            }  
  
            @Override  
            public void onPageScrollStateChanged(int arg0) {  
            }  
        });  
        mViewPage.setCurrentItem(0);  
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		
		// The tag is the boxed Integer set in onCreateView; a view with no tag would make the
		// unboxing fail.
		int id = (Integer) v.getTag();  
        mViewPage.setCurrentItem(id);  
	}
	
    /**
     * Shows the underline of the chosen tab and hides the other two; a position outside 0 to 2
     * leaves all three as they were.
     */
    private void setBtn(int position) {  
        if (position == TAB1) {
            mView1.setVisibility(View.VISIBLE);  
            mView2.setVisibility(View.INVISIBLE);  
            mView3.setVisibility(View.INVISIBLE);  
        } else if (position == TAB2) {
            mView2.setVisibility(View.VISIBLE);  
            mView1.setVisibility(View.INVISIBLE);  
            mView3.setVisibility(View.INVISIBLE);  
        } else if (position == TAB3) {
            mView3.setVisibility(View.VISIBLE);  
            mView1.setVisibility(View.INVISIBLE);  
            mView2.setVisibility(View.INVISIBLE); 
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the profile each time the fragment returns to the foreground.
		getUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Removes the three pages in reverse order, one transaction each; any exception, such
			// as a commit after state is saved, is printed and the remaining removals are skipped.
			this.getFragmentManager().beginTransaction().remove(fragment3).commit();
			this.getFragmentManager().beginTransaction().remove(fragment2).commit();
			this.getFragmentManager().beginTransaction().remove(fragment1).commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}		
	}

	/**
	 * Reads the stored UID and PASS only to decide whether to fetch; the request itself sends the
	 * credentials held by UploadFileService.me, and userUid is reused as the account in the built
	 * profile.
	 */
	private void getUserInfo(){
		String userUid;
		String userPassword;
		SharedPreferences settings = this.getActivity().getSharedPreferences("UID", Context.MODE_PRIVATE);
		userUid = settings.getString("UID", null);
		userPassword = settings.getString("PASS", null);

		// Both stored values must be present and non-empty, otherwise nothing is fetched and the
		// static fields keep their earlier values.
		if(userUid != null && userPassword != null && userUid.length()>0 && userPassword.length()>0){
			new Thread(new Runnable(){
				@Override
				public void run() {
					String getkey_id = "https://server.example/mobile_app/get_open_id.php";
					
					try {
						String btresponse = OkHttpUtils.post().url(getkey_id).addParams("uid", UploadFileService.me.getuserUid()).addParams("password", UploadFileService.me.getuserPassword()).build().execute().body().string();
						
						// A reply of "1" or an empty reply leaves my_open_id untouched, so a value
						// from an earlier call is still used below.
						if(btresponse.length()>0){
							if(!btresponse.equals("1")){
								JSONObject object = new JSONObject(btresponse);
								my_open_id = object.getString("open_id");
							}
						}
						
						// With no open id the profile request is skipped, yet upInfo on fragment3
						// is still called below.
						if(my_open_id != null){
							String url = "https://server.example/share/getUser.php?open_id="+my_open_id;
							
							String response = OkHttpUtils.get().url(url).build().execute().body().string();
							JSONObject Jobject = new JSONObject(response);
							
							// Only "1" leads to parsing data; any other value builds the default
							// profile below.
							String res = Jobject.getString("res");
							if(!res.equals("1")){
								// No profile on the server: fall back to a default one
								myInfo = new FriendInfo();
								myInfo.setname(getString(R.string.str_yhms));
								myInfo.setopen_id(my_open_id);
								myInfo.setage("0");
								myInfo.setgender("0");
								myInfo.sethobby("0");
								myInfo.setheadimg("");
								myInfo.setphoto("");
								myInfo.setfollowed("0");
								myInfo.setpageviews("0");
								myInfo.setstar("0");
								myInfo.setplatform("Dolp");
								myInfo.setaccount(userUid);
								myInfo.setplatform_other(getString(R.string.str_account01));
								myInfo.setaccount_other(getString(R.string.str_yhms));
								myInfo.setplatform_another(getString(R.string.str_account01));
								myInfo.setaccount_another(getString(R.string.str_yhms));
							}
							else {					
							String data = Jobject.getString("data");
														
							// An empty data field or the text "null" leaves myInfo as it was from
							// any earlier load.
							if(data.length()>0){
								if(!data.equals("null")){
									JSONArray jsonArray = new JSONArray(data);
									
					                    // Only the first entry of the array is read; an empty
					                    // array throws and ends the thread through the catch
					                    // below.
					                    JSONObject jsonObject = jsonArray.getJSONObject(0);
						                myInfo = new FriendInfo();
						                myInfo.setname(jsonObject.getString("name"));
						                myInfo.setopen_id(jsonObject.getString("open_id"));
						                myInfo.setage(jsonObject.getString("age"));
						                myInfo.setgender(jsonObject.getString("gender"));
						                myInfo.sethobby(jsonObject.getString("hobby"));
						                myInfo.setheadimg(jsonObject.getString("headimg"));
						                myInfo.setphoto(jsonObject.getString("photo"));
						                myInfo.setfollowed(jsonObject.getString("followed"));
						                myInfo.setpageviews(jsonObject.getString("pageviews"));
						                myInfo.setstar(jsonObject.getString("star"));
						                myInfo.setplatform(jsonObject.getString("platform"));
						                myInfo.setaccount(jsonObject.getString("account"));
										// These two calls replace the platform and account just
										// read from the JSON, so the profile always carries "Dolp"
										// and the locally stored UID.
										myInfo.setplatform("Dolp");
										myInfo.setaccount(userUid);
						                myInfo.setplatform_other(jsonObject.getString("platform_other"));
						                myInfo.setaccount_other(jsonObject.getString("account_other"));
						                myInfo.setplatform_another(jsonObject.getString("platform_another"));
						                myInfo.setaccount_another(jsonObject.getString("account_another"));
					                }
								}
							}
						}
						// Runs on the worker thread after either branch; it is reached only if no
						// step above threw.
						fragment3.upInfo();		// 我的资料已取得
					}
					catch (Exception e) {
							e.printStackTrace();
					}
				}}).start();
			}
	}


}
