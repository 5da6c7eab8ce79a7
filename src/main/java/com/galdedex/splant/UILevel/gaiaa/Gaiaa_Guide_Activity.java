/*
 * Shows a three-page swipeable introduction with one dot per page marking the current page. The
 * start button on the last page opens Gaiaa_Login_Activity and closes the guide. initViews must
 * run before initDots, because the dot count comes from the page list it builds.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Dimen_Util;

import java.util.ArrayList;
import java.util.List;

public class Gaiaa_Guide_Activity extends Gaiaa_Base_Activity implements
		ViewPager.OnPageChangeListener {

	private ViewPager vp;

	private Gaiaa_Guide_ViewPager_Adapter vpAdapter;

	private List<View> views;

	private Button btn_start;

	// 底部小点图片
	private LinearLayout ll_dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gaiaa_guide_activity);
		ll_dots = (LinearLayout) findViewById(R.id.ll_dots);
		vp = (ViewPager) findViewById(R.id.viewpager);
		initViews();
		initDots();
	}

	/**
	 * 初始化引导页视图
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.gaiaa_guide_00_activity, null));
		views.add(inflater.inflate(R.layout.gaiaa_guide_01_activity, null));
		views.add(inflater.inflate(R.layout.gaiaa_guide_02_activity, null));
		vpAdapter = new Gaiaa_Guide_ViewPager_Adapter(views);
		// The start button lives in the third inflated page (index 2), so it is found through that
		// view rather than through the activity layout.
		btn_start = (Button) views.get(2).findViewById(R.id.btn_start);
		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);
		btn_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i=new Intent(Gaiaa_Guide_Activity.this,Gaiaa_Login_Activity.class);
				startActivity(i);
				Gaiaa_Guide_Activity.this.finish();
			}
		});
	}

	/**
	 * 初始化底部小点
	 */
	private void initDots() {
		// Each dot is a 7dp square with a 15-pixel right margin. Only the first is enabled,
		// matching the pager's starting page, and the enabled state sets the dot's look through
		// its selector background.
		for (int i = 0; i < views.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.system_selector_dot_bg);
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
					System_Dimen_Util.dip2px(this, 7),
					System_Dimen_Util.dip2px(this,7));
			layoutparams.rightMargin = 15;
			imageView.setLayoutParams(layoutparams);
			if (i == 0) {
				imageView.setEnabled(true);
			} else {
				imageView.setEnabled(false);
			}
			ll_dots.addView(imageView);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Exactly one dot stays enabled: selecting page 2 enables the third dot and disables the
		// first two.
		for (int i = 0; i < ll_dots.getChildCount(); i++) {
			ImageView dotImg = (ImageView) ll_dots.getChildAt(i);
			if (position == i) {
				dotImg.setEnabled(true);
			} else {
				dotImg.setEnabled(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
