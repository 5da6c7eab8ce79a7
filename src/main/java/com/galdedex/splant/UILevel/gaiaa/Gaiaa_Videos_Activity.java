/*
 * Shows a page with a back button and a tappable text that opens a fixed video web address in
 * System_Web_Activity, passing the address and a title as the intent extras "url" and "title".
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.System_Web_Activity;

/**
 * 用户入门视频
 */

public class Gaiaa_Videos_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private Button btn_goBack;
    private TextView tv_chickHere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_videos_activity);
        System_Util.configLanguage(this);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        tv_chickHere=(TextView)findViewById(R.id.tv_chickHere);

        btn_goBack.setOnClickListener(this);
        tv_chickHere.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_goBack:
                finish();
                break;
            case R.id.tv_chickHere:
                // This screen is not finished here, so going back from the web page returns to it.
                Intent intent_course = new Intent(Gaiaa_Videos_Activity.this, System_Web_Activity.class);
                intent_course.putExtra("url","http://v.youku.com/v_show/id_XMjY2Njg2NzMzMg==.html?from=s1.8-1-1.2&spm=a2h0k.8191407.0.0");
                intent_course.putExtra("title", getString(R.string.gaiaa_videos_txt2));
                startActivity(intent_course);
                break;
        }
    }
}
