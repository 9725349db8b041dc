/*
 * Exposes result-set column metadata through JDBC by reading a one-character type code, a name and
 * a table for each column from the statement it wraps. JDBC passes 1-based column indexes, and
 * each method subtracts one before asking the statement. The type code drives the JDBC type, type
 * name, signedness, default precision, scale and Java class name, and those mappings must be kept
 * in step with each other. After release() the statement reference is gone, so any method that
 * reaches it throws NullPointerException.
 */
package com.solsavia.jdbc;

import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_Vector;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

public class OBResultSetMetaData implements ResultSetMetaData {
  protected String schemaName = null;
  protected ObStatement statement = null;

  OBResultSetMetaData(ObStatement statement) {
    this.statement = statement;
  }

  @Override
  public int getColumnCount() throws SQLException {
    return statement.getColumnCount();
  }

  @Override
  public boolean isAutoIncrement(int i) throws SQLException {
    return false;
  }

  @Override
  public boolean isCaseSensitive(int i) throws SQLException {
    return true;
  }

  @Override
  public boolean isSearchable(int i) throws SQLException {
    return true;
  }

  @Override
  public boolean isCurrency(int i) throws SQLException {
    // Only the 'M' code counts as currency; getColumnType maps that same code to DECIMAL.
    return statement.columnTypeAt(i - 1) == 'M';
  }

  @Override
  public int isNullable(int i) throws SQLException {
    // columnNullable is the constant inherited from ResultSetMetaData, so every column is reported
    // as possibly null whatever its type.
    return columnNullable;
  }

  @Override
  public boolean isSigned(int i) throws SQLException {
    // The signed codes are the ones mapped to REAL, DECIMAL, INTEGER and BIGINT; characters,
    // dates, binary, 'b' booleans and unknown codes all give false.
    switch (statement.columnTypeAt(i - 1)) {
    case 'F':
    case 'M':
    case 'I':
    case 'L':
    case 'Q':
      return true;
    default:
      return false;
    }
  }

  @Override
  public int getColumnDisplaySize(int i) throws SQLException {
    // Display size is the precision itself, so a 'C' column with no server precision reports 4096.
    return getPrecision(i);
  }

  @Override
  public String getColumnLabel(int i) throws SQLException {
    return getColumnName(i);
  }

  @Override
  public String getColumnName(int i) throws SQLException {
    return statement.getColumnName(i - 1);
  }

  @Override
  public String getSchemaName(int i) throws SQLException {
    return schemaName;
  }

  @Override
  public int getColumnType(int i) throws SQLException {
    // Several codes share a JDBC type: '!' and 'S' both give TIMESTAMP, and 'L' and 'I' both give
    // INTEGER. An unrecognised code falls through to Types.NULL.
    switch (statement.columnTypeAt(i - 1)) {
    case 'C':
      return Types.CHAR;
    case 'X':
      return Types.CLOB;
    case 'D':
      return Types.DATE;
    case 'T':
      return Types.TIME;
    case '!':
    case 'S':
      return Types.TIMESTAMP;
    case 'F':
      return Types.REAL;
    case 'L':
    case 'I':
      return Types.INTEGER;
    case 'M':
      return Types.DECIMAL;
    case 'b':
      return Types.BIT;
    case 'B':
      return Types.BINARY;
    case 'Q':
      return Types.BIGINT;
    case 'O':
      return Types.BLOB;
    }
    return Types.NULL;
  }

  @Override
  public String getColumnTypeName(int i) throws SQLException {
    // Unlike getColumnType, this keeps '!' ("datetime") and 'S' ("timestamp") apart.
    switch (statement.columnTypeAt(i - 1)) {
    case 'C':
      return "char";
    case 'X':
      return "text";
    case 'D':
      return "date";
    case 'T':
      return "time";
    case '!':
      return "datetime";
    case 'S':
      return "timestamp";
    case 'F':
      return "real";
    case 'I':
    case 'L':
      return "integer";
    case 'M':
      return "decimal";
    case 'Q':
      return "longlong";
    case 'b':
      return "boolean";
    case 'B':
      return "binary";
    case 'O':
      return "object";
    }
    return "NULL";
  }

