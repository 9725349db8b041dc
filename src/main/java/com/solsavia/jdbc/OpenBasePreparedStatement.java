/*
 * Implements a JDBC prepared statement by splitting the SQL at unquoted question marks into one
 * list in which text pieces and parameter slots alternate, and writing each bound value into its
 * slot as ready-made SQL literal text, either a String or a byte array. A T, B or @ written
 * directly before a question mark is removed from the SQL and changes how string and stream values
 * for that parameter are encoded. Execution passes the whole list to the inherited
 * executeWithTail, so the constructor's parsing must run before any setter. Batching copies the
 * list for each addBatch, and executeBatch swaps each copy in as sqlParts for one run.
 */
package com.solsavia.jdbc;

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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class OpenBasePreparedStatement extends ObStatement implements PreparedStatement {

	/**
	 * Layout after parsing is [null, text0, param1, text1, param2, ..., trailing text], so
	 * parameter n lives at index 2*n and the text before it at 2*n-1.
	 */
	protected OB_Vector sqlParts = new OB_Vector(32);
	/**
	 * One entry per parameter, indexed from 0 (parameterIndex-1): null for a plain parameter, or a
	 * one-character String "T", "B" or "@" for the marker that preceded it.
	 */
	protected OB_Vector paramTypes = new OB_Vector(16);
	protected int paramCount = 0;
	protected StringBuffer buffer = new StringBuffer(256);
	/**
	 * Scratch area for quoting strings in setString; it is reused across calls and only ever
	 * grows, never shrinks.
	 */
	protected byte[] byteBuffer = new byte[1024];
	/**
	 * Created on first use and then reused by setDate and setTime whenever the caller passes no
	 * Calendar; each such call overwrites its time.
	 */
	protected Calendar calendar = null;

	/**
	 * Runs the superclass setup, then checkUpdateStatement, then parseSqlParameters, which fills
	 * sqlParts, paramTypes and paramCount for every later setter.
	 */
	OpenBasePreparedStatement(OpenBaseConnection con, String sql, int type, int concurrency) {
		super(con, type, concurrency);
		checkUpdateStatement(sql);
		parseSqlParameters(sql);
	}

	@Override
	public boolean execute() throws SQLException {
		return executeWithTail(sqlParts);
	}
	@Override
	public ResultSet executeQuery() throws SQLException {
		// A true result from executeWithTail is treated as a query with resultSet available; false
		// means an update, which is rejected here with SQLState 2A000.
		if (!executeWithTail(sqlParts)) {
			throw new SQLException("Non-query sent to executeQuery().", "2A000");
		}
		return resultSet;
	}
	@Override
	public int executeUpdate() throws SQLException {
		// The mirror of executeQuery: a query is rejected, otherwise the updateCount left by
		// executeWithTail is returned.
		if (executeWithTail(sqlParts)) {
			throw new SQLException("Query sent to executeUpdate().", "2A000");
		}
		return updateCount;
	}

	// Implementations of the "set" interface starts here...
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		checkParameterIndex(parameterIndex);
		// The literal NULL replaces the slot text; sqlType is ignored, so every null overload ends
		// up here the same way.
		sqlParts.setElementAt("NULL", (2 * parameterIndex));
	}
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		checkParameterIndex(parameterIndex);
		// Booleans go out as numeric literals 1 or 0, not as TRUE or FALSE.
		sqlParts.setElementAt(x ? "1" : "0", (2 * parameterIndex));
	}
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		checkParameterIndex(parameterIndex);
		sqlParts.setElementAt(Byte.toString(x), (2 * parameterIndex));
	}
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		checkParameterIndex(parameterIndex);
		sqlParts.setElementAt(Short.toString(x), (2 * parameterIndex));
	}
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		checkParameterIndex(parameterIndex);
		sqlParts.setElementAt(Integer.toString(x), (2 * parameterIndex));
	}
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		checkParameterIndex(parameterIndex);
		sqlParts.setElementAt(Long.toString(x), (2 * parameterIndex));
	}
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setDouble(parameterIndex, x);
	}
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		checkParameterIndex(parameterIndex);
		// Double.toString switches to exponent form for small and large magnitudes; for example
		// 1.0E-5 is re-rendered through BigDecimal as 0.000010.
		String valueAsString = Double.toString(x);
		if (valueAsString.indexOf('E') != -1) {
			valueAsString = (new java.math.BigDecimal(valueAsString)).toString();
		}
		sqlParts.setElementAt(valueAsString, (2 * parameterIndex));
	}
	@Override
	public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.CHAR);
		} else {
			checkParameterIndex(parameterIndex);
			sqlParts.setElementAt(x.toString(), (2 * parameterIndex));
		}
	}
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.CHAR);
		} else {
			checkParameterIndex(parameterIndex);
			// The marker recorded at parse time decides the encoding; null means the value is sent
			// as a quoted string in the connection encoding.
			Object paramTypeInfo = paramTypes.elementAt(parameterIndex-1);
			if (paramTypeInfo == null) {
				//
				// default coding, simple type
				//
				try {
					switch (encodingType) {
						// In non-lossy ASCII mode the converted text is stored as a String, and
						// only single quotes get a backslash before them.
						case OB_EncodingUtilities.NON_LOSSY_ASCII:
							// escape quotes with a backslash
							sqlParts.setElementAt("'" + OB_EncodingUtilities.toNonLossyASCII(x).replace("'", "\\'") + "'", (2 * parameterIndex));
							break;
						default:
							byte[] xBytes = x.getBytes(encoding);
							int xBytesLength     = xBytes.length;
							// Worst case is every byte being a quote or backslash, so each byte
							// may double; for example 'it's' of 4 bytes needs at most 10 and
							// becomes 'it\'s' in 7.
							int requiredCapacity = 2 /*quotes*/ + 2 * xBytesLength;
							if (requiredCapacity > byteBuffer.length) {
								// buffer is too small, grow it to the required size
								byteBuffer = new byte[requiredCapacity];
							}
							int dest = 0;
							byteBuffer[dest++] = (byte)'\'';
							for (int i = 0; i < xBytesLength; ++i) {
								byte b = xBytes[i];
								if (b == '\'' || b == '\\') {
									// escape quotes and backslashes with a backslash
									byteBuffer[dest++] = (byte)'\\';
								}
								// write the byte
									byteBuffer[dest++] = b;
							}
							byteBuffer[dest++] = (byte)'\'';

							// copy the byte buffer (including enclosing quotes) into a trimmed destination buffer
							byte val[] = new byte[dest];
							// Only the dest bytes actually written are kept, so the slot holds a
							// byte array of the exact literal length and byteBuffer can be reused.
							System.arraycopy(byteBuffer, 0, val, 0, dest);

							this.sqlParts.setElementAt(val, (2 * parameterIndex));
					}
				} catch(IOException ioex) {
					throw new SQLException(ioex.getMessage(), "22000");
				}
			} else {
				//
				// special, coded parameter
				//
				byte val[] = null;
				// Only the first character of the marker String is used; it is always a single
				// character as stored by parseSqlParameters.
				int paramTypeChar = ((String)paramTypeInfo).charAt(0);
				try {
					switch (paramTypeChar) {
						// There is no break here on purpose: the encoded bytes fall through into
						// the @ case, where the non-null val skips the ISO-8859-1 conversion and
						// is stored via setBytesParameter.
						case 'T':
							switch (encodingType) {
								case OB_EncodingUtilities.NON_LOSSY_ASCII:
									val = OB_EncodingUtilities.toNonLossyASCII(x).getBytes("ISO8859_1");
									break;
								default:
									val = x.getBytes(encoding);
							}
						// Reached directly only for @; ISO-8859-1 maps each char from 0 to 255 to
						// one byte of the same value, so a string carrying raw bytes round-trips
						// unchanged.
						case '@':
							if (val == null) {
								// must be binary, convert back directly
								val = x.getBytes("ISO8859_1");
							}
							setBytesParameter(parameterIndex, val);
							break;
						// B goes through setBytes, which stores the bytesToHex text as a quoted
						// String, while @ and T store a quoted byte array built by HexEncoder.
						case 'B':
							setBytes(parameterIndex, x.getBytes("ISO8859_1"));
					} // end switch
				} catch (UnsupportedEncodingException encodingException) {
					throw new SQLException(encodingException.getMessage(), /*Invalid character data was found */ "22000");
				}
			}
		}
	}
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.BINARY);
		} else {
			checkParameterIndex(parameterIndex);
			// The slot receives the quoted text produced by bytesToHex, stored as a String rather
			// than a byte array.
			sqlParts.setElementAt("'" + OB_EncodingUtilities.bytesToHex(x) + "'", (2 * parameterIndex));
		}
	}
	@Override
	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		setDate(parameterIndex, x, null);
	}
	@Override
	public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
		setTime(parameterIndex, x, null);
	}
	@Override
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
		setTimestamp(parameterIndex, x, null);
	}
	@Override
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.CHAR);
		} else {
			// A caller's Calendar is used and modified as given; only when none is passed is the
			// shared calendar field created or reused.
			if (cal == null) {
				if (this.calendar == null) {
					this.calendar = Calendar.getInstance();
				}
				cal = this.calendar;
			}
			// Calendar.MONTH counts from 0, hence the +1; the literal is month-day-year with no
			// zero padding and goes through setString, so the parameter's marker still applies.
			cal.setTime(x);
			// get rid of time by writing the date as string and letting the server do the job
			setString(parameterIndex, new String((cal.get(Calendar.MONTH) + 1)
			                                     + "-" + cal.get(Calendar.DATE)
			                                     + "-" + cal.get(Calendar.YEAR)));
		}
	}
	@Override
	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.CHAR);
		} else {
			if (cal == null) {
				if (this.calendar == null) {
					this.calendar = Calendar.getInstance();
				}
				cal = this.calendar;
			}
			// The time is rendered as hour:minute:second from the 24-hour field without padding,
			// so 9:05:07 becomes 9:5:7, and it is then passed through setString.
			cal.setTime(x);
			// get rid of date by writing the time as string and letting the server do the job
			setString(parameterIndex, new String(cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)));
		}
	}
	@Override
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException  {
		if (x == null) {
			setNull(parameterIndex, Types.CHAR);
		} else {
			checkParameterIndex(parameterIndex);
			long value;
			if (cal == null) {
				// Without a Calendar the instant in epoch milliseconds is used directly.
				value = x.getTime();
			} else {
				cal.setTime(x);
				value = cal.getTime().getTime();
			}
			// The instant is shifted by a fixed millisecond offset and divided by 1000.0, so the
			// timestamp is sent as seconds with a fractional part through setDouble.
			setDouble(parameterIndex, ((value-978307200000l)/1000.0));
		}
	}
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			// The bytes are decoded with the connection encoding into characters, and length is
			// then counted in characters by setCharacterStream.
			setCharacterStream(parameterIndex, new BufferedReader(new InputStreamReader(x, encoding)), length);
		} catch (UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage(), "22000");
		}
	}
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.CHAR);
		} else {
			checkParameterIndex(parameterIndex);
			// Plain, T and @ parameters read up to length bytes and store them as a quoted byte
			// array; B parameters go through setBytes instead.
			Object paramTypeInfo = paramTypes.elementAt(parameterIndex-1);
			if (paramTypeInfo == null) {
				//
				// default coding, simple type
				//
				setStreamParameter(parameterIndex, x, length);
			} else {
				//
				// special, coded parameter
				//
				int paramTypeChar = ((String)paramTypeInfo).charAt(0);
				switch (paramTypeChar) {
					case 'T':
					case '@':
						setStreamParameter(parameterIndex, x, length);
						break;
					// readStream returns null at end of stream, and setBytes turns that null into
					// NULL.
					case 'B':
						setBytes(parameterIndex, readStream(x, length));
				} // end switch
			}
		}
	}
	@Override
	public void clearParameters() throws SQLException {
		// Only the value slots at even indexes 2 to 2*paramCount are reset; text pieces and
		// paramTypes stay as parsed.
		int size = paramCount;
		for (int i = 1; i <= size; ++i) {
			sqlParts.setElementAt(null, (2 * i));
		}
	}
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Classes not listed below keep Types.NULL, which the four-argument setObject sends to its
		// default branch and so binds x.toString() as a string.
		int sqlType = Types.NULL;
		if (x == null) {
			sqlType = Types.NULL;
		} else if (x instanceof Boolean) {
			sqlType = Types.BIT;
		} else if (x instanceof Byte) {
			sqlType = Types.TINYINT;
		} else if (x instanceof Short) {
			sqlType = Types.SMALLINT;
		} else if (x instanceof Integer) {
			sqlType = Types.INTEGER;
		} else if (x instanceof Long) {
			sqlType = Types.BIGINT;
		} else if (x instanceof Float) {
			sqlType = Types.REAL;
		} else if (x instanceof Double) {
			sqlType = Types.FLOAT;
		} else if (x instanceof BigDecimal) {
			sqlType = Types.DECIMAL;
		} else if (x instanceof String) {
			sqlType = Types.CHAR;
		} else if (x instanceof Date) {
			sqlType = Types.DATE;
		} else if (x instanceof Time) {
			sqlType = Types.TIME;
		} else if (x instanceof Timestamp) {
			sqlType = Types.TIMESTAMP;
		} else if (x instanceof byte[]) {
			sqlType = Types.BINARY;
		} else if (x instanceof InputStream) {
			sqlType = Types.LONGVARBINARY;
		} else if (x instanceof Reader) {
			sqlType = Types.CLOB;
		} else if (x instanceof Blob) {
			sqlType = Types.BLOB;
		} else if (x instanceof Clob) {
			sqlType = Types.CLOB;
		}
		// A Float maps to REAL and a Double to FLOAT, which both end up in setDouble's
		// plain-decimal rendering.
		setObject(parameterIndex, x, sqlType, 0);
	}
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		setObject(parameterIndex, x, targetSqlType, 0);
	}
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, targetSqlType);
		} else {
			checkParameterIndex(parameterIndex);
			// The index is checked once here; each case that handles x returns, and the setter it
			// calls checks the index again.
			switch (targetSqlType) {
				case Types.BINARY:
				case Types.VARBINARY:
					if (x instanceof byte[]) {
						setBytes(parameterIndex, (byte[])x);
						return;
					}
					if (x instanceof String) {
						try {
							setBytes(parameterIndex, ((String)x).getBytes("ISO8859_1"));
						} catch (UnsupportedEncodingException e) {
							throw new SQLException(e.getMessage(), "22000");
						}
						return;
					}
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					if (x instanceof BigDecimal) {
						setBigDecimal(parameterIndex, (BigDecimal)x);
						return;
					} else if (x instanceof Number) {
						// Non-BigDecimal numbers are bound through setString, so they go out as
						// quoted text such as '42' and not as bare numerals.
						setString(parameterIndex, x.toString());
						return;
					} else if (x instanceof String) {
						setString(parameterIndex, (String)x);
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					}
					break;
				case Types.BIT:
					if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof Number || x instanceof BigDecimal) {
						// Only a byte value of exactly 1 means true; for example 1 and 257 both
						// give true, while 2 gives false.
						setBoolean(parameterIndex, (((Number)x).byteValue() == 1) ? true : false);
						return;
					} else if (x instanceof String) {
						// Only the first character is tested, so "1" and "10" give true and "true"
						// gives false.
						setBoolean(parameterIndex, (((String)x).charAt(0) == '1') ? true : false);
						return;
					}
					break;
				case Types.INTEGER:
					if (x instanceof Number) {
						setInt(parameterIndex, ((Number)x).intValue());
						return;
					} else if (x instanceof String) {
						setInt(parameterIndex, Integer.parseInt((String)x));
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof BigDecimal) {
						setInt(parameterIndex, ((BigDecimal)x).intValue());
						return;
					}
					break;
				case Types.SMALLINT:
					if (x instanceof Number) {
						setShort(parameterIndex, ((Number)x).shortValue());
						return;
					} else if (x instanceof String) {
						setShort(parameterIndex, Short.parseShort((String)x));
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof BigDecimal) {
						setShort(parameterIndex, ((BigDecimal)x).shortValue());
						return;
					}
					break;
				case Types.TINYINT:
					if (x instanceof Number) {
						setByte(parameterIndex, ((Number)x).byteValue());
						return;
					} else if (x instanceof String) {
						setByte(parameterIndex, Byte.parseByte((String)x));
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof BigDecimal) {
						setByte(parameterIndex, ((BigDecimal)x).byteValue());
						return;
					}
					break;
				case Types.BIGINT:
					if (x instanceof Number) {
						setLong(parameterIndex, ((Number)x).longValue());
						return;
					} else if (x instanceof String) {
						setLong(parameterIndex, Long.parseLong((String)x));
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof BigDecimal) {
						setLong(parameterIndex, ((BigDecimal)x).longValue());
						return;
					}
					break;
				case Types.REAL:
					if (x instanceof Number) {
						setFloat(parameterIndex, ((Number)x).floatValue());
						return;
					} else if (x instanceof String) {
						setFloat(parameterIndex, Float.valueOf((String)x).floatValue());
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof BigDecimal) {
						setFloat(parameterIndex, ((BigDecimal)x).floatValue());
						return;
					}
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					if (x instanceof Number) {
						setDouble(parameterIndex, ((Number)x).doubleValue());
						return;
					} else if (x instanceof String) {
						setDouble(parameterIndex, Double.valueOf((String)x).doubleValue());
						return;
					} else if (x instanceof Boolean) {
						setBoolean(parameterIndex, ((Boolean)x).booleanValue());
						return;
					} else if (x instanceof BigDecimal) {
						setDouble(parameterIndex, ((BigDecimal)x).doubleValue());
						return;
					}
					break;
				case Types.CHAR:
				case Types.VARCHAR:
					// Any object is accepted for character types, using its toString().
					setString(parameterIndex, x.toString());
					return;
				case Types.CLOB:
				case Types.LONGVARCHAR:
					if (x instanceof Clob) {
						setClob(parameterIndex, (Clob)x);
						return;
					} else if (x instanceof Reader) {
						// The whole Reader is drained and encoded with the connection encoding,
						// then stored as a quoted byte array.
						setReaderParameter(parameterIndex, (Reader)x);
						return;
					} else if (x instanceof byte[]) {
						setBytesParameter(parameterIndex, (byte[])x);
						return;
					} else if (x instanceof char[]) {
						setCharArrayParameter(parameterIndex, (char[])x);
						return;
					} else if (x instanceof String) {
						try {
							setBytesParameter(parameterIndex, ((String)x).getBytes("ISO8859_1"));
						} catch (UnsupportedEncodingException e) {
							throw new SQLException(e.getMessage(), "22000");
						}
						return;
					}
					break;
				case Types.BLOB:
				case Types.LONGVARBINARY:
					if (x instanceof Blob) {
						setBlob(parameterIndex, (Blob)x);
						return;
					} else if (x instanceof InputStream) {
						// A length of -1 makes readStream read the stream to its end.
						setBinaryStream(parameterIndex, (InputStream)x, -1);
						return;
					} else if (x instanceof byte[]) {
						setBytesParameter(parameterIndex, (byte[])x);
						return;
					} else if (x instanceof char[]) {
						// Unlike the CLOB branch, char arrays here are converted byte for byte
						// with ISO-8859-1 and not with the connection encoding.
						setCharsParameter(parameterIndex, (char[])x);
						return;
					} else if (x instanceof String) {
						setStringAsBytesParameter(parameterIndex, (String)x);
						return;
					}
					break;
				case Types.DATE:
					if (x instanceof Date) {
						setDate(parameterIndex, (Date)x);
						return;
					} else if (x instanceof String) {
						setString(parameterIndex, (String)x);
						return;
					} else if (x instanceof Timestamp) {
						setDate(parameterIndex, new Date(((Timestamp)x).getTime()));
						return;
					}
					break;
				case Types.TIME:
					if (x instanceof Time) {
						setTime(parameterIndex, (Time)x);
						return;
					} else if (x instanceof String) {
						setString(parameterIndex, (String)x);
						return;
					} else if (x instanceof Timestamp) {
						setTime(parameterIndex, new Time(((Timestamp)x).getTime()));
						return;
					}
					break;
				case Types.TIMESTAMP:
					if (x instanceof Timestamp) {
						setTimestamp(parameterIndex, (Timestamp)x);
						return;
					} else if (x instanceof Date) {
						setTimestamp(parameterIndex, new Timestamp(((Date)x).getTime()));
						return;
					} else if (x instanceof String) {
						setString(parameterIndex, (String)x);
						return;
					}
					break;
				// Types not handled above, including Types.NULL coming from setObject(int,
				// Object), bind the object's toString() as a string.
				default:
					// for unsupported types, at least try the String conversion
					setString(parameterIndex, x.toString());
			}
		}
	}
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The stream is always decoded as UTF-8, whatever the connection encoding, and length is
		// passed on as a character count.
		setCharacterStream(parameterIndex, new InputStreamReader(x, StandardCharsets.UTF_8), length);
	}
	@Override
	public void addBatch() throws SQLException {
		if (batch == null) {
			batch = new OB_Vector(12);
		}
		// A shallow copy of the current slot list; later setters replace slot elements in sqlParts
		// rather than change them, so this snapshot keeps the values bound at this call.
		OB_Vector batchElement = new OB_Vector(sqlParts.getCapacity());
		for (int i = 0, size = sqlParts.size(); i < size; ++i) {
			batchElement.addElement(sqlParts.elementAt(i));
		}
		batch.addElement(batchElement);
	}
	@Override
	public synchronized int[] executeBatch() throws SQLException {
		// With no batch, the loop never runs and an empty array is returned, and the finally block
		// still clears the batch.
		int[] returnArray = new int[(batch == null) ? 0 : batch.size()];
		int totalItems = returnArray.length, processedItems = 0, newItems;
		OB_Vector parameters = sqlParts;
		try {
			for (int batchIndex = 0; batchIndex < totalItems; ++processedItems, ++batchIndex) {
				// Each batch entry temporarily becomes sqlParts so that executeUpdate sends that
				// entry's SQL; an entry that turns out to be a query makes executeUpdate throw.
				sqlParts = (OB_Vector)batch.elementAt(batchIndex);
				//
				// the update count has to match the number of elements processed in the array, but update counts < 0
				// indicate that the update succeeded but nothing was updated, so we need to check, otherwise
				// we're confused by update counts < 0
				//
				newItems = executeUpdate();
				// Negative update counts are reported as Statement.SUCCESS_NO_INFO.
				returnArray[batchIndex] = (newItems > -1 ? newItems : Statement.SUCCESS_NO_INFO);
			}
			return returnArray;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// processedItems equals the index of the failing entry, so the exception carries
			// counts only for the entries that finished before it.
			int fixedArray[] = new int[processedItems];
			System.arraycopy(returnArray, 0, fixedArray, 0, processedItems);
			throw new BatchUpdateException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), fixedArray, sqle);
		} finally {
			// the statement's own parameters come back, and the batch is emptied
			sqlParts = parameters;
			// Runs on success and on failure, so the statement gets its own parameters back and
			// starts with an empty batch.
			clearBatch();
		}
	}
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		if (reader == null) {
			setNull(parameterIndex, Types.CHAR);
			return;
		}
		try {
			BufferedReader bufferedReader = new BufferedReader(reader);
			// length sets the buffer size and the maximum number of characters taken.
			char[] buffer = new char[length];
			int count = bufferedReader.read(buffer, 0, length);
			int more;
			// a reader may hand out fewer characters a call, so reading goes on up to length
			while (count > 0 && count < length && (more = bufferedReader.read(buffer, count, length - count)) != -1) {
				count += more;
			}
			// -1 only comes from the first read, meaning the reader was empty at once, which binds
			// NULL; a shorter stream keeps just the count characters read.
			if (count == -1) {
				setNull(parameterIndex, Types.NULL);
			} else {
				checkParameterIndex(parameterIndex);
				setCharsWithLengthParameter(parameterIndex, buffer, count);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), "22000");
		}
	}
	@Override
	public void setRef(int i, Ref x) throws SQLException  {
		throw new SQLException("This method is not supported yet...", "0A000");
	}
	@Override
	public void setBlob(int i, Blob x) throws SQLException {
		if (x == null) {
			setNull(i, Types.CHAR);
		} else {
			// The length is narrowed to int for setBinaryStream, and try-with-resources closes the
			// Blob's stream once it has been read.
			try (InputStream stream = x.getBinaryStream()) {
				setBinaryStream(i, stream, (int)x.length());
			} catch (IOException e) {
				throw new SQLException(e.getMessage(), "22000");
			}
		}
	}
	@Override
	public void setClob(int i, Clob x) throws SQLException {
		if (x == null) {
			setNull(i, Types.CHAR);
		} else {
			// As with setBlob, the Clob length is cast to int and used as the character count.
			setCharacterStream(i, x.getCharacterStream(), (int)x.length());
		}
	}
	@Override
	public void setArray(int i, Array x) throws SQLException {
		throw new SQLException("This method is not supported yet...", "0A000");
	}
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData returnValue = null;
		// Before any execution that produced a result set, this returns null.
		if (resultSet != null) {
			returnValue = resultSet.getMetaData();
		}
		return returnValue;
	}
	@Override
	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		setNull(paramIndex, sqlType);
	}
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		// TODO This method is not supported yet...
	}
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	// Class internal stuff
	protected void checkParameterIndex(int parameterIndex) throws SQLException {
		// Only the upper bound is checked, against the number of question marks found at parse
		// time; SQLState 07009 is the JDBC code for an invalid descriptor index.
		if (parameterIndex > paramCount) {
			throw new SQLException("The index parameter you try to set is beyond the number of total parameters (index = " + parameterIndex + ")", "07009");
		}
	}

	protected void parseSqlParameters(String sql) {
		char c, quoteChar = 0;
		int lastParameterReplacePos = 0;
		int max = sql.length();
		// This leading null shifts all later entries by one, which is what makes parameter n land
		// at index 2*n.
		sqlParts.addElement(null); // dummy, so that we don't have to cope with the -1 element when searching for the type
		for (int i = 0; i < max; i++) {
			c = sql.charAt(i);
			if (c == '\'' || c == '\"') {
				// A quote directly after a backslash neither opens nor closes a quoted area, and a
				// different quote character inside the area is treated as text.
				if (sql.charAt(i - 1) != '\\') {
					// escape char by itself is ok
					if (quoteChar == 0) {
						// While quoteChar is set, question marks are text; a doubled quote such as
						// '' inside the area is skipped so the area stays open.
						quoteChar = c; // entering quoted area
					} else {
						// already in quoted area, check if quote is closed
						if (quoteChar == c) {
							// seems to be closed; but is it double quoted, so that we still should be in the quoted area?
							if (((i + 1) < max) && (sql.charAt(i + 1) == c)) {
								// this is double quoted, so we will not close the area
								i += 1; // skip this quote
							} else {
								// this is closed, so clear the quoted area flag
								quoteChar = 0;
							}
						}
					}
				}
			} else {
				// Each unquoted question mark adds the text before it and an empty slot, and
				// raises paramCount.
				if (c == '?' && quoteChar == 0) {
					// found a unquoted question mark
					// check previous char for special encoding
					int endIndex = i;
					// The character directly before the question mark is checked; T, B or @ there
					// is treated as a marker, whatever word it ends.
					char typeMarker = sql.charAt(i-1);
					switch (typeMarker) {
						// find the encoding and change the param position accordingly
						case 'T':
						case 'B':
						case '@':
							// endIndex moves back one place so that the marker is left out of the
							// stored text; for example a=T? stores "a=" and records "T".
							endIndex = i - 1;
							paramTypes.addElement(Character.toString(typeMarker));
							break;
						default:
							paramTypes.addElement(null);
					}
					sqlParts.addElement(sql.substring(lastParameterReplacePos, endIndex));
					sqlParts.addElement(null);
					// The next text piece starts after the question mark, so the marker and the
					// question mark never appear in the SQL sent.
					lastParameterReplacePos = i + 1;
					++paramCount;
				}
			}
		}
		// check if there are parts left that need to be added
		if (lastParameterReplacePos < max) {
			// Nothing is added when the SQL ends with a question mark, so the list then ends on a
			// value slot.
			sqlParts.addElement(sql.substring(lastParameterReplacePos));
		}
	}


	private void setStreamParameter(int parameterIndex, InputStream x, int length) throws SQLException {
		byte[] bytes = readStream(x, length);
		// readStream gives null when the stream had no bytes left, and that case is bound as NULL
		// instead of an empty literal.
		if (bytes != null) {
			setEscapedBytesParameter(parameterIndex, bytes, bytes.length);
		} else {
			setNull(parameterIndex, Types.NULL);
		}
	}
	private void setBytesParameter(int parameterIndex, byte[] bytes) throws SQLException {
		setEscapedBytesParameter(parameterIndex, bytes, bytes.length);
	}
	private void setEscapedBytesParameter(int parameterIndex, byte[] bytes, int length) throws SQLException {
		checkParameterIndex(parameterIndex);
		// The HexEncoder text is wrapped in single quotes and stored as ISO-8859-1 bytes, so the
		// slot holds a byte array and not a String.
		String escapedString = "'" + HexEncoder.encode(bytes, length) + "'";
		try {
			byte[] escapedBytes = escapedString.getBytes("ISO8859_1");
			sqlParts.setElementAt(escapedBytes, (2 * parameterIndex));
		} catch (UnsupportedEncodingException encodingException) {
			throw new SQLException(encodingException.getMessage(), "22000");
		}
	}
	private void setCharsParameter(int parameterIndex, char[] chars) throws SQLException {
		setStringAsBytesParameter(parameterIndex, new String(chars));
	}
	private void setStringAsBytesParameter(int parameterIndex, String x) throws SQLException {
		try {
			byte[] bytes = x.getBytes("ISO8859_1");
			setEscapedBytesParameter(parameterIndex, bytes, bytes.length);
		} catch (UnsupportedEncodingException encodingException) {
			throw new SQLException(encodingException.getMessage(), "22000");
		}
	}
	private void setCharArrayParameter(int parameterIndex, char[] x) throws SQLException {
		setCharsWithLengthParameter(parameterIndex, x, x.length);
	}
	private void setCharsWithLengthParameter(int parameterIndex, char[] x, int length) throws SQLException {
		byte[] bytes = null;
		switch (encodingType) {
			case OB_EncodingUtilities.NON_LOSSY_ASCII:
				// Only the first length characters are converted, which lets setCharacterStream
				// pass a buffer that is only partly filled.
				bytes = OB_EncodingUtilities.toNonLossyASCII(x, length);
				break;
			default:
				try {
					bytes = new String(x, 0, length).getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					throw new SQLException(e.getMessage(), "22000");
				}
		}
		setEscapedBytesParameter(parameterIndex, bytes, bytes.length);
	}
	public void setReaderParameter(int parameterIndex, Reader x) throws SQLException {
		// The reader is read in 4096-character chunks until read returns -1; the reader itself is
		// not closed here.
		CharArrayWriter buffer = new CharArrayWriter(4096);
		char[] cbuf = new char[4096];
		int count = 0;
		try {
			while (-1 != (count = x.read(cbuf))) {
				buffer.write(cbuf, 0, count);
			}
			char[] copy = buffer.toCharArray();
			setCharsWithLengthParameter(parameterIndex, copy, copy.length);
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), "22000");
		}
	}
	private byte[] readStream(InputStream x, int length) throws SQLException {
		byte[] bytes = null;
		InputStream inputStream = new BufferedInputStream(x);
		try {
			// a negative length means: read the stream to its end
			if (length < 0) {
				// readAllBytes returns an empty array for an already exhausted stream, so unlike
				// the fixed-length path this path never gives null.
				return inputStream.readAllBytes();
			}
			bytes = new byte[length];
			// readNBytes goes on reading up to length, and gives 0 at once at the stream's end
			int read = inputStream.readNBytes(bytes, 0, length);
			if (read != length) {
				// Zero bytes read with a positive length means the stream was already at its end,
				// so null is returned; a length of 0 gives an empty array, and a short read such
				// as 40 of 100 is trimmed to 40 bytes.
				if (read == 0) {
					bytes = null;
				} else {
					// deal with the number of bytes actually read
					byte[] minimumBytes = bytes;
					bytes = new byte[read];
					System.arraycopy(minimumBytes, 0, bytes, 0, read);
				}
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), "22000");
		}
		return bytes;
	}

}
