/*
 * Reports whether the device has a connected network and whether the server host accepted a socket
 * in a background check, and toggles the configured server host between two fixed names.
 */
package cn.alrilia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.alrilia.sdk.SdkConfig;

/**
 * 该类用于网络状态判断
 */
public final class NetworkUtil {

    /**
     * Starts true; ConnectivityChecker sets it to true when it opens a socket to the server host
     * and to false when it cannot.
     */
    static boolean reachable = true;

    /**
     * 判断服务域名是否可达（后台线程检测，返回当前记录的结果）
     */
    public static boolean isHostReachable() {

        if (SdkConfig.skipHostCheck) {
            return false;
        }

        // Starts a fresh check and returns the flag without waiting, so the result usually comes
        // from an earlier check, or the initial true on the first call.
        Thread connectivity_th = new Thread(new ConnectivityChecker());
        connectivity_th.start();
        return reachable;
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        return !(networkInfo == null) && networkInfo.isConnected();
    }

    /**
     * 变换api服务器
     */
    public static void switchServerHost() {
        // Any host other than this one is switched to it.
        if (SdkConfig.getServerHost().equals("auth.alrilia.net")) {
            SdkConfig.putConfig("server_host",
                    "auth.alrilia.cn");
        } else {
            SdkConfig.putConfig("server_host",
                    "auth.alrilia.net");
        }
    }

}
