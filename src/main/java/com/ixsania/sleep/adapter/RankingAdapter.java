/*
 * Binds a list of FriendsNearbyInfo entries to rows of a list, using the list order as the
 * ranking. getView inflates each row once and caches its child views in a ViewHold stored as the
 * row tag. It then fills the avatar, the nickname (with "( 自己 )" added for the logged-in user),
 * the sleep length split into hours and minutes, the rank badge, the gender and age labels and the
 * occupation icon. The isShowNoData flag, fixed at construction, switches rows between two modes:
 * ranking mode shows the rank area and hides the send button; the other mode hides the rank area,
 * shows the send button and shows tv_sleeplength when sleep is zero. Tapping the send button
 * stores the row's entry in MyApplication and opens SendAudioActivity.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.alar.SendAudioActivity;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;

import java.util.ArrayList;

public class RankingAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself, not a copy, and both setters swap it whole; it must not be
	 * null, because getCount calls size() on it.
	 */
	private ArrayList<FriendsNearbyInfo> ranks = new ArrayList<FriendsNearbyInfo>();

	private LayoutInflater inflater;

	private Context context;

	/**
	 * Read on every bind to pick the row mode; no setter changes it after construction.
	 */
	private boolean isShowNoData = false;

	public RankingAdapter(Context context, ArrayList<FriendsNearbyInfo> ranks, boolean isShowNoData) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.ranks = ranks;
		this.isShowNoData = isShowNoData;
	}

	/**
	 * Unlike setData, this does not call notifyDataSetChanged, so the caller must trigger the
	 * refresh itself.
	 */
	public void setRanks(ArrayList<FriendsNearbyInfo> ranks) {
		this.ranks = ranks;
	}

	public void setData(ArrayList<FriendsNearbyInfo> infos) {
		this.ranks = infos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ranks.size();
	}

	@Override
	public Object getItem(int position) {
		return ranks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever the list is replaced or reordered.
		return position;
	}

	/**
	 * Caches the row's child views so a recycled convertView skips the findViewById lookups.
	 */
	private class ViewHold {

		public CircleImageView user_pic;

		public RelativeLayout layout_rank;

		public TextView user_name;

		public TextView user_sleeplength;

		public ImageView rank_pic; //前三名的数字图标图片

		public TextView rank_number; //第四名及以后的数字

		public ImageView iv_gender;
		public ImageView iv_age;
		public ImageView iv_occupation;

		public LinearLayout layout_tv_sleeplength;
		public TextView tv_sleephour;
		public TextView tv_sleepminute;

		// 发送按钮
		public ImageButton ib_to_weak;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FriendsNearbyInfo rank = (FriendsNearbyInfo) getItem(position);
		ViewHold hold = null;

		if (convertView == null) {
			hold = new ViewHold();
			convertView = inflater.inflate(R.layout.ranking_item_a, null);

			hold.user_pic = (CircleImageView) convertView.findViewById(R.id.user_pic); // 排名的用户头像
			hold.user_name = (TextView) convertView.findViewById(R.id.tv_username); //排名的用户名字
			hold.user_sleeplength = (TextView) convertView
					.findViewById(R.id.tv_sleeplength);
			hold.rank_pic = (ImageView) convertView
					.findViewById(R.id.ranking_pic);
			hold.rank_number = (TextView) convertView
					.findViewById(R.id.ranking_number);

			hold.layout_tv_sleeplength = (LinearLayout) convertView
					.findViewById(R.id.layout_tv_sleeplength);
			hold.tv_sleephour = (TextView) convertView
					.findViewById(R.id.sleep_length_hour);
			hold.tv_sleepminute = (TextView) convertView
					.findViewById(R.id.sleep_length_minute);

			hold.ib_to_weak = (ImageButton) convertView
					.findViewById(R.id.ib_to_weak);

			hold.iv_gender = (ImageView) convertView
					.findViewById(R.id.iv_item_gender);
			hold.iv_age = (ImageView) convertView.findViewById(R.id.iv_item_age);
			hold.iv_occupation = (ImageView) convertView
					.findViewById(R.id.iv_item_occupation);
			hold.layout_rank = (RelativeLayout) convertView.findViewById(R.id.layout_rank);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		//用户头像
		String picurl = rank.profile;
		System.out.println("排名用户头像地址：" + picurl);
		System.out.println("缓存路径：" + context.getCacheDir());

		// The avatar loads the thumbnail URL and key (profile_suolue), not the full profile URL
		// printed above.
		ImageLoaderUtils.getInstance().displayImage(rank.profile_suolue, rank.profile_key_suolue, hold.user_pic,
				ImageLoaderUtils.getOpthion());

		// 用户名字
		//判断若登录，且为自己的用户名，则加“(自己)”
		if (PreManager.instance().getIsLogin(context)) {
			// int_id must not be null, or equals throws; a match adds "( 自己 )" to the nickname.
			if (rank.int_id.equals(PreManager.instance().getUserId(context))) {
				hold.user_name.setText(rank.nickname + "( 自己 )");
			} else {
				hold.user_name.setText(rank.nickname);
			}
		} else {
			hold.user_name.setText(rank.nickname);
		}

		//用户睡眠时间
		float value = 0;
		//排除没有睡眠数据或含有字母的情况
		if (rank.sleep != null && !isLetter(rank.sleep)) {

			// Only reached when sleep is non-null and contains no letters, so an empty string
			// becomes "0". A value such as "7.5" parses to 7.5 hours, while "1e2" is rejected by
			// isLetter and stays 0.
			value = Float.parseFloat("".equals(rank.sleep) || rank.sleep == null ? "0" : rank.sleep);
		}
		System.out.println("value-rank.sleep="+rank.sleep);
		// Splits fractional hours into whole hours and rounded minutes; for 7.75, hour = 7.0 and
		// minute = floor(0.75 * 60 + 0.5) = floor(45.5) = 45.
		double sleep_hour = Math.floor(value);
		double sleep_minute = Math.floor(((value - sleep_hour) * 60) + 0.5);

		// The zero-sleep text appears only in no-data mode; in ranking mode a zero value shows "0"
		// hours and "0" minutes.
		if (value == 0 && isShowNoData) {
			hold.layout_tv_sleeplength.setVisibility(View.INVISIBLE);//若为0，则不显示这个LinearLayout；
			hold.user_sleeplength.setVisibility(View.VISIBLE);//若为0，则显示无数据提示
		} else {
			hold.layout_tv_sleeplength.setVisibility(View.VISIBLE);//显示这个LinearLayout；
			hold.user_sleeplength.setVisibility(View.INVISIBLE);
			// The doubles print as "7.0" and "45.0"; cutting at the "." leaves "7" and "45".
			hold.tv_sleephour
					.setText(((sleep_hour + "").substring(0, (sleep_hour + "").indexOf("."))));
			hold.tv_sleepminute.setText(((sleep_minute + "").substring(0,
					(sleep_minute + "").indexOf("."))));
		}

		//用户排名数字
		hold.rank_number.setText(position + 1 + "");
		// The rank is position + 1, so the list must already be sorted. Positions 0 to 2 show a
		// badge image and hide the number text; later rows show the number instead.
		if (position < 3) { //前三名显示对应的图标图片
			hold.rank_pic.setVisibility(View.VISIBLE);
			hold.rank_number.setVisibility(View.INVISIBLE);
			if (position == 0) {
				hold.rank_pic.setBackgroundResource(R.drawable.ringtone_ranking_no1);
			} else if (position == 1) {
				hold.rank_pic.setBackgroundResource(R.drawable.ringtone_ranking_no2);
			} else if (position == 2) {
				hold.rank_pic.setBackgroundResource(R.drawable.ringtone_ranking_no3);
			}
		} else { //第4名及以后显示对应的数字
			hold.rank_pic.setVisibility(View.INVISIBLE);
			hold.rank_number.setVisibility(View.VISIBLE);
		}
		
		//isShowNoData时隐藏排名区域
		if(isShowNoData){
			// In no-data mode the whole rank area is gone, so the badge or number set above is not
			// seen.
			hold.layout_rank.setVisibility(View.GONE);
		}else{
			hold.layout_rank.setVisibility(View.VISIBLE);
		}

		//性别与年龄标签
		String gender = rank.gender;//性别
		// gender must not be null; "01" picks the boy icon set and "02" the girl set. Any other
		// code leaves iv_gender and iv_age as they were.
		if (gender.equals("01")) { //男用户
			hold.iv_gender.setBackgroundResource(R.drawable.rank_item_user_boy);
			
			// The label string from SleepUtils.getBirthTime must not be null. It is matched
			// against fixed labels, and a label not listed here leaves iv_age unchanged.
			String age = SleepUtils.getBirthTime(rank.age);
			if (age.equals("00后")) { //00后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_00);
			} else if (age.equals("10后")) { //10后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_10);
			} else if (age.equals("20后")) { //20后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_20);
			} else if (age.equals("30后")) { //30后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_30);
			} else if (age.equals("40后")) { //40后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_40);
			} else if (age.equals("50后")) { //50后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_50);
			} else if (age.equals("60后")) { //60后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_60);
			} else if (age.equals("70后")) { //70后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_70);
			} else if (age.equals("80后")) { //80后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_80);
			} else if (age.equals("90后")) { //90后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_90);
			} else if (age.equals("蛋蛋后")) { //蛋蛋后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_dandan);
			} else if (age.equals("一零后")) { //一零后
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_yi0);
			} else if (age.equals("熊孩子")) { //熊孩子
				hold.iv_age.setBackgroundResource(R.drawable.boy_age_label_xionghz);
			}

		} else if (gender.equals("02")) {
			hold.iv_gender.setBackgroundResource(R.drawable.rank_item_user_girl);
			// Same label matching as the "01" branch, but with the girl drawables.
			String age = SleepUtils.getBirthTime(rank.age);
			if (age.equals("00后")) { //00后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_00);
			} else if (age.equals("10后")) { //10后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_10);
			} else if (age.equals("20后")) { //20后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_20);
			} else if (age.equals("30后")) { //30后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_30);
			} else if (age.equals("40后")) { //40后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_40);
			} else if (age.equals("50后")) { //50后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_50);
			} else if (age.equals("60后")) { //60后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_60);
			} else if (age.equals("70后")) { //70后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_70);
			} else if (age.equals("80后")) { //80后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_80);
			} else if (age.equals("90后")) { //90后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_90);
			} else if (age.equals("蛋蛋后")) { //蛋蛋后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_dandan);
			} else if (age.equals("一零后")) { //一零后
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_yi0);
			} else if (age.equals("熊孩子")) { //熊孩子
				hold.iv_age.setBackgroundResource(R.drawable.girl_age_label_xionghz);
			}
		}

		// 用户行业(职业)
		SleepUtils.getOccupation(rank.occupation);
		// The code must not be null, because equals is called on it for each branch below.
		String occupationCode = rank.occupation;

		// The "其他" code, like an unlisted code, sets no icon; the background a recycled row had
		// is cleared first.
		hold.iv_occupation.setBackgroundResource(0);
		if (occupationCode.equals("200000000")) { // 其他

		} else if (occupationCode.equals("200000001")) {
			// Each of the codes 200000001 to 200000012 maps to exactly one icon, and the first
			// branch that matches wins.
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_it_label_img);
		} else if (occupationCode.equals("200000002")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_financial_label_img);
		} else if (occupationCode.equals("200000003")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_administrative_label_img);
		} else if (occupationCode.equals("200000004")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_educationandlaw_label_img);
		} else if (occupationCode.equals("200000005")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_sales_label_img);
		} else if (occupationCode.equals("200000006")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_building_label_img);
		} else if (occupationCode.equals("200000007")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_culturemedia_label_img);
		} else if (occupationCode.equals("200000008")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_logistics_label_img);
		} else if (occupationCode.equals("200000009")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_manufacturing_label_img);
		} else if (occupationCode.equals("200000010")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_medical_label_img);
		} else if (occupationCode.equals("200000011")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_services_label_img);
		} else if (occupationCode.equals("200000012")) {
			hold.iv_occupation.setBackgroundResource(R.drawable.profession_label_studentandother_img);
		}

		//点击发送按钮跳转至发送界面
		hold.ib_to_weak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set again on every bind, so it always holds this row's entry
				// even when the view is recycled. The entry is passed through MyApplication, not
				// through the Intent, so it has to be stored before startActivity runs.
				MyApplication.instance().setCurrentSendFriend(rank);
				Intent intent = new Intent(RankingAdapter.this.context, SendAudioActivity.class);
				RankingAdapter.this.context.startActivity(intent);
			}
		});
		
		//发送按钮的显示与隐藏
		if(isShowNoData){
			// The send button is shown only in no-data mode and removed from layout (GONE) in
			// ranking mode.
			hold.ib_to_weak.setVisibility(View.VISIBLE);
		}else{
			hold.ib_to_weak.setVisibility(View.GONE);
		}
		

		return convertView;
	}

	/*----------------------------------------------------------------
	 * 方法名：isLetter()
	 * 功  能：判断字符串是否含有字母，有字母，则返回true,无字母，则返回false
	 * 返  回：是-true,否-false
	 ------------------------------------------------------------------*/
	public boolean isLetter(String str) {
		// Returns true once any character passes Character.isLetter, which also counts letters
		// from non-Latin scripts. Digits are skipped, and other characters such as "." or "-" do
		// not count, so "7.5" gives false and an empty string gives false. A null argument throws,
		// which is why getView checks for null before calling.
		boolean flag = false;
		//以下for循环和if语句，判断是否含有字母
		for (int i = 0; i < str.length(); i++) {
			if (Character.isDigit(str.charAt(i))) {
				continue;
			}
			if (Character.isLetter(str.charAt(i))) {
				flag = true;
			}
		}

		return flag;
	}
}
