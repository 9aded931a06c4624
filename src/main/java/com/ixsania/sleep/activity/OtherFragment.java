/*
 * Fragment that inflates fragment_other, keeps a reference to its TextView, and stores the host
 * activity handed to onAttach.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsania.sleep.R;

public class OtherFragment extends Fragment{

	private View fragment_info;
	private Activity activity;
	
	TextView tv;
	@Override
	public View onCreateView(LayoutInflater 						inflater,
								ViewGroup 							container,
								Bundle 								savedInstanceState) {
		fragment_info = inflater.inflate(R.layout.fragment_other, null);
		
		initView();
		
		return fragment_info;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	private void initView(){
		// This must run after the inflate in onCreateView, because it searches fragment_info for
		// the view.
		tv = (TextView)fragment_info.findViewById(R.id.tv);
	}

}
