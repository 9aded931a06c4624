/*
 * Shows recorded nights of sleep in a ViewPager, one page per night, and can swap the pager to a
 * week adapter and back. onViewCreated loads the night list from the "day" table, registers a
 * receiver for the stop-record broadcast, then builds the views, so the pager opens on the newest
 * night. The list field is shared with each day adapter, so refreshing means refilling it and
 * notifying the pager's current adapter. On resume, if today's record state is "2" and the time
 * lies between getT1 and getT2, a background check may ask whether to end last night's record.
 * Confirming polls three preference flags, then marks the record "3", runs a judge task and
 * reloads.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.DayPagerAdapter;
import com.ixsania.sleep.adapter.WeekPagerAdapter;
import com.ixsania.sleep.background.AnalyzeData;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.JudgFuction;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.model.DaySleepMsg;
import com.ixsania.sleep.model.ViewPagerCallbackListener;
import com.ixsania.sleep.model.WeekSelectCallbackListener;
import com.ixsania.sleep.model.WeekSleepMsg;
import com.ixsania.sleep.utils.PreManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DayFragment extends Fragment implements ViewPager.OnPageChangeListener,View.OnClickListener
{
	ViewPager viewpager;
	/**
	 * Set inside the background task and cleared in onPostExecute; onResume skips starting another
	 * check while it is true.
	 */
	private boolean isCalculate=false;
	private Dialog dialog;
	private TextView tvTitle;
	private Activity activity;
	private MyReceiver myReceiver; 
	private Button btnDayAndWeek;
	private DayPagerAdapter adapter;
	private RelativeLayout helpLayout;
	
	private final int dayView=0;
	private final int weekView=1;
	/**
	 * Decides the toggle button's next action and whether onPageSelected writes a night title;
	 * only changeDayOrWeek flips it.
	 */
	private int currView=dayView;
	
	/**
	 * Each DayPagerAdapter is given this same object, so getData clears and refills it in place
	 * rather than replacing it, and the adapters keep seeing current data.
	 */
	public ArrayList<DaySleepMsg> list=new ArrayList<DaySleepMsg>();
	private long waittimes=0L;  //等待分析状态完成的累计时长
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_day, container,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The list is filled before initView so the adapter starts with data and the pager can
		// jump to the last night; registerReceiver relies on the activity stored in onAttach.
		getData();
		registerReceiver();
		initView(view);
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		if(!isCalculate){
			checkSleep();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with registerReceiver in onViewCreated, which registers on the activity rather
		// than the fragment.
		activity.unregisterReceiver(myReceiver);
	}

	private void checkSleep(){
		try {
			final String date=DataUtils.getRecordDate(new Date());
			long currenttime=System.currentTimeMillis();					
			String record_state=DataUtils.getRecordState(getActivity().getApplicationContext(), date);						
			// A ParseException from the date helpers is caught below, and then no check runs.
			if("2".equals(record_state)&&currenttime>DataUtils.getT1(date)&&currenttime<DataUtils.getT2(date)){  //记录状态为2且当前时间处于记录时段内
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						try {
							isCalculate=true;
							long starttime=DataUtils.getT1(date);
							long endtime=DataUtils.getT2(date);
							// Only a true result returns 1; false and any exception both return
							// null, and onPostExecute shows the dialog only for 1.
							boolean result=AnalyzeData.haveSleep(getActivity().getApplicationContext(), date,starttime,endtime);
							if(result){
								return new Integer(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						isCalculate=false;
						if(result instanceof Integer && (Integer)result==1){
							// The dialog is created once in initView; the guard keeps it from
							// being shown twice.
							if(!dialog.isShowing()){
								dialog.show();
							}
						}
					}
				}.execute(0);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}
	
	private void getData(){
		// When the fragment is not attached, the list is left as it is.
		if(getActivity()!=null){
			MyDatabaseHelper helper=MyDatabaseHelper.getInstance(getActivity().getApplicationContext());
			MytabOperate operate=new MytabOperate(helper.getWritableDatabase(), "day");
			try {
				// Cleared before the query, so a ParseException leaves the list empty rather than
				// stale; the table helper is closed in finally either way.
				list.clear();
				ArrayList<DaySleepMsg> tmplist=operate.queryDisplayDateList(DataUtils.getRecordDate(new Date()),getActivity().getApplicationContext());
				if(tmplist!=null){
					this.list.addAll(tmplist);
				}				
			} catch (ParseException e) {
				e.printStackTrace();
			}finally{
				operate.close();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		this.activity=activity;
	}
	
	private void initView(View v){
		tvTitle=(TextView) v.findViewById(R.id.tv_title);
		btnDayAndWeek=(Button) v.findViewById(R.id.btn_week_view);
		
		helpLayout=(RelativeLayout) v.findViewById(R.id.layout_pop);
		if(PreManager.instance().getShowHelpPopupwindow(activity)){
			helpLayout.setVisibility(View.VISIBLE);
		}
		
		btnDayAndWeek.setOnClickListener(this);
		v.findViewById(R.id.btn_use_help).setOnClickListener(this);
		v.findViewById(R.id.ib_popwindow_close).setOnClickListener(this);
		
		viewpager=(ViewPager) v.findViewById(R.id.viewpager);
		// "last" and "next" move one page and stay in bounds; "end" asks for index list.size(),
		// one past the last, which ViewPager clamps to the last page.
		adapter=new DayPagerAdapter(activity,list, new ViewPagerCallbackListener() {
			@Override
			public void setSleepDate(String date) {
			}
			@Override
			public void setViewPagerCurrentPage(String direction) {
				if(direction.equals("last")){
					if(viewpager.getCurrentItem()>0)
						viewpager.setCurrentItem(viewpager.getCurrentItem()-1, true);
				}else if(direction.equals("next")){
					if(viewpager.getCurrentItem()<list.size()-1)
						viewpager.setCurrentItem(viewpager.getCurrentItem()+1, true);
				}else if(direction.equals("end")){
					viewpager.setCurrentItem(list.size(), true);
				}
			}
		});
		viewpager.setAdapter(adapter);
		if(list.size()>0){
			// With an empty list the title is left unchanged and the pager stays on page 0.
			tvTitle.setText(DataUtils.dateFomate(list, list.size()-1)+"晚");				
			viewpager.setCurrentItem(list.size()-1);
		}
		viewpager.setOnPageChangeListener(this);
		
		// "否" only closes the dialog; "是" starts the polling in checkState, and touching outside
		// does not dismiss it.
		dialog=new AlertDialog.Builder(getActivity())
			.setTitle("是否结束昨晚记录？")
			.setNegativeButton("否",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkState(0);
				}
			}).create();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Polls every 500 ms until all three states are "1". Trace: checkState(0) adds 0, and each
	 * failed check calls checkState(500), so the nth retry makes waittimes 500n; at n = 12 it
	 * reaches 6000, resets to 0 and stops, giving twelve checks over about six seconds. The reset
	 * also lets the next confirmation start from zero.
	 */
	private void checkState(long time){
		waittimes+=time;
		if(waittimes>=6000){
			waittimes=0L;
			return;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only when the analysis, amend and acc states from PreManager all equal "1" is
				// today's record marked "3" and judged.
				if("1".equals(PreManager.instance().getAnalysisState(activity))&&"1".equals(PreManager.instance().getAmendState(activity))&&"1".equals(PreManager.instance().getAccState(activity))){
					waittimes=0L;
					try {
						String date=DataUtils.getRecordDate(new Date());
						DataUtils.saveRecordState(activity, date, "3");			
						runJudge(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}else{
					checkState(500);
				}
			}
		}, 500);
	}
	
	private void runJudge(final String date){
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Runs off the UI thread; an exception is only printed, and onPostExecute
					// reloads the list anyway.
					new JudgFuction().judge(getActivity().getApplicationContext(), date);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				// After judging, the list is reloaded and the view jumps to the newest night
				// again. The pager's own adapter is told: after the week view it is no longer
				// the one in the adapter field.
				getData();
				viewpager.getAdapter().notifyDataSetChanged();
				if(list.size()>0){
					tvTitle.setText(DataUtils.dateFomate(list, list.size()-1)+"晚");
					viewpager.setCurrentItem(list.size()-1);
				}
			}
		}.execute(0);
	}
	
	
	/**
	 * ViewPager滑动
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// A week page's position is no night's: the title names nights in the day view only.
		if(currView==dayView)
			tvTitle.setText(DataUtils.dateFomate(list,position)+"晚");
	}
	
	
	
	
	/**
	 * 广播
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This closes the prompt to end last night's record (neither button is tapped, so
			// checkState is not started) and shows the night the service has just judged.
			if (intent.getAction().equals("com.xiangcheng.record.STOP_SLEEP_RECORD")) { // 停止睡眠记录
				// The broadcast can arrive whether or not the prompt is showing.
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();				
				}
				getData();
				viewpager.getAdapter().notifyDataSetChanged();
				if(list.size()>0){
					tvTitle.setText(DataUtils.dateFomate(list, list.size()-1)+"晚");
					viewpager.setCurrentItem(list.size()-1);
				}
			}
		}
	}
	/**
	 * Registered on the host activity, so it must be unregistered there too, as onDestroy does.
	 */
	private void registerReceiver() {
		myReceiver = new MyReceiver(); 
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("com.xiangcheng.record.STOP_SLEEP_RECORD");  //停止睡眠记录
		activity.registerReceiver(myReceiver,intentFilter); 
	}
	

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_week_view:
			changeDayOrWeek();
			break;
		case R.id.btn_use_help:
			getActivity().startActivity(new Intent(getActivity(),ExplanationActivity.class));
			break;
		case R.id.ib_popwindow_close:
			// Hiding the popup also saves the flag as false, so initView does not show it again on
			// later visits.
			helpLayout.setVisibility(View.GONE);
			PreManager.instance().saveShowHelpPopupwindow(activity, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Replaced by each getWeekData call and read by the week pager's "next" bound and by the
	 * initial page choice.
	 */
	private ArrayList<WeekSleepMsg> week_msgs=new ArrayList<WeekSleepMsg>();
	private void changeDayOrWeek(){
		if(currView==weekView){ //变化为日视图
			// Builds a new day adapter over the same list; the adapter field still holds the first
			// one.
			viewpager.setAdapter(new DayPagerAdapter(activity, list, new ViewPagerCallbackListener() {
				@Override
				public void setSleepDate(String date) {
				}
				@Override
				public void setViewPagerCurrentPage(String direction) {
					if(direction.equals("last")){
						if(viewpager.getCurrentItem()>0)
							viewpager.setCurrentItem(viewpager.getCurrentItem()-1, true);
					}else if(direction.equals("next")){
						if(viewpager.getCurrentItem()<list.size()-1)
							viewpager.setCurrentItem(viewpager.getCurrentItem()+1, true);
					}else if(direction.equals("end")){
						viewpager.setCurrentItem(list.size(), true);
					}
				}
			}));
			if(list.size()>0){
				tvTitle.setText(DataUtils.dateFomate(list, list.size()-1)+"晚");
				viewpager.setCurrentItem(list.size()-1);
			}
			btnDayAndWeek.setText("周视图");
			currView=dayView;
		}else{  //变化为周视图
			// getWeekData runs before the adapter is built, so week_msgs already holds the new
			// weeks when the callbacks read it.
			viewpager.setAdapter(new WeekPagerAdapter(getActivity(), getWeekData(),viewpager, new ViewPagerCallbackListener() {
				@Override
				public void setSleepDate(String date) {
				}
				@Override
				public void setViewPagerCurrentPage(String direction) {
					if(direction.equals("last")){
						if(viewpager.getCurrentItem()>0)
							viewpager.setCurrentItem(viewpager.getCurrentItem()-1, true);
					}else if(direction.equals("next")){
						if(viewpager.getCurrentItem()<week_msgs.size()-1)
							viewpager.setCurrentItem(viewpager.getCurrentItem()+1, true);
					}
				}
			}, new WeekSelectCallbackListener() {
				@Override
				public void select(int tag) {
					// Tags 0, 1 and 2 choose the toast text; any other tag shows nothing.
					View view=getActivity().getLayoutInflater().inflate(R.layout.layout_week_sleep, null);
					TextView tv_analyze_sleeptime_result=(TextView) view.findViewById(R.id.tv_analyze_sleeptime_result);
					TextView tv_analyze_sleeplength_result=(TextView) view.findViewById(R.id.tv_analyze_sleeplength_result);
					TextView tv_analyze_uptime_result=(TextView) view.findViewById(R.id.tv_analyze_uptime_result);
					switch (tag) {
					case 0:
						Toast.makeText(getActivity(), "平均入睡时间分析", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(getActivity(), "平均睡眠时间分析", Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(getActivity(), "平均起床时间分析", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
					tv_analyze_sleeptime_result.invalidate();
					tv_analyze_sleeplength_result.invalidate();
					tv_analyze_uptime_result.invalidate();
				}
			}));
			btnDayAndWeek.setText("日视图");
			currView=weekView;
			// Like the day view, the week view opens on the newest week, the last entry.
			tvTitle.setText("");
			viewpager.setCurrentItem(week_msgs.size()-1);
		}
	}
	/**
	 * If the query throws ParseException, the previous week_msgs is returned unchanged.
	 */
	private ArrayList<WeekSleepMsg> getWeekData(){
		MyDatabaseHelper helper=MyDatabaseHelper.getInstance(getActivity().getApplicationContext());
		MytabOperate operate=new MytabOperate(helper.getWritableDatabase(), "day");
		try {
			week_msgs=operate.queryDisplayWeekList();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return week_msgs;
	}
}
