/*
 * Lets the user search other users by nickname and act on a result. The search button sends the
 * text of et_search_edit through UserManagerProcClass. The results replace searchList and feed a
 * fresh UserSearchAdater. Tapping a row opens HomePageActivity for that user and records its index
 * in mPosition. A detail dialog built once in initView holds two buttons: btn_add sends operation
 * type 1, 2 or 3 chosen by relationType for the user at mPosition, and btn_cancel either opens a
 * chat or closes the dialog. Relation changes run in an AsyncTask whose onPostExecute maps server
 * response codes to button text.
 */
package com.ixsania.sleep.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.UserSearchAdater;
import com.ixsania.sleep.im.ChatActivity;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.ResultMsg;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/** 添加好友界面 */
public class UserSearchActivity extends BaseActivity implements View.OnClickListener {

	private ListView lv_search_user;
	private RelativeLayout layout_search;
	private ImageView iv_gender;
	private TextView tv_user_nickname;
	private TextView tv_age;
	private TextView tv_occupation;
	private TextView tv_search_explain;
	private EditText et_search;

	// 显示用户详情
	private MyDialog addFriendsDialog;
	private CircleImageView iv_usericon;
	private Button btn_add;
	private Button btn_cancel;

	private RelativeLayout layout_search_edit;
	private EditText et_search_edit;

