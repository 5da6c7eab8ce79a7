/*
 * Lets the user pick one integer between a minimum and maximum passed in the launching intent, and
 * hands the choice back as an activity result. The value is held in curValue and kept in step
 * three ways: the minus and plus buttons change it by one, the seek bar sets it by position, and a
 * text view shows it. The enter button returns TypeId, TagId and CurValue with RESULT_OK. The
 * cancel area finishes without setting a result.
 */
package com.galdedex.splant.UILevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.galdedex.splant.R;

public class System_Selector_Activity extends Activity implements OnClickListener {

	private TextView curValueTv, selectionRangeTv;
	private ImageButton reduceBtn, addBtn;
	private SeekBar progresss;
	/**
	 * curValue is the value shown and returned; minValue defaults to 1, and typeId and tagId are
	 * echoed back unchanged on enter.
	 */
	private int curValue, minValue, tagId, typeId;
	private Class cls;
	private Button enterBtn;
	private FrameLayout fl_cancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_selector);

		enterBtn = (Button) findViewById(R.id.enterBtn);
		progresss = (SeekBar) findViewById(R.id.progresss);

		curValueTv = (TextView) findViewById(R.id.curValueTv);
		selectionRangeTv = (TextView) findViewById(R.id.selectionRangeTv);

		reduceBtn = (ImageButton) findViewById(R.id.reduceBtn);
		addBtn = (ImageButton) findViewById(R.id.addBtn);

		fl_cancel = (FrameLayout) findViewById(R.id.fl_cancel);

		Intent intent = getIntent();
		cls = intent.getClass();

		typeId = intent.getIntExtra("TypeId", 0);
		tagId = intent.getIntExtra("TagId", 0);

		curValue = intent.getIntExtra("CurValue", 0);
		minValue = intent.getIntExtra("MinValue", 1);

		// Example with the defaults min 1, max 100 and a CurValue extra of 50: the seek bar gets
		// max 99 and progress 49.
		final int maxValue = intent.getIntExtra("MaxValue", 100);
		selectionRangeTv.setText("Area：" + String.valueOf(minValue) + "-"
				+ String.valueOf(maxValue));

		// The seek bar runs from 0, so its progress is offset by minValue
		progresss.setMax(maxValue - minValue);
		progresss.setProgress(curValue - minValue);
		curValueTv.setText(String.valueOf(curValue));

		reduceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The guard keeps curValue from going below minValue, so a tap at the minimum does
				// nothing.
				if (curValue > minValue) {
					curValue = curValue - 1;

					// The seek bar is moved to match; if setProgress fires the change listener, it
					// recomputes minValue plus progress, which is the same value.
					progresss.setProgress(curValue - minValue);
					curValueTv.setText(String.valueOf(curValue));
				}

			}
		});
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// maxValue is the final local from onCreate, captured by this listener, so a tap
				// at the maximum does nothing.
				if (curValue < maxValue) {

					curValue = curValue + 1;

					progresss.setProgress(curValue - minValue);
					curValueTv.setText(String.valueOf(curValue));
				}

			}
		});
		enterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The reply carries the ids received at launch so the caller can tell which
				// setting the value belongs to.
				final Intent intent = new Intent(System_Selector_Activity.this,
						cls);
				intent.putExtra("TypeId", typeId);
				intent.putExtra("TagId", tagId);
				intent.putExtra("CurValue", curValue);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		progresss.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress runs from 0 to max minus min, so adding minValue gives back the real
				// value; progress 49 with min 1 gives 50.
				curValue = minValue + progress;
				curValueTv.setText(String.valueOf(curValue));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		fl_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishing here without calling setResult means the caller gets RESULT_CANCELED and no
		// data.
		case R.id.fl_cancel:
			finish();
			break;
		default:
			break;
		}
	}
}
