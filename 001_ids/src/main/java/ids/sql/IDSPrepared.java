/*
 * Implements a prepared statement that records each parameter binding as a run of ints in reg and
 * queues its value in the inherited batch vector, then replays both to the server in execute or
 * executeBatch while holding lock. The setters here go through regCommon, which writes the request
 * code, the parameter key and the type; each then queues one value, and the kind of that value
 * decides how sendParam sends it. findParam turns a name into a key that holds the name position
 * in its upper 16 bits and a matching column index in its lower 16 bits. Named and numbered
 * parameters cannot be mixed. addBatch writes a 58 mark into reg so executeBatch can split the log
 * into parameter sets. clearBatch runs after every execution and resets size and nBatch, so
 * parameters must be bound again before the next run.
 */
package ids.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class IDSPrepared extends IDSStatement implements PreparedStatement {

    /**
     * Deferred stream values, kept at index key minus one, where the key is the parameter number
     * or the name position. sendParam fills this vector, and execute and executeBatch read from it
     * when the server asks for a stream by number.
     */
    protected Vector streams;

    /**
     * Flat log of registrations. Each entry holds a request code, the parameter key and a type,
     * plus one extra int when the key is negated; addBatch adds a lone 58 between parameter sets.
     */
    protected int[] reg;
    /**
     * Count of ints used in reg. While it is zero, execute sends only the execute request, and
     * findParam may still switch the statement to named parameters.
     */
    protected int size;
    /**
     * Number of addBatch calls since the last clear; execute refuses to run while it is above
     * zero.
     */
    protected int nBatch;
    /**
     * Request code written first by regCommon for each parameter: 144 for statements built from
     * SQL and 146 for the one built from column metadata.
     */
    protected int req;

    // Named parameter stuff
    //
    protected Vector names;

    /////////////////////////////////////////////////////////////////////////
    // Internal methods
    /////////////////////////////////////////////////////////////////////////

    protected IDSPrepared(String sql, IDSConnection conn,
                          int type, int conc) throws SQLException {

        // ORs 0x400 into the value passed on to the superclass; the keys constructor passes that
        // same bit alone as 1024.
        super(conn, type,
              conc | 0x400);
        init(sql, null, 144);
    }

    protected IDSPrepared(String sql, IDSConnection conn, Object keys)
            throws SQLException {

        super(conn, 0, 1024);
        init(sql, keys, 144);
    }

    protected IDSPrepared(IDSStatement st, IDSColumn[] meta)
            throws SQLException {

        super(st, 2048);
        // No SQL is prepared here. params is set after init, so notUnicode, findParam and
        // getParameterMetaData use the given column metadata.
        init(null, null, 146);
        params = meta;
    }

    private void init(String sql, Object keys, int req) throws SQLException {

        this.keys = keys;
        // prepare runs before the vectors below exist; it submits the SQL only and registers no
        // parameters.
        if (sql!=null)
            prepare(sql);

        streams = new Vector();
        batch = new Vector();

        reg = new int[32];
        this.req = req;
    }

    // Save an int sized value for later sending.  The array
    // doubles in size whenever it fills up.
    //
    protected void regInt(int val) {

        // The check comes after the write, so a free slot always remains for the next call. For
        // example, the 32nd write fills the initial array and it becomes 64 long at once.
        reg[size++] = val;
        if (size==reg.length) {
            int[] nreg = new int[size<<1];
            System.arraycopy(reg, 0, nreg, 0, size);
            reg = nreg;
        }
    }

    protected void regCommon(int n, int fCType) throws SQLException {

        // Named keys carry a name position of at least 1 shifted left by 16, so their magnitude is
        // at least 65536. A key inside this range is a plain number and is refused once names
        // exist.
        if (names!=null && -65536 < n && n < 65536)
            throw new SQLException("Cannot mix named and numbered parameters");

        // This path writes two ints, where the other path writes three. sendParam still reads a
        // type int and then one more int for code 145, and it takes no queued value.
        if (fCType==Integer.MIN_VALUE) {
            regInt(145);
            regInt(n);
        }
        else {
            regInt(req);
            regInt(n);
            regInt(fCType);
        }
    }

    // n is the parameter number, registered negated for streams
    // flags selects the kind of stream built from src
    //
    protected void setStream(int n, Object src, int len,
                             int type, int flags) throws SQLException {

        // A null source becomes a plain null parameter of the given type, so no stream and no
        // length are registered.
        if (src==null) {
            setNull(n, type);
            return;
        }

        IDSStream stream;
        switch (flags) {

            default: // An ASCII or binary stream
                stream = new IDSStream(this, (InputStream)src, len, flags);
                break;

            // UnicodeBig uses two bytes per character, so the byte length is halved into a
            // character count; for example, 10 bytes become 5 characters.
            case 2:  // Unicode stream, read through a Reader
                try {
                    src = new InputStreamReader
                            ((InputStream)src,
                            "UnicodeBig");
                    len >>= 1;
                }
                catch (IOException e) {
                    onException(e);
                }
                // Falls through into the Reader case on purpose, so the text is sent as a Reader's.

            case 3: // A java.io.Reader stream
                String enc = encoder;
                // When bom is negative and the column is not Unicode, the reader is built with no
                // encoder. Otherwise the type takes bom's 0x4000 bit. The length is passed on.
                if (bom<0 && notUnicode(n))
                    enc = null;
                else
                    type ^= bom & 0x4000;

                stream =
                    new IDSStream(this, (Reader)src, enc,
                            len);
                break;
        }


        // The negated key tells sendParam that one extra int follows the type, and here that int
        // is the length.
        regCommon(-n, type);
        regInt(len);

        // The stream is queued like any other value; sendParam sees that it is not bytes, null or
        // a String and parks it in streams.
        batch.addElement(stream);
    }


    protected boolean notUnicode(int n) {

        try {
            // The low 16 bits give the column index: for numbered keys this is the number itself,
            // and for named keys it is the column that findParam matched. A zero 0x200 bit in
            // fNullable means the column is not Unicode. A missing params array or an index out of
            // range lands in the catch and counts as Unicode.
            return (params[n & 0xffff].fNullable & 0x200)==0;
        }
        catch (RuntimeException e) {   // Probably NPE or AIOOBE
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Setter Methods
    /////////////////////////////////////////////////////////////////////////

    // size holds the type in its upper bits and the byte count
    // in its lower 8 bits.
    //
    protected void setInt(int n, int val, int size) throws SQLException {

        // Worked example: setInt(n, v, 1028) gives 1028>>8 = 4, which is Types.INTEGER, and
        // 1028&0xff = 4 bytes. For -1791, the shift gives -7 (Types.BIT) and the mask gives 1
        // byte. The type then has its 0x4000 bit flipped, as in setLong.
        regCommon(n, (size>>8)^0x4000);
        
        byte[] bytes = new byte[size &= 0xff];
        int i = 0;
        
        // Writes big-endian. For 4 bytes, bytes[0] gets val>>24 and bytes[3] gets val itself.
        while (size-->0)
            bytes[i++] = (byte)(val>>(size<<3));

        batch.addElement(bytes);
    }

    protected void setLong(int n, long val, int fCType)
        throws SQLException {

        // The type gets the same 0x4000 flip as in setInt, and the eight bytes below are laid out
        // big-endian in the same way.
        regCommon(n, fCType^0x4000);

        int size = 8;
        byte[] bytes = new byte[size];
        int i = 0;

        while (size-->0)
            bytes[i++] = (byte)(val>>(size<<3));

        batch.addElement(bytes);
    }

    protected int findParam(String name) throws SQLException {

        // A col of 0 means no column in params matched the name, and the low 16 bits of the key
        // are then left as zero.
        int col = 0;

        if (names==null) {
            // If numbered parameters were already registered, this call throws and leaves names
            // unset, so the statement stays as it was.
            if (size>0)
                throw new SQLException("Cannot mix named and numbered parameters");
            names = new Vector();
            // Slot 0 holds null so that name positions start at 1, which keeps every named key at
            // 65536 or above and apart from numbered keys in regCommon.
            names.addElement(null);
        }

        if (params!=null) {
            int i, N=params.length;
            // Starts at 1 and compares column names ignoring case. The names vector itself matches
            // names exactly through indexOf.
            for (i=1; i<N && !name.equalsIgnoreCase(params[i].szColName); i++);
            col = i<N ? i : 0;
        }

        int pos;
        // Adds the name at most once: the second indexOf finds the element just appended.
        while ((pos = names.indexOf(name))<0)
            names.addElement(name);

        // For example, the first name used, matching params[2], gets position 1 and key 1<<16|2 =
        // 65538.
        return pos<<16 | col;
    }

    protected int getIndex(String name) throws SQLException {

        int i;
        // Position 0 is the null placeholder, so only a real name position counts as found.
        if (names!=null && (i=names.indexOf(name))>0)
            return i;

        throw new SQLException
            ("[IDS JDBC Driver]Parameter not found", "42S22");
    }

    public void setString(int n, Object val, int type)
            throws SQLException {

        // Any non-null value is sent as its toString text, and a null is queued as null.
        if (val!=null)
            val = val.toString();
        regCommon(n, type);

        batch.addElement(val);
    }

    /////////////////////////////////////////////////////////////////////////
    // API Methods
    /////////////////////////////////////////////////////////////////////////

    public void prepare(String sql) throws SQLException {

        // Sends the SQL with submit mode 1; parameters are registered later by the setters.
        submit(sql, 1);
    }

    public ResultSet executeQuery() throws SQLException {

        // execute returns true only when updateCount is negative and a result set was built.
        if (!execute())
            throw new SQLException(NOT_QUERY);

        return resultSet;
    }

    public int executeUpdate() throws SQLException {

        if (execute())
            throw new SQLException(NOT_UPDATE);

        return updateCount;
    }

    public void setNull(int n, int type) throws SQLException {

        regCommon(n, type);
        batch.addElement(null);
    }

    public void setBoolean(int n, boolean val) throws SQLException {

        // setInt decodes -1791 as type -7 (Types.BIT) with 1 byte, so the boolean travels as a
        // single byte holding 1 or 0.
        setInt(n, val ? 1 : 0, -1791);
    }

    public void setByte(int n, byte val) throws SQLException {

        // setInt decodes -1535 as type -6 (Types.TINYINT) with 1 byte.
        setInt(n, val, -1535);
    }


    public void setShort(int n, short val) throws SQLException {

        // setInt decodes 1282 as type 5 (Types.SMALLINT) with 2 bytes.
        setInt(n, val, 1282);
    }


    public void setInt(int n, int val) throws SQLException {

        setInt(n, val, 1028);
    }

    public void setLong(int n, long val) throws SQLException {

        setLong(n, val, Types.BIGINT);
    }

    public void setFloat(int n, float val) throws SQLException {

        // The float's raw bits are sent as a 4-byte value; setInt decodes 1796 as type 7
        // (Types.REAL).
        setInt(n, Float.floatToIntBits(val), 1796);
    }

    public void setDouble(int n, double val) throws SQLException {

        setLong(n, Double.doubleToLongBits(val), Types.DOUBLE);
    }

    public void setBigDecimal(int n, BigDecimal val) throws SQLException {

        // The decimal is sent as its toString text under the NUMERIC type.
        setString(n, val, Types.NUMERIC);
    }

    public void setString(int n, String val) throws SQLException {

        // Goes through setObject, so the string is turned into bytes when an encoder is set.
        setObject(n, val, Types.VARCHAR);
    }

    public void setBytes(int n, byte[] val) throws SQLException {

        // A null array is queued as null, and sendParam sends it as a null array.
        regCommon(n, Types.VARBINARY);
        batch.addElement(val);
    }

    public void setDate(int n, Date val) throws SQLException {

        setString(n, val, Types.DATE);
    }

    public void setTime(int n, Time val) throws SQLException {

        setString(n, val, Types.TIME);
    }

    public void setTimestamp(int n, Timestamp val) throws SQLException {

        setString(n, val, Types.TIMESTAMP);
    }

    public void setAsciiStream(int n, InputStream val, int length)
            throws SQLException {

        // Flag 1 builds an ASCII stream from the InputStream, and flag 0 builds a binary one.
        setStream(n, val, length, Types.LONGVARCHAR, 1);
    }

    public void setUnicodeStream(int n, InputStream val, int length)
            throws SQLException {

        setStream(n, val, length, Types.LONGVARCHAR, 2);
    }


    public void setBinaryStream(int n, InputStream val, int length)
            throws SQLException {

        setStream(n, val, length, Types.LONGVARBINARY, 0);
    }


    public void clearParameters() throws SQLException {

        // Drops all pending registrations and named-parameter state before telling the server with
        // request 147, so numbered and named parameters may both be used again afterwards.
        clearBatch();
        names = null;
        
        try {
            synchronized (lock) {
                request(147);
                verify(0);
            }
        }
        catch (IOException rare) {
            onException(rare);
        }
    }

    public void setObject(int n, Object val, int type, int scale)
            throws SQLException {

        // Decimal and numeric values are sent as text with their scale
        //
        switch (type) {

            case Types.DECIMAL:
            case Types.NUMERIC:
                // Only a non-null value that is not a Boolean keeps its scale. Null and Boolean
                // values fall through to the three-argument setObject without one.
                if (val!=null && !(val instanceof Boolean))
                    break;

            default:
                setObject(n, val, type);
                return;
        }

        // The negated key makes sendParam send the scale as the extra int and then send the text
        // inline.
        regCommon(-n, type);
        regInt(scale);
        batch.addElement(val.toString());
    }

    public void setObject(int n, Object val, int type) throws SQLException {

        switch (type) {

            case Types.BLOB:
                // A Blob that is not an IDSLob falls through and is handled like binary data.
                if (val instanceof IDSLob) {
                    setBlob(n, (IDSLob)val);
                    break;
                }

            // LONG stuff must be binary or stream
            //
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                // Values that are neither bytes nor a stream fall through into the default
                // handling, and from there become text.
                if (val instanceof byte[]) {
                    regCommon(n, type);
                    batch.addElement(val);
                    break;
                }
                else if (val instanceof InputStream) {
                    setStream(n, val, 0, type, 0);
                    break;
                }

            default: // Numbers
                if (val instanceof Boolean)
                    val = new Integer(((Boolean)val).booleanValue() ? 1 : 0);

                // Only the types listed in the inner switch are sent in binary form. Any other
                // target type resets code to 0 and sends the number as text.
                if (val instanceof Number) {

                    // Type in the upper bits, byte count in the lower 8
                    //
                    int code = type << 8;
                    switch (type) {
                        case Types.INTEGER:
                            code += 2;
                        case Types.SMALLINT:
                            code++;
                        case Types.BIT:
                        case Types.TINYINT:
                            setInt(n, ((Number)val).intValue(), code+1);
                            break;

                        case Types.BIGINT:
                            setLong(n, ((Number)val).longValue());
                            break;

                        case Types.FLOAT:
                        case Types.DOUBLE:
                            setDouble(n, ((Number)val).doubleValue());
                            break;

                        case Types.REAL:
                            setFloat(n, ((Number)val).floatValue());
                            break;

                        default:
                            code = 0;
                    }

                    // code stays nonzero for the BIGINT, FLOAT, DOUBLE and REAL cases because
                    // those type constants are nonzero.
                    if (code!=0)
                        break;
                }

                if (val instanceof Timestamp) {
                    String str = val.toString();
                    int pos = str.indexOf(' ');
                    // For a DATE target, only the text before the first space is kept, which is
                    // the date part of the timestamp string. Other targets send the full text.
                    if (type==Types.DATE) {
                        val = str.substring(0, pos);
                    }
                }
                setString(n, val, type);
                break;

            case Types.CLOB:
                // A Clob that is not an IDSLob falls through and is handled like character data.
                if (val instanceof IDSLob) {
                    setClob(n, (IDSLob)val);
                    break;
                }

            // Character data, encoded when an encoder is set
            //
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                if (encoder!=null && val instanceof String) {
                    try {
                        byte[] b;
                        // Same rule as in setStream. When bom is negative and the column is not
                        // Unicode, the platform default charset is used and the type is unchanged.
                        if (bom<0 && notUnicode(n))
                            b = ((String)val).getBytes();
                        else {
                            b = ((String)val).getBytes(encoder);
                            type ^= bom & 0x4000;
                        }

                        regCommon(n, type);
                        batch.addElement(b);
                        break;
                    }
                    catch (IOException e) {
                        // getBytes with a charset name can throw UnsupportedEncodingException,
                        // which is an IOException, so a bad encoder name ends up here.
                        onException(e);
                        break;
                    }
                }
                else if (val instanceof InputStream) {
                    // A byte stream given for character data is read as an ASCII stream with
                    // length 0.
                    setStream(n, val, 0, type, 1);
                    break;
                }
                else if (val instanceof Reader) {
                    setStream(n, val, 0, type, 3);
                    break;
                }

                // Anything else, including null, is queued as text or as null.
                setString(n, val, type);
                break;
        }
    }

    public void setObject(int n, Object val) throws SQLException {

        // Goes from the runtime class to the typed setter. A null value matches no test and
        // reaches setObject with Types.OTHER, which queues it as null.
        if (val instanceof String) {
            setString(n, (String)val);
            return;
        }
        else if (val instanceof BigDecimal) {
            setBigDecimal(n, (BigDecimal)val);
            return;
        }
        else if (val instanceof Boolean) {
            setBoolean(n, ((Boolean)val).booleanValue());
            return;
        }
        else if (val instanceof Byte) {
            setByte(n, ((Byte)val).byteValue());
            return;
        }
        else if (val instanceof Short) {
            setShort(n, ((Short)val).shortValue());
            return;
        }
        else if (val instanceof Integer) {
            setInt(n, ((Integer)val).intValue());
            return;
        }
        else if (val instanceof Long) {
            setLong(n, ((Long)val).longValue());
            return;
        }
        else if (val instanceof Float) {
            setFloat(n, ((Float)val).floatValue());
            return;
        }
        else if (val instanceof Double) {
            setDouble(n, ((Double)val).doubleValue());
            return;
        }
        else if (val instanceof byte[]) {
            setBytes(n, (byte[])val);
            return;
        }
        else if (val instanceof Blob) {
            setBlob(n, (Blob)val);
            return;
        }
        else if (val instanceof Clob) {
            setClob(n, (Clob)val);
            return;
        }
        else if (val instanceof Ref) {
            setRef(n, (Ref)val);
            return;
        }
        else if (val instanceof Array) {
            setArray(n, (Array)val);
            return;
        }
        else if (val instanceof Date) {
            setDate(n, (Date)val);
            return;
        }
        else if (val instanceof Time) {
            setTime(n, (Time)val);
            return;
        }
        else if (val instanceof Timestamp) {
            setTimestamp(n, (Timestamp)val);
            return;
        }

        // Unmatched values, such as a Number type not listed above, go through the OTHER path and
        // are sent as their toString text.
        setObject(n, val, Types.OTHER);
    }

    public boolean execute() throws SQLException {

        // Batched parameter sets can only be sent by executeBatch. Plain execute would otherwise
        // replay the 58 marks as parameters.
        if (nBatch > 0)
            throw new SQLException("Must call executeBatch");

        execute(0);
        return updateCount < 0;
    }


    protected void execute(int mode) throws SQLException {

        try {
            synchronized (lock) {

                int i = 0;
                int code = 0;

                // With no registrations, only the execute request goes out.
                if (size==0)
                    request(EXEC | mode);
                else {
                    request(154);
                    while (i < size) {
                        code = reg[i++];
                        request(code);
                        // sendParam moves i past all ints of the entry and takes the queued values
                        // in the same order the setters added them.
                        i = sendParam(i, code);
                    }

                    // Parameters are sent.  Ask for a result.
                    //
                    request(EXEC | mode);
                    request(26);
                }

                // Until verify reports 204, each reply names a stream number, 1-based, and that
                // stream's data is sent in answer.
                while (!verify(204)) {
                    i = readInt();              // Stream number
                    ((IDSStream)
                        streams.elementAt(i-1)).sendData();
                }

                updateCount = readInt();
                // A negative count means the statement produced rows, which are read through a new
                // result set.
                resultSet = updateCount<0 ? new IDSResultSet(this) : null;
            }
        }
        catch (IOException e) {
            onException(e);
        }
        finally {
            // Runs on success and on failure alike, so the registrations never carry over to the
            // next execution.
            clearBatch();
        }
    }

    private int sendParam(int i, int code) throws IOException {

        // The key is sent as registered, still in its encoded form for named parameters.
        int n = reg[i++];
        sendInt(n);
        Object val;

        if (names!=null) {
            // The shift is taken of the magnitude, so a negated named parameter reads as -pos, still
            // a stream after the shift.
            n = n<0 ? -(-n>>16) : n>>16;
            sendString((String)names.elementAt(n<0 ? -n : n));
        }

        sendInt(reg[i++]);
        // A negated key has one extra int, a length or a scale, and from here on its magnitude is
        // used as the stream slot.
        if (n<0) {
            sendInt(reg[i++]);
            n = -n;
        }
        else if (code==145) {
            sendInt(reg[i++]);
            return i;
        }

        // Values are taken in FIFO order, which matches the order of the registrations in reg.
        val = batch.elementAt(0);
        batch.removeElementAt(0);

        // Streams are kept until the server asks for their data
        //
        if (val instanceof byte[])
            sendArray((byte[])val);
        else if (val==null)
            sendArray((byte[])val);
        else if (val instanceof String)
            sendArray((String)val);
        else {
            // Grows the vector with null slots so that index n-1 exists, whatever order the
            // parameters were set in.
            if (streams.size() < n)
                streams.setSize(n);

            streams.setElementAt(val, n-1);
        }

        return i;
    }

    public void addBatch() throws SQLException {

        // Marks the end of one parameter set. The bindings already registered are kept, and the
        // next set follows them in reg.
        regInt(58);
        nBatch++;
    }


    public void setCharacterStream(int n, Reader val, int length)
            throws SQLException {

        setStream(n, val, length, Types.LONGVARCHAR, 3);
    }


    public void setRef(int i, Ref val) throws SQLException {

        if (val==null)
            setNull(i, Types.REF);
        else
            throw noSupport(2);
    }


    public void setBlob(int n, Blob val) throws SQLException {

        if (val==null)
            setNull(n, Types.BLOB);
        else {
            regCommon(n, Types.BLOB);
            // The value is taken as an IDSLob, and its raw field is queued as the parameter value.
            batch.addElement( ((IDSLob)val).raw );
        }
    }


    public void setClob(int n, Clob val) throws SQLException {

        if (val==null)
            setNull(n, Types.CLOB);
        else {
            regCommon(n, Types.CLOB);
            batch.addElement( ((IDSLob)val).raw );
        }
    }


    public void setArray(int i, Array val) throws SQLException {

        if (val==null)
            setNull(i, Types.ARRAY);
        else
            throw noSupport(1);
    }


    public ResultSetMetaData getMetaData()
            throws SQLException {

        // The result set comes from the last execution; before any execution, or after an update,
        // this returns null.
        if (resultSet==null)
            return null;

        return resultSet.getMetaData();
    }


    public void setDate(int n, Date val, Calendar tz)
            throws SQLException {

        setString(n, convert(val, tz, 0),
            Types.DATE);
    }


    public void setTime(int n, Time val, Calendar tz)
            throws SQLException {

        setString(n, convert(val, tz, 1),
            Types.TIME);
    }


    public void setTimestamp(int n, Timestamp val, Calendar tz)
            throws SQLException {

        setString(n, convert(val, tz, 2),
            Types.TIMESTAMP);
    }


    private static String[] jdbcPat = { "yyyy-MM-dd",
                                        "HH:mm:ss",
                                        "yyyy-MM-dd HH:mm:ss.SSS" };

    /**
     * mode picks the pattern from jdbcPat: 0 for date, 1 for time, 2 for timestamp. When tz is
     * null, the formatter keeps the default time zone.
     */
    public static String convert(java.util.Date val, Calendar tz, int mode) {

        if (val==null)
            return null;

        DateFormat fmt = new SimpleDateFormat(jdbcPat[mode], Locale.US);

        if (tz!=null)
            fmt.setTimeZone(tz.getTimeZone());

        if (mode==2) {
            // Timestamp.getTime() already includes the milliseconds
            val = new java.util.Date(val.getTime());
        }

        return fmt.format(val);
    }

    public static long convert(String val, Calendar tz, int mode)
            throws SQLException {

        // Special case:  Timestamps can be given with none to nine
        // fractional digits, but SimpleDateFormat reads the fraction as a
        // count of milliseconds.  So a fraction is padded or cut to three
        // digits, and a timestamp without one cuts the pattern to its length.
        //
        String jdbc = jdbcPat[mode];
        // A fraction with more than three digits is cut to three. For example, a 26-character
        // value with six fraction digits becomes 23 characters, and a 21-character value with one
        // digit gets "00" and ends with three.
        if (mode==2 && val.length()>20)
            val = (val + "00").substring(0, 23);
        // A shorter value cuts the pattern to the same length. A 19-character value is parsed with
        // no fraction, and a 10-character one as a date only.
        if (mode==2 && val.length()<23)
            jdbc = jdbc.substring(0, val.length());

        DateFormat fmt = new SimpleDateFormat(jdbc, Locale.US);

        if (tz!=null)
            fmt.setTimeZone(tz.getTimeZone());
        try {
            return fmt.parse(val).getTime();
        }
        catch (Exception e) {
            throw new SQLException("Invalid date or time format");
        }
    }

    public void setNull(int n, int type, String typeName)
            throws SQLException {

        setNull(n, type);
    }


    public void clearBatch() throws SQLException {

        super.clearBatch();
        // Resetting size empties the registration log; reg keeps its grown capacity.
        size = 0;
        nBatch = 0;
    }

    public int[] executeBatch() throws SQLException {

        // A placeholder head for the chain that verify fills; only what is linked after it is
        // thrown.
        SQLException chain = new SQLException();
        int[] res = new int[nBatch];
        int base = 0;
        int skip = 0;

        // With no addBatch calls, nothing is sent and an empty count array is returned.
        if (nBatch==0)
            return res;

        try {
            synchronized (lock) {
                int i = 0;
                int code;

                // The parameter set mark is sent only once.
                //
                request(154);

                // Each pass sends parameter lists until a stream
                // has to be sent or all of them are sent.
                //
                while (nBatch>0) {
                    // Streams from earlier passes are dropped, since their parameter sets have
                    // already been answered.
                    streams.removeAllElements();
                    while (i < size) {
                        code = reg[i++];
                        request(code);

                        // At a batch mark, count the item.  If any streams
                        // came in with it, stop here so that they can be
                        // sent before any more data.
                        //
                        if (code==58) {
                            // The mark is sent to the server like any other code and counts one
                            // parameter set toward this pass.
                            skip++;
                            if (streams.size()>0)
                                break;
                        }
                        else
                            i = sendParam(i, code);
                    }

                    // nBatch counts the sets not yet sent, so the closing request 26 goes out only
                    // with the last pass.
                    nBatch -= skip;
                    if (nBatch==0)          // Last one?
                        request(26);

                    // This is a blocking read
                    //
                    int pending = verify(res, base, skip, chain);
                    // base tracks how many entries of res the passes so far have covered.
                    base += skip;

                    // Send the streams the server asks for
                    //
                    if (pending>0) {
                        // Answers the server's stream requests until it reports 204. The count
                        // read next belongs to the set pending positions back from base; for
                        // example, with base 3 and pending 1 it goes to res[2].
                        do {
                            int stream = readInt();     // Stream number
                            ((IDSStream)
                                streams.elementAt(stream-1)).sendData();
                        }
                        while (!verify(204));

                        res[base-pending] = readInt();
                    }

                    // i is not reset, so the next pass resumes right after the mark where this one
                    // stopped.
                    skip = 0;
                }
            }
        }
        catch (IOException e) {
            onException(e);
        }
        finally {
            clearBatch();
        }

        // Report any errors chained during verification, with the counts of every pass
        //
        chain = chain.getNextException();
        // A BatchUpdateException from verify is rebuilt with the full res array, so the counts
        // cover every pass, and it keeps the rest of the chain.
        if (chain instanceof BatchUpdateException) {
            SQLException next = chain.getNextException();
            chain = new BatchUpdateException(chain.getMessage(), chain.getSQLState(), chain.getErrorCode(), res);
            chain.setNextException(next);
        }
        if (chain!=null)
            throw chain;

        return res;
    }

    public void setURL(int i, URL val) throws SQLException {

        throw noSupport(0);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Built from params as it stands, so it reflects the prepared statement or the metadata
        // given to the constructor.
        return new IDSRSMetaData(params);
    }

    public void setURL(String name, URL val) throws SQLException {

        // findParam runs first, so the name is recorded in names before the unsupported call
        // throws.
        setURL(findParam(name), val);
    }

    public void setNull(String name, int type) throws SQLException {

        // Each named setter resolves the name through findParam and reuses the numbered setter
        // with the encoded key. It throws if numbered parameters were registered first.
        setNull(findParam(name), type);
    }


    public void setBoolean(String name, boolean x)
            throws SQLException {

        setBoolean(findParam(name), x);
    }


    public void setByte(String name, byte x) throws SQLException {

        setByte(findParam(name), x);
    }


    public void setShort(String name, short x) throws SQLException {

        setShort(findParam(name), x);
    }


    public void setInt(String name, int x) throws SQLException {

        setInt(findParam(name), x);
    }


    public void setLong(String name, long x) throws SQLException {

        setLong(findParam(name), x);
    }


    public void setFloat(String name, float x) throws SQLException {

        setFloat(findParam(name), x);
    }


    public void setDouble(String name, double x) throws SQLException {

        setDouble(findParam(name), x);
    }


    public void setBigDecimal(String name, BigDecimal x)
            throws SQLException {

        setBigDecimal(findParam(name), x);
    }


    public void setString(String name, String x) throws SQLException {

        setString(findParam(name), x);
    }


    public void setBytes(String name, byte[] x) throws SQLException {

        setBytes(findParam(name), x);
    }


    public void setDate(String name, Date x) throws SQLException {

        setDate(findParam(name), x);
    }


    public void setTime(String name, Time x) throws SQLException {

        setTime(findParam(name), x);
    }


    public void setTimestamp(String name, Timestamp x)
            throws SQLException {

        setTimestamp(findParam(name), x);
    }


    public void setAsciiStream(String name, InputStream x, int length)
            throws SQLException {

        setAsciiStream(findParam(name), x, length);
    }


    public void setBinaryStream(String name, InputStream x, int length)
            throws SQLException {

        setBinaryStream(findParam(name), x, length);
    }


    public void setObject(String name, Object x, int targetType, int scale)
            throws SQLException {

        setObject(findParam(name), x, targetType, scale);
    }


    public void setObject(String name, Object x, int targetType)
            throws SQLException {

        setObject(findParam(name), x, targetType);
    }


    public void setObject(String name, Object x) throws SQLException {

        setObject(findParam(name), x);
    }


    public void setCharacterStream(String name, Reader reader, int length)
            throws SQLException {

        setCharacterStream(findParam(name), reader, length);
    }


    public void setDate(String name, Date x, Calendar cal)
            throws SQLException {

        setDate(findParam(name), x, cal);
    }


    public void setTime(String name, Time x, Calendar cal)
            throws SQLException {

        setTime(findParam(name), x, cal);
    }


    public void setTimestamp(String name, Timestamp x, Calendar cal)
            throws SQLException {

        setTimestamp(findParam(name), x, cal);
    }


    public void setNull(String name, int type, String typeName)
            throws SQLException {

        setNull(findParam(name), type, typeName);
    }

    // JDBC 4 members
    public void setRowId(int n, RowId val) throws SQLException { throw noSupport(0); }
    public void setNString(int n, String val) throws SQLException { setString(n, val); }
    public void setNCharacterStream(int n, Reader val, long length) throws SQLException { setCharacterStream(n, val, (int)length); }
    public void setNClob(int n, NClob val) throws SQLException { setClob(n, val); }
    /**
     * Reads the Reader as a character stream under the CLOB type, with the long length narrowed to
     * int.
     */
    public void setClob(int n, Reader val, long length) throws SQLException { setStream(n, val, (int)length, Types.CLOB, 3); }
    /**
     * Reads the InputStream as a binary stream (flag 0) under the BLOB type.
     */
    public void setBlob(int n, InputStream val, long length) throws SQLException { setStream(n, val, (int)length, Types.BLOB, 0); }
    public void setNClob(int n, Reader val, long length) throws SQLException { setClob(n, val, length); }
    public void setSQLXML(int n, SQLXML val) throws SQLException { throw noSupport(0); }
    public void setAsciiStream(int n, InputStream val, long length) throws SQLException { setAsciiStream(n, val, (int)length); }
    public void setBinaryStream(int n, InputStream val, long length) throws SQLException { setBinaryStream(n, val, (int)length); }
    public void setCharacterStream(int n, Reader val, long length) throws SQLException { setCharacterStream(n, val, (int)length); }
    /**
     * The no-length variants pass 0 as the length, and sendParam sends that 0 as the extra int.
     */
    public void setAsciiStream(int n, InputStream val) throws SQLException { setAsciiStream(n, val, 0); }
    public void setBinaryStream(int n, InputStream val) throws SQLException { setBinaryStream(n, val, 0); }
    public void setCharacterStream(int n, Reader val) throws SQLException { setCharacterStream(n, val, 0); }
    public void setNCharacterStream(int n, Reader val) throws SQLException { setCharacterStream(n, val, 0); }
    public void setClob(int n, Reader val) throws SQLException { setClob(n, val, 0); }
    public void setBlob(int n, InputStream val) throws SQLException { setBlob(n, val, 0); }
    public void setNClob(int n, Reader val) throws SQLException { setClob(n, val, 0); }
}
