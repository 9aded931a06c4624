/*
 * Shows twelve profession icons in a grid. A tap stores the chosen profession and marks the user
 * info as changed. When launched with the extra isUpdateOccupation set to true, it works as an
 * edit screen: it shows progress for 200 ms, reports success, broadcasts a user-message-change
 * action and closes. Otherwise it continues the setup flow by opening SetTimeActivity.
 */
package com.ixsania.sleep.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;

/**
 * 职业选择界面
 */
public class ProfessionActivity extends BaseActivity {

    //是否修改职业，默认为：否
    private boolean isUpdateOccupation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profession);

        GridView gv_profession = (GridView) findViewById(R.id.gv_profession);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra or a null intent leaves the default false, which gives the
            // setup-flow behaviour.
            isUpdateOccupation = intent.getBooleanExtra("isUpdateOccupation", false);
        }
        gv_profession.setAdapter(new GridViewAdapter());
    }

    // 点击返回
    public void back(View view) {
        finish();
    }


    // 定义的内部类  继承BaseAdapter
    class GridViewAdapter extends BaseAdapter {
        // 创建数组professionImgIds  设置各图标id
        int[] professionImgIds = new int[]{R.drawable.profession_it, R.drawable.profession_financial, R.drawable.profession_personnel, R.drawable.profession_education, R.drawable.profession_market, R.drawable.profession_building, R.drawable.profession_culture, R.drawable.profession_logistics, R.drawable.profession_manufacture, R.drawable.profession_medical_treatment, R.drawable.profession_serve, R.drawable.profession_other};

        @Override
        // 获取总数
        public int getCount() {
            // One cell per icon. The order of the array fixes each icon's position, and so the
            // profession code it saves.
            return professionImgIds.length;
        }

        /**
         * No item objects or ids are given; the grid is used only for its views and for
         * position-based clicks.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A fresh click listener is set on every call, so a recycled cell always saves the code
         * for its current position, not the one it was first built for.
         */
        @Override
        // GridView视图构建
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 判断convertView是否已有
            if (convertView == null) {
                // gv_item
                convertView = View.inflate(ProfessionActivity.this, R.layout.gv_item, null);
            }
            // 获取gv_item_icon节点
            ImageView iv = (ImageView) convertView.findViewById(R.id.gv_item_icon);
            // 获取position项的图片id并设置
            iv.setImageResource(professionImgIds[position]);
            // iv设置监听事件
            iv.setOnClickListener(new View.OnClickListener() {
                private ProgressUtils progressUtils;

                @Override
                public void onClick(View v) {
                    // The profession code is 200000001 plus the position: the first icon saves
                    // 200000001 and the twelfth saves 200000012.
                    PreManager.instance().saveUserProfession(ProfessionActivity.this, 200000001 + position);
                    PreManager.instance().saveUpdateUserInfoState(ProfessionActivity.this, "1");
                    updateInfoState();
                    if (isUpdateOccupation) {
                        progressUtils = new ProgressUtils(ProfessionActivity.this);
                        progressUtils.setMessage("正在提交");
                        progressUtils.show();
                        // The dialog is closed after a fixed 200 ms, not on any callback. The
                        // success toast, the broadcast and finish then follow in that order.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progressUtils != null) {
                                    progressUtils.dismiss();

                                }
                                updateInfoState();
                                ToastManager.getInstance(ProfessionActivity.this).show("更新成功");
                                Intent intent = new Intent();
                                intent.setAction("com.xiangcheng.user.USER_MESSAGE_CHANGE");
                                sendBroadcast(intent);
                                finish();
                            }
                        }, 200);
                    } else {
                        // Setup flow: this screen is not finished, so it stays below
                        // SetTimeActivity on the back stack.
                        startActivity(new Intent(ProfessionActivity.this, SetTimeActivity.class));
                    }

                }
            });
            return convertView;
        }

    }

}
