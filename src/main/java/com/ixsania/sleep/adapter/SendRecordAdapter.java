/*
 * Shows a list of RecordAudioInfo records as send_record_item rows with title, date, duration and
 * picture. The publish button sends a LOCAL_RINGTONE_UPLOAD broadcast carrying the record, and a
 * tap elsewhere on the row opens SendAudioEditActivity with it. The adapter only reads the
 * records. The list must be non-null because getCount reads its size.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.alar.SendAudioEditActivity;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.SleepUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SendRecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<RecordAudioInfo> audioInfos = new ArrayList<RecordAudioInfo>();

    public SendRecordAdapter(Context context, ArrayList<RecordAudioInfo> audioInfos) {
        this.context = context;
        this.audioInfos = audioInfos;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps context, list and inflater without a refresh, so notifyDataSetChanged must follow for
     * the new list to show.
     */
    public void setPublishRecord(Context context, ArrayList<RecordAudioInfo> audioInfos) {
        this.context = context;
        this.audioInfos = audioInfos;
        inflater = LayoutInflater.from(context);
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
        ViewHold viewHold;
        final RecordAudioInfo mRecordAudioInfo = (RecordAudioInfo) getItem(position);
        // A recycled row takes its holder back from the tag, so every view and both click
        // listeners are set again for this record.
        if (convertView == null) {
            viewHold = new ViewHold();
            convertView = inflater.inflate(R.layout.send_record_item, null);
            viewHold.title = (TextView) convertView.findViewById(R.id.tv_audio_title);
            viewHold.date = (TextView) convertView.findViewById(R.id.tv_audio_date);
            viewHold.duration = (TextView) convertView.findViewById(R.id.tv_audio_duration);
            viewHold.ib_publish = (ImageButton) convertView.findViewById(R.id.ib_publish);
            viewHold.layout_image_view = (RelativeLayout) convertView.findViewById(R.id.layout_image_local);
            viewHold.iv_user_icon = (CircleImageView) convertView.findViewById(R.id.iv_user_icon);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }
        viewHold.title.setText(mRecordAudioInfo.title);

        String date = "";
        // Reads the stored date as year-month-day and shows it as day-month-year. A date that
        // fails to parse leaves the text empty, which also clears what a recycled row showed.
        try {
            SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");

            Date recordDate = dateformat1.parse(mRecordAudioInfo.date);
            SimpleDateFormat dateformat2 = new SimpleDateFormat("dd-MM-yyyy");
            date = dateformat2.format(recordDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHold.date.setText(date);

        // The stored duration is in milliseconds and SleepUtils turns it into display text.
        viewHold.duration.setText(SleepUtils.formatMillisecondTime(mRecordAudioInfo.duration));

        // A theme picture loads from its file path. Otherwise a picture the recycled row showed is
        // cleared (an empty uri) and the fixed icon is set as the background.
        if (!TextUtils.isEmpty(mRecordAudioInfo.ThemePicpath)) {
            String uriStr = Uri.fromFile(new File(mRecordAudioInfo.ThemePicpath)).toString();
            ImageLoaderUtils.getInstance().displayImage(uriStr, viewHold.iv_user_icon, ImageLoaderUtils.getOpthion());
        } else {
            ImageLoaderUtils.getInstance().displayImage(null, viewHold.iv_user_icon, ImageLoaderUtils.getOpthion());
            viewHold.iv_user_icon.setBackgroundResource(R.drawable.music_icon);
        }
        // A new listener per bind, so the broadcast carries this row's record under uploadFile.
        viewHold.ib_publish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.audio.select.LOCAL_RINGTONE_UPLOAD");
                intent.putExtra("uploadFile", mRecordAudioInfo);
                context.sendBroadcast(intent);
            }
        });
        // The whole row opens the editor with this record under audio.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SendAudioEditActivity.class);
                intent.putExtra("audio", mRecordAudioInfo);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches one row's views in the row's tag so a recycled row skips the view lookups.
     */
    private class ViewHold {
        private RelativeLayout layout_image_view;
        public TextView title;// 标题
        public TextView date;// 时间
        public TextView duration;// 播放时长
        public CircleImageView iv_user_icon;
        public ImageButton ib_publish;

    }
}
