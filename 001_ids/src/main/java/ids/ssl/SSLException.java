package ids.ssl;

import java.net.SocketException;

/**
 * This exception is thrown by the SSL classes when an SSL connection
 * error occurs.
 */
public class SSLException extends SocketException {

	/**
	 * As a SocketException this is also an IOException, so I/O handlers catch it.
	 */
	public SSLException() {
		super();
	}

	public SSLException(String msg) {
		super(msg);
	}
}
