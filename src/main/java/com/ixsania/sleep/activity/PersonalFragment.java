/*
 * Profile tab. On every resume it reads login state and stored values from PreManager to show
 * either the avatar and nickname or a login button, an update marker, and a badge with the stored
 * received count. It also routes taps on its rows and buttons to the matching screens. Most
 * destinations need login, and when logged out those taps open LoginActivity instead, while the
 * order-audio and setting rows open either way. The host activity, set in onAttach, serves as
 * context for every preference read and screen launch.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.alar.ExclusiveActivity;
import com.ixsania.sleep.activity.alar.OrderAudioActivity;
import com.ixsania.sleep.activity.alar.PublishAudioActivity;
import com.ixsania.sleep.activity.alar.RecordActivity;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.PreManager;

public class PersonalFragment extends Fragment implements View.OnClickListener{

	private View fragment_personal;
	private Activity activity;
	private Button takePhotoBn;
	private Uri g_imageUri;
	private String g_filename;
	private TextView tv_personal_nickname;
	private Button btn_personal_login;
	private ImageButton btn_personal_camear;
	private CircleImageView user_icon;
	private ImageView iv_update_message;
	private TextView operatorCount;
	private ImageButton btn_message;
	TextView tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment_personal = inflater
				.inflate(R.layout.fragment_personal, null);
		initView();
		return fragment_personal;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume rather than once at creation, so returning from login or
		// profile editing shows the current state.
		updateLoginInfo();
		
		if (PreManager.instance().getIsUpdateVersion(activity)) {
			iv_update_message.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift
			// when it toggles.
			iv_update_message.setVisibility(View.INVISIBLE);
		}
		
		if (PreManager.instance().getIsLogin(activity)) {
			// Badge text and background by count: 5 gives "5" on the small background, 10 gives
			// "10" on the wide one, and 100 or more gives "99+".
			int messageCount = PreManager.instance().getOperatorReceiverCount(
					activity);
			if (messageCount > 0) {
				if (messageCount < 10) {
					operatorCount.setText(String.valueOf(messageCount));
					operatorCount.setBackgroundResource(R.drawable.set_advices_red9);
				} else if (messageCount >= 10 && messageCount < 100) {
					operatorCount.setText(String.valueOf(messageCount));
					operatorCount
							.setBackgroundResource(R.drawable.set_advices_red99);
				} else {
					operatorCount.setText("99+");
					operatorCount
							.setBackgroundResource(R.drawable.set_advices_red99);
				}
				operatorCount.setVisibility(View.VISIBLE);
			} else {
				operatorCount.setVisibility(View.INVISIBLE);
			}
		} else {
			// When logged out the badge is hidden whatever count is stored.
			operatorCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Switches the header between the logged-in view (avatar from the stored profile URL,
	 * nickname, camera and message buttons) and the logged-out view (default avatar and login
	 * button only).
	 */
	private void updateLoginInfo() {
		if (PreManager.instance().getIsLogin(activity)) {
			ImageLoaderUtils.getInstance().displayImage(
					PreManager.instance().getUserProfileUrl(activity),
					PreManager.instance().getUserProfileKey(activity),
					user_icon, ImageLoaderUtils.getOpthion());
			tv_personal_nickname.setText(PreManager.instance().getUserNickname(
					activity));
			btn_personal_camear.setVisibility(View.VISIBLE);
			btn_personal_login.setVisibility(View.INVISIBLE);
			tv_personal_nickname.setVisibility(View.VISIBLE);
			btn_message.setVisibility(View.VISIBLE);
		} else {
			user_icon.setImageResource(R.drawable.not_login_head_portraitb);
			tv_personal_nickname.setText("");
			tv_personal_nickname.setVisibility(View.INVISIBLE);
			btn_personal_camear.setVisibility(View.INVISIBLE);
			btn_personal_login.setVisibility(View.VISIBLE);
			btn_message.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * These lifecycle overrides only delegate to super and add no behaviour.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Looks up every view once and makes this fragment the click listener for all tappable items,
	 * so onClick handles each id.
	 */
	private void initView() {
		operatorCount = (TextView) fragment_personal.findViewById(R.id.tv_operator_count);
		iv_update_message = (ImageView) fragment_personal
				.findViewById(R.id.iv_update_message);
		user_icon = (CircleImageView) fragment_personal
				.findViewById(R.id.user_icon);
		user_icon
				.setOnClickListener(this);
		// Drawable alpha runs 0 to 255, so 26 leaves the title background at about 10% opacity;
		// the nickname background below gets the same value.
		fragment_personal.findViewById(R.id.layout_personal_title).getBackground().setAlpha(26);

		tv_personal_nickname = (TextView) fragment_personal
				.findViewById(R.id.tv_personal_nickname);
		tv_personal_nickname.getBackground().setAlpha(26);
		btn_personal_login = (Button) fragment_personal
				.findViewById(R.id.btn_personal_login);
		btn_personal_camear = (ImageButton) fragment_personal
				.findViewById(R.id.btn_personal_camear);
		btn_personal_camear.setOnClickListener(this);
		btn_personal_login.setOnClickListener(this);
		fragment_personal.findViewById(R.id.layout_my_orderaudio)
				.setOnClickListener(this);
		fragment_personal.findViewById(R.id.layout_my_publishaudio)
				.setOnClickListener(this);
		fragment_personal.findViewById(R.id.layout_exclusive_audio)
		.setOnClickListener(this);
		fragment_personal.findViewById(R.id.layout_setting)
		.setOnClickListener(this);
		fragment_personal.findViewById(R.id.btn_audio_record).setOnClickListener(this);
		btn_message = (ImageButton) fragment_personal
				.findViewById(R.id.btn_message);
		btn_message.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Cases that set intent are started once after the switch; the login button starts its
		// screen directly and leaves intent null, so nothing starts twice.
		Intent intent = null;
		switch (v.getId()) {
		// The camera button and the avatar share one handler, which opens the user's own home page
		// with their own id as the target.
		case R.id.btn_personal_camear:
		case R.id.user_icon:
			if (PreManager.instance().getIsLogin(activity)) {
				intent = new Intent(activity, HomePageActivity.class);
				intent.putExtra("target_int_id", PreManager.instance()
						.getUserId(activity));
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		case R.id.btn_personal_login:
			startActivity(new Intent(activity, LoginActivity.class));
			break;
		case R.id.layout_my_orderaudio:
			intent = new Intent(activity, OrderAudioActivity.class);
			break;
		case R.id.layout_my_publishaudio:
			if (PreManager.instance().getIsLogin(activity)) {
				intent = new Intent(activity, PublishAudioActivity.class);
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		case R.id.layout_setting:
			intent = new Intent(activity, SettingActivity.class);
			break;
		case R.id.btn_message:
			if (PreManager.instance().getIsLogin(activity)) {
				intent = new Intent(activity, UpdateUserMessageActivity.class);
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		case R.id.layout_exclusive_audio:
			if (PreManager.instance().getIsLogin(activity)) {
				intent = new Intent(activity, ExclusiveActivity.class);
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		case R.id.btn_audio_record:
			if (PreManager.instance().getIsLogin(activity)) {
				intent = new Intent(activity, RecordActivity.class);
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
}
