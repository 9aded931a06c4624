/*
 * Lists users found by nickname search. Each row shows an avatar loaded from a URL, the nickname,
 * a gender icon and a label built from the user's age field. setUserSearch swaps in a new result
 * list, and rows reuse their views through a ViewHolder.
 */
package com.ixsania.sleep.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.SleepUtils;

/**
 * 按昵称搜索用户的结果列表：头像、昵称、性别和年代标签
 */
public class UserSearchAdater extends BaseAdapter {

	private Context context;
	private ArrayList<InterFaceUtilsClass.OwerSearchedUserRstListClass> searchList;

	public UserSearchAdater(Context context,
			ArrayList<InterFaceUtilsClass.OwerSearchedUserRstListClass> searchList) {
		this.context = context;
		this.searchList = searchList;
	}

	/** 换一组搜索结果，调用者随后 notifyDataSetChanged */
	public void setUserSearch(Context context,
			ArrayList<InterFaceUtilsClass.OwerSearchedUserRstListClass> searchList) {
		// Replaces only the reference; the previous list is left as it was. The caller must
		// refresh the adapter afterwards.
		this.context = context;
		this.searchList = searchList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can exist before any search has run.
		return searchList != null ? searchList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return searchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_item, parent, false);
			holder = new ViewHolder();
			holder.iv_usericon = (CircleImageView) convertView
					.findViewById(R.id.iv_usericon_search);
			holder.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname_search);
			holder.iv_gender = (ImageView) convertView
					.findViewById(R.id.iv_gender_user_search);
			holder.tv_info = (TextView) convertView
					.findViewById(R.id.user_info_search);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InterFaceUtilsClass.OwerSearchedUserRstListClass user = searchList
				.get(position);
		// The avatar is requested on every bind because the view may have been recycled from
		// another user.
		ImageLoaderUtils.getInstance().displayImage(user.profile,
				holder.iv_usericon, ImageLoaderUtils.getOpthion());
		holder.tv_nickname.setText(user.nickname);
		// 性别"01"男、"02"女，其他不显示
		if ("01".equals(user.gender)) {
			holder.iv_gender.setVisibility(View.VISIBLE);
			holder.iv_gender.setImageResource(R.drawable.friend_requests_man);
		} else if ("02".equals(user.gender)) {
			holder.iv_gender.setVisibility(View.VISIBLE);
			holder.iv_gender.setImageResource(R.drawable.friend_requests_woman);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the row.
			holder.iv_gender.setVisibility(View.INVISIBLE);
		}
		holder.tv_info.setText(SleepUtils.getBirthTime(user.age));
		return convertView;
	}

	private static class ViewHolder {
		CircleImageView iv_usericon;
		TextView tv_nickname;
		ImageView iv_gender;
		TextView tv_info;
	}
}
