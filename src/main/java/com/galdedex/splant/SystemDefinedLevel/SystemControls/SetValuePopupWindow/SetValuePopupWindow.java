/*
 * A popup with a SeekBar and add, reduce and close buttons for picking an int in [minValue,
 * maxValue]. The bar runs from 0 to maxValue - minValue, so progress holds the real value and is
 * offset by minValue when mapped to or from the bar. Each change, whether by drag or by button,
 * reaches the caller through IValueChanged.valueChanged, and the close button calls setFinish.
 * Call setRange before setProgress, because setProgress clamps and offsets against the current
 * range.
 */
package com.galdedex.splant.SystemDefinedLevel.SystemControls.SetValuePopupWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Dimen_Util;

public class SetValuePopupWindow extends PopupWindow implements View.OnClickListener {


    /**
     * Must not be null: every change path and the close button call it without a check.
     */
    public IValueChanged iValueChanged;
    private ImageButton imgBtn_reduce, imgBtn_add, imgBtn_close;
    private SeekBar skBar_progress;
    /**
     * The real value, not the bar position, kept within [minValue, maxValue] by setProgress.
     */
    private int progress;
    private int maxValue = 100;
    private int minValue = 0;
    /**
     * True from setRange until the user next touches the bar. While it is true, bar callbacks
     * report nothing.
     */
    private boolean isInit = false;
    private Context mContext;
    private LayoutInflater inflater;

    public SetValuePopupWindow(Context context, IValueChanged iValueChanged) {
        super(context);
        mContext = context;
        inflater = LayoutInflater.from(context);
        // init runs before iValueChanged is assigned. This works because the listeners it installs
        // read the field only when an event fires.
        init();
        this.iValueChanged = iValueChanged;
    }

    private void init() {
        View view = inflater.inflate(R.layout.system_setvalue_module, null);
        this.setContentView(view);
        Bitmap bitmap_del = BitmapFactory.decodeResource(mContext.getResources()
                , R.mipmap.system_btn_del);
        // The popup height is the pixel height of the delete icon plus dip2px(mContext, 50) for
        // the bar row.
        int height = bitmap_del.getHeight();
        int height_seekBar = System_Dimen_Util.dip2px(mContext, 50);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(height + height_seekBar);
        //得到控件
        imgBtn_reduce = view.findViewById(R.id.reduceValue);
        imgBtn_add = view.findViewById(R.id.addValue);
        skBar_progress = view.findViewById(R.id.skBar_progress);
        imgBtn_close = view.findViewById(R.id.imgBtn_close);
        imgBtn_close.setVisibility(View.VISIBLE);
        // This matches the default range 0..100 until setRange changes it.
        skBar_progress.setMax(100);
        //监听
        imgBtn_reduce.setOnClickListener(this);
        imgBtn_add.setOnClickListener(this);
        imgBtn_close.setOnClickListener(this);

        skBar_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only the user's own moves fire valueChanged here; code-driven changes (setRange,
                // setProgress and the add / reduce buttons, which report for themselves) do not.
                // The bar position is mapped back by adding minValue.
                if (!isInit && fromUser){
                    progress = minValue + position;
                    iValueChanged.valueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar ends the mute set by setRange, so drags report again.
                isInit = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    //设定值的最大和最小
    public void setRange(int min, int max) {
        // Equal or reversed bounds are ignored and the old range is kept. Example: setRange(10,
        // 60) sets the bar max to 50. The stored progress is not re-clamped here.
        if (min < max) {
            isInit = true;
            this.minValue = min;
            this.maxValue = max;
            skBar_progress.setMax(maxValue - minValue);
        }
    }

    //设定进度
    public void setProgress(int progress) {
        // Example with the range 10..60: setProgress(70) stores 60 and puts the bar at 50, while
        // setProgress(5) stores 10 and puts the bar at 0.
        if (progress < minValue) {
            progress = minValue;
        }
        if (progress > maxValue) {
            progress = maxValue;
        }
        this.progress = progress;
        skBar_progress.setProgress(progress-minValue);
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The buttons still report at a bound. With progress at maxValue, add clamps back to
        // maxValue and valueChanged repeats that same value.
        switch (view.getId()) {
            case R.id.reduceValue:
                setProgress(progress - 1);
                iValueChanged.valueChanged(progress);
                break;
            case R.id.addValue:
                setProgress(progress + 1);
                iValueChanged.valueChanged(progress);
                break;
            case R.id.imgBtn_close:
                // The popup is dismissed first, then the caller is told through setFinish.
                this.dismiss();
                iValueChanged.setFinish();
                break;
            default:
                break;
        }
    }


    public interface IValueChanged {
        public void valueChanged(int value);

        public void setFinish();
    }
}