	/**
	 * Selects the operation type btn_add sends: 1, 2 and 3 are passed on as "1", "2" and "3". The
	 * start value 0 makes the btn_add branch send nothing.
	 */
	private int relationType = 0;
	/**
	 * Shared by the list adapter, the row click, btn_add and the chat lookup; it is cleared and
	 * refilled in place rather than replaced.
	 */
	private ArrayList<InterFaceUtilsClass.OwerSearchedUserRstListClass> searchList = new ArrayList<InterFaceUtilsClass.OwerSearchedUserRstListClass>();
	private UserSearchAdater userSearchAdater = null;
	private Context context;
	private String my_int_id = null;
	private boolean isLogin = false;
	private String textChange; // 搜索内容
	/**
	 * Id of the user the "发消息" button chats with; btn_cancel matches it against int_id in
	 * searchList to find that user's avatar and nickname.
	 */
	private String huanxinID;
	private ProgressUtils pb;
	/**
	 * Index into searchList of the last tapped row. btn_add reads searchList.get(mPosition), so at
	 * that point the list must hold at least mPosition + 1 entries.
	 */
	private int mPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);
		context = this;
		initView();
	}

	private void initView() {
		// Read once here, so a login or logout after the screen opens is not reflected in
		// my_int_id or isLogin.
		my_int_id = PreManager.instance().getUserId(context);
		isLogin = PreManager.instance().getIsLogin(context);

		findViewById(R.id.btn_return_search).setOnClickListener(this);
		tv_search_explain = (TextView) findViewById(R.id.tv_search_explain);
		lv_search_user = (ListView) findViewById(R.id.lv_search_user);
		layout_search = (RelativeLayout) findViewById(R.id.layout_search);
		layout_search_edit = (RelativeLayout) findViewById(R.id.layout_search_edit);

		et_search = (EditText) findViewById(R.id.et_search);
		// Tapping the placeholder field swaps in the editable search bar; see the et_search case
		// in onClick.
		et_search.setOnClickListener(this);

		// 搜索输入框
		et_search_edit = (EditText) findViewById(R.id.et_search_edit);
		findViewById(R.id.ib_search_clear).setOnClickListener(this);
		findViewById(R.id.btn_user_search).setOnClickListener(this);
		et_search_edit.addTextChangedListener(new TextWatcher() {
			// 方法回调顺序:beforeTextChanged-->onTextChanged-->afterTextChanged
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textChange = s.toString();
				// Typing any character hides the hint. Clearing the text to zero length shows the
				// hint again and empties the result list, so old results do not stay under an
				// empty query.
				if(s.length() != 0){
					tv_search_explain.setVisibility(View.GONE);
				}else{
					tv_search_explain.setVisibility(View.VISIBLE);
					searchList.clear();
					if (userSearchAdater != null && searchList != null) {
						userSearchAdater.setUserSearch(context, searchList);
						userSearchAdater.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 显示用户详情
		addFriendsDialog = new MyDialog(context, 0, 0, R.layout.dialog_addfriends, 0, Gravity.CENTER, 0.96f, 0);
		iv_usericon = (CircleImageView) addFriendsDialog.findViewById(R.id.iv_usericon);
		iv_gender = (ImageView) addFriendsDialog.findViewById(R.id.iv_gender);
		tv_user_nickname = (TextView) addFriendsDialog.findViewById(R.id.tv_user_nickname);
		tv_age = (TextView) addFriendsDialog.findViewById(R.id.tv_age);
		tv_occupation = (TextView) addFriendsDialog.findViewById(R.id.tv_occupation);
		btn_add = (Button) addFriendsDialog.findViewById(R.id.btn_add);
		btn_cancel = (Button) addFriendsDialog.findViewById(R.id.btn_cancel);

		btn_add.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		lv_search_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position can index searchList directly because the adapter was built from that
				// same list.
				InterFaceUtilsClass.OwerSearchedUserRstListClass friend = searchList.get(position);
				mPosition = position;
				Intent intent = new Intent(context, HomePageActivity.class);
				intent.putExtra("target_int_id", friend.int_id);
				context.startActivity(intent);

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return_search:
			finish();
			break;
		case R.id.et_search:
			// 得到InputMethodManager的实例
			layout_search.setVisibility(View.INVISIBLE);
			layout_search_edit.setVisibility(View.VISIBLE);
			// The edit field is made focusable before requestFocus, because requestFocus has no
			// effect on a view that cannot take focus; toggleSoftInput then switches the keyboard.
			et_search_edit.setFocusable(true);
			et_search_edit.setFocusableInTouchMode(true);
			et_search_edit.requestFocus();
			et_search_edit.findFocus();
			InputMethodManager imm = (InputMethodManager) et_search_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// falls through to btn_add
		case R.id.btn_add:
			if (relationType == 1) {
				addDeleteFriend(my_int_id, searchList.get(mPosition).int_id, "1");
			} else if (relationType == 2) {
				addDeleteFriend(my_int_id, searchList.get(mPosition).int_id, "2");
			} else if (relationType == 3) {
				addDeleteFriend(my_int_id, searchList.get(mPosition).int_id, "3");
			}
			break;
		case R.id.ib_search_clear:
			et_search_edit.setText("");
			break;
		case R.id.btn_user_search:
			// The raw text is sent as it stands, so an empty query still starts a search request.
			String searchInfo = et_search_edit.getText().toString();
			searchUser(searchInfo, PreManager.instance().getUserId(context));
			break;

		case R.id.btn_cancel:
			// The button text decides the action: a chat opens only when it reads "发消息", and any
			// other text just closes the dialog.
			if ("发消息".equals(btn_cancel.getText().toString())) {
				Intent intent = new Intent(context, ChatActivity.class);
				String pictureUrl = "";
				String nickName = "";
				for (InterFaceUtilsClass.OwerSearchedUserRstListClass friends : searchList) {
					if (friends.int_id.equals(huanxinID)) {
						pictureUrl = friends.profile;
						nickName = friends.nickname;
						break;
					}
				}
				// If no searched user matches huanxinID, or the match has no profile picture, the
				// case breaks early, so no chat starts and the dialog stays open.
				if (TextUtils.isEmpty(pictureUrl))
					break;
				intent.putExtra("huanxinID", huanxinID);
				intent.putExtra("picture", pictureUrl);
				intent.putExtra("nickName", nickName);
				startActivity(intent);
			}
			addFriendsDialog.dismiss();
			break;
		}
		
	}

	/**
	 * 根据昵称搜索用户
	 * **/
	private void searchUser(String search_key_word, String my_int_id) {
		// Each search creates a new progress dialog that cannot be dismissed by touching outside
		// it; both callbacks close it through the pb field.
		pb = new ProgressUtils(context);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("正在搜索");
		pb.show();

		InterFaceUtilsClass.SearchNickNameParamClass searchNickNameParamClass = new InterFaceUtilsClass.SearchNickNameParamClass();
		searchNickNameParamClass.my_int_id = my_int_id;
		searchNickNameParamClass.search_key_word = search_key_word;

		final UserManagerProcClass userManager = new UserManagerProcClass(context);
		userManager.SearchByNickName(searchNickNameParamClass, new InterFaceUtilsClass.InterfaceSearchNickNameCallBack() {
			@Override
			public void onSuccess(int iCode, List<InterFaceUtilsClass.OwerSearchedUserRstListClass> users) {
				pb.dismiss();

				// Results replace the previous ones, and a new adapter is created and attached
				// each time instead of the old one being updated.
				searchList.clear();
				searchList.addAll(users);
				
				userSearchAdater = new UserSearchAdater(context, searchList);
				if (userSearchAdater != null) {
					lv_search_user.setAdapter(userSearchAdater);
					userSearchAdater.notifyDataSetChanged();
				}
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				pb.dismiss();
				// When a search fails, the earlier results stay on screen and only the message is
				// shown.
				ToastManager.getInstance(context).show(strErrMsg);

			}
		});
	}

	private void checkFriendStatus(final String my_int_id, final String friend_int_id) {
		AsyncTask<Void, Void, ResultMsg> task = new AsyncTask<Void, Void, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// 1、查询是否是好友
				btn_add.setText("关系查询中");
				btn_add.setBackgroundResource(R.drawable.add_button);
				btn_add.setClickable(false);
				btn_cancel.setText("取消");
				huanxinID = "";
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				try {
					return JsonHelper.instance().checkFriendStatus(my_int_id, friend_int_id);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				if (result != null) {
					System.out.println("my_int_id=" + my_int_id + ",friend_int_id=" + friend_int_id);
					System.out.println("checkFriendStaatus---result.response:" + result.response);
					if (result.response == 4038) {
						if (isLogin) {
							btn_add.setText("查询错误");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								btn_add.setBackgroundDrawable(null);
							} else {
								btn_add.setBackgroundDrawable(null);
							}
							btn_add.setClickable(false);
						} else {
							btn_add.setText("还未登录");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								btn_add.setBackgroundDrawable(null);
							} else {
								btn_add.setBackgroundDrawable(null);
							}
							btn_add.setClickable(false);
						}
					} else if (result.response == 4039) {
						// 删除好友
						btn_add.setText("删除好友");
						btn_cancel.setText("发消息");
						huanxinID = friend_int_id;
						btn_add.setBackgroundResource(R.drawable.add_button);
						relationType = 1;
						btn_add.setClickable(true);
					} else if (result.response == 4040) {
						// 申请已提交
						btn_add.setText("申请已提交");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							btn_add.setBackgroundDrawable(null);
						} else {
							btn_add.setBackgroundDrawable(null);
						}
						btn_add.setClickable(false);
					} else if (result.response == 4041) {
						// 同意好友申请
						btn_add.setText("同意好友申请");
						btn_add.setBackgroundResource(R.drawable.add_button);
						btn_add.setClickable(true);
						relationType = 3;

					} else if (result.response == 4042) {
						// 不是好友
						btn_add.setText("添加好友");
						btn_add.setBackgroundResource(R.drawable.add_button);
						btn_add.setClickable(true);
						relationType = 2;
					}
				} else {
					btn_add.setText("关系查询错误");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						btn_add.setBackgroundDrawable(null);
					} else {
						btn_add.setBackgroundDrawable(null);
					}
					btn_add.setClickable(false);
				}
			}
		};
		task.execute();
	}

	/**
	 * Sends a relation change off the main thread. onPreExecute disables btn_add and shows "处理中".
	 * doInBackground calls JsonHelper.addDeleteFriend and turns parse, protocol and IO failures
	 * into null. onPostExecute clears the button background and shows the outcome. btn_add stays
	 * unclickable after any result, because onPostExecute never enables it again.
	 */
	@SuppressLint("NewApi")
	private void addDeleteFriend(final String my_int_id, final String friend_int_id, final String operation_type) {
		AsyncTask<Void, Void, ResultMsg> task = new AsyncTask<Void, Void, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				btn_add.setText("处理中");
				btn_add.setBackgroundResource(R.drawable.add_button);
				btn_add.setClickable(false);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				try {
					return JsonHelper.instance().addDeleteFriend(context, my_int_id, friend_int_id, operation_type);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					btn_add.setBackgroundDrawable(null);
				} else {
					btn_add.setBackgroundDrawable(null);
				}
				if (result != null) {
					System.out.println("my_int_id=" + my_int_id + ",friend_int_id=" + friend_int_id);
					System.out.println("adddeletefriend---response=" + result.response);
					// Response codes map to button text: 4008 and 4010 both show already friends,
					// 4009 and 4014 both show request submitted, 4011 deleted, 4012 not friends,
					// 4013 expired. For example, a 4011 response shows "已删除".
					if (result.response == 4008) {
						btn_add.setText("已经是好友");// 已经是好友
					} else if (result.response == 4009) {
						btn_add.setText("申请已提交");// 申请已提交
					} else if (result.response == 4010) {
						btn_add.setText("已经是好友"); // 已经是好友
					} else if (result.response == 4011) {
						btn_add.setText("已删除");// 已删除
					} else if (result.response == 4012) {
						btn_add.setText("非好友关系");// 非好友关系
					} else if (result.response == 4013) {
						btn_add.setText("申请过期");// 申请过期
					} else if (result.response == 4014) {
						btn_add.setText("申请已提交");// 申请已提交
					} else if (result.response == 4015) {
						// 4015 shows a toast instead and leaves the button text at "处理中".
						ToastManager.getInstance(context).show("好友申请不存在，请重新添加好友");
					} else if (result.response == 4016) {
						btn_add.setText("操作失败");// 操作失败
					} else if (result.response == 4046) {
						// 按钮文字保持不变
					} else if (result.response == 4047) {
						btn_add.setText("操作失败");
					} else {
						btn_add.setText("操作失败");
					}
				} else {
					btn_add.setText("操作失败");
				}
			}
		};
		task.execute();
	}
}
