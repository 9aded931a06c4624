/*
 * Settings screen as a fragment: it inflates the layout, wires each row, switch and dialog to
 * listeners in initView, and restores their saved state from SharedPreferences and PreManager each
 * time it resumes. Switch listeners write changes straight back to preferences and, for sound and
 * vibration, to the chat options. onClick routes every clickable view and dialog button through
 * one switch on the view id. The unread badge is computed the same way in onResume and in
 * unreadCountHandler, so posting a message with what 1 refreshes it. Both dialogs use the activity
 * saved in onAttach as their context, which the fragment lifecycle sets before onCreateView.
 */
package com.ixsania.sleep.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.utils.ContactsUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass.AddFriendFromContectParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.FriendRstClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceAddFriendFromContectCallBack;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Serves as the single click listener for the screen's rows, the exit button, the reminder field
 * and the buttons of both dialogs.
 */
public class SettingFragment extends Fragment implements OnClickListener {

	/**
	 * Root view inflated in onCreateView; initView looks up every child view from it, so it must
	 * be assigned first.
	 */
	private View fragment_setting;
	private Activity activity;
	private EditText remind_time;
	private LinearLayout layout_sound,layout_virble,layout_remindset;
	private LinearLayout layout_about, layout_message;
    private ImageView iv_update_message;

	public TextView messageText;
	private CheckBox check_switch, sound_switch, virble_switch;
	/**
	 * Dialog holding the minute picker np; it is built once in initView and shown again by each
	 * call to showRemindPicker.
	 */
	private MyDialog numberpicker_dialog;
	private NumberPicker np;
	private Button btn_exit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment_setting = inflater.inflate(R.layout.fragment_setting, null);

		initView();

		// The contact dialog is built here but shown only from PhoneBoundResult.
		initContactAccessDialog();

