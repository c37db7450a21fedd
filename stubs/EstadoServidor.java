/*
 * Stand-in for the operator's service status page, which can't be reached here. Not the
 * operator's page: on 127.0.0.1:PORT it answers any GET with a page holding the status markers
 * and a div of class CLASE (semaf_verde, semaf_amarillo, semaf_rojo, semaf_naranja) with TEXTO.
 * The app reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Run alone: java stubs/EstadoServidor.java PORT CLASE TEXTO
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EstadoServidor {
	private final HttpServer server;

	/**
	 * Serves pagina; port 0 takes a free one (see getPort).
	 */
	public EstadoServidor(int port, String pagina) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = pagina.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static String pagina(String clase, String texto) {
		return "<html>\n<body>\n<!-- Estado -->\n<div id=\"estado\" class=\"" + clase + "\">" + texto + "</div>\n<!-- / Estado -->\n</body>\n</html>\n";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		EstadoServidor servidor = new EstadoServidor(Integer.parseInt(args[0]), pagina(args[1], args[2]));
		System.out.println("EstadoServidor en 127.0.0.1:" + servidor.getPort());
	}
}
