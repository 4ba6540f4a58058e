/*
 * Provisions a device onto a Wi-Fi network with the EspTouch library while a one-second ticker
 * advances a progress bar and a seconds label. onCreate copies the access point's SSID, BSSID and
 * password from the intent into static fields, starts the ticker and launches an
 * EsptouchAsyncTask. On a worker thread that task builds an EsptouchTask and blocks until it gets
 * one result. A result reported through myListener opens the success screen, and a failed final
 * result opens the failure screen. The task's mLock and mEsptouchTask are shared with the cancel
 * button and the back arrow, which interrupt the task; when bondRun is false the button starts a
 * new task instead.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;

import java.util.List;

public class BondDeviceProccessActivity extends Activity {

    private static String TAG = BondDeviceProccessActivity.class.getSimpleName();
    private ProgressBar configProgressBar;
    private TextView notic_textView;
    private TextView time_textView;
    private Button cancel_btn;

    /**
     * Ticker period in milliseconds; runnable reposts itself with this delay, so the bar and the
     * label move once per second.
     */
    private int TIME = 1000;
    /**
     * Seconds counted by the ticker; the same counter drives both the progress bar and the seconds
     * label.
     */
    private int tm = 0;
    /**
     * True while a configuration run counts as active; the cancel button's listener checks it to
     * choose between cancelling and starting a new run.
     */
    private boolean bondRun = true;
    /**
     * Set in onPreExecute to the newest task, so the back arrow reaches that task's lock and
     * EsptouchTask.
     */
    private EsptouchAsyncTask esptouchTask;

    /**
     * Filled from intent extras in onCreate and read again by ESPTouchConfig and by the button's
     * retry branch; getStringExtra yields null for an extra that is absent.
     */
    private static String apSsid = "";
    private static String apPassword = "";
    private static String apBssid = "";
    private static boolean isSsidHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond_device_proccess);

        //添加到Activity 管理堆栈集合
        ActivityCollector.addActivity(this);

        //导入title界面
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
        TextView HeadTitle = (TextView) findViewById(R.id.TitleView);
        HeadTitle.setText("正在自动配置");

        notic_textView = (TextView) findViewById(R.id.textView1);
        cancel_btn = (Button) findViewById(R.id.nextbutton);

        //返回到前一个页面
        ImageView Back_ImageButton = (ImageView) findViewById(R.id.Back_Image);
        Back_ImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving stops the ticker and interrupts the running task, so neither outlives
                // this screen nor opens a result screen later.
                handler.removeCallbacks(runnable);
                synchronized (esptouchTask.mLock) {
                    if (esptouchTask.mEsptouchTask != null) {
                        esptouchTask.mEsptouchTask.interrupt();
                    }
                }
                finish();
            }
        });

        //配置进度条
        configProgressBar = (ProgressBar) findViewById(R.id.ConfigprogressBar);
        time_textView = (TextView) findViewById(R.id.bondtimeTextView);


        Intent mIntent = getIntent();
        apSsid = mIntent.getStringExtra("apSsid");
        apPassword = mIntent.getStringExtra("apPassword");
        apBssid = mIntent.getStringExtra("apBssid");

        // AsyncTask runs onPreExecute on the calling thread before execute returns, so
        // esptouchTask and the button listener are set before onCreate ends; the first tick comes
        // one second later.
        handler.postDelayed(runnable, TIME); //每一秒执行一次runnable
        ESPTouchConfig();
    }

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Reposting comes before the UI updates, so the chain continues even if an update
                // throws, because the catch swallows the exception. tm++ is a post-increment, so
                // the bar gets the old count and the label the new one: on the first tick the bar
                // is set to 0 and the label reads 1S.
                handler.postDelayed(this, TIME);
                configProgressBar.setProgress(tm++);
                time_textView.setText(tm + "S");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Packs the stored access point data into the five strings doInBackground reads by position:
     * SSID, BSSID, password, hidden flag ("YES" or "NO") and result count.
     */
    private void ESPTouchConfig() {
        String apSsid = BondDeviceProccessActivity.apSsid;
        String apPassword = BondDeviceProccessActivity.apPassword;
        String apBssid = BondDeviceProccessActivity.apBssid;
        String isSsidHidden = BondDeviceProccessActivity.isSsidHidden ? "YES" : "NO";
        String taskResultCount = "1"; //一直阻塞等待，直到获得一个配置结果

        Log.d(TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid);
        new EsptouchAsyncTask().execute(apSsid, apBssid, apPassword, isSsidHidden, taskResultCount);
    }

    /**
     * One provisioning run: onPreExecute wires the cancel button on the UI thread, doInBackground
     * blocks in EsptouchTask on a worker thread, and onPostExecute reacts to the final result
     * list.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        // guards creation and interruption of mEsptouchTask
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before each task starts and replaces the button's listener, so
            // a press reaches this task's mLock and mEsptouchTask. The back arrow reaches them
            // through esptouchTask.
            esptouchTask = this;
            cancel_btn.setOnClickListener(new OnClickListener() {

                @Override
                @SuppressLint("ResourceAsColor")
                public void onClick(View v) {
                    // When bondRun is true the press cancels: it stops the ticker, resets the
                    // labels, interrupts the task under mLock, opens BondDeviceActivity and
                    // finishes. Otherwise it starts a fresh task with the stored access point data
                    // and the hidden flag set to "NO".
                    if(bondRun)
                    {
                        synchronized (mLock) {
                            bondRun = false;
                                    notic_textView.setText("已取消配对");
                                    configProgressBar.setProgress(0);
                                    cancel_btn.setTextColor(Color.rgb(252, 254, 252));
                                    time_textView.setText("0S");
                                    if(runnable != null){
                                        handler.removeCallbacks(runnable);
                                    }
                                    cancel_btn.setText("重新绑定");
                                    cancel_btn.setBackgroundResource(R.drawable.semi_round_green);
                            Log.i(TAG, "progress dialog is canceled");
                            // Still null if doInBackground has not yet built the task; because
                            // this runs under mLock, the interrupt happens either before creation
                            // or after the assignment has completed.
                            if (mEsptouchTask != null) {
                                mEsptouchTask.interrupt();
                            }
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), BondDeviceActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        cancel_btn.setTextColor(Color.rgb(134, 134, 134));
                        cancel_btn.setText("取消");
                        cancel_btn.setBackgroundResource(R.drawable.semi_round_white);
                        String apSsid = BondDeviceProccessActivity.apSsid;
                        String apPassword = BondDeviceProccessActivity.apPassword;
                        String apBssid = BondDeviceProccessActivity.apBssid;
                        String isSsidHidden = "NO";
                        String taskResultCount = "1"; //一直阻塞等待，直到获得一个配置结果
                        // The new task's onPreExecute replaces this listener and esptouchTask with
                        // its own, so later presses act on the newest run.
                        new EsptouchAsyncTask().execute(apSsid, apBssid, apPassword, isSsidHidden, taskResultCount);
                        bondRun = true;
                    }
                }
            });
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            // Creation happens under mLock so a cancel or back press never sees a half-set
            // mEsptouchTask. The blocking executeForResults call stays outside the lock, so those
            // UI-thread handlers are not held up while it waits.
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                String taskResultCountStr = params[4];
                boolean isSsidHidden = false; // 默认SSID不隐藏
                // Only the exact string "YES" marks the SSID as hidden; any other value leaves it
                // visible.
                if (isSsidHiddenStr.equals("YES")) {
                    isSsidHidden = true;
                }
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden, BondDeviceProccessActivity.this);
                // myListener receives each result as it arrives, separately from the list that
                // onPostExecute later receives.
                mEsptouchTask.setEsptouchListener(myListener);
            }
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(List<IEsptouchResult> result) {
            // Only the first entry decides the outcome. A cancelled run leaves the screen
            // untouched, a success stops the ticker, and a failure stops it, opens
            // BondDeviceFailActivity and finishes.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                int count = 0;

                // max results to be displayed, if it is more than maxDisplayCount, just show the count of redundant ones
                final int maxDisplayCount = 5;
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    // At most maxDisplayCount entries are appended; with 7 results the loop stops
                    // after 5 and the note below reports 2 more.
                    for (IEsptouchResult resultInList : result) {
                        sb.append("bssid=" + resultInList.getBssid() + ","
                                + "InetAddress=" + resultInList.getInetAddress().getHostAddress());
                        count++;
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count)
                                + " more result(s) without showing\n");
                    }


                    if(runnable != null){
                        handler.removeCallbacks(runnable);
                    }
                } else {
                    handler.removeCallbacks(runnable);
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), BondDeviceFailActivity.class);
                    startActivity(intent);
                    finish();
                    // With bondRun false, a later button press takes the retry branch.
                    bondRun = false;
                }
            }
        }
    }

    /**
     * Receives each result from the running EsptouchTask and passes it to
     * onEsptoucResultAddedPerform.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }

    };

    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        // runOnUiThread makes the screen switch happen on the UI thread, whatever thread the
        // listener is called on. The result's contents are not read, so any reported result opens
        // BondDeviceSuccessActivity and finishes this screen.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), BondDeviceSuccessActivity.class);
                startActivity(intent);
                finish();
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
