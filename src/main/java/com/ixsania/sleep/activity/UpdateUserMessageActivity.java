/*
 * Lets the signed-in user view and edit their profile (avatar, nickname, gender, age, occupation)
 * and a picture wall of up to eight photos. A tap sets uploadPictureType (3 avatar, 1 new wall
 * picture, 2 replace) and opens a choice dialog that starts the camera or the gallery. A camera
 * shot goes through a CROP_PHOTO broadcast to MyReceiver and then to startPhotoZoom, while a
 * gallery pick goes to startPhotoZoom directly. The cropped file is uploaded to Qiniu with a
 * freshly fetched token, the server is told the new key, and the wall is fetched again.
 * uploadPictureType and picturePosition must stay unchanged from the tap until the upload
 * callback, because they decide which server call follows.
 */
package com.ixsania.sleep.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.crop.CropImageUI;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DeletePictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DeletePictureWallClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceGetUserInfoByIdCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUploadQiNiuTokenCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUserProfileUpdateCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SaveUploadPictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SaveUploadPictureWallClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UpdatePictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UpdatePictureWallClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UploadQiuTokenParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserBasicInfoClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserPictureWallClassParam;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserProfileUpdateParamClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.QiNiuFileManageClass;
import com.ixsania.sleep.utils.QiNiuUploadTool;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * This activity is used for updating user's message
 * 
 */
