/*
 * Shows a full-screen, swipeable gallery of image URLs passed in as a serialized
 * PictureSelectInfo, starting at the tapped picture. onCreate reads the extra and hands the shared
 * urls list to an inner PagerAdapter, which builds one ImageView per page and loads its image.
 * Tapping any page closes the activity.
 */
package com.ixsania.sleep.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.samplewww.HostJsScope;
import com.ixsania.sleep.utils.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * 照片墙大图浏览：从个人主页网页点击照片进入，左右滑动查看，点击图片返回
 */
public class PictureWallPagerActivity extends BaseActivity {

	/**
	 * Starts empty, so the pager shows zero pages when the intent carries no info.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_pager);

		HostJsScope.PictureSelectInfo info = (HostJsScope.PictureSelectInfo) getIntent()
				.getSerializableExtra("picture_wall_info");
		int index = 0;
		if (info != null) {
			urls = info.urls;
			index = info.index;
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PicturePagerAdapter());
		// Ignores a stale or negative index. For example, index 5 with 3 urls leaves the pager on
		// page 0.
		if (index >= 0 && index < urls.size()) {
			viewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onClick(View v) {
		// Every page's ImageView uses the activity as its click listener, so any tap on a picture
		// ends here.
		super.onClick(v);
		finish();
	}

	class PicturePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(PictureWallPagerActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnClickListener(PictureWallPagerActivity.this);
			ImageLoaderUtils.getInstance().displayImage(urls.get(position), iv,
					ImageLoaderUtils.getOpthion());
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are not cached. Swiping back calls instantiateItem again and requests the
			// image again.
			container.removeView((View) object);
		}
	}
}
