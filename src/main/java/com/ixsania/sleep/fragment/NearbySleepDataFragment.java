/*
 * Shows a paged, pull-to-refresh list of nearby users ranked by sleep, and opens a tapped user's
 * home page, or the login screen if the viewer is not logged in. A pull-down or a date broadcast
 * resets the page counter to 1 and replaces the list. A pull-up appends the next page while pages
 * remain. getNearbySleepData advances the shared page counter on every request, and its callback
 * uses the server's page count to decide whether pull-up stays enabled. The broadcast receiver
 * lives from onViewCreated to onDestroyView.
 */
package com.ixsania.sleep.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.adapter.RankingAdapter;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepDataProClass;

import java.util.ArrayList;
import java.util.List;

public class NearbySleepDataFragment extends Fragment{

	/**
	 * Page count reported by the last successful response; it starts at 0, so pull-up requests do
	 * nothing until a first load succeeds.
	 */
	private int totalPage;
	private int mPosition;
	/**
	 * Number of the next page to request; getNearbySleepData post-increments it, and a failed
	 * load-more rolls it back.
	 */
	private int nearbyDataPage =1;
	/**
	 * Set only by the date broadcast; the first automatic load sends whatever value it holds at
	 * that moment.
	 */
	private String date_of_data;
	private String my_int_id;
	MyReceiver myReceiver;
	private View viewNoMore;
	/**
	 * Backs the adapter; a refresh swaps in a new list, a load-more appends to it, and setData
	 * re-points the adapter either way.
	 */
	private ArrayList<FriendsNearbyInfo> mData = new ArrayList<FriendsNearbyInfo>();
	private String user_location_x;
	private String user_location_y;
	private PullToRefreshListView mListView;
	private RankingAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated once and reused, so the callback can remove it and re-add it as the list footer
		// without creating copies.
		viewNoMore = inflater.inflate(R.layout.listview_footer_nomore, null);
		return inflater.inflate(R.layout.tab_nearby_ranking, null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerReceiver();
		
		my_int_id = PreManager.instance().getUserId(getActivity());
		SharedPreferences sp =getActivity().getSharedPreferences("user", Context.MODE_APPEND);
		// These fallbacks are used when no location has been saved under "user".
		user_location_x = sp.getString("user_location_x","104.070158");//经度
		user_location_y = sp.getString("user_location_y","30.548638");//纬度
		initView(view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with registerReceiver in onViewCreated, so each created view has exactly one
		// registration.
		getActivity().unregisterReceiver(myReceiver);
		System.out.println("NearbyFragment-- unregisterReceiver");
	}
	
	private void initView(View v) {
		// 排行榜
		mListView = (PullToRefreshListView) v.findViewById(R.id.lv_nearby_ranking);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one from mData; position 0 is ignored and position
				// 3 maps to mData.get(2).
				if (position>0){
					FriendsNearbyInfo friendsNearbyInfo = mData.get(position - 1);
					mPosition = position -1;
					if(PreManager.instance().getIsLogin(getActivity())){
						Intent intent = new Intent(getActivity(), HomePageActivity.class);
						intent.putExtra("target_int_id", friendsNearbyInfo.int_id);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		mAdapter = new RankingAdapter(getActivity(), mData,false);
		mListView.setAdapter(mAdapter);
		// Both directions start enabled; the response callback narrows this to pull-down only once
		// the last page has loaded.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				nearbyDataPage = 1;
				getNearbySleepData(date_of_data,user_location_x,user_location_y,true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Requests only while pages remain, e.g. with totalPage 2 a counter of 3 sends
				// nothing.
				if (nearbyDataPage <= totalPage) {
					getNearbySleepData(date_of_data,user_location_x,user_location_y,false);
				}
			}
		});
		// The refreshing state is set 100 ms later, after the list is attached; onViewCreated
		// makes no direct call to getNearbySleepData.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 100);
		
	}
	
	private void registerReceiver() {
		System.out.println("NearbyFragment -- registerReceiver()");
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.action.date.GET_SLEEP_DATA");
		getActivity().registerReceiver(myReceiver, intentFilter);
	}
	
	public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println(action);
			System.out.println("NearbyFragment -- onReceive() action="+action);
			
			if (action.equals("com.action.date.GET_SLEEP_DATA")) {
				// The extra key is read exactly as the sender writes it.
				date_of_data = intent.getStringExtra("date_of_date");
				nearbyDataPage = 1;
				getNearbySleepData(date_of_data,user_location_x,user_location_y,true);
			}
		}
		
	}
	
	/**
	 * 请求附近的睡眠排行数据并填充列表
	 */
	private void getNearbySleepData(String date_of_data,String user_location_x,String user_location_y,final boolean refresh) {
			InterFaceUtilsClass.GetNearbySleepDataListParamClass mGetNearbySleepDataListParamClass = 
					new InterFaceUtilsClass.GetNearbySleepDataListParamClass();
			
			mGetNearbySleepDataListParamClass.date_of_data = date_of_data;
			mGetNearbySleepDataListParamClass.user_location_x = user_location_x;
			mGetNearbySleepDataListParamClass.user_location_y = user_location_y;
			// Post-increment: a request for page 2 leaves the counter at 3 before the response
			// arrives.
			mGetNearbySleepDataListParamClass.page = nearbyDataPage++;
			mGetNearbySleepDataListParamClass.pagesize = 10;
			
			new SleepDataProClass(getActivity()).DownloadNearbyRankList(mGetNearbySleepDataListParamClass, new InterFaceUtilsClass.InterfaceNearbySleepDataListCallBack() {
				@Override
				public void onSuccess(int iCode,
						List<InterFaceUtilsClass.NearbySleepDataListParamClass> mParamClass, int num) {
					// num is taken as the total page count and compared against the
					// already-advanced counter.
					totalPage  = num;
					if (mParamClass != null) {
						ArrayList<FriendsNearbyInfo> tempData = new ArrayList<FriendsNearbyInfo>();
						for (int i = 0; i < mParamClass.size(); i++) {
							InterFaceUtilsClass.NearbySleepDataListParamClass nearbyInfo = mParamClass.get(i);
							FriendsNearbyInfo info = new FriendsNearbyInfo();
							info.int_id = nearbyInfo.int_id;
							info.age = nearbyInfo.age;
							info.gender = nearbyInfo.gender;
							info.nickname = nearbyInfo.nickname;
							info.occupation = nearbyInfo.occupation;
							info.profile = nearbyInfo.profile;
							info.profile_key = nearbyInfo.profile_key;
							info.sleep = nearbyInfo.sleep;
							info.profile_suolue = nearbyInfo.profile_suolue;
							info.profile_key_suolue = nearbyInfo.profile_key_suolue;
							tempData.add(info);
						}
						if (refresh){
							// Replaces the reference rather than clearing, so the adapter must be
							// handed mData again below.
							mData = tempData;
						}else {
							mData.addAll(tempData);
						}
					}
					
					mListView.onRefreshComplete();
					if (mData != null){
						mAdapter.setData(mData);
						mAdapter.notifyDataSetChanged();
					}
					// Example: page 2 of 2 was requested, so the counter is 3, 3 > 2 holds,
					// pull-up is switched off and the footer shows. Removing the footer first
					// prevents a second copy from being added.
					if (nearbyDataPage > totalPage) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
						mListView.getRefreshableView().removeFooterView(viewNoMore);
						mListView.getRefreshableView().addFooterView(viewNoMore,null,false);
					} else {
						mListView.setMode(PullToRefreshBase.Mode.BOTH);
						mListView.getRefreshableView().removeFooterView(viewNoMore);
					}
					
				}
				
				@Override
				public void onError(int icode, String strErrMsg) {
					mListView.onRefreshComplete();
					// A failed load-more undoes the increment so the same page is requested again.
					// A failed refresh needs no rollback because the next pull-down resets the
					// counter to 1.
					if (!refresh) {
						nearbyDataPage--;// 没取到的这一页下次上拉再取
					}
				}
				
			});

	}
	
}
