/*
 * Builds a JDBC prepared statement by cutting the SQL text at each unquoted question mark and
 * filling each gap with SQL literal text made by the setters. Parsing in the constructor stores
 * text pieces and parameter slots alternately in sqlParts, so parameter n sits at slot 2n. It also
 * records in paramTypes a B, @ or T letter written just before a mark, and that letter picks the
 * form setString and setBinaryStream produce. The execute methods pass the whole vector to
 * executeVector. addBatch snapshots it, and executeBatch swaps each snapshot in for one update
 * before restoring the live parameters.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;
import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_Vector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class ParameterizedStatement extends ObStatement implements PreparedStatement {
	/**
	 * Alternating text and parameter slots: index 0 holds null, odd indexes hold SQL text, and
	 * index 2n holds parameter n's literal as a String or a byte array, or null while unset.
	 */
	protected OB_Vector sqlParts;
	/**
	 * One entry per parameter at index n-1: "B", "@" or "T" when that letter came just before the
	 * question mark, otherwise null.
	 */
	protected OB_Vector paramTypes;
	/**
	 * Number of parameter marks found by parseParameters; checkParamIndex uses it as the highest
	 * index allowed.
	 */
	protected int paramCount = 0;
	protected StringBuffer buffer;
	/**
	 * Reused work area for setString's escaping; it is replaced by a larger array whenever a value
	 * needs more room, and never shrinks.
	 */
	protected byte scratchBytes[];
	/**
	 * Created on first use by setDate or setTime when no calendar is passed, and then shared by
	 * later calls.
	 */
	protected Calendar calendar;

	/**
	 * Both vectors must exist before parseParameters runs, since the parse appends to them.
	 */
	ParameterizedStatement(ObConnection connection, String sql, int resultSetType, int resultSetConcurrency) {
		super(connection, resultSetType, resultSetConcurrency);
		sqlParts = new OB_Vector(32);
		paramTypes = new OB_Vector(16);
		buffer = new StringBuffer(256);
		scratchBytes = new byte[1024];
		calendar = null;

		detectUpdate(sql);
		parseParameters(sql);
	}

	public boolean execute() throws SQLException {
		return executeVector(sqlParts);
	}

	/**
	 * executeVector's result tells a result set (true) from an update count (false); an update
	 * here fails with SQLState 2A000, although the statement has already run.
	 */
	public ResultSet executeQuery() throws SQLException {
		ResultSet rs = null;

		if (executeVector(sqlParts))
			rs = resultSet;
		else
			throw new SQLException("Non-query sent to executeQuery().", "2A000");
		return rs;
	}

	/**
	 * Mirror of executeQuery: a statement that yields a result set is rejected after it has run,
	 * and otherwise the count set by executeVector is returned.
	 */
	public int executeUpdate() throws SQLException {
		if (executeVector(sqlParts))
			throw new SQLException("Query sent to executeUpdate().", "2A000");
		else
			return updateCount;
	}

	/**
	 * sqlType is ignored; the slot gets the bare keyword NULL, with no quotes.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		checkParamIndex(parameterIndex);
		sqlParts.setElementAt("NULL", 2 * parameterIndex);
	}

	/**
	 * Booleans are sent as the numeric literals 1 and 0, not as TRUE or FALSE.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		checkParamIndex(parameterIndex);
		sqlParts.setElementAt(x ? "1" : "0", 2 * parameterIndex);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		checkParamIndex(parameterIndex);
		sqlParts.setElementAt(Byte.toString(x), 2 * parameterIndex);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		checkParamIndex(parameterIndex);
		sqlParts.setElementAt(Short.toString(x), 2 * parameterIndex);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		checkParamIndex(parameterIndex);
		sqlParts.setElementAt(Integer.toString(x), 2 * parameterIndex);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		checkParamIndex(parameterIndex);
		sqlParts.setElementAt(Long.toString(x), 2 * parameterIndex);
	}

	/**
	 * The float is widened to double first, so its binary value is written out in full; for
	 * example 0.1f becomes 0.10000000149011612.
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setDouble(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		checkParamIndex(parameterIndex);
		String str = Double.toString(x);

		// Double.toString uses an exponent for very large or very small magnitudes, such as 1.0E10
		// or 1.0E-5. BigDecimal turns these into plain digits, 10000000000 and 0.000010.
		if (str.indexOf('E') != -1) {
			try {
				str = (new BigDecimal(str)).toPlainString();
			} catch (NoSuchMethodError NSME) {
				str = (new BigDecimal(str)).toString();
			}
		}

		sqlParts.setElementAt(str, 2 * parameterIndex);
	}

	/**
	 * A null value becomes NULL; otherwise x.toString() is stored without quotes, like the other
	 * numeric setters.
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else {
			checkParamIndex(parameterIndex);
			sqlParts.setElementAt(x.toString(), 2 * parameterIndex);

		}
	}

	/**
	 * Turns a string into a quoted literal. With no letter before the mark, quotes and backslashes
	 * are escaped with a backslash. The B, @ and T letters route the text through hex or byte
	 * encoding instead.
	 */
	public void setString(int parameterIndex, String str) throws SQLException {
		if (str == null)
			setNull(parameterIndex, Types.CHAR);
		else {

			checkParamIndex(parameterIndex);
			// checkParamIndex has to come first, because an index above paramCount would also be
			// past the end of paramTypes.
			String modifier = (String) paramTypes.elementAt(parameterIndex - 1);
			char modChar;

			if (modifier == null)
				try {
					switch (encodingType) {
						case OB_EncodingUtilities.NON_LOSSY_ASCII:
							// In NON_LOSSY_ASCII mode the converted text is kept as a String, and
							// only single quotes get a backslash.
							sqlParts.setElementAt("'" + OB_EncodingUtilities.toNonLossyASCII(str).replace("'", "\\'") + "'", 2 * parameterIndex);
							break;

						default:
							byte bytes[] = str.getBytes(encoding);
							int len = bytes.length;
							int bufPos = 0;
							// Worst case: every byte is escaped, plus the two quotes. For "a'b"
							// the three bytes need up to 8, and the result 'a\'b' uses 6.
							int scratchBytesLen = 2 * len + 2;

							if (scratchBytesLen > scratchBytes.length) {
								scratchBytes = new byte[scratchBytesLen];
							}

							scratchBytes[bufPos++] = '\'';

							byte b;

							for (int i = 0; i < len; i++) {
								b = bytes[i];

								// Checking single bytes is enough in ASCII-compatible encodings
								// such as UTF-8, where these two byte values never occur inside a
								// multibyte character.
								if (b == '\'' || b == '\\') {
									scratchBytes[bufPos++] = '\\';
								}

								scratchBytes[bufPos++] = b;
							}

							scratchBytes[bufPos++] = '\'';
							// A trimmed copy is stored because scratchBytes is reused; storing it
							// directly would let the next call overwrite this slot.
							byte[] lengthMatchedBuffer = new byte[bufPos];
							System.arraycopy(scratchBytes, 0, lengthMatchedBuffer, 0, bufPos);
							sqlParts.setElementAt(lengthMatchedBuffer, 2 * parameterIndex);
					}
				} catch (IOException IOE) {
					throw new SQLException(IOE.getMessage(), "22000");
				}
			else {

				modChar = modifier.charAt(0);
				try {
					switch (modChar) {
						// T sends the text in the statement's encoding, or NON_LOSSY_ASCII form,
						// through encodeBytes. @ sends the ISO-8859-1 bytes the same way. B sends
						// the ISO-8859-1 bytes as hex via setBytes.
						case 'T':
							byte[] bytes = null;

							switch (encodingType) {
								case OB_EncodingUtilities.NON_LOSSY_ASCII:
									bytes = OB_EncodingUtilities.toNonLossyASCII(str).getBytes("ISO8859_1");
									break;

								default:
									bytes = str.getBytes(encoding);
									break;
							}

							setRawBytes(parameterIndex, bytes);
							break;

						case '@':
							setRawBytes(parameterIndex, str.getBytes("ISO8859_1"));
							break;

						case 'B':
							setBytes(parameterIndex, str.getBytes("ISO8859_1"));
							break;

						// Any other letter leaves the slot as it was.
						default:
							break;
					}
				} catch (UnsupportedEncodingException UEE) {
					throw new SQLException(UEE.getMessage(), "22000");
				}
			}
		}
	}

	/**
	 * The slot gets the output of bytesToHex wrapped in single quotes; a null array becomes NULL.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.BINARY);
		else {
			checkParamIndex(parameterIndex);
			sqlParts.setElementAt("'" + OB_EncodingUtilities.bytesToHex(x) + "'", 2 * parameterIndex);
		}
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		setDate(parameterIndex, x, null);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		setTime(parameterIndex, x, null);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setTimestamp(parameterIndex, x, null);
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1. The result is month-day-year with no zero
	 * padding, so a fifth day gives "5", not "05". It is stored through setString, so it is quoted
	 * and escaped as text. A calendar passed in has its time changed by this call.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else {
			if (cal == null) {
				if (calendar == null)
					calendar = Calendar.getInstance();

				cal = calendar;
			}
			cal.setTime(x);

			setString(parameterIndex, cal.get(Calendar.MONTH) + 1 + "-" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.YEAR));
		}
	}

	/**
	 * Sent through setString as hour:minute:second on the 24-hour clock. Fields are not padded, so
	 * nine minutes past gives "9", not "09".
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else {
			if (cal == null) {
				if (calendar == null)
					calendar = Calendar.getInstance();

				cal = calendar;
			}
			cal.setTime(x);

			setString(parameterIndex, cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
		}
	}

	/**
	 * Stored as a number, not as text: the seconds from DatabaseConnection.EPOCH_OFFSET_MS as a
	 * double. For example, 1500 ms past that offset gives 1.5.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else {
			checkParamIndex(parameterIndex);

			long milliseconds = 0;

			if (cal == null)
				milliseconds = x.getTime();
			else {
				cal.setTime(x);
				milliseconds = cal.getTime().getTime();
			}

			// Seconds since 2001-01-01 00:00:00 UTC
			setDouble(parameterIndex,
					(milliseconds - DatabaseConnection.EPOCH_OFFSET_MS) / 1000.0D);
		}
	}

	/**
	 * Bytes are decoded with the statement's encoding and then handled as a character stream of
	 * length characters.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			setCharacterStream(parameterIndex, new BufferedReader(
					new InputStreamReader(x, encoding)), length);
		} catch (UnsupportedEncodingException UEE) {
			throw new SQLException(UEE.getMessage(), "22000");
		}
	}

	/**
	 * Without a letter, and for @ or T, the bytes are stored in encodeBytes form. B stores them as
	 * hex. In every case a stream that ends before its first byte gives NULL, while a zero length
	 * gives an empty value.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else {
			checkParamIndex(parameterIndex);

			String modifier = (String) paramTypes.elementAt(parameterIndex - 1);
			char modChar;

			if (modifier == null)
				setStreamBytes(parameterIndex, x, length);
			else {
				modChar = modifier.charAt(0);

				switch (modChar) {
					case 'B':
						setBytes(parameterIndex, readStreamBytes(x, length));
						break;

					case '@':
					case 'T':
						setStreamBytes(parameterIndex, x, length);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Only the parameter slots 2, 4, … 2*paramCount are reset, and the SQL text pieces stay in
	 * place.
	 */
	public void clearParameters() throws SQLException {
		for (int i = 1; i <= paramCount; i++)
			sqlParts.setElementAt(null, 2 * i);
	}

	/**
	 * Picks a JDBC type from the runtime class and hands off to the four-argument form. A class
	 * matched by no test keeps type 0, which reaches that method's default branch and is sent as
	 * toString() text. A null value gives Types.NULL and so NULL.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		int jdbcType = 0;

		if (x == null)
			jdbcType = Types.NULL;
		else if (x instanceof Boolean)
			jdbcType = Types.BIT;
		else if (x instanceof Byte)
			jdbcType = Types.TINYINT;
		else if (x instanceof Short)
			jdbcType = Types.SMALLINT;
		else if (x instanceof Integer)
			jdbcType = Types.INTEGER;
		else if (x instanceof Long)
			jdbcType = Types.BIGINT;
		else if (x instanceof Float)
			jdbcType = Types.REAL;
		else if (x instanceof Double)
			jdbcType = Types.FLOAT;
		else if (x instanceof BigDecimal)
			jdbcType = Types.DECIMAL;
		else if (x instanceof String)
			jdbcType = Types.CHAR;
		else if (x instanceof Date)
			jdbcType = Types.DATE;
		else if (x instanceof Time)
			jdbcType = Types.TIME;
		else if (x instanceof Timestamp)
			jdbcType = Types.TIMESTAMP;
		else if (x instanceof byte[])
			jdbcType = Types.BINARY;
		else if (x instanceof InputStream)
			jdbcType = Types.LONGVARBINARY;
		else if (x instanceof Reader)
			jdbcType = Types.CLOB;
		else if (x instanceof Blob)
			jdbcType = Types.BLOB;
		else if (x instanceof Clob)
			jdbcType = Types.CLOB;

		setObject(parameterIndex, x, jdbcType, 0);
	}

	public void setObject(int parameterIndex, Object x, int targetJdbcType) throws SQLException {
		setObject(parameterIndex, x, targetJdbcType, 0);
	}

	/**
	 * scale is not read. Each case converts x to the setter its target type implies, and a value
	 * of a kind a case does not list leaves the slot unchanged.
	 */
	public void setObject(int parameterIndex, Object x, int targetJdbcType, int scale) throws SQLException {
		if (x == null)
			setNull(parameterIndex, targetJdbcType);
		else {
			checkParamIndex(parameterIndex);

			switch (targetJdbcType) {
				case Types.VARCHAR:
				case Types.CHAR:
					setString(parameterIndex, x.toString());
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					if (x instanceof BigDecimal)
						setBigDecimal(parameterIndex, (BigDecimal) x);
					else if (x instanceof Number)
						setString(parameterIndex, x.toString());
					else if (x instanceof String)
						setString(parameterIndex, (String) x);
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					break;
				// A number counts as true only when byteValue() is 1, so 1 gives 1 and 2 gives 0.
				// A string counts as true when its first character is '1'.
				case Types.BIT:
					if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof Number || x instanceof BigDecimal)
						setBoolean(parameterIndex, ((Number) x).byteValue() == 1);
					else if (x instanceof String)
						setBoolean(parameterIndex, ((String) x).charAt(0) == '1');
					break;
				case Types.TINYINT:
					if (x instanceof Number)
						setByte(parameterIndex, ((Number) x).byteValue());
					else if (x instanceof String)
						setByte(parameterIndex, Byte.parseByte((String) x));
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof BigDecimal)
						setByte(parameterIndex, ((BigDecimal) x).byteValue());
					break;
				case Types.SMALLINT:
					if (x instanceof Number)
						setShort(parameterIndex, ((Number) x).shortValue());
					else if (x instanceof String)
						setShort(parameterIndex, Short.parseShort((String) x));
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof BigDecimal)
						setShort(parameterIndex, ((BigDecimal) x).shortValue());
					break;
				case Types.INTEGER:
					if (x instanceof Number)
						setInt(parameterIndex, ((Number) x).intValue());
					else if (x instanceof String)
						setInt(parameterIndex, Integer.parseInt((String) x));
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof BigDecimal)
						setInt(parameterIndex, ((BigDecimal) x).intValue());
					break;
				case Types.BIGINT:
					if (x instanceof Number)
						setLong(parameterIndex, ((Number) x).longValue());
					else if (x instanceof String)
						setLong(parameterIndex, Long.parseLong((String) x));
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof BigDecimal)
						setLong(parameterIndex, ((BigDecimal) x).longValue());
					break;
				case Types.REAL:
					if (x instanceof Number)
						setFloat(parameterIndex, ((Number) x).floatValue());
					else if (x instanceof String)
						setFloat(parameterIndex, Float.valueOf((String) x));
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof BigDecimal)
						setFloat(parameterIndex, ((BigDecimal) x).floatValue());
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					if (x instanceof Number)
						setDouble(parameterIndex, ((Number) x).doubleValue());
					else if (x instanceof String)
						setDouble(parameterIndex, Double.valueOf((String) x));
					else if (x instanceof Boolean)
						setBoolean(parameterIndex, ((Boolean) x).booleanValue());
					else if (x instanceof BigDecimal)
						setDouble(parameterIndex, ((BigDecimal) x).doubleValue());
					break;
				case Types.DATE:
					if (x instanceof Date)
						setDate(parameterIndex, (Date) x);
					else if (x instanceof String)
						setString(parameterIndex, (String) x);
					else if (x instanceof Timestamp)
						setDate(parameterIndex, new Date(((Timestamp) x).getTime()));
					break;
				case Types.TIME:
					if (x instanceof Time)
						setTime(parameterIndex, (Time) x);
					else if (x instanceof String)
						setString(parameterIndex, (String) x);
					else if (x instanceof Timestamp)
						setTime(parameterIndex, new Time(((Timestamp) x).getTime()));
					break;

				case Types.TIMESTAMP:
					if (x instanceof Timestamp)
						setTimestamp(parameterIndex, (Timestamp) x);
					else if (x instanceof Date)
						setTimestamp(parameterIndex, new Timestamp(((Date) x).getTime()));
					else if (x instanceof String)
						setString(parameterIndex, (String) x);
					break;

				// A String is taken as ISO-8859-1 bytes, one byte per character, and then written
				// as hex.
				case Types.BINARY:
				case Types.VARBINARY:
					if (x instanceof byte[])
						setBytes(parameterIndex, (byte[]) x);
					else if (x instanceof String) {
						try {
							setBytes(parameterIndex, ((String) x).getBytes("ISO8859_1"));
						} catch (UnsupportedEncodingException UEE) {
							throw new SQLException(UEE.getMessage(), "22000");
						}
					}

					break;

				// Strings here skip setString's escaping and go through encodeBytes as ISO-8859-1
				// bytes. Character arrays use the statement's encoding instead.
				case Types.LONGVARCHAR:
				case Types.CLOB:
					if (x instanceof Clob)
						setClob(parameterIndex, (Clob) x);
					else if (x instanceof Reader)
						setReaderData(parameterIndex, (Reader) x);
					else if (x instanceof byte[])
						setRawBytes(parameterIndex, (byte[]) x);
					else if (x instanceof char[])
						setCharArray(parameterIndex, (char[]) x);
					else if (x instanceof String) {
						try {
							setRawBytes(parameterIndex, ((String) x).getBytes("ISO8859_1"));
						} catch (UnsupportedEncodingException UEE) {
							throw new SQLException(UEE.getMessage(), "22000");
						}
					}
					break;

				// An InputStream is passed with length -1, so it is read to its end.
				case Types.BLOB:
				case Types.LONGVARBINARY:
					if (x instanceof Blob)
						setBlob(parameterIndex, (Blob) x);
					else if (x instanceof InputStream)
						setBinaryStream(parameterIndex, (InputStream) x, -1);
					else if (x instanceof byte[])
						setRawBytes(parameterIndex, (byte[]) x);
					else if (x instanceof char[])
						setCharsAsString(parameterIndex, (char[]) x);
					else if (x instanceof String)
						setAsciiString(parameterIndex, (String) x);
					break;

				default:
					setString(parameterIndex, x.toString());
			}
		}
	}

	/**
	 * The bytes are decoded as UTF-8 and then handled as a character stream.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		setCharacterStream(parameterIndex, new InputStreamReader(x, StandardCharsets.UTF_8), length);
	}

	/**
	 * Makes the batch vector on first use; clearBatch in executeBatch's finally block empties it
	 * again.
	 */
	public void addBatch() throws SQLException {
		if (batch == null)
			batch = new OB_Vector(12);

		// The copy holds the same element references. Setters replace slots with setElementAt and
		// never change a stored String or array, so later calls leave this snapshot intact.
		OB_Vector args = new OB_Vector(sqlParts.getCapacity());
		int partsLen = sqlParts.size();

		for (int i = 0; i < partsLen; i++)
			args.addElement(sqlParts.elementAt(i));

		batch.addElement(args);
	}

	/**
	 * Because the method is synchronized, two executeBatch calls on one statement cannot
	 * interleave their swaps of sqlParts.
	 */
	@Override
	public synchronized int[] executeBatch() throws SQLException {
		int batchSize = (batch == null) ? 0 : batch.size();
		int[] updateCounts = new int[batchSize];
		int i = 0;
		OB_Vector parameters = sqlParts;

		try {
			for (; i < batchSize; i++) {
				sqlParts = (OB_Vector) batch.elementAt(i);
				int updateCount = executeUpdate();

				// A negative count, which marks no count, is reported as SUCCESS_NO_INFO (-2) as
				// JDBC expects.
				if (updateCount < 0)
					updateCount = Statement.SUCCESS_NO_INFO;

				updateCounts[i] = updateCount;
			}
		} catch (SQLException SQLE) {
			SQLE.printStackTrace();

			// Only the counts of entries that succeeded are kept. If the third entry fails, the
			// exception carries two counts.
			int[] newCount = new int[i];
			System.arraycopy(updateCounts, 0, newCount, 0, i);
			throw new BatchUpdateException(SQLE.getMessage(), SQLE.getSQLState(), SQLE.getErrorCode(), newCount, SQLE);
		} finally {
			// The statement's own parameters come back, and the batch is emptied.
			sqlParts = parameters;
			clearBatch();
		}
		return updateCounts;
	}

	/**
	 * Reads at most length characters into a buffer of that size. A reader that is empty from the
	 * start gives NULL. A zero length gives an empty value, and a shorter stream keeps only the
	 * characters read.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		if (reader == null)
			setNull(parameterIndex, Types.CHAR);
		else {
			BufferedReader br = null;

			try {
				br = new BufferedReader(reader);
				char[] charBuf = new char[length];
				int charsRead = br.read(charBuf, 0, length);
				int more;

				// A reader may hand out fewer characters a call, so reading goes on up to length.
				while (charsRead > 0 && charsRead < length && (more = br.read(charBuf, charsRead, length - charsRead)) != -1)
					charsRead += more;

				if (charsRead == -1)
					setNull(parameterIndex, Types.NULL);
				else {
					checkParamIndex(parameterIndex);
					setCharsWithEncoding(parameterIndex, charBuf, charsRead);
				}
			} catch (IOException IOE) {
				throw new SQLException(IOE.getMessage(), "22000");
			}
		}
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
	}

	/**
	 * try-with-resources closes the blob's stream once its bytes are read; the long length is
	 * narrowed to int.
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else
			try (InputStream stream = x.getBinaryStream()) {
				setBinaryStream(parameterIndex, stream, (int) x.length());
			} catch (IOException IOE) {
				throw new SQLException(IOE.getMessage(), "22000");
			}
	}

	/**
	 * The clob's reader is read for (int) x.length() characters and is not closed here.
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		if (x == null)
			setNull(parameterIndex, Types.CHAR);
		else
			setCharacterStream(parameterIndex, x.getCharacterStream(),
					(int) x.length());
	}

	public void setArray(int i, Array x) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
	}

	/**
	 * Gives the metadata of the last result set, so it is null until a query has run.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData retval = null;

		if (resultSet != null)
			retval = resultSet.getMetaData();

		return retval;
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		setNull(parameterIndex, sqlType);
	}

	public void setURL(int i, URL x) throws SQLException {
		// Not supported; the value is ignored.
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	// ------------------------------------------------
	// Toolkit methods

	protected void checkParamIndex(int index) throws SQLException {
		// Rejects any index greater than paramCount with SQLState 07009.
		if (index > paramCount) {
			throw new SQLException("The index parameter you try to set is beyond "
					+ "the number of total parameters " + "(index = " + index + ")", "07009");
		}
	}

	/**
	 * Splits sql at question marks that are not inside quotes. For "UPDATE t SET a = ?, b = B?
	 * WHERE c = 'x?'" sqlParts becomes [null, "UPDATE t SET a = ", null, ", b = ", null, " WHERE c
	 * = 'x?'"], paramTypes becomes [null, "B"], and paramCount becomes 2.
	 */
	protected void parseParameters(String sql) {
		int lastWrite = 0;
		int len = sql.length();

		// Slot 0 puts the first text piece at index 1, which keeps parameter n at index 2n.
		sqlParts.addElement(null);

		char quoteChar = 0;
		char currentChar;
		int foundIndex = 0;

		for (int looking = 0; looking < len; looking++) {
			currentChar = sql.charAt(looking);

			// A quote preceded by a backslash is skipped. Otherwise the first quote opens a quoted
			// run that only the same quote character closes.
			if (currentChar == '\'' || currentChar == '\"') {
				// It's quoted -> Has to be an escaped quote or
				// this is the end of the quoted expression
				if (sql.charAt(looking - 1) != '\\') {
					if (quoteChar == 0)
						quoteChar = currentChar;
					else {
						if (quoteChar == currentChar) {
							foundIndex = looking + 1;

							// A doubled quote, as in 'it''s', is an escaped quote: both characters
							// are skipped and the run stays open.
							if (foundIndex < len
									&& sql.charAt(foundIndex) == quoteChar)
								looking = foundIndex;
							else
								quoteChar = 0;
						}
					}
				}
			}
			// Search for the question mark, parameter
			// placeholder...
			else if (currentChar == '?') {
				// If the quoteChar is not set, then the
				// question mark is outside of quotes and
				// is thus a true parameter mark...
				if (quoteChar == 0) {
					// Check if the preceding character is B, T or @
					char modChar = sql.charAt(looking - 1);
					int sliceIndex;

					// The letter is cut out of the text piece by slicing one character earlier, so
					// "B?" leaves neither the B nor the mark in the SQL.
					switch (modChar) {

						case 'B':
						case '@':
						case 'T':
							paramTypes.addElement(Character.toString(modChar));
							sliceIndex = looking - 1;
							break;

						default:
							paramTypes.addElement(null);
							sliceIndex = looking;
							break;
					}

					// Each mark adds its text piece followed by an empty slot for the parameter's
					// value.
					sqlParts.addElement(sql.substring(lastWrite, sliceIndex));
					sqlParts.addElement(null);

					paramCount++;
					lastWrite = looking + 1;
				}
			}
		}

		// Text after the last mark is added only when something follows it; a trailing mark leaves
		// the parameter slot last.
		if (lastWrite < len)
			sqlParts.addElement(sql.substring(lastWrite));
	}

	/**
	 * A stream that gives no bytes for a positive length becomes NULL; otherwise the bytes are
	 * stored in encodeBytes form.
	 */
	private void setStreamBytes(int parameterIndex, InputStream x, int length)
			throws SQLException {
		byte[] bytes = readStreamBytes(x, length);

		if (bytes != null)
			setEncodedBytes(parameterIndex, bytes, bytes.length);
		else
			setNull(parameterIndex, Types.NULL);
	}

	private void setRawBytes(int parameterIndex, byte[] x) throws SQLException {
		setEncodedBytes(parameterIndex, x, x.length);
	}

	/**
	 * Wraps the encodeBytes output in single quotes and stores it as ISO-8859-1 bytes, which map
	 * characters 0 to 255 to single bytes one for one.
	 */
	private void setEncodedBytes(int parameterIndex, byte[] b, int length)
			throws SQLException {
		checkParamIndex(parameterIndex);

		String encodedBytes = "'" + OBResultSetMetaData.encodeBytes(b, length) + "'";

		try {
			byte[] encodedValue = encodedBytes.getBytes("ISO8859_1");
			sqlParts.setElementAt(encodedValue, 2 * parameterIndex);
		} catch (UnsupportedEncodingException UEE) {
			throw new SQLException(UEE.getMessage(), "22000");
		}
	}

	private void setCharsAsString(int parameterIndex, char[] x)
			throws SQLException {
		setAsciiString(parameterIndex, new String(x));
	}

	/**
	 * Each char is narrowed to one ISO-8859-1 byte before encoding; setCharsAsString uses this
	 * too.
	 */
	private void setAsciiString(int parameterIndex, String x)
			throws SQLException {
		try {
			byte[] bytes = x.getBytes("ISO8859_1");
			setEncodedBytes(parameterIndex, bytes, bytes.length);
		} catch (UnsupportedEncodingException UEE) {
			throw new SQLException(UEE.getMessage(), "22000");
		}
	}

	private void setCharArray(int parameterIndex, char[] x) throws SQLException {
		setCharsWithEncoding(parameterIndex, x, x.length);
	}

	/**
	 * Converts the first charBufLen characters to bytes, using NON_LOSSY_ASCII form or the
	 * statement's encoding, and stores them in encodeBytes form.
	 */
	private void setCharsWithEncoding(int parameterIndex, char[] x, int charBufLen) throws SQLException {
		byte[] bytes = null;

		switch (encodingType) {
			case OB_EncodingUtilities.NON_LOSSY_ASCII:
				bytes = OB_EncodingUtilities.toNonLossyASCII(x, charBufLen);
				break;

			default:
				try {
					bytes = (new String(x, 0, charBufLen)).getBytes(encoding);
				} catch (UnsupportedEncodingException UEE) {
					throw new SQLException(UEE.getMessage(), "22000");
				}
		}

		setEncodedBytes(parameterIndex, bytes, bytes.length);
	}

	/**
	 * Reads the reader to its end in 4096-character chunks. It does not close the reader, and an
	 * empty reader gives an empty value, not NULL as in setCharacterStream.
	 */
	public void setReaderData(int parameterIndex, Reader x) throws SQLException {
		CharArrayWriter caw = new CharArrayWriter(4096);
		char[] buf = new char[4096];
		int charsRead = 0;

		try {
			while (-1 != (charsRead = x.read(buf)))
				caw.write(buf, 0, charsRead);

			buf = caw.toCharArray();
			setCharsWithEncoding(parameterIndex, buf, buf.length);
		} catch (IOException IOE) {
			throw new SQLException(IOE.getMessage(), "22000");
		}
	}

	/**
	 * Returns all bytes when length is negative. Otherwise it returns up to length bytes, trimmed
	 * to what was read, or null when a positive length reads nothing. A length of 0 returns an
	 * empty array.
	 */
	private byte[] readStreamBytes(InputStream x, int length) throws SQLException {
		byte[] arrayByte = null;
		BufferedInputStream in = new BufferedInputStream(x);

		try {
			// A negative length means: read the stream to its end.
			if (length < 0)
				return in.readAllBytes();

			arrayByte = new byte[length];
			// readNBytes goes on reading up to length, and gives 0 at once at the stream's end.
			int bytesRead = in.readNBytes(arrayByte, 0, length);

			// A stream shorter than length gives an array of only the bytes read; for example,
			// length 100 with 40 bytes available gives 40 bytes.
			if (bytesRead != length) {
				if (bytesRead == 0)
					arrayByte = null;
				else {
					byte[] tmp = arrayByte;
					arrayByte = new byte[bytesRead];
					System.arraycopy(tmp, 0, arrayByte, 0, bytesRead);
				}
			}
		} catch (IOException IOE) {
			throw new SQLException(IOE.getMessage(), "22000");
		}

		return arrayByte;
	}

	// ------------------------------------------------
	// JDBC 4 members

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw ObDriver.notSupported();
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		setString(parameterIndex, value);
	}

	/**
	 * The JDBC 4 overloads with a long length narrow it to int with a cast and reuse the int
	 * forms.
	 */
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setCharacterStream(parameterIndex, value, (int) length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		setClob(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		setBinaryStream(parameterIndex, inputStream, (int) length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw ObDriver.notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setAsciiStream(parameterIndex, x, (int) length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x, (int) length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	// Without a length the stream is read to its end as characters in the statement's encoding.
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			setReaderData(parameterIndex, new InputStreamReader(x, encoding));
		} catch (UnsupportedEncodingException UEE) {
			throw new SQLException(UEE.getMessage(), "22000");
		}
	}

	// A negative length makes readStreamBytes read the stream to its end.
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		setBinaryStream(parameterIndex, x, -1);
	}

	/**
	 * The JDBC 4 forms without a length read the whole reader through setReaderData, ignoring any
	 * B, @ or T letter.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setReaderData(parameterIndex, reader);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setReaderData(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setReaderData(parameterIndex, reader);
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		setBinaryStream(parameterIndex, inputStream, -1);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setReaderData(parameterIndex, reader);
	}
}
