/*
 * Lists the incoming friend requests passed in the intent's "request_list" extra and lets the user
 * answer one through a dialog. Tapping a row whose option is "" fills the dialog with that user
 * and stores it in selectUser, which the dialog's buttons then use. btn_add sends code "3" and
 * btn_cancel code "4" to the server through JsonHelper.addDeleteFriend on a background thread,
 * with a progress view shown meanwhile. The response code goes to mHandler on the main thread,
 * which marks matching rows "1" or "2", refreshes the list and closes the dialog.
 */
package com.ixsania.sleep.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.FriendRequestAdapter;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.RequestUser;
import com.ixsania.sleep.model.ResultMsg;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class FriendRequestActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView			mListView;
	private FriendRequestAdapter 		adapter;
	/**
	 * Built once from the intent extra; a row's option is "" until it is answered, and only such
	 * rows open the dialog.
	 */
	private ArrayList<RequestUser>		requestuser_list	= new ArrayList<RequestUser>();
	ProgressUtils 			pb;
	private TextView		 	titleText;
	/**
	 * Set by onItemClick and read by the dialog buttons, so a button always acts on the last row
	 * tapped.
	 */
	private RequestUser 		selectUser;
	
	// Dialog 
	private MyDialog 			acceptDialog; 
	private Button				btn_cancel;
	private Button 				btn_accept;	
	private CircleImageView 	iv_usericon;
	private ImageView 			iv_gender;
	private TextView			tv_user_nickname;
	private TextView			tv_age;
	private TextView			tv_occupation;
	
	
	/**
	 * Response codes compared in mHandler: 4010 marks the row "1", 4046 marks it "2".
	 */
	private static final int	ADDED_SUCCESSFUL		= 4010;		//已添加好友
	private static final int	INVALID_INPUT	= 4016;
	private static final int REFUSE_SUCCESSFUL = 4046;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendrequest);
		initView(); 
		getData();
	 
	}

	private void initView() {
		titleText = (TextView) findViewById(R.id.conshare_title);
		titleText.setText(getResources().getString(R.string.activity_message_friend));
		acceptDialog = new MyDialog(FriendRequestActivity.this, 0, 0, R.layout.dialog_addfriends, 0, Gravity.CENTER, 0.96f, 0f);
		mListView	= (ListView) findViewById(R.id.friendrequest_listview);
		mListView.setOnItemClickListener(this); 
		// The dialog's views are looked up once and refilled on each tap.
		iv_usericon = (CircleImageView) acceptDialog.view.findViewById(R.id.iv_usericon);
		iv_gender = (ImageView) acceptDialog.view.findViewById(R.id.iv_gender);
		tv_user_nickname = (TextView) acceptDialog.view.findViewById(R.id.tv_user_nickname);
		tv_age = (TextView) acceptDialog.view.findViewById(R.id.tv_age);
		tv_occupation = (TextView) acceptDialog.view.findViewById(R.id.tv_occupation);
		btn_accept = (Button) acceptDialog.view.findViewById(R.id.btn_add);
		btn_cancel = (Button) acceptDialog.view.findViewById(R.id.btn_cancel);
		btn_cancel.setText("发好人卡");
		btn_accept.setText("同意");
		btn_accept.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}


	@SuppressWarnings("unchecked")
	private void getData(){
		// 取出好友请求列表
		ArrayList<FriendsNearbyInfo> request_list 	= (ArrayList<FriendsNearbyInfo>) getIntent().getSerializableExtra("request_list");
		// Without the extra no adapter is set and the list stays empty; each request's fields are
		// copied into a RequestUser.
		if ( request_list!= null){
			for (FriendsNearbyInfo friend:request_list) {
				RequestUser requestUser = new RequestUser(); 
				requestUser.setProfile(friend.profile);
				requestUser.setAge(friend.age);
				requestUser.setGender(friend.gender);
				requestUser.setInt_id(friend.int_id);
				requestUser.setNickname(friend.nickname);
				requestUser.setOccupation(friend.occupation);
				requestUser.setSleep(friend.sleep); 
				requestuser_list.add(requestUser);
			} 
			adapter	= new FriendRequestAdapter(this, requestuser_list);
			mListView.setAdapter(adapter);			
		}
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_cancel:
			// These buttons sit in the dialog, which is only shown after onItemClick has set
			// selectUser.
			friendOption("4", selectUser); 
			break;

		case R.id.btn_add:
			friendOption("3", selectUser); 
			break; 
		default:
			break;
		} 
	}
	

	/**
	 * item 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectUser = requestuser_list.get(position);
		if ("".equals(selectUser.getOption())) {
			String picurl = selectUser.getProfile();
			ImageLoaderUtils.getInstance().displayImage(picurl, iv_usericon, ImageLoaderUtils.getOpthion()); // 头像
			tv_user_nickname.setText(selectUser.getNickname());
			// 性别
			if ("01".endsWith(selectUser.getGender())) {
				iv_gender.setBackgroundResource(R.drawable.gender_male);
			} else if ("02".endsWith(selectUser.getGender())) {
				iv_gender.setBackgroundResource(R.drawable.gender_female);
			}
			// 年龄
			tv_age.setText(SleepUtils.getBirthTime(selectUser.getAge()));
			// 职业
			tv_occupation.setText(DataUtils.getOccupation(selectUser.getOccupation())) ;
			acceptDialog.show();
		}
	}
	
	/***************************************** 同意/拒绝 *****************************************/
	private void friendOption(final String code, final RequestUser selectUser) {
		// A new progress view is made per request and cancelled in onPostExecute, whatever the
		// result.
		pb = new ProgressUtils(FriendRequestActivity.this);
		pb.setCanceledOnTouchOutside(false);
		pb.show();
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					ResultMsg resultMsg = JsonHelper.instance().addDeleteFriend(FriendRequestActivity.this,
																PreManager.instance().getUserId(getApplicationContext()), selectUser.getInt_id(),
																code);
					// The response code is returned boxed; onPostExecute unboxes it as an Integer.
					return resultMsg.response;
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				// A network or parse failure returns null. onPostExecute then hides the
				// progress and says the operation failed; the dialog stays open.
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				if (pb != null) {
					pb.cancel();
				} 
				if (result != null) {
					int response = (Integer) result;
					Message msg = new Message();
					msg.what = response;
					// The chosen user travels with the message so the handler can match rows by
					// int_id.
					msg.obj = selectUser;
					mHandler.sendMessage(msg);
				} else {
					Toast.makeText(FriendRequestActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(1);
	}

	private Handler	mHandler	= new Handler() {
		public void handleMessage(Message msg) {  
			RequestUser selectUser = (RequestUser) msg.obj;
			switch (msg.what) {
			case ADDED_SUCCESSFUL:  //同意请求成功
				// Every row with the same int_id is marked, so duplicate requests from one user
				// all change together.
				for (int i = 0; i < requestuser_list.size(); i++) {
					if (selectUser.getInt_id().equals(requestuser_list.get(i).getInt_id())) {
						requestuser_list.get(i).setOption("1");  
					}
				}
				adapter.notifyDataSetChanged();
				Toast.makeText(FriendRequestActivity.this, "添加好友成功", Toast.LENGTH_LONG).show();
				break;
			case REFUSE_SUCCESSFUL: //拒绝请求成功
				for (int i = 0; i < requestuser_list.size(); i++) {
					if (selectUser.getInt_id().equals(requestuser_list.get(i).getInt_id())) {
						requestuser_list.get(i).setOption("2");  
					}
				}
				adapter.notifyDataSetChanged();
				Toast.makeText(FriendRequestActivity.this, "操作成功", Toast.LENGTH_LONG).show();
				break;
			}
			// Runs for any response code, including ones the switch does not handle; only a null
			// result keeps the dialog open.
			acceptDialog.dismiss();
		}
	};

	/**
	 * Takes a View so a layout can bind it as a click handler; it closes this screen.
	 */
	public void back(View view) {
		finish();
	}
	
}
