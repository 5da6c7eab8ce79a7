/*
 * Shows the installed app version on an about screen and lets the user start an update check or
 * leave. onCreate fills the version text and sends clicks on the check link and the back image to
 * this activity. onClick picks the action by view id: either a version check or closing the screen
 * with a slide animation.
 */
package com.galdedex.splant.UILevel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.AutoUpdateSoft.SoftVersionManager;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

/**
 * @类 名:System_AboutSoft_Activity.java
 * @类描述:关于软件Activity
 * @包 名:com.galdedex.splant.UILevel
 */

public class System_AboutSoft_Activity extends Activity implements View.OnClickListener
{
    private TextView curVersion_tv;
    private TextView chekcVersion_tv;
    private SoftVersionManager softVersionManager;
    private ImageView img_goBack;
    private TextView tv_deviceVersion;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_aboutsoft_activity);
        curVersion_tv = (TextView) findViewById(R.id.curVersion_tv);
        chekcVersion_tv = (TextView) findViewById(R.id.checkNewVersion_tv);
        tv_deviceVersion = (TextView) findViewById(R.id.tv_deviceversion);
        // The version text is set once at creation and is not refreshed while the screen stays
        // open.
        curVersion_tv.setText(System_Util.getVersion(this));
        img_goBack = (ImageView) findViewById(R.id.img_goBack);
        TextView titleBarTxt = (TextView) findViewById(R.id.titleBarTxt);
        img_goBack.setOnClickListener(this);
        chekcVersion_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.checkNewVersion_tv:
                // 获其版本号
                softVersionManager = new SoftVersionManager(this);
                softVersionManager.checkVersion(true);
                break;
            case R.id.img_goBack:
                finish();
                // The transition override comes right after finish() so the slide animation
                // applies to this closing.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            default:
                break;
        }
    }
}
