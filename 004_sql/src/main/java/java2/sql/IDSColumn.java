package java2.sql;

import java.io.IOException;
import java.sql.SQLException;

public
class IDSColumn
{
	public short	fSqlType;  // Column type (JDBC type code)
	public short	ibScale;   // Column scale
	public int		cbColDef;  // Column definition length
	public short	fNullable; // Nullable flags
	public String	szColName; // Column name
	public String	szValue;   // Converted value
	public byte[]	binary;    // Internal byte array representation
	public byte[]	lob;       // LOB internal representation
	public int		dwFlags;   // Flags -- see below for details
	public int		fDispSize; // Column display width
	public String	szLabel,   // Column label
					szTable,   // Table
					szSchema,  // Table schema
					szCatalog, // Base catalog
					szColType; // DBMS column type

	public static final int //dwFlags
			autoIncrement	= 1,
			caseSensitive	= 2,
			currency		= 4,
			signed			= 8,
			readOnly		= 0,
			definitelyWritable	= 1,
			writable		= 2,
			unsearchable		= 0,
			likeOnly		= 1,
			allExceptLike	= 2;

	protected static final int
			shiftReadWrite	= 4,
			shiftSearch		= 6,
			maskReadWrite	= 3,
			maskSearch		= 3;

	/**
	 * Read/write state is kept in bits 4-5 of dwFlags and searchability in bits 6-7. The low four
	 * bits hold the single-bit flags autoIncrement through signed.
	 */
	protected int writability() { return (dwFlags>>shiftReadWrite) & maskReadWrite; }
	protected int searchability() { return (dwFlags>>shiftSearch) & maskSearch; }

	protected boolean isBinary() {
		switch ( fSqlType ) {
			case -2 : // BINARY
			case -3 : // VARBINARY
			case -4 : // LONGVARBINARY
				return true;
			default:
				return false;
		}
	}

	protected byte[] getBytes( IDSSocket conn, int id, boolean bExplicit ) throws SQLException {
		// Fetches the column bytes from the server on demand, only when nothing is cached, the
		// call is implicit, the scale is negative and the type is a long character or long binary
		// column.
		if (     binary == null				 // Not fetched yet
			  && ! bExplicit
			  && ibScale < 0
			  && (    (fSqlType == -1)	 // LONGVARCHAR
				   ||	(fSqlType == -4) ) ) // LONGVARBINARY
		try { synchronized( conn.lock ) {
			conn.request( IDSSocket.FETCH | IDSSocket.COL );
			conn.sendInt( id );
			conn.verify( 200 );
			// A reply of -1 means the server has data to send; any other value leaves binary null,
			// so the method returns null.
			if( conn.readInt() == -1 )
				binary = conn.readArray();
		} } catch( IOException e ) { conn.onException(e); }

		// The 4 bit of fNullable marks a combined value: a two-byte big-endian length, then the
		// LOB bytes, then the rest. The split runs only once because lob stays set afterwards.
		if (     binary != null
			  && (fNullable & 4) != 0
			  && lob == null          ) { // Split LOB from the rest
			byte[]	b      = binary;
			if( b.length < 2 ) throw new SQLException( "Invalid LOB data" );
			// Example: a first byte of 0x01 and a second byte of 0x02 give inLen 258, so an array
			// of 300 bytes splits into a 258-byte LOB and a 40-byte remainder.
			int inLen = ( b[0] & 0xFF ) << 8 | ( b[1] & 0xFF );
			if( inLen > b.length-2 ) throw new SQLException( "Invalid LOB data" );
			lob = new byte[inLen];
			System.arraycopy( b, 2		       , lob		  , 0, inLen				 );
			binary = new byte[ b.length-inLen-2 ]; // minus length prefix and LOB
			System.arraycopy( b, 2+inLen       , binary		  , 0, binary.length		 );
		}

		return binary;
	}

	protected String className() {
		switch ( fSqlType ) {
			case 7    /* REAL */          : return "java.lang.Float"                         ;
			case 6    /* FLOAT */         :
			case 8    /* DOUBLE */        : return "java.lang.Double"                        ;
			case 2    /* NUMERIC */       :
			case 3    /* DECIMAL */       : return "java.math.BigDecimal"                    ;
			case -7   /* BIT */           : return "java.lang.Boolean"                       ;
			case -5   /* BIGINT */        : return "java.lang.Long"                          ;
			case 4    /* INTEGER */       :
			case 5    /* SMALLINT */      :
			case -6   /* TINYINT */       : return "java.lang.Integer"                       ;
			case 1    /* CHAR */          :
			case 12   /* VARCHAR */       :
			case -1   /* LONGVARCHAR */   : return "java.lang.String"                        ;
			case -2   /* BINARY */        :
			case -3   /* VARBINARY */     :
			case -4   /* LONGVARBINARY */ : return "byte[]"                                  ;
			case 91   /* DATE */          : return "java.sql.Date"                           ;
			case 92   /* TIME */          : return "java.sql.Time"                           ;
			case 93   /* TIMESTAMP */     : return "java.sql.Timestamp"                      ;
			case 2003 /* ARRAY */         : return "java2.sql.Array"                         ;
			case 2004 /* BLOB */		  : return "java2.sql.Blob"                          ;
			case 2005 /* CLOB */		  : return "java2.sql.Clob"                          ;
			case 2006 /* REF */		  	  : return "java2.sql.Ref"                           ;
			default                       : return "java.lang.Object"                        ;
		}
	}

}
