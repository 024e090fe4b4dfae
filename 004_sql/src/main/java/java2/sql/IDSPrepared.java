/*
 * Records a prepared statement's parameters locally and replays them to the server at execution.
 * Each setter appends numbers to the growable int array reg and one value to the inherited batch
 * vector, in matching order, and addBatch appends a row marker. execute and executeBatch walk reg,
 * and sendParam sends each parameter's numbers and pops its value, parking stream values in
 * streams so the server can pull them by index while the reply is verified. Both paths end with
 * clearBatch, so parameters must be set again before each execution.
 */
package java2.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class IDSPrepared
    extends IDSStatement
        implements PreparedStatement
{
	/**
	 * Stream values awaiting a pull by the server, at index parameter number minus 1.
	 */
	protected Vector streams;
	/**
	 * Flat log of codes and numbers for every registered parameter and row marker; size counts the
	 * entries in use.
	 */
	protected int[] reg;
	protected int size;
	/**
	 * Rows added by addBatch and not yet sent; execute refuses to run while it is above 0.
	 */
	protected int nBatch;
	/**
	 * Code written before each parameter: 144 after the SQL constructor, 146 after the column one.
	 */
	protected int req;


	protected IDSPrepared(String sql, IDSConnection conn, int type, int conc)
								throws SQLException {
		super(conn, type, conc|0x400);
		if ( sql != null ) prepare(sql);
		streams = new Vector();
		batch = new Vector();
		reg = new int[32];
		req = 144;
	}


	protected IDSPrepared(IDSStatement stat, IDSColumn[] col)
								throws SQLException {
		super(stat, 2048);
		streams = new Vector();
		batch = new Vector();
		reg = new int[32];
		req = 146;
		params = col;
	}


	/**
	 * Doubles reg as soon as it fills, so there is always room for the next entry; the 32nd entry
	 * makes it 64 long.
	 */
	protected void regInt(int v) {
		reg[size++] = v;
		if ( size == reg.length ) {
			int[] nreg = new int[size<<1];
			System.arraycopy(reg, 0, nreg, 0, size);
			reg = nreg;
		}
	}


	/**
	 * Writes two numbers for type Integer.MIN_VALUE (145 and v), otherwise three: req, v and type;
	 * a negative v tells sendParam one more number follows.
	 */
	protected void regCommon(int v, int type) {
		if ( type == Integer.MIN_VALUE ) {
			regInt(145);
			regInt(v);
		} else {
			regInt(req);
			regInt(v);
			regInt(type);
		}
	}


	protected void setStream(int v, Object o, int len, int type, int flags)
								throws SQLException {
		if ( o == null ) {
			setNull(v, type);
			return;
		}
		IDSStream str;
		switch ( flags ) {
			case 2:
				// UTF-16 input is re-read as characters, half as many as bytes
				try {
					o = new InputStreamReader((InputStream )o, "UnicodeBig");
				} catch ( IOException e ) {
					onException(e);
				}
				len >>= 1;
			// Falls through so the characters are sent as a Reader's.
			case 3:
				String encoding = encoder;
				// Characters stay in the default charset when bom is negative and the column lacks
				// flag 0x200; otherwise encoder is used and bom's bit 0x4000 is toggled into the
				// type.
				if ( bom < 0 && notUnicode(v) ) {
					encoding = null;
				} else {
					type ^= bom&0x4000;
				}
				str = new IDSStream(this, (Reader )o,
						encoding, len);
				break;
			default:
				str = new IDSStream(this,
						(InputStream )o, len, flags);
				break;
		}
		// Registers req, -v, type and len, and queues the stream itself, which sendParam then
		// parks in streams at v-1.
		regCommon(-v, type);
		regInt(len);
		batch.addElement(str);
	}


	protected boolean notUnicode(int v) {
		try {
			// Only the low 16 bits of v index params; if that lookup throws, the column counts as
			// Unicode.
			return (params[v&0xffff].fNullable&0x200) == 0;
		} catch ( RuntimeException e ) {
			return false;
		}
	}


	/**
	 * type packs a code in its upper bits and a byte width in its low 8 bits: 1028 gives code 4
	 * and 4 bytes, -1791 gives -7 and 1 byte; x=258 at width 2 becomes bytes 1, 2.
	 */
	protected void setInt(int v, int x, int type) throws SQLException {
		regCommon(v, type>>8^0x4000);
		int m = 0;
		byte[] bb = new byte[m=type&255];
		int k = 0;
		// most significant byte first
		while ( --m >= 0 ) bb[k++] = (byte )(x>>(m<<3)) ;
		batch.addElement(bb);
    }


	protected void setLong(int v, long x, int type) throws SQLException {
		regCommon(v, type^0x4000);
		byte[] bb = new byte[8];
		int m = 8;
		int k = 0;
		// most significant byte first
		while ( --m >= 0 ) bb[k++] = (byte )(x>>(m<<3)) ;
		batch.addElement(bb);
    }


    public void setString(int v, Object x, int type) throws SQLException {
		if ( x != null ) x = x.toString();
		regCommon(v, type);
		batch.addElement(x);
    }


    public void prepare(String query) throws SQLException {
		submit(query, 1);
    }


    public ResultSet executeQuery() throws SQLException {
		if ( execute() == false ) throw new SQLException(NOT_QUERY);
		return resultSet;
    }


    public int executeUpdate() throws SQLException {
		if ( execute() ) throw new SQLException(NOT_UPDATE);
		return updateCount;
    }


    public void setNull(int v, int x) throws SQLException {
		regCommon(v, x);
		batch.addElement(null);
    }


    public void setBoolean(int v, boolean x) throws SQLException {
		setInt(v, x ? 1 : 0, -1791);
    }


    public void setByte(int v, byte x) throws SQLException {
		setInt(v, x, -1535);
    }


    public void setShort(int v, short x) throws SQLException {
		setInt(v, x, 1282);
    }


    public void setInt(int v, int x) throws SQLException {
		setInt(v, x, 1028);
    }


    public void setLong(int v, long x) throws SQLException {
		setLong(v, x, -5);
    }


    public void setFloat(int v, float x) throws SQLException {
		setInt(v, Float.floatToIntBits(x), 1796);
    }


    public void setDouble(int v, double x) throws SQLException {
		setLong(v, Double.doubleToLongBits(x), 8);
    }


    public void setBigDecimal(int v, BigDecimal x) throws SQLException {
		setString(v, x, 2);
    }


    public void setString(int v, String x) throws SQLException {
		setObject(v, x, 12);
    }


    public void setBytes(int v, byte[] x) throws SQLException {
		regCommon(v, -3);
		batch.addElement(x);
    }


    public void setDate(int v, Date x) throws SQLException {
		setString(v, x, 91);
    }


    public void setTime(int v, Time x) throws SQLException {
		setString(v, x, 92);
    }


    public void setTimestamp(int v, Timestamp x) throws SQLException {
		setString(v, x, 93);
    }


    public void setAsciiStream(int v, InputStream x, int length)
			throws SQLException {
		setStream(v, x, length, -1, 1);
    }


    public void setUnicodeStream(int v, InputStream x, int length)
								throws SQLException {
		setStream(v, x, length, -1, 2);
    }


    public void setBinaryStream(int v, InputStream x, int length)
								throws SQLException {
		setStream(v, x, length, -4, 0);
    }


    /**
     * Drops the local log and values, then tells the server with request 147.
     */
    public void clearParameters() throws SQLException {
		clearBatch();
		try {
			synchronized ( lock ) {
				request(147);
				verify(0);
			}
		} catch ( IOException e ) {
			onException(e);
		}
    }


    /**
     * Only DECIMAL and NUMERIC values carry the extra scale value.
     */
    public void setObject(int v, Object x, int type, int scale)
							throws SQLException {
		if ( x == null || x instanceof Boolean ||
			type != 3 && type != 2) {
			setObject(v, x, type);
		} else {
			// The negative index makes sendParam send the scale registered next.
			regCommon(-v, type);
			regInt(scale);
			batch.addElement(x.toString());
		}		
    }


    public void setObject(int v, Object x, int type) throws SQLException {
		// Cases rely on fall-through: a LOB code whose value is not an IDSLob is handled as bytes
		// or text, and a byte code whose value is neither byte[] nor InputStream lands in default,
		// which ends before the text cases.
		switch ( type ) {
		case 2004:
			if ( x instanceof IDSLob ) {
				setBlob(v, (IDSLob )x);
				break;
			}
		case -4:
		case -3:
		case -2:
			if ( x instanceof byte[] ) {
				regCommon(v, type);
				batch.addElement(x);
				break;
			} else if ( x instanceof InputStream ) {
				setStream(v, x, 0, type, 0);
				break;
			}
		default:
			if ( x instanceof Boolean )
				x = new Integer(((Boolean )x).booleanValue() ? 1 : 0);
			if ( x instanceof Number ) {
				// Width is added by fall-through: code 4 gets 2+1+1 = 4 bytes, 5 gets 2, -7 and -6
				// get 1; unlisted codes reset w to 0 so the number is sent as text.
				int w = type << 8;
					switch ( type ) {
						case 4:
							w += 2;
						case 5:
							w += 1;
						case -7:
						case -6:
							setInt(v, ((Number )x).intValue(), w+1);
							break;
						case -5:
							setLong(v, ((Number )x).longValue());
							break;
						case 6:
						case 8:
							setDouble(v, ((Number )x).doubleValue());
							break;
						case 7:
							setFloat(v, ((Number )x).floatValue());
							break;
						default:
							w = 0;
					}
				if ( w != 0 )
					break;
			}
			if ( x instanceof Timestamp ) {
				String s = x.toString();
				int n = s.indexOf(' ');
				// With type 91 a Timestamp keeps only the part before its space.
				if ( type == 91 )
					x = s.substring(0, n);
			}
			setString(v, x, type);
			break;
		case 2005:
			if ( x instanceof IDSLob ) {
				setClob(v, (IDSLob )x);
				break;
			}
		case -1:
		case 1:
		case 12:
			// With an encoder a String is sent as bytes, by the same charset rule as setStream.
			if ( encoder != null && x instanceof String ) try {
				byte[] bb;
				if ( bom < 0 && notUnicode(v) ) {
					bb = ((String )x).getBytes();
				} else {
					bb = ((String )x).getBytes(encoder);
					type ^= bom&0x4000;
				}
				regCommon(v, type);
				batch.addElement(bb);
				break;
			} catch ( IOException e ) {
				onException(e);
				break;
			}
				if ( x instanceof InputStream ) {
					setStream(v, x, 0, type, 1);
					break;
				} else if ( x instanceof Reader ) {
					setStream(v, x, 0, type, 3);
					break;
				}
				setString(v, x, type);
				break;
		}
    }


    /**
     * Picks a setter by the value's class; null and unmatched classes go through setObject with
     * 1111 and end up registered as text or null.
     */
    public void setObject(int v, Object x) throws SQLException {
		if ( x instanceof String )
			setString(v, (String )x);
		else if ( x instanceof BigDecimal )
			setBigDecimal(v, (BigDecimal )x);
		else if ( x instanceof Boolean )
			setBoolean(v, ((Boolean )x).booleanValue());
		else if ( x instanceof Byte )
			setByte(v, ((Byte )x).byteValue());
		else if ( x instanceof Short )
			setShort(v, ((Short )x).shortValue());
		else if ( x instanceof Integer )
			setInt(v, ((Integer )x).intValue());
		else if ( x instanceof Long )
			setLong(v, ((Long )x).longValue());
		else if ( x instanceof Float )
			setFloat(v, ((Float )x).floatValue());
		else if ( x instanceof Double )
			setDouble(v, ((Double )x).doubleValue());
		else if ( x instanceof byte[] )
			setBytes(v, (byte[] )x);
		else if ( x instanceof Blob )
			setBlob(v, (Blob )x);
		else if ( x instanceof Clob )
			setClob(v, (Clob )x);
		else if ( x instanceof Ref )
			setRef(v, (Ref )x);
		else if ( x instanceof Array )
			setArray(v, (Array )x);
		else if ( x instanceof Date )
			setDate(v, (Date )x);
		else if ( x instanceof Time )
			setTime(v, (Time )x);
		else if ( x instanceof Timestamp )
			setTimestamp(v, (Timestamp )x);
		else
			setObject(v, x, 1111);
	}


    public boolean execute() throws SQLException {
		if ( nBatch > 0 ) throw new SQLException("Must call executeBatch");
		execute(0);
		return updateCount < 0;
    }

    /**
     * With parameters it sends 154, replays reg, then the cursor code with bits 0x30 set and 26;
     * without, only the cursor code.
     */
    protected void execute(int curs) throws SQLException {
		try {
			synchronized ( lock ) {
				int v = 0;
				if ( size != 0 ) {
					request(154);
					int w;
					while ( v < size ) {
						request(w = reg[v++]);
						v = sendParam(v, w);
					}
					curs |= 0x30;
					request(curs);
					request(26);
				} else {
					curs |= 0x30;
					request(curs);
				}
				// the server pulls stream parameters by index until it is done
				while ( verify(204) == false ) {
					v = readInt();
					((IDSStream )streams.elementAt(v-1)).sendData();
				}
				updateCount = readInt();
				resultSet = updateCount < 0 ? new IDSResultSet(this) : null;
			}
		} catch ( IOException e ) {
			onException(e);
		} finally {
			clearBatch();
		}
	}

	/**
	 * Reads one parameter's numbers from reg at i and returns the index after them.
	 */
	private int sendParam(int i, final int code) throws IOException {
		int m = reg[i++];
		sendInt(m);
		sendInt(reg[i++]);
		// A negative number carries one extra value, a stream length or scale; for code 145 the
		// extra value is sent and no batch value is used.
		if ( m < 0 ) {
			sendInt(reg[i++]);
			m = -m;
		} else if ( code == 145 ) {
			sendInt(reg[i++]);
			return i;
		}
		Object o = batch.elementAt(0);
		batch.removeElementAt(0);
		// Strings, byte arrays and null are sent at once; any other value is a stream, parked at
		// m-1 after growing streams if needed.
		if ( o instanceof String )
			sendArray((String )o);
		else if ( o instanceof byte[] || o == null ) {
			sendArray((byte[] )o);
		} else {
			if ( streams.size() < m ) streams.setSize(m);
			streams.setElementAt(o, m-1);
		}
		return i;
	}


    /**
     * Marker 58 ends a row in reg, and executeBatch counts rows by it.
     */
    public void addBatch() throws SQLException {
		regInt(58);
		nBatch += 1;
    }


    public void setCharacterStream(int v, Reader reader, int length)
						throws SQLException {
		setStream(v, reader, length, -1, 3);
    }


    public void setRef(int v, Ref x) throws SQLException {
		if ( x == null )
			setNull(v, 2006);
		else
			throw noSupport(2);
    }


    public void setBlob(int v, Blob x) throws SQLException {
		if ( x == null ) {
			setNull(v, 2004);
		} else {
			regCommon(v, 2004);
			batch.addElement(((IDSLob )x).raw);
		}
    }


    public void setClob(int v, Clob x) throws SQLException {
		if ( x == null ) {
			setNull(v, 2005);
		} else {
			regCommon(v, 2005);
			batch.addElement(((IDSLob )x).raw);
		}
    }


    public void setArray(int v, Array x) throws SQLException {
		if ( x == null )
			setNull(v, 2003);
		else
			throw noSupport(1);
    }


    public ResultSetMetaData getMetaData() throws SQLException {
		return resultSet == null ? null : resultSet.getMetaData();
    }


    public void setDate(int ix, Date x, Calendar u)
                                            throws SQLException {
		setString(ix, convert(x, u, 0), 91);
    }


    public void setTime(int ix, Time x, Calendar u)
                                            throws SQLException {
		setString(ix, convert(x, u, 1), 92);
    }


    public void setTimestamp(int ix, Timestamp x, Calendar u)
                                            throws SQLException {
		setString(ix, convert(x, u, 2), 93);
    }

	private static String[] jdbcPat = { "yyyy-MM-dd",
										"HH:mm:ss",
										"yyyy-MM-dd HH:mm:ss.SSS"
									};

	/**
	 * Formats with pattern i (0 date, 1 time, 2 timestamp) in the US locale, in the calendar's
	 * zone when one is given; null gives null.
	 */
	public static String convert(java.util.Date o, Calendar u, int i) {
		if ( o == null ) return null;
		DateFormat fmt = new SimpleDateFormat(jdbcPat[i], Locale.US);
		if ( u != null )
			fmt.setTimeZone(u.getTimeZone());
		// Timestamp.getTime() already includes the milliseconds
		if ( i == 2 )
			o = new java.util.Date(o.getTime());
		return fmt.format(o);
	}

	public static long convert(String s, Calendar u, int i) throws SQLException {
		String p = jdbcPat[i];
		// SimpleDateFormat reads the fraction as milliseconds, so it is padded or cut to three
		// digits; a timestamp without one drops the millis: 19 characters parse without them.
		if ( i == 2 && s.length() > 20 )
			s = (s + "00").substring(0, 23);
		if ( i == 2 && s.length() < 23 )
			p = p.substring(0, s.length());
		DateFormat fmt = new SimpleDateFormat(p, Locale.US);
		if ( u != null )
			fmt.setTimeZone(u.getTimeZone());
		try {
			return (fmt.parse(s)).getTime();
		} catch ( Exception e ) {
			throw new SQLException("Invalid date or time format");
		}
	}


    public void setNull(int v, int type, String typeName) throws SQLException {
		setNull(v, type);
    }

	public void clearBatch() throws SQLException {
		super.clearBatch();
		size = 0;
		nBatch = 0;
	}

    /**
     * Returns one count per added row; with no rows it sends nothing and returns an empty array.
     */
    public int[] executeBatch() throws SQLException {
		// Holder whose chain collects the errors handed to verify; only its chained exception is
		// ever thrown.
		SQLException top = new SQLException();
		int[] v = new int[nBatch];
		if ( nBatch ==0 ) return v;
		try {
			synchronized ( lock ) {
				int k = 0;
				int m = 0;
				int z = 0;
				request(154);
				// Each pass sends rows until a row's marker finds stream parameters, so those can
				// be pulled first; with rows A, B (holding a stream) and C, the first pass sends A
				// and B, the second C.
				while ( nBatch > 0 ) {
					streams.removeAllElements();
					// send rows until one carries stream parameters
					while ( k < size ) {
						int w;
						request(w = reg[k++]);
						if ( w == 58 ) {
							m += 1;
							if ( streams.size() > 0 ) break;
						} else {
							k = sendParam(k, w);
						}
					}
					nBatch -= m;
					if ( nBatch == 0 ) 
						request(26);
					// verify gets the counts, this pass's offset z and its row count m; when it
					// returns a positive n, stream pulls are served until verify(204) succeeds and
					// the next count is stored at z-n.
					int n = verify(v, z, m, top);
					z += m;
					if ( n > 0 ) {
						do {
							int s = readInt();
							((IDSStream )streams.elementAt(s-1)).sendData();
						} while ( verify(204) == false );
						v[z-n] = readInt();
					}
					m = 0;
				}
			}
		} catch ( IOException e ) {
			onException(e);
		} finally {
			clearBatch();
		}
		SQLException x = top.getNextException();
		// the counts of every pass, not those read when the first error came
		if ( x instanceof BatchUpdateException ) {
			SQLException y = x.getNextException();
			x = new BatchUpdateException( x.getMessage(), x.getSQLState(), x.getErrorCode(), v );
			x.setNextException(y);
		}
		if ( x != null ) throw x;
		return v;
    }
}
