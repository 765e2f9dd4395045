package com.bririvia.gharib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine's loopback address that serves one body under any path, for
 * the downloads the tests make.
 */
final class TestServer implements HttpHandler
{
	private final HttpServer server;
	private final byte[] body;
	private final String contentType;
	private volatile CountDownLatch hold;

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

	/**
	 * From now on a reply sends the first half of the body and holds the rest back until
	 * release() (or 10 seconds at most), so a download can be cancelled mid-way.
	 */
	void holdBody()
	{
		hold = new CountDownLatch(1);
	}

	void release()
	{
		CountDownLatch latch = hold;
		if (latch != null)
			latch.countDown();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		CountDownLatch latch = hold;
		int split = (latch != null) ? body.length / 2 : body.length;
		out.write(body, 0, split);
		out.flush();
		if (latch != null)
		{
			try
			{
				latch.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		out.write(body, split, body.length - split);
		out.close();
	}
}