public class UpdateUserMessageActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct from each other.
	 */
	public static final int TAKE_PHOTO = 9888;
	public static final int CROP_PHOTO = 9889;
	private static final int RESULT_LOAD_IMAGE = 9890;
	/**
	 * The message what value that uploadHandler treats as a refreshed wall list; the handler also
	 * uses 0, 1 and 2, so this value must not collide with them.
	 */
	public static final int GET_PICTURE_WALL_SUCCESS = 3;
	
	private Context context;
	private String my_int_id;
	private LayoutInflater mLayoutInflater;
	private ProgressUtils pb;
	private CircleImageView iv_user_icon;
	private TextView tv_nickname, tv_gender, tv_age, tv_occupation;
	private Button btn_person_exit;
	private MyReceiver myReceiver;
	private MyDialog picSelectDialog;
	private Uri imageUri;
	private String fileName;
	/**
	 * Index into userPictureWall of the tapped wall picture, or -1 when the add button was tapped;
	 * the delete button and the replace upload both read it later.
	 */
	int picturePosition;
	MyDialog picUpdateDialog;
	private ImageButton ib_left, ib_right;
	private HorizontalScrollView hsv_pic;
	private LinearLayout galleryLinearLayout;
	private EditText et_nick_edit;
	
	// 获取图片之后判断从何处来
	private int uploadPictureType = -1;
	/**
	 * The server's current wall pictures, replaced in place on each fetch. Its size decides
	 * whether the arrows show and whether the add button occupies child 0, which shifts child
	 * indices by one.
	 */
	ArrayList<UserPictureWallClassParam> userPictureWall = new ArrayList<UserPictureWallClassParam>();

	/**
	 * Created by a field initializer, so it is bound to the main looper. Codes: 0 shows a
	 * ProgressUtils, 1 toasts msg.obj and redraws the avatar, 2 toasts and dismisses, and
	 * GET_PICTURE_WALL_SUCCESS rebuilds the wall.
	 */
	Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				pb = new ProgressUtils(UpdateUserMessageActivity.this);
				pb.setCanceledOnTouchOutside(false);
				pb.setMessage("正在上传...");
				pb.show();
			} else if (msg.what == 1) {
				Toast.makeText(UpdateUserMessageActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();

				// The avatar is read back from PreManager because updateUserProfile saves the new
				// URL and key there before it sends what 1.
				ImageLoaderUtils.getInstance().displayImage(
						PreManager.instance()
								.getUserProfileUrl(context),
								PreManager.instance().getUserProfileKey(context), iv_user_icon,
						ImageLoaderUtils.getOpthion());
				
				if (pb != null) {
					pb.dismiss();
				}
			} else if (msg.what == 2) {
				Toast.makeText(UpdateUserMessageActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				pb.dismiss();
			} else if (msg.what == GET_PICTURE_WALL_SUCCESS) {
				// 添加到照片墙
				refreshPictureWall();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_user_message);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver();
		context = UpdateUserMessageActivity.this;
		initView();
		// Read once; it is the owner id for every token request, object key and picture-wall call
		// below, while getUserMessage reads the id again on its own.
		my_int_id = PreManager.instance().getUserId(context);
		getUserMessage();
		
		getPictureWall(my_int_id);
	}

	/**
	 * Must run before any callback touches these views. The five profile rows and the exit button
	 * all route to onClick, and mLayoutInflater must be set before refreshPictureWall runs.
	 */
	private void initView() {
		
		ib_left = (ImageButton) findViewById(R.id.ib_left);
		ib_right = (ImageButton) findViewById(R.id.ib_right);
		btn_person_exit = (Button) findViewById(R.id.btn_person_exit);
		btn_person_exit.setOnClickListener(this);
		findViewById(R.id.layout_head_icon).setOnClickListener(this);
		findViewById(R.id.layout_nickname).setOnClickListener(this);
		findViewById(R.id.layout_gender).setOnClickListener(this);
		findViewById(R.id.layout_age).setOnClickListener(this);
		findViewById(R.id.layout_occupation).setOnClickListener(this);
		iv_user_icon = (CircleImageView) findViewById(R.id.iv_user_icon);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_occupation = (TextView) findViewById(R.id.tv_occupation);
		hsv_pic = (HorizontalScrollView) findViewById(R.id.hsv_pic);
		galleryLinearLayout = (LinearLayout) findViewById(R.id.galleryLinearLayout);
		mLayoutInflater = LayoutInflater.from(this);
	}

	/**
	 * 添加图片到照片墙
	 */
	private void refreshPictureWall() {
		// Every child view is rebuilt from userPictureWall, so no item view from an earlier list
		// survives a refresh.
		galleryLinearLayout.removeAllViews();
		
		// Both arrows are visible only with four or more pictures: 3 pictures hide them and 4 show
		// them.
		if (userPictureWall.size() < 4) {
			ib_left.setVisibility(View.INVISIBLE);
			ib_right.setVisibility(View.INVISIBLE);
		} else {
			ib_left.setVisibility(View.VISIBLE);
			ib_right.setVisibility(View.VISIBLE);
		}
		
		// The add button is added only when there are fewer than eight pictures, and it is always
		// child 0. With exactly 8 pictures, child i is picture i.
		if (userPictureWall.size() < 8) {
			// 添加上传图片的按钮
			View itemView = mLayoutInflater.inflate(R.layout.gallery_item, null);
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.gallery_image);
			imageView.setBackgroundResource(R.drawable.add_picture_button);
			// Id 10 marks the add button; PictureWallClickListener checks this id to start a new
			// upload instead of a replace.
			imageView.setId(10);
			imageView.setOnClickListener(new PictureWallClickListener());
			galleryLinearLayout.addView(itemView);
		}
		
		for (int i = 0; i < userPictureWall.size(); i++) {
			// 循环添加图片
			View itemView = mLayoutInflater.inflate(R.layout.gallery_item, null);
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.gallery_image);
			ImageLoaderUtils.getInstance().displayImage(
					userPictureWall.get(i).attachment_suolue,
					userPictureWall.get(i).attachment_key_suolue, imageView,
					ImageLoaderUtils.getOpthion());
			// The listener goes on the whole item because the click handler finds the item among
			// galleryLinearLayout's children by equality.
			itemView.setOnClickListener(new PictureWallClickListener());
			galleryLinearLayout.addView(itemView);
		}
		// Every successful wall change ends with a fetch that lands here, so this is where an
		// upload's ProgressUtils gets cancelled.
		if (pb != null) {
			pb.cancel();
		}
		
	}

	/**
	 * get latest user message from server
	 */
	private void getUserMessage() {
		UserManagerProcClass userManager = new UserManagerProcClass(
				UpdateUserMessageActivity.this);
		// Fills the header from the server. onError is empty, so a failed request leaves the
		// current texts unchanged.
		userManager.GetUserBasicInfoByID(
				PreManager.instance().getUserId(UpdateUserMessageActivity.this),
				new InterfaceGetUserInfoByIdCallBack() {

					@Override
					public void onError(int icode, String strErrMsg) {
					}

					@Override
					public void onSuccess(int iCode,
							UserBasicInfoClass userInfo) {
						ImageLoaderUtils.getInstance().displayImage(
								userInfo.profile,
								userInfo.profile_key, iv_user_icon,
								ImageLoaderUtils.getOpthion());
						tv_nickname.setText(userInfo.nickname);
						// Gender comes from the stored value, not from userInfo: "01" shows 男 and
						// anything else shows 女.
						tv_gender.setText(PreManager.instance()
								.getUserGender(UpdateUserMessageActivity.this).equals("01") ? "男"
								: "女");
						// Integer.parseInt throws NumberFormatException when age is not numeric.
						int userAge = Integer.parseInt(userInfo.age);
						// A value above 1000 is treated as a birth year and subtracted from the
						// current year; a value of 1000 or less, e.g. 25, is shown as it is.
						if(userAge > 1000){//说明是固定出生日期
							int currentYear = Calendar.getInstance().get( Calendar.YEAR );
							userAge = currentYear - userAge;
						}
						tv_age.setText(String.valueOf(userAge));
						tv_occupation.setText(SleepUtils.getOccupation(userInfo
								.occupation));
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = null;
		switch (v.getId()) {
		case R.id.layout_nickname:
			intent = new Intent(this, UpdateUserNicknameActivity.class);
			break;
		case R.id.layout_head_icon:
			// Type 3 makes onActivityResult send the cropped image to the avatar upload instead of
			// the wall.
			uploadPictureType = 3;
			showPopupWindow();
			break;
		case R.id.layout_gender:
			intent = new Intent(this, GenderInfoActivity.class);
			intent.putExtra("isUpdateGender", true);
			break;
		case R.id.layout_age:
			intent = new Intent(this, BirthInfoActivity.class);
			intent.putExtra("gender_update", PreManager.instance().getUserGender(context));
			break;
		case R.id.layout_occupation:
			intent = new Intent(this, ProfessionActivity.class);
			intent.putExtra("isUpdateOccupation", true);
			break;
		case R.id.btn_person_exit:
			// Runs before logout, which clears the stored login state and finishes this activity.
			updateInfoState();
			logout();
			break;
		}
		if (intent != null)
			startActivity(intent);

	}

	/**
	 * OnClick listerner for back
	 * @param view
	 */
	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The PICTURE_WALL_CHANGED broadcast is sent on every back press, whether or not the wall
		// actually changed.
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setAction("com.personal.update.PICTURE_WALL_CHANGED");
		sendBroadcast(intent);
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		updateInfoState();
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	// 退出
	public void doLogOut() {
		// Goes through the exit button so that a forced logout runs the same steps as a manual
		// exit.
		btn_person_exit.performClick();
	}

	private void logout() {
		System.out.println("============================登出");

		// The login flag, user id and nickname are cleared before MainActivity starts, so the next
		// screen sees the user as signed out.
		PreManager.instance().saveIsLogin(context, false);
		PreManager.instance().saveUserId(context, "");
		PreManager.instance().saveUserNickname(context, "");
		PreManager.instance().savePlatformBoundMsg(context, "0000");

		Toast.makeText(context, "注销成功", Toast.LENGTH_SHORT).show();
		// Also signs out of the chat SDK session.
		EMChatManager.getInstance().logout();// 退出环信个人账号；
		startActivity(new Intent(UpdateUserMessageActivity.this,
				MainActivity.class));
		finish();
	}

	/**
	 * register broadcast receiver
	 */
	private void registerReceiver() {
		// One receiver handles three actions: forced logout, profile changed, and a request to
		// start cropping.
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xiangcheng.login.OTHER_LOGIN");
		intentFilter.addAction("com.xiangcheng.user.USER_MESSAGE_CHANGE");
		intentFilter.addAction("com.xiangcheng.photo.CROP_PHOTO");
		registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * customize broadcast receiver
	 * 
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// receive logout broadcast receiver
			if (action.equals("com.xiangcheng.login.OTHER_LOGIN")) {
				doLogOut();
				System.out.println("============================登出");
			} else if (action.equals("com.xiangcheng.user.USER_MESSAGE_CHANGE")) {
				// 在此更新个人信息
				getUserMessage();
				updateInfoState();
			} else if (action.equals("com.xiangcheng.photo.CROP_PHOTO")) {

				String photoPath = PreManager.instance()
						.getPhotoPathString(context);

				// A missing or empty saved path skips cropping entirely.
				if (photoPath != null
						&& !photoPath.equals("")) {
					Uri fileUri = Uri.fromFile(new File(photoPath));
					startPhotoZoom(fileUri);
				}

			}

		}
	}

	/**
	 * 照片墙图片的点击事件响应
	 * 
	 * 
	 */
	class PictureWallClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Turns the tapped item's child index into an index in userPictureWall.
			int childCount = galleryLinearLayout.getChildCount();
			if (view.getId() != 10) {
				for (int i = 0; i < childCount; i++) {
					if (galleryLinearLayout.getChildAt(i).equals(view)) {
						// 有上传按钮时第一个子view为上传按钮
						if (userPictureWall.size() < 8) {
							picturePosition = i - 1;
						} else {
							picturePosition = i;
						}
					}
				}
				// The result is -1 only when child 0 matched while the button exists; a tap on the
				// button's own image normally has id 10 and takes the else branch.
				if (picturePosition == -1) {
					// 如果是上传新图片按钮
					uploadPictureType = 1;
					showPopupWindow();
				} else {
					uploadPictureType = 2;
					showPictureUpdateWindow();
				}

			} else {
				// 如果是上传新图片按钮
				uploadPictureType = 1;
				showPopupWindow();
			}

		}
	}

	/**
	 * pop up window for selecting the picture from camera or storage
	 */
	private void showPopupWindow() {
		// Built once and reused. The caller sets uploadPictureType before showing it, so the later
		// crop result is routed correctly.
		if (picSelectDialog == null) {
			picSelectDialog = new MyDialog(context, 0, 0,
					R.layout.popupwindow_get_pic_select,
					R.style.bottom_animation, Gravity.BOTTOM, 0.96f, 0f);
			picSelectDialog.setCanceledOnTouchOutside(false);
			Button btn_camera = (Button) picSelectDialog.findViewById(R.id.btn_camera);
			Button btn_storage = (Button) picSelectDialog.findViewById(R.id.btn_storage);
			Button btn_cancel = (Button) picSelectDialog.findViewById(R.id.btn_cancel);

			btn_camera.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					takePhoto();
				}
			});

			btn_storage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 从本地获取图片
					getImgByStorage();
				}
			});

			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					picSelectDialog.cancel();
				}
			});
		}

		picSelectDialog.show();

	}

	/**
	 * pop up window for replacing a picture from camera or storage, or deleting it
	 */
	private void showPictureUpdateWindow() {
		// Built once; the delete button reads picturePosition at click time, so it acts on the
		// picture tapped most recently.
		if (picUpdateDialog == null) {
			picUpdateDialog = new MyDialog(context,0,0,
					R.layout.popupwindow_select_update_pic,
					R.style.bottom_animation, Gravity.BOTTOM, 0.99f, 0f);
			picUpdateDialog.setCanceledOnTouchOutside(false);
			
			Button btn_camera = (Button) picUpdateDialog.findViewById(R.id.btn_camera);
			Button btn_storage = (Button) picUpdateDialog.findViewById(R.id.btn_storage);
			Button btn_cancel = (Button) picUpdateDialog.findViewById(R.id.btn_cancel);
			Button btn_delete = (Button) picUpdateDialog
					.findViewById(R.id.btn_delete);

			btn_camera.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					takePhoto();
				}
			});

			btn_storage.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// 从本地获取图片
					getImgByStorage();
				}
			});

			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					picUpdateDialog.cancel();
				}
			});

			btn_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					UserPictureWallClassParam userPicture = userPictureWall
							.get(picturePosition);
					// Deletion is sent by the server pid, not by the index; both callbacks of
					// deletePictureWall close this dialog.
					deletePictureWall(userPicture.pid);
				}
			});
		
		}
		
		picUpdateDialog.show();

	}
	
	

	/**
	 * onActivityResult method
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A cancelled camera, gallery or crop does nothing, and
		// uploadPictureType keeps its value.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO:
				// The rotation is read from the camera file now and handed to the cropper by
				// startPhotoZoom.
				readPictureDegree = readPictureDegree(PreManager.instance()
						.getPhotoPathString(context));

				MyApplication.instance().photoFromCamera = 1;
				// Cropping starts through the broadcast to MyReceiver, which reads the path that
				// takePhoto saved.
				Intent intent = new Intent();
				intent.setAction("com.xiangcheng.photo.CROP_PHOTO");
				sendBroadcast(intent);
				break;
			case CROP_PHOTO:
				if (resultCode == RESULT_OK) {// 获取到剪切后的图片
					String path = data.getStringExtra("cropImagePath");
					// Type 3 (the head row) uploads the crop as the avatar; types 1 and 2 upload
					// it to the picture wall.
					if (uploadPictureType == 3) {
						// 此时获取到的图片为修改头像的图片
						getUploadPictureWallToken(path, false);
					} else {
						// 此时获取到的图片为上传到七牛云
						getUploadPictureWallToken(path, true);
					}

				}
				break;
			case RESULT_LOAD_IMAGE:
				// Gallery images go straight to the cropper with rotation 0, skipping the
				// broadcast.
				Uri selectedImage = data.getData();
				// 相册图片不带相机照片的旋转角度
				readPictureDegree = 0;
				startPhotoZoom(selectedImage);
				break;

			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 获取上传七牛云token
	 * 
	 * @param path
	 * @param isUploadPictureWall
	 *            true为照片墙
	 *            false为上传头像
	 */
	private void getUploadPictureWallToken(final String path,
			final boolean isUploadPictureWall) {
		// Shows the upload ProgressUtils, then requests a Qiniu upload token for my_int_id. On
		// success the flag chooses a wall or avatar upload; on error the progress is cancelled and
		// the message is toasted.
		pb = new ProgressUtils(context);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("上传中");
		pb.show();
		UploadQiuTokenParamClass mParam = new UploadQiuTokenParamClass();
		mParam.my_int_id = my_int_id;
		QiNiuFileManageClass qn = new QiNiuFileManageClass(context);
		qn.GetUploadQiniuToken(mParam, new InterfaceUploadQiNiuTokenCallBack() {

			@Override
			public void onError(int icode, String strErrMsg) {
				ToastManager.getInstance(context).show(strErrMsg);
				pb.cancel();
			}

			@Override
			public void onSuccess(int iCode, String token) {
				if (isUploadPictureWall) {
					qiniuUploadPictureWall(path, token);
				} else {
					qiniuUploadProfile(path, token);
				}
			}
		});
	}

	/**
	 * Sends the new avatar key to the server. On success it saves the returned URL and the key
	 * locally before messaging uploadHandler, which reads them back to redraw.
	 */
	private void updateUserProfile(final String id, final String profileKey) {

		UserProfileUpdateParamClass profileParam = new UserProfileUpdateParamClass();
		profileParam.my_int_id = id;
		profileParam.profile_key = profileKey;

		UserManagerProcClass userManager = new UserManagerProcClass(context);
		userManager.UserProfileUpdate(profileParam,
				new InterfaceUserProfileUpdateCallBack() {

					@Override
					public void onSuccess(int iCode, String profile) {
						PreManager.instance().saveUserProfileKey(context,
								profileKey);
						PreManager.instance().saveUserProfileUrl(context,
								profile);

						Message msg = new Message();
						msg.what = 1;
						msg.obj = "头像上传成功";
						uploadHandler.sendMessage(msg);

						Intent intentChange = new Intent();
						intentChange
								.setAction("com.xiangcheng.user.USER_MESSAGE_CHANGE");
						sendBroadcast(intentChange);

					}

					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(UpdateUserMessageActivity.this)
								.show("头像上传失败");
					}
				});
	}

	/**
	 * 
	 * 获取照片旋转角度
	 * 
	 */
	public static int readPictureDegree(String path) {
		// Maps the EXIF orientation tag to clockwise degrees. A missing tag, any other value (such
		// as a flip) or an unreadable file yields 0.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	protected String getAbsoluteImagePath(Uri uri) {
		// can post image
		String[] proj = { MediaStore.Images.Media.DATA };
		// Asks the media provider for the DATA column of the uri and returns the first row's
		// value, which assumes the cursor has at least one row.
		Cursor cursor = managedQuery(uri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (ascending by name)

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	private void takePhoto() {

		// 创建File对象，用于存储拍照后的图片
		String userId = PreManager.instance().getUserId(context);
		
		//保存在SD卡中
		File dir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The file is named after the user id, so each photo replaces the previous one. An
		// existing file is deleted and recreated empty before the camera writes to it.
		File outputImage = new File(dir, userId + ".jpg");

		try {
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fileName = outputImage.getPath();
		imageUri = Uri.fromFile(outputImage);
		// 启动相机程序
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// 保存
		PreManager.instance().savePhotoPathString(context, fileName);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, TAKE_PHOTO);
		// Both dialogs are closed because either one may have started the camera.
		if (picSelectDialog != null) {
			picSelectDialog.cancel();
		}
		if (picUpdateDialog != null) {
			picUpdateDialog.cancel();
		}
	}

	/**
	 * 从本地获取图片
	 */
	public void getImgByStorage() {
		// The result returns as RESULT_LOAD_IMAGE with the chosen image's uri in data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, RESULT_LOAD_IMAGE);
		if (picSelectDialog != null) {
			picSelectDialog.cancel();
		}
		if (picUpdateDialog != null) {
			picUpdateDialog.cancel();
		}
	}

	/**
	 * Rotation for the next crop, set in onActivityResult: EXIF degrees for a camera shot and 0
	 * for a gallery pick.
	 */
	private int readPictureDegree = 0;

	/**
	 * 
	 * 开始裁剪图片
	 * 
	 */
	public void startPhotoZoom(Uri uri) {
		// CropImageUI's result comes back under CROP_PHOTO, and onActivityResult reads the cropped
		// file path from the cropImagePath extra.
		Intent cropIntent = new Intent(UpdateUserMessageActivity.this,
				CropImageUI.class);

		cropIntent.putExtra("readPictureDegree", readPictureDegree);
		cropIntent.putExtra("index", 1);
		cropIntent.putExtra("uri", uri.toString());
		startActivityForResult(cropIntent, CROP_PHOTO);

	}

	/**
	 * 上传七牛云照片墙
	 * 
	 * @param path
	 */
	private void qiniuUploadPictureWall(final String path, String token) {
		File uploadFile = new File(path);
		// The key nests photos under the user id and adds the current time so uploads do not
		// overwrite each other, e.g. user/photo/42/42_<time>.jpg.
		final String key = "user/photo/" + my_int_id + "/" + my_int_id + "_"
				+ SleepUtils.getSystemCurrentTime() + ".jpg";

		QiNiuUploadTool.getInstance().uploadFile(uploadFile, key, token,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						if (info.isOK()) {
							// 上传成功之后告诉服务器
							if (uploadPictureType == 1) {
								uploadPictureWall(key);
							} else if (uploadPictureType == 2) {
								UserPictureWallClassParam userPicture = userPictureWall
										.get(picturePosition);
								updatePictureWall(key, userPicture.pid);
							}
						} else {
							ToastManager.getInstance(context).show("上传失败");
							pb.cancel();
						}

					}
				}, null);
	}

	/**
	 * 上传七牛云头像
	 * 
	 * @param path
	 */
	private void qiniuUploadProfile(final String path, String token) {
		File uploadFile = new File(path);
		// Same layout as the wall keys, but under user/avatar.
		final String profilekey = "user/avatar/" + my_int_id + "/" + my_int_id
				+ "_" + SleepUtils.getSystemCurrentTime() + ".jpg";

		QiNiuUploadTool.getInstance().uploadFile(uploadFile, profilekey, token,
				new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {

						if (info.isOK()) {
							// The key reported back by the upload becomes the new profile key on
							// the server.
							updateUserProfile(my_int_id, key);
						} else {
							ToastManager.getInstance(context).show("头像上传失败");
							pb.cancel();
						}

					}
				}, null);
	}

	/**
	 * 用户上传到照片墙
	 * 
	 * @param photo_key
	 */
	private void uploadPictureWall(final String photo_key) {
		// Registers the uploaded key as a new wall picture, then fetches the wall again; that
		// redraw cancels the progress.
		SaveUploadPictureWallClass saveParam = new SaveUploadPictureWallClass();
		saveParam.my_int_id = my_int_id;
		saveParam.photo_key = photo_key;
		QiNiuFileManageClass qn = new QiNiuFileManageClass(this);
		qn.saveUploadPictureWall(saveParam,
				new SaveUploadPictureWallCallBack() {

					@Override
					public void onSuccess(int iCode, String result) {
						getPictureWall(my_int_id);
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(context)
								.show(strErrMsg);
					}
				});

	}

	/**
	 * 修改用户照片
	 * 
	 * @param attachment_key
	 * @param pid
	 */
	private void updatePictureWall(final String attachment_key, String pid) {
		// Points the existing picture pid at the newly uploaded key, then fetches the wall again.
		UpdatePictureWallClass updateParam = new UpdatePictureWallClass();
		updateParam.my_int_id = my_int_id;
		updateParam.attachment_key = attachment_key;
		updateParam.pid = pid;

		QiNiuFileManageClass qn = new QiNiuFileManageClass(this);
		qn.updatePictureWall(updateParam,
				new UpdatePictureWallCallBack() {
					@Override
					public void onSuccess(int iCode, String strErrMsg) {
						getPictureWall(my_int_id);
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(context)
						.show(strErrMsg);
						if (pb != null) {
							pb.cancel();
						}
					}

				});
	}
	
	/**
	 * 删除照片墙照片
	 * @param pid
	 */
	private void deletePictureWall(String pid) {
		// Removes picture pid on the server, then fetches the wall again so the item disappears.
		DeletePictureWallClass deleteParam = new DeletePictureWallClass();
		deleteParam.my_int_id = my_int_id;
		deleteParam.pid = pid;

		QiNiuFileManageClass qn = new QiNiuFileManageClass(context);
		qn.deletePictureWall(deleteParam,
				new DeletePictureWallCallBack() {
					@Override
					public void onSuccess(int iCode, String strErrMsg) {
						getPictureWall(my_int_id);
						if (picUpdateDialog != null) {
							picUpdateDialog.cancel();
						}
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						if (picUpdateDialog != null) {
							picUpdateDialog.cancel();
						}
						ToastManager.getInstance(context)
								.show(strErrMsg);
					}

				});
	}

	/**
	 * 照片墙接口
	 * @param my_int_id
	 */
	private void getPictureWall(String my_int_id) {
		// On success the list object is kept and only its contents are replaced, then the redraw
		// is posted to uploadHandler. On error the old wall stays on screen.
		QiNiuFileManageClass qn = new QiNiuFileManageClass(context);
		qn.getUserPictureWall(my_int_id,
				new InterFaceUtilsClass.GetUserPictureWallCallBack() {
					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(context)
								.show(strErrMsg);
					}

					@Override
					public void onSuccess(int iCode,
							List<UserPictureWallClassParam> pictures) {
						userPictureWall.clear();
						userPictureWall.addAll(pictures);
						uploadHandler.sendEmptyMessage(GET_PICTURE_WALL_SUCCESS);// 添加到照片墙
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
