/*
 * Shows the logged-in user's profile and own sleep length next to how that sleep ranks within the
 * user's occupation. When the user is not logged in, it shows a login prompt instead. The profile
 * and the sleep-length labels are filled from stored preferences and the local sleep record when
 * the activity is created. The occupation average, percentile ring, rank and total arrive only
 * after a date broadcast triggers getOccupationSleepData, whose background result is cached in
 * dailyrank and MyApplication. A share broadcast captures layout_share and then opens
 * ShareActivity. The receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package com.ixsania.sleep.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.OccupationRankRoundBar;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.ShareActivity;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.model.DailyRankInfo;
import com.ixsania.sleep.model.UserMsg;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class OccupationSleepDataFragment extends Fragment{
	
	private boolean isLogin;
	ProgressUtils pb;
	private String sleepLength;
	/**
	 * Stays "" if getRankDate throws, and that empty value is what getSleepLength then receives.
	 */
	private String date ="";
	/**
	 * Last daily rank received from the server; it is overwritten only when a response carries a
	 * non-null daily_rank.
	 */
	private DailyRankInfo dailyrank = new DailyRankInfo();
	MyReceiver myReceiver;
	private RelativeLayout layout_noresult_occupation;
	private TextView tv_noresult_occupation,btn_noresult_occupation;
	private TextView occupation_average_length_hour,occupation_average_length_minute;
	private TextView tv_total_number,tv_rank_number;
	private ScrollView scrollview;
	private OccupationRankRoundBar occupation_rank_roundbar;
	private CircleImageView user_icon;
	private TextView occupationrank_username,occupationrank_age,occupationrank_gender,occupationrank_occupation;
	private TextView sleep_length_hour,sleep_length_minute;
	private LinearLayout layout_share;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registration happens before the view exists; the receiver's handlers use views that
		// initView assigns later in onActivityCreated.
		registerReceiver();//注册广播
		return inflater.inflate(R.layout.tab_occupation_ranking, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isLogin = PreManager.instance().getIsLogin(getActivity());
		try {
			date = DataUtils.getRankDate(getActivity().getApplicationContext(),DataUtils.getRecordDate(new Date()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Expected to be a whole number of minutes, because setOccupationRanking parses it with
		// Integer.parseInt.
		sleepLength = DataUtils.getSleepLength(date,getActivity());
		initView();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-checked on every resume, so returning from LoginActivity switches from the prompt to
		// the content without recreating the view.
		checkIsLogin();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myReceiver);
		System.out.println("OccupationFragment-- unregisterReceiver");
	}
	private void registerReceiver() {
		System.out.println("OccupationFragment -- registerReceiver()");
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.action.date.GET_SLEEP_DATA");
		intentFilter.addAction("com.action.share.SHARE_SHOOT");
		getActivity().registerReceiver(myReceiver, intentFilter);
	}
	
	private void initView() {
		layout_noresult_occupation = (RelativeLayout) getView().findViewById(R.id.layout_noresult_occupation);
		tv_noresult_occupation = (TextView) getView().findViewById(R.id.tv_noresult_occupation);
		btn_noresult_occupation = (Button) getView().findViewById(R.id.btn_noresult_occupation);
		btn_noresult_occupation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Launched through the host activity, so the result with request code 1 is
					// delivered to the activity, not to this fragment.
					getActivity().startActivityForResult(new Intent(
							getActivity(), LoginActivity.class),1);
				
			}
		});
		scrollview = (ScrollView) getView().findViewById(R.id.scrollview);
		layout_share = (LinearLayout) getView().findViewById(R.id.layout_share);
		occupation_rank_roundbar = (OccupationRankRoundBar) getView().findViewById(R.id.occupation_rank_roundbar);
		user_icon = (CircleImageView) getView().findViewById(R.id.user_icon);
		occupationrank_username = (TextView) getView().findViewById(R.id.tv_nickname);
		occupationrank_age = (TextView) getView().findViewById(R.id.tv_user_age);
		occupationrank_gender = (TextView) getView().findViewById(R.id.tv_user_gender);
		occupationrank_occupation = (TextView) getView().findViewById(R.id.tv_user_occupation);
		sleep_length_hour = (TextView) getView().findViewById(R.id.sleep_length_hour);
		sleep_length_minute = (TextView) getView().findViewById(R.id.sleep_length_minute);
		occupation_average_length_hour = (TextView) getView().findViewById(R.id.occupation_average_length_hour);
		occupation_average_length_minute = (TextView) getView().findViewById(R.id.occupation_average_length_minute);
		tv_total_number = (TextView) getView().findViewById(R.id.tv_total_number);
		tv_rank_number = (TextView) getView().findViewById(R.id.tv_rank_number);
		setOccupationRanking();
	}
	
	/**
	 * 检测是否登录
	 */
	private void checkIsLogin() {
		isLogin = PreManager.instance().getIsLogin(getActivity());
		if (!isLogin) {
			layout_noresult_occupation.setVisibility(View.VISIBLE);
			scrollview.setVisibility(View.GONE);
		}else {
			layout_noresult_occupation.setVisibility(View.INVISIBLE);
			scrollview.setVisibility(View.VISIBLE);
		}
	}
	private void getOccupationSleepData(final String date_of_data,
			final String sleep_duration,
			final String my_int_occupation){
		// The network call runs off the UI thread. Any of the three exceptions makes
		// doInBackground return null, and onPostExecute then leaves the screen unchanged.
		AsyncTask<Void, Void, UserMsg> task = new AsyncTask<Void, Void, UserMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (pb != null && !pb.isShowing()) {
					pb.show();
				}
			}
			
			@Override
			protected UserMsg doInBackground(Void... params) {
				try {
					return JsonHelper.instance().getOccupationSleepData(getActivity(),
							date_of_data, sleep_duration,my_int_occupation);
				} catch (JsonParseException e) {
					
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(UserMsg result) {
				super.onPostExecute(result);
				if (pb != null) {
					pb.cancel();
				}
				if (result != null){
					// A response without daily_rank keeps the previously shown figures.
					if(result.daily_rank != null){
						dailyrank = result.daily_rank;
						MyApplication.instance().setDailyRank(result.daily_rank);
						setOccupationRankView();
					}
				}
			}
		};
		task.execute();
	}
	private void setOccupationRankView() {
		float average_length = 0;
		
		// average_sleep is decimal hours, e.g. "7.75" gives average_hour 7.0 and average_minute
		// floor(0.75 * 60) = 45.0.
		if (!TextUtils.isEmpty(dailyrank.average_sleep)) {
			average_length = Float.parseFloat(dailyrank.average_sleep);
		}
		
	    double average_hour = Math.floor(average_length);
	    double average_minute = Math.floor((average_length - average_hour) * 60);
	    
	    float percent = 0;
		if (!TextUtils.isEmpty(dailyrank.defeat_percentage)) {
			// defeat_percentage is a fraction, e.g. "0.834" becomes 83.4 here and Math.round gives
			// 83 on the ring.
			percent = Float.parseFloat(dailyrank.defeat_percentage) * 100;
		}
		// String.valueOf on a double such as 7.0 yields "7.0", and cutting at the '.' leaves "7"
		// for display.
		occupation_average_length_hour.setText(String.valueOf(average_hour).substring(0, String.valueOf(average_hour).indexOf(".")));
		occupation_average_length_minute.setText(String.valueOf(average_minute).substring(0, String.valueOf(average_minute).indexOf(".")));
		occupation_rank_roundbar.setProgress(Math.round(percent));
		
		// Both values are shown as the strings the server sent, with no formatting.
		tv_total_number.setText(dailyrank.total_number);
		tv_rank_number.setText(dailyrank.number_rank);
	}
	private void setOccupationRanking() {
		occupationrank_username.setText(PreManager.instance().getUserNickname(getActivity()));
		occupationrank_age.setText("年龄："+SleepUtils.getBirthTime(String.valueOf(PreManager.instance().getUserAge(getActivity()))));
		occupationrank_gender.setText("性别："+getGender(String.valueOf(PreManager.instance().getUserGender(getActivity()))));
		occupationrank_occupation.setText("职业："+SleepUtils.getOccupation(String.valueOf(PreManager.instance().getUserProfession(getActivity()))));
		// Minutes are split into hours and remainder, e.g. "450" shows 7 and 30; a non-numeric
		// value throws NumberFormatException.
		sleep_length_hour.setText(String.valueOf(Integer.parseInt(sleepLength)/60));
		sleep_length_minute.setText(String.valueOf(Integer.parseInt(sleepLength)%60));
		String picurl = PreManager.instance().getUserProfileUrl(getActivity());
		System.out.println("用户头像地址："+picurl);
		ImageLoaderUtils.getInstance().displayImage(picurl,PreManager.instance().getUserProfileKey(getActivity()), user_icon, ImageLoaderUtils.getOpthion());
	}
	/**
	 * Maps the stored gender code: "01" gives 男 (male), "02" gives 女 (female), and any other code
	 * gives an empty label.
	 */
	private String getGender(String gender){
		if (gender.equals("01"))
			return "男";
		else if (gender.equals("02"))
			return "女";
		else
			return "";
	}
	public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("OccupationFragment -- onReceive() action="+action);
			if (action.equals("com.action.date.GET_SLEEP_DATA")) {
				// The broadcast's sleep length replaces the field and is sent as sleep_duration;
				// the hour and minute labels are not refreshed from it here.
				sleepLength = intent.getStringExtra("sleepLength");
				String date_of_data = intent.getStringExtra("date_of_date");
				getOccupationSleepData(date_of_data,sleepLength,String.valueOf(PreManager.instance().getUserProfession(getActivity())));
			}else if (action.equals("com.action.share.SHARE_SHOOT")){
				// Shows a toast when external storage is not mounted, and the capture below runs
				// regardless.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getActivity(), R.string.sdk_error, Toast.LENGTH_SHORT).show();
				}
				String sdkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
				File shoot_file = new File(sdkPath+"/shoot.png");
				int width = layout_share.getWidth();
				// The capture runs only when the layout has been measured and is taller than 50;
				// otherwise neither the capture nor ShareActivity happens.
				int height = layout_share.getHeight() - 50;
				if(width > 0 && height > 0){
					SleepUtils.getBitmapByView(layout_share);
					Intent intentS = new Intent(getActivity(),ShareActivity.class);
					startActivity(intentS);
				}
			}
		}
		
	}

}
