/*
 * Binds downloaded audio entries to list rows showing a cover image, author nickname, title and
 * download day. The constructor and setAudioOrder fill the same four fields, and getView reads
 * them on every bind. Taps on a row's image go to the RingtoneStateCallbackListener with the row
 * position, while a long press on the row sends an app broadcast.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.model.DownloadAudioInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.utils.ImageLoaderUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AudioOrderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	private RingtoneStateCallbackListener mListener;

	public AudioOrderAdapter(Context c,
			ArrayList<DownloadAudioInfo> mRingtoneInfos,
			RingtoneStateCallbackListener mListener) {
		this.mContext = c;
		this.inflater = LayoutInflater.from(c);
		this.mRingtoneInfos = mRingtoneInfos;
		this.mListener = mListener;
	}

	/**
	 * Swaps in a new context, inflater, list and listener exactly as the constructor does, so one
	 * adapter can be reused for other data.
	 */
	public void setAudioOrder(Context c,
			ArrayList<DownloadAudioInfo> mRingtoneInfos,
			RingtoneStateCallbackListener mListener) {
		this.mContext = c;
		this.inflater = LayoutInflater.from(c);
		this.mRingtoneInfos = mRingtoneInfos;
		this.mListener = mListener;
	}

	private ArrayList<DownloadAudioInfo> mRingtoneInfos;

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows zero rows instead of failing.
		return mRingtoneInfos != null ? mRingtoneInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mRingtoneInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// On recycled rows, the ViewHold stored in the tag saves repeating the findViewById
		// lookups.
		final DownloadAudioInfo ringtoneInfo = this.mRingtoneInfos.get(position);

		ViewHold vh;

		if (convertView == null) {
			vh = new ViewHold();
			convertView = inflater.inflate(R.layout.audio_order_item, null);

			vh.divider = convertView.findViewById(R.id.v_mydivider);// 线
			vh.layout_image_view = (RelativeLayout) convertView
					.findViewById(R.id.layout_image_view);// 作者icon
			vh.user_icons = (CircleImageView) convertView
					.findViewById(R.id.iv_user_icon);
			vh.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);// 作者昵称
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);// 标题
			vh.tv_uploadtime = (TextView) convertView
					.findViewById(R.id.tv_file_upload_time);// 时间
			convertView.setTag(vh);
		} else {
			vh = (ViewHold) convertView.getTag();
		}

		// Rows are recycled, so the divider state is set on every bind. The last row uses
		// INVISIBLE, which hides the line but keeps its space.
		if (position != mRingtoneInfos.size() - 1) {
			vh.divider.setVisibility(View.VISIBLE);
		} else {
			vh.divider.setVisibility(View.INVISIBLE);
		}

		ImageLoaderUtils.getInstance().displayImage(ringtoneInfo.AudioCover,
				ringtoneInfo.AudioCoverKey, vh.user_icons,
				ImageLoaderUtils.getOpthion());
		vh.tv_nickname.setText(ringtoneInfo.AudioUserNickName);
		vh.tv_title.setText(ringtoneInfo.title);

		// 设置时间
		String formattedDate = "";
		// The stored value is parsed as a 14-digit yyyyMMddHHmmss string and written back as
		// yyyy-MM-dd, so the time part is dropped. If parsing throws ParseException, the time text
		// is set to empty.
		try {
			SimpleDateFormat dateformat1 = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			Date downloadDate = dateformat1.parse(ringtoneInfo.downloadDate);
			SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd");
			formattedDate = dateformat2.format(downloadDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		vh.tv_uploadtime.setText(formattedDate);

		// A new listener is set on each bind so it carries this row's final position and not the
		// position of an earlier row that reused the view. A null listener makes the tap do
		// nothing.
		vh.layout_image_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.setPlayItem(position);
				}

			}
		});

		// Long press sends the delete action broadcast with no extras. Returning false leaves the
		// event unconsumed.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.audio.select.DOWNLOAD_RINGTONE_DELETE");
				mContext.sendBroadcast(intent);
				return false;
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's child views; it is stored as the row's tag and read back when the row is
	 * recycled.
	 */
	private class ViewHold {
		public View divider;// 线
		public RelativeLayout layout_image_view;
		public CircleImageView user_icons;// 圆形头像
		public TextView tv_nickname;// 昵称
		public TextView tv_title;// 标题
		public TextView tv_uploadtime;// 时间
	}

}
