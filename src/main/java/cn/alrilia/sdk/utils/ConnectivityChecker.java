/*
 * Tests on a background thread whether a TCP connection to the configured server host and port
 * opens, recording the outcome in NetworkUtil's shared reachable flag.
 */
package cn.alrilia.sdk.utils;

import cn.alrilia.log.Logger;
import cn.alrilia.sdk.SdkConfig;

import java.io.IOException;
import java.net.Socket;

final class ConnectivityChecker implements Runnable {
    @Override
    public final void run() {
        Socket socket = null;
        try {
            Logger.log("初始化时判断域名是否联通");
            // The socket only proves the connect; it is closed in finally without sending data.
            socket = new Socket(SdkConfig.getServerHost(), SdkConfig.getServerPort());
            NetworkUtil.reachable = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(SdkConfig.getServerHost() + "网络异常");
            NetworkUtil.reachable = false;
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
