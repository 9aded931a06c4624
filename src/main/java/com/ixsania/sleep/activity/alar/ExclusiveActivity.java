/*
 * Two-tab screen holding the receiver-audio and send-audio fragments in a ViewPager, under a
 * header of two text labels with an indicator image below them. Tapping a label or swiping changes
 * the page; each page selection recolors the labels and slides the indicator. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, closes the screen on one action.
 * When the screen is started with isSendEnd true, it opens on the send tab and back starts
 * MainActivity.
 */
package com.ixsania.sleep.activity.alar;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.adapter.MyFragmentPagerAdapter;
import com.ixsania.sleep.fragment.ReceiverAudioFragment;
import com.ixsania.sleep.fragment.SendAudioFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 专属闹宝
 */
public class ExclusiveActivity extends BaseActivity{
	
	public static final int LISTVIEW_PAGESIZE = 10;
	private TextView mTab_Text1;
	private TextView mTab_Text2;
	private ImageView mTabImg;
	private ViewPager mTabPager;
	private List<Fragment> fragments;
	private boolean isSendEnd;
	private float one; // 单个水平偏移量

	private int zero = 0;
	/**
	 * Updated only by label clicks, not by swipes.
	 */
	private int currIndex = 0;
	// 消息接收注册器
	MyReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exclusive);
		registerReceiver();
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(myReceiver);
	}
	/**
	 * 注册消息接收
	 */
	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xc.home.GOTO_RANK_FRAGMENT");
		registerReceiver(myReceiver, intentFilter);
	}

	@SuppressLint("NewApi")
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;

		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// With two pages, this keeps both fragments alive instead of recreating them when
		// switching.
		mTabPager.setOffscreenPageLimit(2);

		mTab_Text1 = (TextView) findViewById(R.id.tv_audio_receiver);
		mTab_Text2 = (TextView) findViewById(R.id.tv_audio_send);
		mTab_Text1.setOnClickListener(new MyOnClickListener(0));
		mTab_Text2.setOnClickListener(new MyOnClickListener(1));

		mTabImg = (ImageView) findViewById(R.id.img_tab_now);

		// List order sets page indexes: 0 is receiver and 1 is send. This matches the click
		// listeners built with 0 and 1 and the cases in onPageSelected.
		fragments = new ArrayList<Fragment>();
		fragments.add(new ReceiverAudioFragment());
		fragments.add(new SendAudioFragment());

		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragments);
		mTabPager.setAdapter(adapter);

	}

	private void initData() {
		isSendEnd = getIntent().getBooleanExtra("isSendEnd", false);
		if(isSendEnd){
			// The switch is posted to the main thread 100 ms later, after initView has set the
			// adapter.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mTabPager.setCurrentItem(1);
				}
			}, 100);
		}
	}

	/**
	 * 返回上一界面
	 */
	public void back(View v){
		onBackPressed();
	}
	@Override
	public void onBackPressed() {
		// Both branches run after the default back handling. The MainActivity call below runs in
		// either case.
		super.onBackPressed();
		if(isSendEnd){
			startActivity(new Intent(this,MainActivity.class));
		}else{
			finish();
		}
		MainActivity.getReceiverOperatorNum(this);
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Changing to a different page fires onPageSelected, which does the recoloring.
			// Tapping the current tab changes nothing visible.
			mTabPager.setCurrentItem(index);
			currIndex = index;
		}
	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@SuppressLint("NewApi")
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			int selectedColor = getResources().getColor(R.color.orange);
			int normalColor = getResources().getColor(R.color.text_color_shallow);
			switch (position) {
			case 0:
				mTab_Text1.setTextColor(selectedColor);
				mTab_Text2.setTextColor(normalColor);
				// Offsets are multiples of the image's own width. Page 0 slides it from one width
				// right back to its layout position, and page 1 slides it from there one width
				// right; e.g. a 200 px image ends 200 px right.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, 
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 0);
				break;
			case 1:
				mTab_Text1.setTextColor(normalColor);
				mTab_Text2.setTextColor(selectedColor);
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 1, 
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 0);
				break;
			}
			// 平移标签下方的指示图片
			if(animation != null){
				// A view animation does not move the view itself, so fill-after is what keeps the
				// indicator drawn at the end point.
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(150);
				mTabImg.startAnimation(animation);
			}
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * 接收消息
	 * 
	 */
	public class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Same action string as the filter in registerReceiver, so any broadcast that gets
			// through closes the screen.
			if(intent.getAction().equals("com.xc.home.GOTO_RANK_FRAGMENT")){
				finish();
			}
		}
	}
}
