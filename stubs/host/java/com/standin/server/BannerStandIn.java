// Stands in for the host of the home screen's banner images: serves the image files beside this class under /pimg/.
package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
				byte[] image = in.readAllBytes();
				in.close();
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, image.length);
				OutputStream os = ex.getResponseBody();
				os.write(image);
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
