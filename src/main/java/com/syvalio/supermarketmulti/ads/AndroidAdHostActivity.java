/*
 * Shows a plain placeholder screen with a spinner and the text "广告加载中…" ("ad loading…") while it
 * is attached to AndroidAdProcessService under the token from its intent. If attach refuses the
 * token, the activity finishes at once. Back cancels through the service and then finishes, and
 * each destroy reports detached with the same token.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class AndroidAdHostActivity extends Activity {
    private int token;
    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.rgb(247,247,247));
        content.addView(new ProgressBar(this));
        TextView text=new TextView(this);
        text.setText("广告加载中…");
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(16);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin=(int)(16*getResources().getDisplayMetrics().density);
        content.addView(text,params);
        setContentView(content);
        // A missing extra gives token 0.
        token=getIntent().getIntExtra("token",0);
        if(!AndroidAdProcessService.attach(this,token))finish();
    }
    @Override public void onBackPressed(){AndroidAdProcessService.cancelFromActivity(this,token);finish();}
    /**
     * Detached is reported before super.onDestroy on each destroy, including after a refused
     * attach or Back.
     */
    @Override protected void onDestroy(){AndroidAdProcessService.detached(this,token);super.onDestroy();}
}