		return fragment_setting;
	}

	private MyDialog contactAccessDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	// 获取通讯录权限dialog
	private void initContactAccessDialog() {
		// Both buttons below route to this fragment's onClick, where agree dismisses the dialog
		// and uploads contacts and disagree only dismisses it.
		contactAccessDialog = new MyDialog(activity,
				0, 0,
				R.layout.dialog_contact_access, 0,
				Gravity.CENTER, 0, 0);

		contactAccessDialog.findViewById(R.id.btn_bound_phone_agree)
				.setOnClickListener(this);
		contactAccessDialog.findViewById(R.id.btn_bound_phone_disagree)
				.setOnClickListener(this);

		((TextView) contactAccessDialog
				.findViewById(R.id.tv_bound_reminder))
				.setText("是否允许香橙访问手机通讯录?");
	}

    /**
     * Refreshes the badge and the exit button label when a message is posted; only what == 1 is
     * handled, and only while the fragment is attached, since getActivity() returns null
     * otherwise.
     */
    public Handler unreadCountHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {

            super.handleMessage(msg);

			if(msg.what == 1 && getActivity() != null)
			{
				// Login state here comes from the chat SDK, whereas onResume reads PreManager's
				// flag; when the SDK reports no login, nothing on screen changes.
				if(EMChat.getInstance().isLoggedIn())
				{
                    btn_exit.setText("注销登录");
                    int badgeCount = PreManager.instance().getMessageCount(getActivity().getApplicationContext());
					int unreadCount = EMChatManager.getInstance().getUnreadMsgsCount();

                    // Takes the larger of the saved message count and the chat unread count, then
                    // adds pending friend requests: saved 3, unread 5 and 2 requests give 7.
                    if(badgeCount < unreadCount)
                        badgeCount = unreadCount;

                    badgeCount = badgeCount + ((MyApplication)getActivity().getApplication()).friendRequestCount;

                    if(badgeCount > 0)
                    {
                        messageText.setVisibility(View.VISIBLE);

                        // Under 10 uses the small red9 background, 10 to 99 uses the wider red99
                        // one, and 100 or more shows the capped text 99+.
                        if(badgeCount < 10)
                        {
                            messageText.setText(badgeCount+"");
                            messageText.setBackgroundResource(R.drawable.set_advices_red9);
                        }
                        else if(badgeCount < 100)
                        {
                            messageText.setBackgroundResource(R.drawable.set_advices_red99);
                            messageText.setText(badgeCount+"");
                        }
                        else
                        {
                            messageText.setText("99+");
                            messageText.setBackgroundResource(R.drawable.set_advices_red99);
                        }
                    }
                    else
                    {
                        messageText.setVisibility(View.GONE);
                    }

				}

			}
        }
    };

    ProgressUtils pb;

	private void initView() {
		layout_sound = (LinearLayout) fragment_setting.findViewById(R.id.message_sound_layout);
		layout_virble = (LinearLayout) fragment_setting.findViewById(R.id.message_virble_layout);
		layout_message = (LinearLayout) fragment_setting.findViewById(R.id.message_layout);
		layout_about = (LinearLayout) fragment_setting.findViewById(R.id.about_layout);

		// Badge view whose visibility, text and background are set both in onResume and in
		// unreadCountHandler.
		messageText = (TextView) fragment_setting.findViewById(R.id.set_message_count_text);
        iv_update_message = (ImageView)fragment_setting.findViewById(R.id.iv_update_message);

		layout_message.setOnClickListener(this);
		layout_about.setOnClickListener(this);

		check_switch = (CheckBox) fragment_setting.findViewById(R.id.check_switch);
		sound_switch = (CheckBox) fragment_setting.findViewById(R.id.sound_switch);
		virble_switch = (CheckBox) fragment_setting.findViewById(R.id.virble_switch);

		
		RelativeLayout rl_reset = (RelativeLayout) fragment_setting
				.findViewById(R.id.rl_reset);
		rl_reset.setOnClickListener(this);

		RelativeLayout rl_alert = (RelativeLayout) fragment_setting
				.findViewById(R.id.rl_alert);
		rl_alert.setOnClickListener(this);

		RelativeLayout rl_grade = (RelativeLayout) fragment_setting
				.findViewById(R.id.rl_grade);
		rl_grade.setOnClickListener(this);

		// One button serves for both login and logout; its label is set in onResume, in the
		// handler and in the logout branch of onClick.
		btn_exit = (Button) fragment_setting.findViewById(R.id.btn_exit);

		btn_exit.setOnClickListener(this);

		layout_remindset = (LinearLayout) fragment_setting
				.findViewById(R.id.layout_remindset);

		remind_time = (EditText) fragment_setting
				.findViewById(R.id.remind_time);
		remind_time.setOnClickListener(this);
		
		numberpicker_dialog = new MyDialog(activity,
    			0, 0,
    			R.layout.dialog_numberpicker, 0,
    			Gravity.CENTER, 0, 0);
		
		// The picker lives in the dialog's own view, not in fragment_setting.
		np = (NumberPicker) numberpicker_dialog.view
				.findViewById(R.id.numberPicker);
		numberpicker_dialog.view.findViewById( R.id.picker_submit ).setOnClickListener( this );
		numberpicker_dialog.view.findViewById( R.id.picker_cacel ).setOnClickListener( this );

		// Saves the reminder on/off flag under isopen in the sleep_settime preferences, the same
		// file and key that onResume reads, and shows the reminder settings row only while the box
		// is checked.
		check_switch.setOnCheckedChangeListener( new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged( CompoundButton buttonView,
					boolean isChecked )
			{
				SharedPreferences sp = getActivity().getApplicationContext()
						.getSharedPreferences(
								"sleep_settime",
								Context.MODE_APPEND );
				SharedPreferences.Editor edt = sp.edit();
				if ( isChecked )
				{
					edt.putBoolean( "isopen", true );
					layout_remindset.setVisibility( View.VISIBLE );
				}

				else
				{
					edt.putBoolean( "isopen", false );
					layout_remindset.setVisibility( View.GONE );
				}
				// commit writes synchronously, so the flag is stored before the listener returns.
				edt.commit();
			}

		} );

        sound_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Sound changes apply only while logged in; otherwise the user is sent to
                // LoginActivity, and neither the chat option nor the saved value is written.
                if(PreManager.instance().getIsLogin(getActivity().getApplicationContext())) {
                    if (isChecked) {
                        EMChatManager.getInstance().getChatOptions().setNoticeBySound(true);
                        PreManager.instance().saveSoundSwitch(getActivity().getApplicationContext(), true);
                    } else {
                        EMChatManager.getInstance().getChatOptions().setNoticeBySound(false);
                        PreManager.instance().saveSoundSwitch(getActivity().getApplicationContext(), false);
                    }
                }
                else{
                    Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
                    // Started from the host activity with request code 1111, so any result is
                    // delivered to that activity's onActivityResult.
                    activity.startActivityForResult(loginIntent,1111);
                }
            }
        });
        // Same flow as the sound switch, applied to vibration; here the login screen is opened
        // without asking for a result.
        virble_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {



                if(PreManager.instance().getIsLogin(getActivity().getApplicationContext())) {
                    if (isChecked) {
                        EMChatManager.getInstance().getChatOptions().setNoticedByVibrate(true);
                        PreManager.instance().saveVirbleSwitch(getActivity().getApplicationContext(), true);
                    } else {
                        EMChatManager.getInstance().getChatOptions().setNoticedByVibrate(false);
                        PreManager.instance().saveVirbleSwitch(getActivity().getApplicationContext(), false);
                    }
                }
                else {
                    Intent loginIntent = new Intent(getActivity(),LoginActivity.class);
                    getActivity().startActivity(loginIntent);
                }

            }
        });

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showRemindPicker() {

		// Limits the picker to 0 through 60 minutes before showing it; the chosen value is read
		// back in the picker_submit branch of onClick.
		np.setMaxValue(60);
		np.setMinValue(0);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		
		numberpicker_dialog.show();

		

	}

	@Override
	public void onResume() {
		super.onResume();
        // Hidden first and shown again at the end only if PreManager reports an update, so a stale
        // marker never persists.
        iv_update_message.setVisibility(View.INVISIBLE);
		SharedPreferences sp = getActivity().getApplicationContext()
				.getSharedPreferences( "sleep_settime",
						Context.MODE_APPEND );
		// The time is stored in milliseconds, defaulting to SleepInfo.NOTIFICATION_SPACE; dividing
		// by MINUTE_IN_MILLIS shows whole minutes, so 900000 ms displays as 15.
		long time = sp.getLong( SleepInfo.NOTIFICATION_TIME,
				SleepInfo.NOTIFICATION_SPACE );
		remind_time.setText( time / DateUtils.MINUTE_IN_MILLIS + "" );

		boolean isopen = sp.getBoolean( "isopen", false );
		// setChecked runs the box's listener only when the state actually changes; that run also
		// sets the reminder row's visibility and rewrites the flag.
		if ( isopen )
		{
			check_switch.setChecked( true );
		}

		else
		{
			check_switch.setChecked( false );
		}

        // The sound and vibration boxes mirror PreManager's saved values; if a restore here
        // changes a box while logged out, its listener opens the login screen.
        if(PreManager.instance().getSoundSwitch( getActivity().getApplicationContext()))
            sound_switch.setChecked( true );
        else
            sound_switch.setChecked( false );

        if(PreManager.instance().getVirbleSwitch( getActivity().getApplicationContext()))
            virble_switch.setChecked( true );
        else
            virble_switch.setChecked( false );

		// As in the handler, this badge counts the saved count or, if more, the chat unread
		// messages, plus friend requests.
		if(PreManager.instance().getIsLogin(activity)){
			System.out.println("login_msg:"+PreManager.instance().getIsLogin(activity));
            btn_exit.setText("注销登录");
            int badgeCount = PreManager.instance().getMessageCount(getActivity().getApplicationContext());
            int unreadCount =EMChatManager.getInstance().getUnreadMsgsCount();

            if(badgeCount < unreadCount)
                badgeCount = unreadCount;

            badgeCount = badgeCount + ((MyApplication)getActivity().getApplication()).friendRequestCount;
            if(badgeCount > 0)
            {
                messageText.setVisibility(View.VISIBLE);

                if(badgeCount < 10)
                {
                    messageText.setText(badgeCount+"");
                    messageText.setBackgroundResource(R.drawable.set_advices_red9);
                }
                else if(badgeCount < 100)
                {
                    messageText.setText(badgeCount+"");
                    messageText.setBackgroundResource(R.drawable.set_advices_red99);
                }
                else
                {
                    messageText.setText("99+");
                    messageText.setBackgroundResource(R.drawable.set_advices_red99);
                }
            }
            else
            {
                messageText.setVisibility(View.GONE);
            }

		}else{
			// When logged out, the badge is hidden regardless of any saved count.
			btn_exit.setText("去登录");
			messageText.setVisibility(View.GONE);
		}

        if(PreManager.instance().getIsUpdateVersion(activity))
        {
           iv_update_message.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onClick(View v) {
		
		// Cases that break fall through to the end and start intent if one was set; cases that
		// return handle everything themselves.
		Intent intent = null;
		
		switch (v.getId()) {
		case R.id.rl_reset:
			intent = new Intent( activity, GenderInfoActivity.class );
			
			break;
		case R.id.rl_alert:
			intent = new Intent( activity, SetTimeActivity.class );
			intent.putExtra("setagain", true);
			break;
		case R.id.remind_time:
			showRemindPicker();
			break;
		case R.id.rl_grade:
		{


            // Checks five market package names in order through SleepUtils.isAvilible and stops at
            // the first one found installed.
            boolean isInstallMarket = false;
            if(!isInstallMarket)
                isInstallMarket = SleepUtils.isAvilible(activity, "com.qihoo.appstore");
            if(!isInstallMarket)
                isInstallMarket = SleepUtils.isAvilible(activity, "com.lenovo.leos.appstore");
            if(!isInstallMarket)
                isInstallMarket = SleepUtils.isAvilible(activity, "com.juying.androidmarket");
            if(!isInstallMarket)
                isInstallMarket = SleepUtils.isAvilible(activity, "com.wandoujia.phoenix2");
            if(!isInstallMarket)
                isInstallMarket = SleepUtils.isAvilible(activity, "com.baidu.appsearch");


            if(isInstallMarket)
            {
                // A market details URI for this app's own package, opened by whichever installed
                // market handles it.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                if(uri != null)
                {
                    intent = new  Intent(Intent.ACTION_VIEW, uri);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    if(intent != null)
                    {
                        try{
                            PackageManager pManager = activity.getPackageManager();
                            // Confirms that some activity resolves the intent before starting it,
                            // so an unresolvable URI shows a toast instead of reaching
                            // startActivity.
                            List<ResolveInfo> appList = pManager.queryIntentActivities(intent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                            if(appList != null && appList.size() > 0)
                            {

                                startActivity(intent);
                            }
                            else
                            {

                                ToastManager.getInstance(activity).show("未安装市场应用");

                            }
                        }
                        catch (Exception e)
                        {
                            // If the query or the launch throws, this falls back to opening the
                            // app's web page in a browser.
                            e.printStackTrace();

                            String sourceURL = "http://www.sleepapp.example:8095";
                            uri = Uri.parse(sourceURL);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it);
                        }


                    }
                }
                else
                {
                    String sourceURL = "http://www.sleepapp.example:8095";
                    uri = Uri.parse(sourceURL);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }

            }
            else
            {
                // No market from the list is installed, so only a toast is shown.
                ToastManager.getInstance(activity).show("未安装市场应用");
            }

		}
			
			// Returns rather than breaks because intent may already have been started above;
			// breaking would start it a second time at the end of onClick.
			return;
		case R.id.btn_exit:
			if(!PreManager.instance().getIsLogin(activity))
				startActivity(new Intent(activity, LoginActivity.class));
			else
			{
				// Logging out clears the login flag and user id, resets the platform-bound value,
				// hides the badge and relabels the button before logging out of chat.
				PreManager.instance().saveIsLogin(activity, false);
				
				PreManager.instance().saveUserId(activity, "");
				
				PreManager.instance().savePlatformBoundMsg(activity,
						"0000");
				messageText.setVisibility(View.GONE);
				btn_exit.setText("去登录");
				Toast.makeText( activity, "注销成功", Toast.LENGTH_SHORT )
				.show();
				EMChatManager.getInstance().logout();
			}
			return;
		case R.id.btn_bound_phone_agree:
			contactAccessDialog.dismiss();
			ArrayList<String> numbers = ContactsUtils
							.getContactsPhoneNumber(activity);
			// A null list skips the upload, but an empty list is still uploaded with a count of 0.
			if ( numbers != null  )
			{
					uploadContactNumber(
							PreManager.instance().getUserId(activity),
							numbers.size(), numbers);
					return;
			}
			return;
		case R.id.btn_bound_phone_disagree:
			contactAccessDialog.dismiss();
			return;
		case R.id.picker_cacel:
			numberpicker_dialog.dismiss();
			return;
		case R.id.picker_submit:
		{
			int timeNumber = np.getValue();
			remind_time.setText(timeNumber + "");
			numberpicker_dialog.dismiss();
			SharedPreferences sp = getActivity().getApplicationContext()
					.getSharedPreferences(
							"sleep_settime",
							Context.MODE_APPEND );
			SharedPreferences.Editor edt = sp.edit();
			// Converts minutes to the milliseconds that onResume divides back, so 30 becomes
			// 1800000; int arithmetic suffices because the picker stops at 60 (3600000 ms).
			edt.putLong( SleepInfo.NOTIFICATION_TIME, timeNumber * 60 * 1000 );
			edt.commit();
			
			return;
		}
		case R.id.message_layout:
		{

            if(PreManager.instance().getIsLogin(getActivity().getApplicationContext()))
			{
				Intent messageIntent = new Intent(getActivity(),MessageActivity.class);
				getActivity().startActivity(messageIntent);
			}
			else
			{
				Intent loginIntent = new Intent(getActivity() ,LoginActivity.class);
				getActivity().startActivity(loginIntent);
			}

			// intent is still null here, so the shared start at the end does nothing.
			break;
		}
		case R.id.about_layout:
		{
			Intent aboutIntent = new Intent(getActivity() ,AboutActivity.class);
			getActivity().startActivity(aboutIntent);
			break;
		}
		}
		
		
		
		if ( intent != null )
				startActivity( intent );
	}

	/**
	 * Shows the contact access dialog once after a successful registration, then clears that flag
	 * so later calls leave the dialog hidden.
	 */
	public void PhoneBoundResult( String boundMsg ) throws ParseException
	{

        if (PreManager.instance().getIsRegisterSuccess(activity) ) {
            contactAccessDialog.show();
            PreManager.instance().saveIsRegisterSuccess(activity, false);
        }
	}

	// 上传通讯录号码
	private void uploadContactNumber( String int_id, int num,
			ArrayList<String> contactsNumber )
	{
		 // Kept local and final so the callback below can dismiss it; onSuccess and onError both
		 // dismiss it before showing their toast.
		 final ProgressUtils pb = new ProgressUtils( activity );
		 pb.setMessage("处理中");
		 pb.show();
		 AddFriendFromContectParamClass addFriendFromContectParamClass = new AddFriendFromContectParamClass();
		 // The contact count is sent as a string, together with the number list and the caller's
		 // user id.
		 addFriendFromContectParamClass.friend_num = String.valueOf(num);
		 addFriendFromContectParamClass.friendacc_x = contactsNumber;
		 addFriendFromContectParamClass.my_int_id = int_id;
		 UserManagerProcClass userManager = new UserManagerProcClass(activity);
	     userManager.AddFriendFromContect(addFriendFromContectParamClass,new InterfaceAddFriendFromContectCallBack() {
	            @Override
	            public void onSuccess(int iCode, FriendRstClass friendResult) {
	                if( pb != null ){
	                	pb.dismiss();
	                }
	                
                     ToastManager.getInstance(activity).show("上传通讯录好友成功");
	                
	            }
	            @Override
	            public void onError(int icode, String strErrMsg) {
	            	if( pb != null ){
	                	pb.dismiss();
	                }
	            	// Shows the error text passed to the callback exactly as given.
	            	ToastManager.getInstance(activity).show(strErrMsg);
	            }
	        });
	}
}
