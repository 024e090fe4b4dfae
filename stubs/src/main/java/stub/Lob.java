/*
 * Stand-in for the IDS Server's LOB locators (IDSLob; shared/PROTOCOL.md 3.7). A BLOB or CLOB value that a
 * row or an out-parameter carries is copied into the session (Session.lobs), and its locator names the copy
 * for the whole connection: the id and the size (4 bytes each, big-endian), then 4 (BLOB) or 5 (CLOB).
 * The requests on the connection (0xC0-0xCE) read, search, stream and write the copy; a free leaves it, as
 * the driver's LOB objects of one value share its locator. A BLOB or CLOB parameter whose bytes are a
 * locator of the session binds the copy's value; other bytes are the value itself.
 * CLOB text goes as UTF-16BE (the stand-in marks CLOBs Unicode, 0x200); stream offsets count its bytes.
 */
package stub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

class Lob
{
	StringBuilder data;             // The value; a BLOB's bytes as ISO-8859-1 chars
	boolean clob;

	String charset()
	{
		return clob ? "UTF-16BE" : "ISO-8859-1";
	}

	/**
	 * The value to bind: a BLOB's bytes, a CLOB's text.
	 */
	Object value() throws IOException
	{
		return clob ? data.toString() : data.toString().getBytes(charset());
	}

	/**
	 * Chars from..to (to cut at the end) as the driver reads them.
	 */
	byte[] bytes(int from, int to) throws IOException
	{
		return data.substring(from, Math.min(to, data.length())).getBytes(charset());
	}

	/**
	 * A new locator for a copy of the Blob or Clob o.
	 */
	static byte[] locator(Server.Session se, Object o) throws IOException, SQLException
	{
		Lob lob = new Lob();
		if (o instanceof Blob)
			lob.data = new StringBuilder(new String(((Blob)o).getBytes(1, (int)((Blob)o).length()), lob.charset()));
		else
		{
			lob.clob = true;
			lob.data = new StringBuilder(((Clob)o).getSubString(1, (int)((Clob)o).length()));
		}
		se.lobs.add(lob);
		return ByteBuffer.allocate(9).putInt(se.lobs.size() - 1).putInt(lob.data.length())
			.put((byte)(lob.clob ? 5 : 4)).array();
	}

	/**
	 * The session's LOB that the bytes v of a parameter of type t name, or null if they are no locator.
	 */
	static Lob get(Server.Session se, int t, byte[] v)
	{
		if (v.length != 9 || t != Types.BLOB && t != Types.CLOB || v[8] != (t == Types.BLOB ? 4 : 5))
			return null;
		int id = ByteBuffer.wrap(v).getInt();
		return id >= 0 && id < se.lobs.size() ? se.lobs.get(id) : null;
	}

	/**
	 * A LOB request: array locator, then for all but free int pos and the request's argument.
	 */
	static void request(Server.Link k, int code) throws IOException
	{
		Lob lob = k.se.lobs.get(ByteBuffer.wrap(k.readArray()).getInt());
		int pos = code == 0xC0 ? 0 : k.readInt();
		byte[] v;

		switch (code & 7)
		{
		case 0:         // free
			k.reply(200, null);
			break;

		case 1:         // position of bytes or text from pos, 0 if not found
		case 2:         // of another LOB's value
			v = k.readArray();
			String p = (code & 7) == 1 ? new String(v, lob.charset())
				: k.se.lobs.get(ByteBuffer.wrap(v).getInt()).data.toString();
			k.reply(200, null);
			k.writeInt(lob.data.indexOf(p, pos - 1) + 1);
			break;

		case 3:         // getBytes / getSubString: int length from pos (1-based)
			int n = k.readInt();
			k.reply(200, null);
			k.writeArray(lob.bytes(pos - 1, pos - 1 + n));
			break;

		case 4:         // stream chunk from byte offset pos: 200 more follows, 204 the last; int len, raw bytes
			int w = lob.clob ? 2 : 1;
			int end = Math.min(pos / w + 65536 / w, lob.data.length());
			v = lob.bytes(pos / w, end);
			k.reply(end < lob.data.length() ? 200 : 204, null);
			k.writeInt(v.length);
			k.rep.write(v, 0, v.length);
			break;

		case 6:         // write the array at pos; an empty one truncates to pos
			String d = new String(k.readArray(), lob.charset());
			if (d.length() == 0)
				lob.data.setLength(pos);
			else
				lob.data.replace(pos - 1, pos - 1 + d.length(), d);
			k.reply(200, null);
			break;
		}
	}
}
