/*
 * Stand-in for the IDS Server's HTTP side: the server half of the driver's HTTP transport (socket
 * type 8, ids.net.OutputStream and InputStream) and the answer to the driver's redirect request.
 * Each POST carries bytes of one driver connection, named by a cookie; a pipe per cookie feeds a Link
 * of its own, and the POST is answered with all that Link wrote until it waits for more input.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

class Http
{
	static Hashtable<String, Pipe> pipes = new Hashtable<>();  // Connections by cookie
	static int cookies;

	/**
	 * A POST (its 'P' read by l): feed the body to the cookie's Link and answer with what it wrote.
	 * The first request, without a cookie, starts the Link and names it in Set-Cookie.
	 */
	static void post(Server.Link l) throws IOException
	{
		String cookie = null;
		int n = 0;
		l.readLine();
		for (String h; (h = l.readLine()).length() > 0; )
			if (h.regionMatches(true, 0, "Cookie:", 0, 7))
				cookie = h.substring(7).trim();
			else if (h.regionMatches(true, 0, "Content-Length:", 0, 15))
				n = Integer.parseInt(h.substring(15).trim());
		byte[] body = l.in.readNBytes(n);
		String set = "";
		Pipe p = cookie != null ? pipes.get(cookie) : null;
		if (p == null)
		{
			synchronized (pipes)
			{
				cookie = "ids" + ++cookies;
			}
			p = new Pipe();
			pipes.put(cookie, p);
			Server.daemon(new Server.Link(p));
			set = "Set-Cookie: " + cookie + "\r\n";
		}
		byte[] a = p.answer(body);
		if (p.closed)
			pipes.remove(cookie);
		l.rep.write(("HTTP/1.1 200 OK\r\n" + set + "Content-Type: application/octet-stream\r\nContent-Length: "
			+ a.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		l.rep.write(a);
	}

	/**
	 * The redirect: a GET whose path's last segment before /conn? holds idsa or idsc is answered with
	 * the header idss-server naming this server. False for any other GET.
	 */
	static boolean redirect(Server.Link l, String line) throws IOException
	{
		String path = line.substring(line.indexOf('/'), Math.max(line.indexOf("/conn?"), line.indexOf('/')));
		path = path.substring(path.lastIndexOf('/') + 1);
		if (path.indexOf("idsa") < 0 && path.indexOf("idsc") < 0)
			return false;
		l.rep.write(("HTTP/1.0 200 OK\r\nidss-server: 127.0.0.1:" + l.sock.getLocalPort() + "\r\n\r\n")
			.getBytes("ISO-8859-1"));
		return true;
	}

	/**
	 * The socket of a Link over HTTP: its input is the bodies of the POSTs, its output is collected
	 * for the answers.
	 */
	static class Pipe extends Socket
	{
		byte[] data = new byte[0];      // Input not yet read
		int pos;
		boolean waiting;                // The Link waits for input it hasn't got
		boolean closed;
		ByteArrayOutputStream written = new ByteArrayOutputStream();

		/**
		 * Give the Link the body, and take what it wrote once it waits for more or has ended.
		 */
		synchronized byte[] answer(byte[] body) throws IOException
		{
			data = body;
			pos = 0;
			waiting = false;
			notifyAll();
			try
			{
				while (!closed && !waiting)
					wait();
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
			byte[] a = written.toByteArray();
			written.reset();
			return a;
		}

		public InputStream getInputStream()
		{
			return new InputStream()
			{
				public int read() throws IOException
				{
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
				}

				public int read(byte[] b, int off, int len) throws IOException
				{
					synchronized (Pipe.this)
					{
						try
						{
							while (pos == data.length)
							{
								waiting = true;
								Pipe.this.notifyAll();
								Pipe.this.wait();
							}
						}
						catch (InterruptedException e)
						{
							throw new IOException(e);
						}
						len = Math.min(len, data.length - pos);
						System.arraycopy(data, pos, b, off, len);
						pos += len;
						return len;
					}
				}

				public int available()
				{
					synchronized (Pipe.this)
					{
						return data.length - pos;
					}
				}
			};
		}

		public OutputStream getOutputStream()
		{
			return new OutputStream()
			{
				public void write(int b)
				{
					synchronized (Pipe.this)
					{
						written.write(b);
					}
				}

				public void write(byte[] b, int off, int len)
				{
					synchronized (Pipe.this)
					{
						written.write(b, off, len);
					}
				}
			};
		}

		public synchronized void close()
		{
			closed = true;
			notifyAll();
		}
	}
}
