/*
 * First screen of pillow binding, driven by the argument bundle read in onCreate: "screenWidth"
 * sizes the header and "isbind" picks the mode. When unbound, a tip and a menu show, and tapping
 * the first row replaces the content container with BindPillowStep2, forwarding the same bundle.
 * When bound, a battery ring and a details list show; the details list's third row switches the
 * same ListView to a recovery menu, whose third row switches it back. Every mode swaps both the
 * adapter and the click listener of the single shared ListView.
 */
package com.ixsania.sleep.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.widget.MyRoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定设备第一步
 */
public class BindPillowStep1 extends Fragment implements OnItemClickListener {

	/**
	 * Shared by all three menus; whichever menu was set up last owns both its adapter and its item
	 * click listener.
	 */
	private ListView mListView;
	private LinearLayout tip1; //未绑定提示
	private RelativeLayout tip2; //详细信息
	private Bundle bundle;
	private FragmentManager fm;
	/**
	 * Used both as the fragment tag and as the back-stack entry name for step 2.
	 */
	private final String bindStep2 = "step2";
	private MyRoundProgressBar bar; //电量进度条
	private TextView tvBarProgress; //进度条百分比
	private ImageView iconBar; //进度条前的图片

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once and reused by onViewCreated; a null arguments bundle would throw there.
		bundle = getArguments();
		fm = getFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bind_step1, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RelativeLayout header = (RelativeLayout) view
				.findViewById(R.id.bind_pillow_above);
		// Integer math multiplies before dividing: a screenWidth of 1080 gives 2160 / 3 = 720
		// pixels of header height.
		header.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, bundle.getInt("screenWidth")*2/3));
		mListView = (ListView) view.findViewById(R.id.bind_pillow_listview);
		tip1 = (LinearLayout) view.findViewById(R.id.bind_pillow_power_tip1);
		tip2 = (RelativeLayout) view.findViewById(R.id.bind_pillow_power_tip2);
		bar = (MyRoundProgressBar) view.findViewById(R.id.bind_pillow_power_progress);
		tvBarProgress = (TextView) view.findViewById(R.id.bind_pillow_power_tv);
		iconBar = (ImageView) view.findViewById(R.id.bind_pillow_power_icon);
		// A missing "isbind" key reads as false, so the unbound menu is shown.
		if (!bundle.getBoolean("isbind")) {
			tip1.setVisibility(View.VISIBLE);
			tip2.setVisibility(View.GONE);
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			final String[] tags = getResources().getStringArray(
					R.array.no_bind_pillow);
			for (int i = 0; i < tags.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("tag", tags[i]);
				// SimpleAdapter binds an Integer value to an ImageView as a drawable resource id,
				// so every row shows the same arrow.
				map.put("icon", R.drawable.next);
				data.add(map);
			}
			SimpleAdapter adapter = new SimpleAdapter(
					getActivity(),
					data,
					R.layout.bind_pillow_menu_item,
					new String[] { "tag", "icon" },
					new int[] { R.id.bind_pillow_menu_key,
							R.id.bind_pillow_menu_icon });
			mListView.setAdapter(adapter);
			// Routes clicks to this fragment's onItemClick, which is only used for the unbound
			// menu.
			mListView.setOnItemClickListener(this);
		} else {
			showBoundDevice();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the first row acts; any other position is ignored.
		switch (position) {
		case 0:
			FragmentTransaction ft = fm.beginTransaction();
			BindPillowStep2 step2 = new BindPillowStep2();
			step2.setArguments(bundle);
			// Adding to the back stack lets Back return to this step instead of leaving the
			// screen.
			ft.replace(R.id.bind_pillow_content, step2, bindStep2);
			ft.addToBackStack(bindStep2);
			ft.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * 电量条，根据电量设置进度条的各种状态
	 * @param progress 当前电量
	 */
	private void initProgressBar(int progress){
		// The ring settings are reapplied on every call, so repeated calls are harmless.
		bar.setMax(100);
		bar.setRoundWidth(12);
		bar.setProgress(progress);
		bar.setRoundColor(0xFFD3D3D3);
		bar.setTextSize(40);
		bar.setTextColor(0xFF666666);
		// Four bands each pick a ring color and a matching icon: 80 and up, 50 to 79, 30 to 49,
		// and anything lower, including negative values; for example, 65 takes the second band and
		// 30 the third.
		if (progress >= 80) {
			bar.setRoundProgressColor(0xFFB3D465);
			iconBar.setImageResource(R.drawable.power_green);
		} else if (progress < 80 && progress >= 50) {
			bar.setRoundProgressColor(0xFFFACD89);
			iconBar.setImageResource(R.drawable.power_orange);
		} else if (progress < 50 && progress >= 30) {
			bar.setRoundProgressColor(0xFFF4E281);
			iconBar.setImageResource(R.drawable.power_yellow);
		} else {
			bar.setRoundProgressColor(0xFFF29C9F);
			iconBar.setImageResource(R.drawable.power_red);
		}
		// Shows the raw value with a percent sign, e.g. "30%".
		tvBarProgress.setText(progress + "%");
	}
	
	/**
	 * 恢复设备操作
	 */
	private void recoverDevice(){
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		final String[] tags = getResources().getStringArray(
				R.array.recover_pillow);
		for (int i = 0; i < tags.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tag", tags[i]);
			map.put("icon", R.drawable.next);
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(
				getActivity(),
				data,
				R.layout.bind_pillow_menu_item,
				new String[] { "tag", "icon", "value" },
				new int[] { R.id.bind_pillow_menu_key,
						R.id.bind_pillow_menu_icon, R.id.bind_pillow_menu_value });
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the third row changes the view; the first two just show a toast.
				switch (position) {
				case 0:
					ToastManager.getInstance(getActivity()).show("强制恢复");
					break;
				case 1:
					ToastManager.getInstance(getActivity()).show("恢复出厂设置");
					break;
				case 2:
					// Rebuilds the details list and installs its own listener, replacing this one.
					showBoundDevice();
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 电量与详细信息的列表设置
	 */
	private void showBoundDevice(){
		tip1.setVisibility(View.GONE);
		tip2.setVisibility(View.VISIBLE);
		// The battery level is fixed at 30, which falls in the third band of initProgressBar.
		initProgressBar(30);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		final String[] tags = getResources().getStringArray(
				R.array.bind_pillow);
		for (int i = 0; i < tags.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tag", tags[i]);
			// Rows 0 and 3 get text values, rows 1 and 2 get arrow icons, and any later rows get
			// only their label.
			if (i == 0) {
				map.put("value", "CX0079527");
			}
			if (i == 1 || i == 2) {
				map.put("icon", R.drawable.next);
			}
			if (i == 3) {
				map.put("value", "1.0.6.23");
			}
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(
				getActivity(),
				data,
				R.layout.bind_pillow_menu_item,
				new String[] { "tag", "icon", "value" },
				new int[] { R.id.bind_pillow_menu_key,
						R.id.bind_pillow_menu_icon, R.id.bind_pillow_menu_value });
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				// Only row 2, one of the rows with an arrow, opens the recovery menu.
				case 2:
					recoverDevice();
					break;
				default:
					break;
				}
			}
		});
	}

}
