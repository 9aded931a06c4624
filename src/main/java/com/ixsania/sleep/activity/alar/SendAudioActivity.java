/*
 * Shows the user's recordings saved on the device so one can be sent, and offers a button that
 * starts a new recording flagged isSendToFriend. The records are read from the record_audio table
 * on a background thread. The adapter holds the same list object as recordAudioInfos, so
 * onPostExecute refills that list in place and then notifies the adapter.
 */
package com.ixsania.sleep.activity.alar;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.adapter.SendRecordAdapter;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.utils.PreManager;

import java.util.ArrayList;

public class SendAudioActivity extends BaseActivity {

	/**
	 * Shared by reference with sendRecordAdapter, so its contents are replaced but the field is
	 * never reassigned.
	 */
	private ArrayList<RecordAudioInfo> recordAudioInfos = new ArrayList<RecordAudioInfo>();
	private String userId;
	private SendRecordAdapter sendRecordAdapter;
	private ListView lv_local_record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_audio_a);
		initView();
		getRecordInfos();
	}

	private void initView() {
		findViewById(R.id.record_audio).setOnClickListener(this);
		
		lv_local_record = (ListView) findViewById(R.id.lv_local_record);
		// Must be set before getRecordInfos runs, since doInBackground reads it; onCreate calls
		// initView first for that reason.
		userId = PreManager.instance().getUserId(this);
		sendRecordAdapter = new SendRecordAdapter(this, recordAudioInfos);
		lv_local_record.setAdapter(sendRecordAdapter);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.record_audio: {
			Intent intent = new Intent(SendAudioActivity.this,
					RecordActivity.class);
			// SaveAudioActivity reads an extra with the same key to choose its next screen.
			intent.putExtra("isSendToFriend", true);
			startActivity(intent);
			break;
		}
		}
	}

	private void getRecordInfos() {
		AsyncTask<Void, Void, ArrayList<RecordAudioInfo>> task = new AsyncTask<Void, Void, ArrayList<RecordAudioInfo>>() {

			@Override
			protected ArrayList<RecordAudioInfo> doInBackground(Void... params) {
				// Read into a new list off the main thread; the list the adapter holds is only
				// changed in onPostExecute, on the main thread, right before the view is told.

				MyDatabaseHelper myDatabaseHelper = MyDatabaseHelper
						.getInstance(SendAudioActivity.this);
				SQLiteDatabase db = myDatabaseHelper.getWritableDatabase();
				AudioDAO audioDAO = new AudioDAO(db,
						"record_audio");
				return audioDAO
						.GetRecordAudioInfo(userId, false);
			}

			@Override
			protected void onPostExecute(ArrayList<RecordAudioInfo> result) {
				super.onPostExecute(result);
				// Clearing and refilling, instead of assigning a new list, keeps the adapter's
				// reference pointing at the current data.
				recordAudioInfos.clear();
				recordAudioInfos.addAll(result);
				sendRecordAdapter.setPublishRecord(SendAudioActivity.this,
						recordAudioInfos);
				sendRecordAdapter.notifyDataSetChanged();
			}

		};
		task.execute();
	}
	/**
	 * Closes the screen without setting a result.
	 */
	public void  back(View view) {
		finish();
	}
}
