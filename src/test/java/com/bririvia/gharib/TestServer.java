package com.bririvia.gharib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on this machine's loopback address that serves one body under any path, for
 * the downloads the tests make.
 */
final class TestServer implements HttpHandler
{
	private final HttpServer server;
	private final byte[] body;
	private final String contentType;

	TestServer(byte[] body, String contentType) throws IOException
	{
		this.body = body;
		this.contentType = contentType;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
