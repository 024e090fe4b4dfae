/*
 * Moves SQL data through java.io streams in both directions. Built from an InputStream or Reader,
 * it uploads through sendData in chunks of up to 64 KiB; built from bytes, it serves them,
 * hex-encoded if type bit 4 is set. For columns and LOBs, fill pulls blocks from the server under
 * the statement's lock, and read, skip and available share iBuf, iPos, iEnd and iMax.
 */
package java2.sql;

import ids.net.Socket;
import ids.net.StreamBuf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public
class IDSStream
extends
	InputStream
{
	protected IDSSocket		stmt;

	protected InputStream	in;

	protected int			type;

	protected boolean		hex;

	protected StreamBuf		sBuf;

	private byte[]			iBuf;

	private int				iPos;

	private int				iEnd;

	/**
	 * Bytes still expected, counted from the start of iBuf; each refill subtracts what was
	 * consumed, so oMax - iMax is the LOB offset of the next request.
	 */
	private int				iMax;

	private int				oMax;

	private IDSLob			lob;

	private int				xLOB;

	private static byte[]	hexTable = Socket.newBytes( "0123456789ABCDEF" );

	protected
	IDSStream(
		IDSStatement	stmt,
		InputStream		in,
		int				len,
		int				type )
	{
		this.stmt = stmt;
		this.in = in;
		this.type = type & 3;
		this.iMax = len > 0 ? len : Integer.MAX_VALUE;
	}

	protected
	IDSStream(
		IDSStatement	stmt,
		byte[]			buf,
		int				len,
		int				type )
	{
		this.stmt = stmt;
		this.type = type & 3;
		this.iMax = len > 0 ? len : buf.length;
		// Each byte becomes two uppercase hex digits, high nibble first, filled from the end: 0x3C
		// becomes "3C".
		if ( hex = ( type & 4 ) != 0 )
		{
			int		src = buf.length;
			int		dst;
			byte[]	tmp = new byte[ dst = src << 1 ];
			while ( dst > 0 )
			{
				int n = buf[ --src ] & 0xFF;
				tmp[ --dst ] = hexTable[ n & 15 ];
				tmp[ --dst ] = hexTable[ n >> 4 ];
			}
			buf = tmp;
		}
		this.iBuf = buf;
		this.iPos = 0;
		this.iEnd = buf.length;
	}

	protected
	IDSStream(
		IDSStatement	stmt,
		Reader			in,
		String			encoding,
		int				len )
		throws
			SQLException
	{
		this( stmt, (InputStream)null, len, 3 );
		try { sBuf = new StreamBuf( in, encoding ); }
			catch ( IOException e )
				{ stmt.onException( e ); }
	}

	protected
	IDSStream(
		IDSLob	lob,
		int		xLOB )
	{
		stmt = this.lob = lob;
		iMax = oMax = (int)lob.size;
		iBuf = new byte[ iMax < 65536 ? iMax : 65536 ];
		this.xLOB = xLOB;
	}

	protected
	void
	sendData()
		throws
			IOException,
			SQLException
	{
		// Chunks shrink to what the limit leaves: a limit of 100000 sends 65536 bytes flagged as
		// more, then 34464 flagged as last, which waits for no reply.
		int	max = iMax < 65536 ? iMax : 65536;
		iBuf = new byte[ type == 3 ? 0 : max ];
		for ( ;; )
		{
			boolean more;
			int     read, size;
			try
			{
				if ( max > iMax )
					max = iMax;
				if ( type != 3 )
					read = size = in.read( iBuf, 0, max );
				else
				{
					read = sBuf.read( max );
					size = sBuf.size();
					iBuf = sBuf.data();
				}
			}
			catch ( EOFException e )
				{ read = size = 0; }
			if ( size <= 0 )
			{
				more = false;
				size = 0;
			}
			else
				more = ( iMax -= read ) > 0;
			stmt.request( 131 );
			stmt.sendInt( more ? 1 : 0 );
			stmt.sendObj( IDSSocket.OCTET_STRING, size );
			stmt.send( iBuf, 0, size );
			stmt.flushOutput();
			if ( more )
				stmt.verify( 0 );
			else
				break;
		}
	}

	protected
	int
	fill()
		throws
			IOException
	{
		int	n = iEnd - iPos;
		if ( n == 0 )
		{
			iMax -= iPos;
			iEnd = iPos = 0;
			if ( type == 3 )
			{
				sBuf.read( 65536 );
				iBuf = sBuf.data();
				return iEnd = sBuf.size();
			}
			if ( stmt == null )
				return 0;
			// Server errors are rethrown as IOException carrying their message, as InputStream
			// methods require.
			try
			{
				synchronized ( stmt.lock )
				{
					if ( lob == null )
						stmt.request( 3 );
					else
					{
						stmt.request( xLOB | 4 );
						stmt.sendArray( lob.raw );
						stmt.sendInt( oMax - iMax );
					}
					// When verify(204) returns false this is the last block; stmt is cleared below
					// so the next empty fill ends the stream.
					boolean	more = stmt.verify( 204 );
					if ( ( n = stmt.readInt() ) <= 0 )
						n = 0;
					else
					{
						int	avail = n;
						if ( hex )
							n += n;
						if ( n > iBuf.length )
							iBuf = new byte[ n ];
						// Raw bytes land at the front and are expanded back to front, so writing
						// slots 2k and 2k+1 never overwrites raw byte k before it is read; 0xAB
						// 0x01 become "AB01".
						stmt.readBytes( iBuf, 0, avail );
						iEnd = n;
						if ( hex )
							do
							{
								avail -= 1;
								int	m = iBuf[ avail ] & 0xFF;
								iBuf[ --n ] = hexTable[ m & 15 ];
								iBuf[ --n ] = hexTable[ m >> 4 ];
							}
							while ( n > 0 );
						n = iEnd;
					}
					if ( !more )
						stmt = null;
				}
			}
			catch ( SQLException e )
				{ throw new IOException( e.getMessage() ); }
		}
		return n;
	}

	public synchronized
	int
	read()
		throws
			IOException
	{
		return fill() > 0 ? iBuf[ iPos++ ] & 255 : -1;
	}

	public synchronized
	int
	read(
		byte[]	b,
		int		off,
		int		len )
		throws
			IOException
	{
		int	n = fill();
		if ( n > 0 )
		{
			if ( n > len )
				n = len;
			System.arraycopy( iBuf, iPos, b, off, n );
			iPos += n;
			return n;
		}
		return -1;
	}

	public
	int
	read(
		byte[]	b )
		throws
			IOException
	{
		return read( b, 0, b.length );
	}

	public synchronized
	void
	close()
		throws
			IOException
	{
		// Only a live server-side column stream is told to stop; character and LOB streams send
		// nothing. Closing waits for a read, whose last fill may drop stmt.
		if ( stmt != null  &&  type != 3  &&  lob == null )
		{
			synchronized ( stmt.lock )
			{
				stmt.request( 0 );
				stmt = null;
			}
		}
	}

	public synchronized
	int
	available()
	{
		// Since iMax counts from the buffer start, this is the remaining total: a 100000-byte LOB
		// read to position 1000 reports 99000.
		return ( ( iMax > iEnd ? iMax : iEnd ) - iPos );
	}

	public
	long
	skip(
		long	n )
		throws
			IOException
	{
		if ( lob == null )
			return super.skip( n );
		long	avail = available();
		if ( avail <= n )
		{
			iEnd = iMax = iPos = 0;
			return ( avail );
		}
		if ( iEnd - iPos >= n )
			iPos += (int)n;
		else
		{
			// Skipping past the buffer drops it and charges iPos + n to iMax, so the next fill
			// requests from the new offset; skipping 70000 from the start of a 100000-byte LOB
			// leaves iMax at 30000.
			iMax -= iPos + (int)n;
			iEnd = iPos = 0;
		}
		return ( n );
	}

}
