package es.callarix.bikeandgo.go;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The line between the app's HTTP client and the server stand-in (see GoTest.server): it holds
 * new connections until opened and the answers to POSTs until answering, and goes down (refusing
 * connections, failing the ones open) once it has carried a number of requests.
 */
class Line implements SocketFactory {

	final CountDownLatch open = new CountDownLatch(1), answering = new CountDownLatch(1);
	private int requestsLeft;

	/** A line that is open and goes down after carrying that many requests. */
	static Line downAfter(int requests) {
		Line line = new Line(requests);
		line.open.countDown();
		line.answering.countDown();
		return line;
	}

	/**
	 * A line that holds connections until open is counted down, and the answers to POSTs until
	 * answering is; it never goes down.
	 */
	static Line held() {
		return new Line(Integer.MAX_VALUE);
	}

	private Line(int requests) {
		requestsLeft = requests;
	}

	/** Counts a new request; false once the line is down. */
	private synchronized boolean carry(boolean newRequest) {
		if (newRequest)
			requestsLeft--;
		return requestsLeft >= 0;
	}

	public Socket createSocket() {
		return new Socket() {
			boolean posted;

			@Override
			public InputStream getInputStream() throws IOException {
				return new FilterInputStream(super.getInputStream()) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						if (posted)
							hold(answering);
						return in.read(b, off, len);
					}
				};
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				return new FilterOutputStream(super.getOutputStream()) {
					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						String start = new String(b, off, Math.min(len, 7), "US-ASCII");
						posted |= start.startsWith("POST ");
						if (!carry(start.matches("(GET|POST|PUT|DELETE) .*")))
							throw new SocketException("Connection reset");
						out.write(b, off, len);
					}
				};
			}
		};
	}

	public Socket connectSocket(Socket socket, String host, int port, InetAddress local, int localPort,
			HttpParams params) throws IOException {
		hold(open);
		if (!carry(false))
			throw new ConnectException("Connection refused");
		return PlainSocketFactory.getSocketFactory().connectSocket(socket, host, port, local, localPort, params);
	}

	private static void hold(CountDownLatch latch) throws IOException {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new ConnectException("Interrupted");
		}
	}

	public boolean isSecure(Socket socket) {
		return false;
	}
}
