/*
 * Shows the user's locally recorded audio clips as list rows with a title, a reformatted date, a
 * formatted duration and a theme picture. Each row offers three actions. The publish button
 * broadcasts an upload request carrying the record, tapping the picture area opens a MyPlayDialog
 * for the clip, and a long press broadcasts a delete request. Rows are recycled through a ViewHold
 * kept in the view tag, and setPublishRecord replaces the list and redraws.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PublishRecordAdapter extends BaseAdapter{
	private Context context;
	/**
	 * The initial empty list is replaced by whatever the constructor receives, so getCount needs
	 * that argument to be non-null.
	 */
	private ArrayList<RecordAudioInfo> audioInfos = new ArrayList<RecordAudioInfo>();
	private LayoutInflater inflater;
	
	public PublishRecordAdapter(Context context,ArrayList<RecordAudioInfo> audioInfos){
		this.context = context;
		this.audioInfos = audioInfos;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * The previous list is only dropped, not cleared, and the new one is held by reference.
	 */
	public void setPublishRecord(ArrayList<RecordAudioInfo> audioInfos){
		this.audioInfos = audioInfos;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return audioInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return audioInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click handlers below capture this row's record.
		final RecordAudioInfo mRecordAudioInfo = (RecordAudioInfo)getItem(position);
		ViewHold viewHold = null;
		
		if(convertView == null){
			viewHold = new ViewHold();
			convertView = inflater.inflate(R.layout.publish_record_item, null);
			viewHold.title = (TextView)convertView.findViewById(R.id.tv_audio_title);
			viewHold.date = (TextView)convertView.findViewById(R.id.tv_audio_date);
			viewHold.duration = (TextView)convertView.findViewById(R.id.tv_audio_duration);
			viewHold.ib_publish = (ImageButton)convertView.findViewById(R.id.ib_publish);
			viewHold.layout_image_view = (RelativeLayout)convertView.findViewById(R.id.layout_image_local);
			viewHold.iv_user_icon = (CircleImageView)convertView.findViewById(R.id.iv_user_icon);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		
		viewHold.title.setText(mRecordAudioInfo.title);
		//时间的更改
		String formattedDate = "";
		// The stored date is expected as yyyy-MM-dd and is shown as dd-MM-yyyy, with the day and
		// year parts swapped. If parsing fails, the stack trace is printed and the date field
		// shows an empty string.
		try {
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");
			Date recordDate = dateformat1.parse(mRecordAudioInfo.date);
			
			SimpleDateFormat dateformat2 = new SimpleDateFormat("dd-MM-yyyy");
			formattedDate =dateformat2.format(recordDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		viewHold.date.setText(formattedDate);
		viewHold.duration.setText(SleepUtils.formatMillisecondTime(mRecordAudioInfo.duration));
		
		// A non-empty theme path is turned into a file URI for the image loader. Otherwise a picture
		// the recycled row showed is cleared (an empty uri) and the music icon is set as the background.
		if(!TextUtils.isEmpty(mRecordAudioInfo.ThemePicpath)){
			String uriStr = Uri.fromFile(new File(mRecordAudioInfo.ThemePicpath)).toString();
			ImageLoaderUtils.getInstance().displayImage(uriStr, viewHold.iv_user_icon, ImageLoaderUtils.getOpthion());
		} else{
			ImageLoaderUtils.getInstance().displayImage(null, viewHold.iv_user_icon, ImageLoaderUtils.getOpthion());
			viewHold.iv_user_icon.setBackgroundResource(R.drawable.music_icon);
		}
		// Handlers are reattached on each bind so a recycled row acts on its current record.
		viewHold.ib_publish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("com.audio.select.LOCAL_RINGTONE_UPLOAD");
					// The record travels as an Intent extra, so RecordAudioInfo has to be
					// Serializable or Parcelable for this putExtra call to accept it.
					intent.putExtra("uploadFile", mRecordAudioInfo);
					context.sendBroadcast(intent);
			}
		});
		
		viewHold.layout_image_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a RingtoneInfo from the record's id, title, picture path and file path,
				// plus the logged-in user's id, profile URL, nickname, gender and profession read
				// through PreManager, and marks it as a local record. The profession becomes a
				// string by appending an empty string.
				RingtoneInfo ringtoneInfo = new RingtoneInfo();
				ringtoneInfo.id = mRecordAudioInfo.id;
				ringtoneInfo.title = mRecordAudioInfo.title;
				ringtoneInfo.themePicString = mRecordAudioInfo.ThemePicpath;
				ringtoneInfo.ringtonePath = mRecordAudioInfo.path;
				ringtoneInfo.int_id = PreManager.instance().getUserId(context);
				ringtoneInfo.profile = PreManager.instance().getUserProfileUrl(context);
				ringtoneInfo.nickname = PreManager.instance().getUserNickname(context);
				ringtoneInfo.gender =  PreManager.instance().getUserGender(context);
				ringtoneInfo.occupation = PreManager.instance().getUserProfession(context)+"";
				ringtoneInfo.isLocalRecord = true;
				// The dialog is created in MyPlayDialog.RINGTONE_PUBLISH_RECORD mode and is
				// cancelled by a touch outside it.
				MyPlayDialog mDialog = new MyPlayDialog(context, 0, 0, 0, 0, Gravity.CENTER, 0.96f, 0.0f, ringtoneInfo, true, MyPlayDialog.RINGTONE_PUBLISH_RECORD);
				mDialog.setCanceledOnTouchOutside(true);
				if(mDialog != null) mDialog.show();
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.audio.select.LOCAL_RINGTONE_DELETE");
				intent.putExtra("recordInfo", mRecordAudioInfo);
				context.sendBroadcast(intent);
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		return convertView;
	}
	
	/**
	 * Holds one row's child views so rebinding avoids repeated findViewById lookups.
	 */
	private class ViewHold {
		public TextView title;
		public TextView date;
		public TextView duration;
		public ImageButton ib_publish ;
		public RelativeLayout layout_image_view ;
		public CircleImageView iv_user_icon;

	}

}
