/*
 * Lets the user choose an age on a RulerView, mirrors the chosen value live in tv_birth, and saves
 * it through PreManager when the button is pressed. With only a "gender" extra, the screen is a
 * step in a sequence and the button moves on to ProfessionActivity. With a "gender_update" extra,
 * the screen edits an existing profile: it submits the change, broadcasts a user-change action and
 * closes.
 */
package com.ixsania.sleep.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.RulerView;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;

public class BirthInfoActivity extends BaseActivity implements android.view.View.OnClickListener {
	private ImageView iv_figure;
	private TextView tv_birth;
	private RulerView mRuler;
	private Button btn_next;
	private String gender = "";
	private String gender_update = "";
    private boolean isUpdateAge = false;
	
	private Context context;
	private ProgressUtils progressUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_birth);

		context = this;
		initView();

		mRuler.setValueChangeListener(new RulerView.OnValueChangeListener() {

            @Override
            public void onValueChange(int value) {

                tv_birth.setText(value + "");

            }
        });
		// Fills in the label once at start-up, because the listener fires only when the ruler
		// value changes.
		tv_birth.setText(mRuler.getValue() +"");
	}




	private void initView() {
		iv_figure = (ImageView) findViewById(R.id.iv_figure);
		tv_birth = (TextView) findViewById(R.id.tv_birth);
		mRuler = (RulerView) findViewById(R.id.ruler);
		btn_next = (Button) findViewById(R.id.btn_next);

		btn_next.setOnClickListener(this);
		
		// Either extra may be absent, and TextUtils.isEmpty treats null as empty, so a missing
		// extra leaves the figure unchanged. Any value other than "male" or "female" also leaves
		// it unchanged.
		gender = getIntent().getStringExtra("gender");
		gender_update = getIntent().getStringExtra("gender_update");
		if(!TextUtils.isEmpty(gender)){
			if(gender.equals("male")){
				iv_figure.setBackgroundResource(R.drawable.figure_male);
			}else if(gender.equals("female")){
				iv_figure.setBackgroundResource(R.drawable.figure_female);
			}
		}

        // This check runs after the "gender" check, so when both extras are present the "01"/"02"
        // code decides the figure. It also switches the screen into update mode.
        if(!TextUtils.isEmpty(gender_update)) {
            if (gender_update.equals("01")){
                iv_figure.setBackgroundResource(R.drawable.figure_male);
            } else if (gender_update.equals("02")) {
                iv_figure.setBackgroundResource(R.drawable.figure_female);
            }
            btn_next.setText("确定");
            isUpdateAge = true;
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:

			// Saves the age and the update flag before branching, so both the update path and the
			// next-step path store the chosen value.
			PreManager.instance().saveUserAge(context, tv_birth.getText().toString());
			PreManager.instance().saveUpdateUserInfoState(context, "1");

            if (isUpdateAge) {
                progressUtils = new ProgressUtils(context);
                progressUtils.setMessage("正在提交");
                progressUtils.show();
                // 更新个人信息
                updateInfoState();


                // Keeps the progress dialog on screen for 200 ms before dismissing it, showing the
                // success toast, broadcasting the change and closing the screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressUtils != null) {
                            progressUtils.dismiss();
                        }
                        updateInfoState();
                        ToastManager.getInstance(BirthInfoActivity.this).show("更新成功");
                        Intent intent = new Intent();
                        intent.setAction("com.xiangcheng.user.USER_MESSAGE_CHANGE");
                        sendBroadcast(intent);

                        BirthInfoActivity.this.finish();
                    }
                }, 200);
            } else {
                // Moves to the next step without finishing this activity, so pressing back returns
                // here.
                Intent intent = new Intent(this,
                        ProfessionActivity.class);
                startActivity(intent);
            }

			
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the screen without saving the ruler value.
	 */
	public void back(View v) {
		finish();
	}
}
