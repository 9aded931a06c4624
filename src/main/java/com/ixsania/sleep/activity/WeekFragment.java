/*
 * Shows one pager page per week of sleep statistics. onCreateView loads the week list from the
 * "day" table through MytabOperate, then inflates the layout and builds the pager, so the adapter
 * receives the list that was just loaded. initView opens on the last week in the list. The adapter
 * gets two callbacks: one steps the pager back or forward on "last" or "next", and one reacts to a
 * selection index with a toast. onAttach stores the inflater that the selection callback uses.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.WeekPagerAdapter;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.model.ViewPagerCallbackListener;
import com.ixsania.sleep.model.WeekSelectCallbackListener;
import com.ixsania.sleep.model.WeekSleepMsg;

import java.text.ParseException;
import java.util.ArrayList;

public class WeekFragment extends Fragment implements ViewPager.OnPageChangeListener{
	private View fragment_week;
	private ArrayList<WeekSleepMsg> week_msgs = new ArrayList<WeekSleepMsg>();
	ViewPager viewpager;
	LayoutInflater layoutInflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getData must run before initView. It replaces week_msgs with a new list, and if the
		// adapter were built first it would keep the old, empty list.
		getData();
		fragment_week = inflater.inflate(R.layout.fragment_week, null);
		initView();
		return fragment_week;
	}
	private void getData() {
		MyDatabaseHelper databaseHelper=MyDatabaseHelper.getInstance(getActivity().getApplicationContext()); 			
        MytabOperate operate=new MytabOperate(databaseHelper.getWritableDatabase(),"day");
        try {
			// On ParseException the field keeps its previous contents, which is the empty list
			// from its declaration on first load, so the pager shows no pages.
			week_msgs=operate.queryDisplayWeekList();
			// Debug dump of each loaded week to standard output; it has no effect on the display.
			for (WeekSleepMsg ws : week_msgs) {
				System.out.println("周number:"+ws.getWeekNumber());
				System.out.println("日数:"+ws.getSleepStatistics().size());
				System.out.println("平均睡眠:"+ws.getAverageSleeplength());
				System.out.println("平均入睡:"+ws.getAverageSleeptime());
				System.out.println("平均起床:"+ws.getAverageUptime());
				System.out.println("最大高度:"+ws.getSleepHourMax());
				System.out.println("题目:"+ws.getWeekTitle());
				System.out.println("是否相同:"+ws.isSameMonth());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The select callback inflates its layout with this inflater, so it relies on onAttach
		// having run first.
		layoutInflater = LayoutInflater.from(activity);
	}
	private void initView() {
		viewpager=(ViewPager) fragment_week.findViewById(R.id.viewpager);
		viewpager.setAdapter(new WeekPagerAdapter(getActivity(),week_msgs,viewpager,new ViewPagerCallbackListener() {
			@Override
			public void setViewPagerCurrentPage(String index) {
				// Page index stays within 0..size-1; e.g. with 4 weeks on page 3, "next" does
				// nothing, and on page 0, "last" does nothing. Any other string is ignored.
				if (index.equals("last")) {
					if (viewpager.getCurrentItem()>0) {
						viewpager.setCurrentItem(viewpager.getCurrentItem()-1,true);
					}
				}else
					if (index.equals("next")) {
						if (viewpager.getCurrentItem()<week_msgs.size()-1) {
							viewpager.setCurrentItem(viewpager.getCurrentItem()+1,true);
						}
					}
			}
			@Override
			public void setSleepDate(String time) {
				
			}
			},new WeekSelectCallbackListener() {
				@Override
				public void select(int index) {
					View view = layoutInflater.inflate(R.layout.layout_week_sleep, null);
					TextView tv_analyze_sleeptime_result = (TextView) view
			                .findViewById(R.id.tv_analyze_sleeptime_result);
					TextView tv_analyze_sleeplength_result = (TextView) view
			                .findViewById(R.id.tv_analyze_sleeplength_result);
					TextView tv_analyze_uptime_result = (TextView) view
			                .findViewById(R.id.tv_analyze_uptime_result);
					// Index 0 is average bedtime, 1 is average sleep length and 2 is average wake
					// time. Any other index shows no toast.
					switch (index) {
					case 0:
						//入睡时间
						Toast.makeText(getActivity(), "平均入睡时间分析", Toast.LENGTH_LONG).show();
						break;
					case 1:
						//睡眠时长
						Toast.makeText(getActivity(), "平均睡眠时间分析", Toast.LENGTH_LONG).show();
						break;
					case 2:
						//起床时间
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
		// Opens on the last page: with 5 weeks, item 4. The guard skips an empty list, where
		// size-1 would be -1.
		if (week_msgs.size()>=1) {
			viewpager.setCurrentItem(week_msgs.size()-1);
		}
		// Registered after the initial jump, so that jump does not reach onPageSelected.
		viewpager.setOnPageChangeListener(this);
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		System.out.println("onPageSelected "+position);
	}
}