  @Override
  public int getPrecision(int i) throws SQLException {
    int size = 0;
    OB_Vector precisions = statement.getPrecisions();
    // size() >= i means the 0-based element i - 1 exists; with three precisions and i = 3 it reads
    // index 2. Any parse or cast failure leaves size at 0.
    if (precisions != null && precisions.size() >= i) {
      try {
        size = Integer.parseInt((String) precisions.elementAt(i - 1));
      } catch (Exception e) {
      }
    } else {
      // Per-type defaults are used only when the statement supplied no precision for this column;
      // unknown codes keep 0.
      switch (statement.columnTypeAt(i - 1)) {
      case '!':
      case 'S':
        size = 20;
        break;
      case 'F':
        size = 20;
        break;
      case 'D':
        size = 0;
        break;
      case 'T':
        size = 0;
        break;
      case 'Q':
        size = 20;
        break;
      case 'L':
      case 'I':
        size = 10;
        break;
      case 'M':
        size = 20;
        break;
      case 'C':
        size = 4096;
        break;
      case 'X':
        size = 0;
        break;
      case 'O':
        size = 0;
        break;
      case 'B':
        size = 2048;
        break;
      case 'b':
        size = 0;
        break;
      }
    }

    return size;
  }

  @Override
  public int getScale(int i) throws SQLException {
    int scale = 0;
    // Scale never comes from the statement's precisions: timestamp and real codes get 8, 'M' gets
    // 2, and every other code gets 0.
    switch (statement.columnTypeAt(i - 1)) {
    case '!':
    case 'S':
      scale = 8;
      break;
    case 'F':
      scale = 8;
      break;
    case 'M':
      scale = 2;
      break;
    }
    return scale;
  }

  @Override
  public String getTableName(int i) throws SQLException {
    return statement.getTableName(i - 1);
  }

  @Override
  public String getCatalogName(int i) throws SQLException {
    return "";
  }

  @Override
  public boolean isReadOnly(int i) throws SQLException {
    return false;
  }

  @Override
  public boolean isWritable(int i) throws SQLException {
    return true;
  }

  @Override
  public boolean isDefinitelyWritable(int i) throws SQLException {
    return true;
  }

  @Override
  public String getColumnClassName(int column) throws SQLException {
    // Goes through getColumnType, so '!' and 'S' both name Timestamp and 'I' and 'L' both name
    // Integer. Types.NULL matches no case and returns null.
    switch (getColumnType(column)) {
    case Types.CHAR:
      return String.class.getName();
    case Types.CLOB:
      return TextColumnValue.class.getName();
    case Types.DATE:
      return Date.class.getName();
    case Types.TIME:
      return Time.class.getName();
    case Types.TIMESTAMP:
      return Timestamp.class.getName();
    case Types.REAL:
      return Float.class.getName();
    case Types.INTEGER:
      return Integer.class.getName();
    case Types.DECIMAL:
      return BigDecimal.class.getName();
    case Types.BIT:
      return Boolean.class.getName();
    case Types.BINARY:
      return byte[].class.getName();
    case Types.BIGINT:
      return Long.class.getName();
    case Types.BLOB:
      return ObjectColumnValue.class.getName();
    }
    return null;
  }

  /**
   * Hex of the first length bytes, as ParameterizedStatement sends content parameters.
   */
  static String encodeBytes(byte[] bytes, int length) {
    // Arrays.copyOf pads with zero bytes when length exceeds the array and throws on a negative
    // length.
    return OB_EncodingUtilities.bytesToHex(Arrays.copyOf(bytes, length));
  }

  public void release() {
    // getSchemaName and the constant-answer methods still work after this, since they never touch
    // the statement.
    statement = null;
  }

  // JDBC 4 members

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return ObDriver.unwrap(this, iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Answers true for any class or interface this object is an instance of, such as
    // ResultSetMetaData itself.
    return iface.isInstance(this);
  }
}
