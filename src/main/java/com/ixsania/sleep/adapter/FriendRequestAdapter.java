/*
 * Shows one row per friend request: avatar, nickname, gender icon, age text, and either an accept
 * image or a status label. getView reuses rows through a tag-cached ViewHolder and sets the avatar
 * click to open HomePageActivity for the requester's int_id.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.model.RequestUser;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.SleepUtils;

import java.util.ArrayList;

public class FriendRequestAdapter extends BaseAdapter { 
	/**
	 * The constructor replaces this with the caller's list without copying it, so later changes to
	 * that list show up after notifyDataSetChanged.
	 */
	private ArrayList<RequestUser> request_list = new ArrayList<RequestUser>();
	/**
	 * Holds the request bound most recently in getView, not a clicked one.
	 */
	private RequestUser mRequestInfo;
	private Context context;

	public FriendRequestAdapter(Context context,
			ArrayList<RequestUser> request_list) {
		this.context = context;
		this.request_list = request_list;
	}

	public int getCount() {
		return request_list.size();
	}

	public Object getItem(int position) {
		return request_list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int i, View v, ViewGroup parent) {
		ViewHolder vh = null;
		// A new row is inflated once and its views are cached in the tag, so recycled rows skip
		// the lookups.
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_friendrequest_listview, null);
			vh = new ViewHolder();
			vh.picImg = (CircleImageView) v
					.findViewById(R.id.adapter_friendrequest_pic);
			vh.userNameText = (TextView) v
					.findViewById(R.id.adapter_friendrequest_username);
			vh.genderImg = (ImageView) v
					.findViewById(R.id.friendrequest_gender_img);
			vh.ageText = (TextView) v.findViewById(R.id.friendrequest_age_text);
			vh.acceptImg = (ImageView) v
					.findViewById(R.id.adapter_friendrequest_accept_img);
			vh.otherText = (TextView) v
					.findViewById(R.id.adapter_friendrequest_other_text);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		
		final RequestUser requestUser = request_list.get(i);
		mRequestInfo = requestUser;
		String picurl = requestUser.getProfile();
		System.out.println("用户头像地址：" + picurl);
		ImageLoaderUtils.getInstance().displayImage(picurl, vh.picImg,
				ImageLoaderUtils.getOpthion());
		vh.userNameText.setText(requestUser.getNickname());
		String gender = requestUser.getGender();
		// Gender code "01" picks the man icon and "02" the woman icon; any other value leaves
		// whatever background a recycled row already had.
		if ("01".equals(gender)) {
			vh.genderImg.setBackgroundResource(R.drawable.friend_requests_man);
		} else if ("02".equals(gender)) {
			vh.genderImg.setBackgroundResource(R.drawable.friend_requests_woman);
		}
		vh.ageText.setText(SleepUtils.getBirthTime(requestUser.getAge()));
		// Option "" shows the accept image, while "1" and "2" hide it and show a status label
		// instead. Any other value keeps the visibility from the row's previous bind.
		if ("".equals(requestUser.getOption())) {
			vh.acceptImg.setVisibility(View.VISIBLE);
			vh.otherText.setVisibility(View.GONE);
		} else if ("1".equals(requestUser.getOption())) {
			vh.acceptImg.setVisibility(View.GONE);
			vh.otherText.setVisibility(View.VISIBLE);
			vh.otherText.setText("已添加");
		} else if ("2".equals(requestUser.getOption())) {
			vh.acceptImg.setVisibility(View.GONE);
			vh.otherText.setVisibility(View.VISIBLE);
			vh.otherText.setText("已拒绝");
		}
		// requestUser is final per bind, so tapping the avatar opens the home page of this row's requester.
		vh.picImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context,HomePageActivity.class); 
				intent.putExtra("target_int_id", requestUser.getInt_id());
				context.startActivity(intent);
			}
		});
		return v;
	}

	private class ViewHolder {
		private CircleImageView picImg;
		private TextView userNameText;
		private ImageView genderImg;
		private TextView ageText;
		private TextView otherText;
		private ImageView acceptImg;
	}

}
