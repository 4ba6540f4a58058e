package cn.alrilia.sdk;

/**
 * Address of the SDK's auth server, which NetworkUtil probes and switches.
 */
public class SdkConfig {
	/** When true NetworkUtil.isHostReachable answers false without probing. */
	public static boolean skipHostCheck = false;
	private static String serverHost = "auth.alrilia.net";
	private static int serverPort = 80;

	public static String getServerHost() {
		return serverHost;
	}

	public static int getServerPort() {
		return serverPort;
	}

	/** Keys "server_host" and "server_port"; the port is given as decimal text. */
	public static void putConfig(String key, String value) {
		if (key.equals("server_host")) {
			serverHost = value;
		} else if (key.equals("server_port")) {
			serverPort = Integer.parseInt(value);
		}
	}
}
