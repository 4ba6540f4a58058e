// Stands in for the host of the home screen's banner images: serves the image files beside this class under /pimg/.
package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Start it, point the system property banner.server at address(), stop it. A name with no file
 * beside this class gets 404.
 */
public class BannerStandIn {

	private HttpServer http;

	public BannerStandIn start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/pimg/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				InputStream in = BannerStandIn.class.getResourceAsStream(path.substring(path.lastIndexOf('/') + 1));
				if (in == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				ByteArrayOutputStream image = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					image.write(buf, 0, n);
				}
				in.close();
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, image.size());
				OutputStream os = ex.getResponseBody();
				image.writeTo(os);
				os.close();
			}
		});
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** The value for the system property banner.server. */
	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}
}
