/*
 * Sends POST requests on one worker thread. send closes any previous connection, stores the body
 * and sets pending under lock, which wakes run. run opens an HTTP connection to urls[0], then
 * sendRequest writes the body, reads the headers, optionally wraps the response in a
 * GZIPInputStream and hands it to the listener's parseStream. Failures go to listener.onError with
 * code 1 (open), 2 (not connected), 3 (exception while sending or reading) or 4 (parseStream
 * returned false), so a listener must be set before the first send.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * 
 * HTTP transport thread based on Connector. Each request body is posted from
 * the background thread and the response stream is handed to the listener.
 * 
 */
public final class HttpClient extends Thread implements Fetcher {

	/**
	 * Guards the wait/notify handshake between send and the worker thread; pending keeps
	 * a request given while the worker is not waiting, so it is sent when the worker comes back.
	 */
	private final Object lock = new Object();

	private boolean pending;

	private FetchListener listener;

	/**
	 * Set only after the open and setRequestMethod both succeed; cleared by closeConnection and
	 * read by sendRequest to choose between writing the body and reporting error 2.
	 */
	private boolean connected;

	private boolean running = false;

	/**
	 * When non-null, each entry is sent as a request property; keys and values are paired by
	 * walking keys() and elements() in step.
	 */
	private Hashtable headers;

	private StreamConnection connection;

	private InputStream is;

	public String[] urls;

	/**
	 * Passed to Labels.setServerEnabled before every connection attempt.
	 */
	public boolean holdEnabled;

	private byte[] body;

	/**
	 * When true, requests ask for gzip and gzip-encoded responses are unwrapped before parsing.
	 */
	private boolean acceptGzip = true;

	/**
	 * Each request adds its body length and the response Content-Length to this and to
	 * bytesInTotal alike.
	 */
	public static int bytesSinceStart = 0;

	public static int bytesInTotal = 0;

	/**
	 * Starts the worker at once and sleeps 100 ms so that run() is usually already inside
	 * lock.wait() before the first send call notifies.
	 */
	public HttpClient() {

		// Must be true before start, or run would leave its loop at once.
		running = true;
		start();

		try {
			Thread.sleep(100);
		} catch (Exception ignored) {
		}

	}

	public final void run() {
		while (running) {
			// Any Throwable from a cycle, including one from listener callbacks, is swallowed, so
			// the worker keeps serving later requests.
			try {

				// -- wait
				System.out.println("httpclient.run waiting...");

				synchronized (lock) {
					// Each request runs exactly one connect-and-send cycle before the loop waits
					// again.
					while (!pending) {
						lock.wait();
					}
					// pending is cleared inside the lock. A send arriving during a cycle sets it
					// again and causes exactly one more cycle, and several such sends collapse
					// into one cycle that uses the last body.
					pending = false;
				}

				System.out.println("httpclient.run notified, run... ");

				try {
					System.out.println("_connect, before hold");
					Labels.setServerEnabled(holdEnabled);
					System.out.println("_connect, after hold");

					String fullUrl;
					int slashIdx = (fullUrl = urls[0]).indexOf('/');

					String _apiURL = fullUrl.substring(slashIdx);
					String _serverURL = fullUrl.substring(0, slashIdx);

					// READ_WRITE is needed so sendRequest can open an output stream; the third
					// argument asks for timeout exceptions.
					connection = (HttpConnection) Connector.open(
							"http://" + _serverURL + _apiURL,
							Connector.READ_WRITE, true);

					System.out.println("_connect, connected to " + _serverURL
							+ _apiURL);
					((HttpConnection) connection).setRequestMethod("POST");
					connected = true;

				} catch (Exception e) {
					connected = false;
					closeConnection();
					listener.onError(1, e);
				}

				System.out.println("httpclient.run connected ");

				// Runs even when opening failed; sendRequest checks connected before writing the
				// body.
				sendRequest();

				System.out.println("httpclient.run sent ");

			} catch (Throwable e) {
			}
		}
	}

	private void sendRequest() {
		System.out.println("_send");

		try {

			System.out.println(new String(body));

			if (acceptGzip) {
				((HttpConnection) connection).setRequestProperty(
						"Accept-Encoding", "gzip");
			}

			// headers is set only by send, and send always sets it to null.
			if (headers != null) {
				final Enumeration keys = headers.keys();
				final Enumeration values = headers.elements();
				while (keys.hasMoreElements()) {
					((HttpConnection) connection).setRequestProperty((String) keys
							.nextElement(), (String) values.nextElement());
				}
			}

			if (connected) {
				OutputStream out;
				(out = connection.openOutputStream())
						.write(body);
				out.close();

				bytesSinceStart += body.length;
				bytesInTotal += body.length;
			}

			int len = 0;

			// Reached only when the open failed; the connection is closed and error 2 is reported
			// instead of reading a response.
			if (!connected) {
				closeConnection();
				listener.onError(2, new InterruptedException());
				return;
			}

			System.out.println("isConnected, read answer");
			is = connection.openInputStream();
			// Defaults to 0 when the server sends no Content-Length, so the byte counters then
			// grow only by the body length.
			len = ((HttpConnection) connection).getHeaderFieldInt(
					"Content-Length", 0);
			String key;
			// Logs at most the first 30 response headers and stops at the first missing key.
			for (int i = 0; i < 30; i++) {
				if ((key = ((HttpConnection) connection).getHeaderFieldKey(i)) == null)
					break;
				System.out
						.println(key
								+ ": "
								+ ((HttpConnection) connection)
										.getHeaderField(i));
			}

			bytesSinceStart += len;
			bytesInTotal += len;

			String encoding = ((HttpConnection) connection)
					.getHeaderField("Content-Encoding");

			System.out.println("is = " + is);

			if (acceptGzip) {
				// "gzip" has "zip" at index 1, so it passes the > 0 test.
				if (encoding != null && encoding.indexOf("zip") > 0) {
					is = new GZIPInputStream(is);
					System.out.println("is GZIP'ed stream");
				}
			}

			// The stream stays open after parsing; the next send closes it through
			// closeConnection.
			if (!listener.parseStream(is)) {
				listener.onError(4, new Exception(
						"Invalid parsing, InputStream object: " + is));
			}

		} catch (Exception e) {
			closeConnection();
			listener.onError(3, e);
		}

		return;
	}

	/**
	 * Each close has its own try, so a null field (before the first request) or a failing close
	 * neither skips the other close nor escapes to the caller.
	 */
	public final void closeConnection() {
		connected = false;

		try {
			is.close();
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception ioe) {
		}
	}

	/**
	 * Closes the previous response first, so a listener must finish reading its stream before the
	 * next send. body is stored before pending is set, so the worker sees it once woken.
	 */
	public final void send(byte[] body, Hashtable headers) {
		closeConnection();
		this.body = body;
		this.headers = null;
		System.out.println("HttpClient.send " + body);

		synchronized (lock) {
			pending = true;
			lock.notify();
		}

		System.out.println("HttpClient.send notify it now :)");
	}

	public final void setListener(FetchListener listener) {
		this.listener = listener;
	}

}
