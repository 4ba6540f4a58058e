/*
 * Shows the configuration-success screen under the shared custom title bar and registers itself
 * with ActivityCollector. The save button and the back arrow act the same way: each starts
 * MainActivity and finishes this screen, so it does not stay on the back stack under the main
 * screen.
 */
package com.dalverix.ble.velroza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BondDeviceSuccessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature must be requested before super.onCreate and setContentView;
        // setFeatureInt then fills it with the shared title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond_device_success);

        //添加到Activity 管理堆栈集合
        ActivityCollector.addActivity(this);

        //导入title界面
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
        TextView HeadTitle = (TextView) findViewById(R.id.TitleView);
        HeadTitle.setText("配置成功");


        //返回主界面
        Button cancel_btn = (Button) findViewById(R.id.savebutton);
        cancel_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        //返回主界面
        ImageView Back_ImageButton = (ImageView) findViewById(R.id.Back_Image);
        Back_ImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

}
