/*
 * Handles the push-return broadcast and dispatches on its integer "type" extra. A push message is
 * parsed as JSON and saved as a row in the message table. A black or white key first sets the
 * status of the matching userkey rows. A refresh broadcast then follows. A forced-offline command
 * finishes all tracked activities and opens the login screen. Each database helper opens its own
 * SqliteDataBaseHelper on "ble_zuconapkdb" and closes the database when done.
 */
package com.dalverix.ble.velroza;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdeno.db.SqliteDataBaseHelper;
import com.welvelix.Constants;
import com.welvelix.LogUtil;
import com.velroza.service.bleCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainBroadCastReceiver extends BroadcastReceiver {
    /**
     * LOG
     */
    private static final String TAG = LogUtil.makeLogTag(MainBroadCastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action is ignored.
        if (intent.getAction().equals("android.intent.action.velroza.ble.pushreturn")){
            // Gives -1 when the intent carries no "type" extra.
            int cmd = intent.getIntExtra("type", -1);
            String value = intent.getStringExtra("value");
            switch (cmd){            //根据命令得不到不同的处理
                case Constants.PUSHBACK_MSG:   //推送信息
                    try {
                        Log.i(TAG,value);
                        // All four keys are required. A missing one throws JSONException, which
                        // skips both the database write and the refresh broadcast.
                        JSONObject msgjson = new JSONObject(value);
                        String type = msgjson.getString("msgtype");
                        String msgrmk = msgjson.getString("msgrmk");
                        String msg = msgjson.getString("msg");
                        String msgtime = msgjson.getString("msgtime");
                        // Key shares get message type "2" and the raw msg JSON in the uri column.
                        // All other notices use type "1".
                        if(type.equals("KEY")) {
                            //如果是发送的key 消息
                            Update_MessageSQL(context,"新钥匙","您收到了管理员"+msgrmk+"分享的新钥匙!",msg,msgtime,"2","1");
                        }else if(type.equals("BLACKKEY")) {
                            //去加入黑名单列表数据库
                            String devicename = Update_BlckorWhiteListSQL(context,msg,1);
                            // An empty name means no userkey row matched any listed device, so no
                            // notice is stored.
                            if(!devicename.equals("")) {
                                Update_MessageSQL(context,"通知","管理员"+msgrmk+"将<"+devicename+">冻结",msg,msgtime,"1","1");
                            }
                        }else if(type.equals("WHITEKEY")) {
                            //去加入白名单列表数据库
                            String devicename = Update_BlckorWhiteListSQL(context,msg,0);
                            if(!devicename.equals("")) {
                                Update_MessageSQL(context,"通知","管理员"+msgrmk+"将<"+devicename+">解除冻结",msg,msgtime,"1","1");
                            }
                        }else{
                            // For generic messages the title is msgtype, the body is msg and
                            // msgrmk goes into the uri column.
                            Update_MessageSQL(context,type,msg,msgrmk,msgtime,"1","1");
                        }
                        // Sent after any successful parse, even when a black or white list message
                        // stored no notice.
                        UpdateMassageBroadcast(context,Constants.UPDATE_MESSAGE,"UPDATE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case bleCommand.FORCEDOFFLINE:
                    //强制所有页面下线
                    ActivityCollector.finishAll();
                    //跳转到登入界面
                    Intent intent1 = new Intent(context, LoginActivity.class);
                    // Needed because a receiver's context is not an Activity, so it has no task to
                    // start the screen in.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                    break;
            }
        }
    }

    /**
     * Expects msg as JSON with "dlist", an array of objects keyed "dnb", plus "stime" and "etime",
     * which are only logged. Mode 0 sets status "0", mode 1 sets "1", and any other mode updates
     * with empty values. Returns the first device name found, or "" when nothing matched or
     * parsing failed.
     */
    private String Update_BlckorWhiteListSQL(Context context,String msg,int mode) {
        SqliteDataBaseHelper dbhelper = new SqliteDataBaseHelper(context, "ble_zuconapkdb");
        String result = "";
        try {
            String keyMsg = msg;
            JSONObject keyMsgJson = new JSONObject(keyMsg);
            String deviceList = keyMsgJson.getString("dlist");
            String starttime = keyMsgJson.getString("stime");
            String endtime = keyMsgJson.getString("etime");
            Log.i(TAG,deviceList);
            Log.i(TAG,starttime);
            Log.i(TAG,endtime);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            JSONArray backdeviceList = new JSONArray(deviceList);
            for(int i=0;i<backdeviceList.length();i++) {
                // Entries whose dnb is a single space are skipped. A missing dnb key throws and
                // ends the whole loop.
                if((backdeviceList.getJSONObject(i).getString("dnb")!=null)&&(!backdeviceList.getJSONObject(i).getString("dnb").equals(" "))) {
                    String table = "userkey";
                    String[] columns = {"devicename","starttime","endtime"};
                    String selection = "deviceid=?";
                    String[] selectionArgs = {backdeviceList.getJSONObject(i).getString("dnb")};
                    // Passed as the GROUP BY column, so each row id comes back once.
                    String groupBy = "id";
                    Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null, null);
                    // For example, two rows with one deviceid run the update twice, and each run
                    // sets the status of both rows.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
                            Log.d(TAG,devicename);
                            ContentValues value = new ContentValues();
                            if(mode==0) {
                                value.put("status", "0");
                            }else if(mode==1) {
                                value.put("status", "1");
                            }
                            String whereClause2 = "deviceid=?";
                            String [] whereArgs2 = {backdeviceList.getJSONObject(i).getString("dnb")};
                            db.update("userkey", value, whereClause2, whereArgs2);
                            // Every listed device is updated; the first one found names the notice.
                            if(result.equals("")) {
                                result = devicename;
                            }
                        }
                    }
                    cursor.close();
                }
            }
            // Reached only when parsing succeeds. On JSONException the catch closes the helper
            // instead.
            db.close();
        } catch (JSONException e) {
            e.printStackTrace();
            dbhelper.close();
        }
        return result;
    }

    /**
     * Inserts one row into the message table. The status argument is stored as given, and callers
     * here always pass "1".
     */
    private void Update_MessageSQL(Context context,String title,String messages,String uri,String time,String type,String status) {
        SqliteDataBaseHelper dbhelper = new SqliteDataBaseHelper(context, "ble_zuconapkdb");
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        ContentValues value = new ContentValues();
        value.put("title",title);
        value.put("messages",messages);
        value.put("uri" , uri);
        value.put("time", time);
        value.put("type",type);
        value.put("status",status);
        db.insert("message", null, value);
        db.close();
    }

    /**
     * Tells listeners of the refresh action to reload, passing type and value as extras.
     */
    public void UpdateMassageBroadcast(Context context,int Instruction_type, String Instruction_value) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.velroza.ble.frashui");
        intent.putExtra("type", Instruction_type);
        intent.putExtra("value", Instruction_value);
        context.sendBroadcast(intent);
    }

}
