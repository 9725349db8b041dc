/*
 * Executes SQL over the connection's shared DatabaseConnection and acts as the cursor over the
 * rows that come back. executeInternal waits until the shared link is free, sends the command and
 * calls executeStatement(this). The public setters and addChunk are where a reply's columns,
 * counts and chunks are stored, and freshResult then decides between a new ObResultSet and an
 * update count. Moves such as moveNext, movePrevious, moveBy and moveAbsolute walk offset through
 * currentBytes, switch chunks at their edges and decode the row into strings, which getStringAt
 * reads. offset, chunkIndex, currentBytes, rowPosition and atBeginning form one cursor state and
 * must change together, and while locked is set, isLastChunk blocks so rows can be read while
 * later chunks are still arriving.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;
import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_IntVector;
import com.solsavia.util.OB_Vector;

import java.io.UnsupportedEncodingException;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Runs SQL over the connection's shared DatabaseConnection and holds the reply as a list of byte
 * chunks. A row is columnCount values, each ended by a zero byte. rowPosition counts from 1, with 0
 * before the first row and updateCount + 1 after the last, so for queries updateCount acts as the
 * row count.
 */
public class ObStatement implements java.sql.Statement {
    protected ObConnection connection;
    /**
     * Copied from the connection at construction and cleared by close; commands, cancel and the
     * query timeout all go through it.
     */
    protected DatabaseConnection netConnection;
    protected ObResultSet resultSet = null;
    protected SQLWarning warnings = null;
    /**
     * Last thread to run executeInternal; a different thread must wait until the result set left
     * by the earlier run is gone.
     */
    protected Thread runningThread = null;
    /**
     * freshResult means the last command returned rows rather than an update count; locked means
     * rows are still arriving, which makes isLastChunk wait and makes close cancel on the network
     * connection.
     */
    protected boolean freshResult = true, updateQuery = false, locked;
    /**
     * Which way offset faces the current row. When true, offset is the first byte of the next row,
     * or of row 1 after a rewind. When false, offset is the last content byte of the row before
     * the current one, or -2 at the start of a chunk. advanceRows converts between the two by
     * stepping offset by 2 across a terminator.
     */
    private boolean atBeginning;
    /**
     * strings holds the current row's decoded values by column index; chunks holds the raw reply
     * arrays, each consumed as whole rows.
     */
    protected OB_Vector tableNames, columnNames, precisions, strings, chunks;
    protected OB_Vector batch = null;
    /**
     * Set when the rest of the result could not be fetched; isLastChunk throws it after the rows
     * that came.
     */
    protected SQLException fetchError;
    protected OB_IntVector maxLengths;
    /**
     * columnTypes has one character per column, and decodeColumnsBackward truncates only 'C'
     * columns; encoding is the Java charset name used unless encodingType is NON_LOSSY_ASCII.
     */
    protected String columnTypes, encoding;
    protected byte[] currentBytes;
    /**
     * offset indexes currentBytes, which is element chunkIndex of chunks; a maxFieldSize of 0
     * disables truncation.
     */
    protected int encodingType, columnCount, updateCount, offset, chunkIndex, maxFieldSize,
            resultSetType, resultSetConcurrency, rowPosition;
    protected int fetchSize = 0;
    protected int queryTimeout = 0;
    /**
     * 0 means no limit; otherwise execute and executeVector append a TAIL clause to commands that
     * start with select.
     */
    protected int maxRows = 0;
    protected int fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Registering lets the connection close this statement. encoding and encodingType are read once,
     * here.
     */
    ObStatement(ObConnection connection) {
        this.connection = connection;
        // This reference stays here even after the connection's close sets its own field to null.
        netConnection = connection.getNetConnection();
        maxFieldSize = 0;
        tableNames = new OB_Vector(32);
        columnNames = new OB_Vector(32);
        strings = new OB_Vector(32);
        chunks = new OB_Vector(8);
        maxLengths = new OB_IntVector(32);
        encoding = netConnection.getJavaEncoding();
        encodingType = netConnection.getDatabaseEncodingType();
        connection.registerStatement(this);
    }

    ObStatement(ObConnection connection, int resultSetType, int resultSetConcurrency) {
        this(connection);
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
    }

    public void setFetchDirection(int direction) throws SQLException {
        if ((direction == ResultSet.FETCH_FORWARD)
                || (direction == ResultSet.FETCH_REVERSE)
                || (direction == ResultSet.FETCH_UNKNOWN)) {
            fetchDirection = direction;
        } else {
            throw new SQLException("Unknown fetch direction type.", "23000");
        }
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        // Example: with maxRows 100, setFetchSize(200) throws and setFetchSize(100) is kept; with
        // maxRows 0, any non-negative size is kept.
        if (rows < 0) {
            throw new SQLException("Invalid value sent to setFetchSize(). The value can't be less than 0", "23000");
        } else if (getMaxRows() != 0 && rows > getMaxRows()) {
            throw new SQLException("Invalid value sent to setFetchSize(). The value can't be greater than getMaxRows()", "23000");
        } else {
            fetchSize = rows;
        }
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public synchronized void addBatch(String sql) throws SQLException {
        if (batch == null) {
            batch = new OB_Vector(12);
        }
        batch.addElement(sql);
    }

    public synchronized void clearBatch() throws SQLException {
        if (batch != null) {
            batch.removeAllElements();
        }
    }

    /**
     * Commands run one by one through executeUpdate. The first failure stops the run, and the
     * BatchUpdateException carries only the counts of the commands that finished, and the failure's
     * message and state. A batch that was never created gives an empty array. The batch is emptied
     * either way, so a second call runs only what was added since.
     */
    public synchronized int[] executeBatch() throws SQLException {
        int[] result = null, temp;
        if (batch == null) {
            result = new int[0];
        } else {
            int length = batch.size(), count = 0;
            result = new int[length];
            try {
                for (; count < length; count++) {
                    result[count] = executeUpdate((String) batch.elementAt(count));
                }
            } catch (SQLException se) {
                // Example: with three commands where the second fails, count is 1, so the
                // exception carries a one-element array holding the first command's update count.
                temp = new int[count];
                System.arraycopy(result, 0, temp, 0, count);
                // The failing SQLException is also kept as the cause, along with its vendor error
                // code.
                throw new BatchUpdateException(se.getMessage(), se.getSQLState(), se.getErrorCode(), temp, se);
            } finally {
                batch.removeAllElements();
            }
        }
        return result;
    }

    public java.sql.Connection getConnection() throws SQLException {
        return connection;
    }

    public synchronized ResultSet executeQuery(String s) throws SQLException {
        // Success is judged by execute's return value, which is true only when a result set was
        // built; a non-query sent here has still run on the server before this throws.
        updateQuery = false;
        if (!execute(s)) {
            throw new SQLException("Non-query sent to executeQuery().", "2A000");
        }
        return resultSet;
    }

    public synchronized int executeUpdate(String s) throws SQLException {
        updateQuery = true;
        // A query sent here has already run, and its result set stays on the statement when this
        // throws.
        if (execute(s)) {
            throw new SQLException("Query sent to executeUpdate().", "2A000");
        }
        return updateCount;
    }

    public void close() throws SQLException {
        // A statement still receiving rows asks the network connection to cancel first. Afterwards
        // connection is null, which isClosed reports.
        if (locked) {
            netConnection.cancel();
        }
        closeResultSet();
        netConnection = null;
        if (connection != null) {
            connection.unregisterStatement(this);
            connection = null;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int length) throws SQLException {
        maxFieldSize = length;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public void setMaxRows(int maxRows) throws SQLException {
        this.maxRows = maxRows;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        if (seconds < 0) {
            throw new SQLException("Invalid value sent to setQueryTimeout(). The value can't be less than 0", "23000");
        }
        // The timeout is set in milliseconds on the DatabaseConnection shared with the
        // connection's other statements: 30 seconds becomes 30000.
        queryTimeout = seconds;
        netConnection.setTimeout(seconds * 1000);
    }

    public void cancel() throws SQLException {
        // cancel closes the statement entirely, so isClosed answers true afterwards.
        close();
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public void setCursorName(String name) throws SQLException {
        throw new SQLException("OpenBase does not support cursors.", "0A000");
    }

    public boolean execute(String s) throws SQLException {
        // The row limit is passed to the server as a TAIL clause
        if (maxRows != 0 && s.toLowerCase().startsWith("select")) {
            s += " TAIL " + maxRows;
        }
        detectUpdate(s);
        return executeInternal(s);
    }

    public ResultSet getResultSet() throws SQLException {
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        // -1 while the last command produced a result set; otherwise the count stored for the
        // update.
        int count = -1;
        if (!freshResult) {
            count = updateCount;
        }
        return count;
    }

    public synchronized boolean getMoreResults() throws SQLException {
        // Only one result exists per command: the current result set is closed and updateCount
        // becomes -1, so getUpdateCount answers -1 afterwards whatever freshResult holds.
        closeResultSet();
        updateCount = -1;
        return false;
    }

    public boolean getMoreResults(int current) throws SQLException {
        return false;
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return null;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return 0;
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return 0;
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return 0;
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return false;
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return false;
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return false;
    }

    public int getResultSetHoldability() throws SQLException {
        return 0;
    }

    public void reset() {
        // Clears the per-result cursor, flags and chunks; columnCount, columnTypes, updateCount
        // and maxLengths are left as they are.
        offset = 0;
        atBeginning = true;
        rowPosition = 0;
        chunks.removeAllElements();
        currentBytes = null;
        freshResult = true;
        updateQuery = false;
        locked = false;
        fetchError = null;
    }

    public void resetChunks() throws SQLException {
        // chunkIndex -1 lets nextChunk step to chunk 0 with offset 0. With no chunks, currentBytes
        // becomes null, and moveNext, movePrevious and moveBy then return false.
        chunkIndex = -1;
        if (chunks.size() > 0) {
            nextChunk();
        } else {
            currentBytes = null;
        }
    }

    /**
     * Called once the first chunk of a result has arrived: the cursor stands before the first row.
     */
    public void prepareResults() throws SQLException {
        resetChunks();
    }

    public void rewindToStart() throws SQLException {
        resetChunks();
        rowPosition = 0;
        offset = 0;
        atBeginning = true;
    }

    protected void moveAfterLast() throws SQLException {
        // Reads every chunk first, which blocks while rows are still arriving. Example: a last
        // chunk of 20 bytes puts offset at 18, the last row's last content byte just before its
        // terminator, with rowPosition at updateCount + 1.
        loadAllChunks();
        if (currentBytes != null) {
            rowPosition = updateCount + 1;
            offset = currentBytes.length - 2;
            atBeginning = false;
        }
    }

    protected void detectUpdate(String sql) {
        char c;
        updateQuery = false;
        if (sql != null) {
            if (sql.length() > 2) {
                c = Character.toUpperCase(sql.charAt(0));
                if ((c == 'U') || (c == 'I') || (c == 'W') || ((c == 'D') && (sql.charAt(1) == 'E'))) {
                    updateQuery = true;
                }
            }
        }
    }

    protected boolean executeVector(OB_Vector commands) throws SQLException {
        // The SQL text is read from index 1 of the vector, and the TAIL clause is appended as a
        // separate element.
        if (maxRows != 0 && ((String) commands.elementAt(1)).toLowerCase().startsWith("select")) {
            commands.addElement(" TAIL " + maxRows);
        }
        return executeInternal(commands);
    }

    // Waits until no other thread's result is pending on the shared network connection, then sends the command.
    protected synchronized boolean executeInternal(Object commandsToSend) throws SQLException {
        boolean resultFound = true;
        Thread currentThread = Thread.currentThread();
        // This first wait applies only when another thread ran this statement last. It sleeps on
        // this statement's monitor until resultSet is null, and an interrupt is swallowed, so the
        // loop simply checks again.
        if ((runningThread != null) && (runningThread != currentThread)) {
            while (resultSet != null) {
                try {
                    java.sql.DriverManager.println(Thread.currentThread().getName() + "case 1: goes to sleep in Statement.execute()");
                    wait();
                    java.sql.DriverManager.println(Thread.currentThread().getName() + "case 1: wakes up in Statement.execute()");
                } catch (InterruptedException Ex) {
                }
            }
        }
        runningThread = currentThread;
        // Any result set this statement still holds is closed before the new command is sent.
        closeResultSet();
        // Holding the DatabaseConnection monitor from the wait through the send keeps other statements
        // running this code on the same connection from sending in between.
        synchronized (netConnection) {
            while (netConnection.hasActiveStatement()) {
                try {
                    java.sql.DriverManager.println(Thread.currentThread().getName() + "case 2: goes to sleep in Statement.execute()");
                    System.out.println(Thread.currentThread().getName() + "case 2: goes to sleep in Statement.execute()");
                    netConnection.wait();
                    System.out.println(Thread.currentThread().getName() + "case 2: wakes up in Statement.execute()");
                    java.sql.DriverManager.println(Thread.currentThread().getName() + "case 2: wakes up in Statement.execute()");
                } catch (InterruptedException iEx) {
                }
            }
            netConnection.sendCommand(commandsToSend);
            netConnection.executeStatement(this);
            // freshResult, as left by executeStatement, tells whether rows came back: if so, a new
            // ObResultSet wraps this statement and true is returned; otherwise there is no result
            // set and false is returned.
            if (freshResult) {
                resultSet = new ObResultSet(this);
            } else {
                resultSet = null;
                resultFound = false;
            }
        }
        return resultFound;
    }

    protected void loadAllChunks() throws SQLException {
        // Stops only when isLastChunk reports the last chunk, which while locked means waiting at
        // each chunk received so far; a recorded fetchError is thrown at that point.
        while (!isLastChunk()) {
            nextChunk();
        }
    }

    protected boolean onFirstChunk() {
        return chunkIndex == 0;
    }

    protected void loadPreviousChunk() throws SQLException {
        if (chunkIndex > 0) {
            // offset lands on length - 2, the last content byte of that chunk's final row,
            // treating the chunk as ending with that row's terminating zero. On chunk 0, nothing
            // changes.
            currentBytes = (byte[]) chunks.elementAt(--chunkIndex);
            offset = currentBytes.length - 2;
        }
    }

    protected boolean moveFirst() throws SQLException {
        // After the rewind, moveNext decodes row 1.
        rewindToStart();
        return moveNext();
    }

    protected boolean moveLast() throws SQLException {
        // After moving past the end, movePrevious decodes row updateCount.
        moveAfterLast();
        return movePrevious();
    }

    public boolean moveBy(int rows) throws SQLException {
        // Example: on row 2 reached forwards, moveBy(3) runs advanceRows(2), which skips rows 3
        // and 4 and leaves rowPosition at 4, and then moveNext decodes row 5. In the other
        // orientation advanceRows gets one more row, because offset then stands before the current
        // row and that row must be skipped too. Running past either end leaves the cursor after
        // the last row or before the first and returns false.
        boolean retValue = false;
        if (currentBytes != null) {
            if (rows > 0) {
                if (atBeginning) {
                    retValue = advanceRows(rows - 1);
                } else {
                    retValue = advanceRows(rows);
                }
                if (retValue) {
                    if (!(moveNext())) {
                        retValue = false;
                        moveAfterLast();
                    }
                }
            } else if (rows < 0) {
                if (atBeginning) {
                    retValue = advanceRows(rows);
                } else {
                    retValue = advanceRows(rows + 1);
                }
                if (retValue) {
                    if (!(movePrevious())) {
                        retValue = false;
                        rewindToStart();
                    }
                }
            } else {
                // moveBy(0) stays on the current row.
                retValue = (rowPosition >= 1) && (rowPosition <= updateCount);
            }
        }
        return retValue;
    }

    public boolean moveAbsolute(int row) throws SQLException {
        boolean retVal = false;
        // Negative rows count from the end: with updateCount 10, row -1 targets row 10 and row -10
        // targets row 1. Row 0 ends before the first row and returns false.
        if (row >= 0) {
            retVal = moveBy(row - rowPosition);
        } else if (row < 0) {
            retVal = moveBy((updateCount + 1 + row) - rowPosition);
        }
        return retVal;
    }

    protected boolean advanceRows(int rows) throws SQLException {
        // Skips rows without decoding them, by stepping over columnCount terminators per row, and
        // crosses chunk edges as needed. Reaching the end moves after the last row, and reaching
        // the start rewinds; either way it returns false. A rows value of 0 does nothing and
        // returns true.
        if (rows > 0) {
            if (!atBeginning) {
                // Turning from backward to forward: +2 steps from the previous row's last content
                // byte over its terminator to the current row's first byte, so the current row
                // counts as one of the rows skipped.
                offset += 2;
                rowPosition = rowPosition + rows - 1;
                atBeginning = true;
            } else {
                rowPosition = rowPosition + rows;
            }
            for (int row = 0; row < rows; row++) {
                if (offset >= currentBytes.length) {
                    if (isLastChunk()) {
                        moveAfterLast();
                        return false;
                    } else {
                        nextChunk();
                    }
                }
                for (int pos = 0; pos < columnCount; pos++) {
                    offset = findEndOfString(offset) + 1;
                }
            }
        } else if (rows < 0) {
            if (atBeginning) {
                // Turning from forward to backward: -2 steps from the next row's first byte back
                // over the terminator to this row's last content byte.
                offset -= 2;
                rowPosition = rowPosition + rows + 1;
                atBeginning = false;
            } else {
                rowPosition = rowPosition + rows;
            }
            for (int row = 0; row > rows; row--) {
                if (offset <= -2) {
                    if (onFirstChunk()) {
                        rewindToStart();
                        return false;
                    } else {
                        loadPreviousChunk();
                    }
                }
                for (int pos = 0; pos < columnCount; pos++) {
                    offset = findStartOfString(offset) - 1;
                }
            }
        }
        return true;
    }

    protected boolean moveNext() throws SQLException {
        if (currentBytes == null) {
            return false;
        }
        if (!atBeginning) {
            // Facing backward, the bound is updateCount; facing forward, it is the end of the last
            // chunk.
            if (rowPosition >= updateCount) {
                return false;
            }
            advanceRows(1);
        }
        if (offset >= currentBytes.length) {
            if (isLastChunk()) {
                return false;
            } else {
                nextChunk();
            }
        }
        decodeColumns();
        // Decoding leaves offset on the next row's first byte, which is why atBeginning becomes
        // true.
        rowPosition++;
        atBeginning = true;
        return true;
    }

    protected boolean movePrevious() throws SQLException {
        if (currentBytes == null) {
            return false;
        }
        if (atBeginning) {
            // On row 1, or before the first row, there is nothing to step back to.
            if (rowPosition <= 1) {
                return false;
            }
            advanceRows(-1);
        }
        if (offset <= -2) {
            if (onFirstChunk()) {
                return false;
            } else {
                loadPreviousChunk();
            }
        }
        // Decodes the row before the one rowPosition names, which then becomes current.
        decodeColumnsBackward();
        rowPosition--;
        atBeginning = false;
        return true;
    }

    // Decodes the row that ends at the current offset, walking backwards through its values.
    protected void decodeColumnsBackward() throws SQLException {
        String s = null;
        int column, start, length;
        byte b;
        try {
            // Fills strings from the last column down. It expects offset on the row's last content
            // byte and leaves it on the last content byte of the row before. Only columns whose
            // column type is 'C' are cut to maxFieldSize characters.
            if (encodingType == OB_EncodingUtilities.NON_LOSSY_ASCII) {
                for (column = columnCount - 1; column >= 0; column--) {
                    // Example: for the row bytes "ab\0c\0" at a chunk's start, offset 3 gives
                    // start 2 and the value "c", and offset becomes 1; then start -1 gives "ab",
                    // and offset ends at -2, the chunk-start marker.
                    start = findStartOfString(offset);
                    length = offset - start;
                    b = currentBytes[offset];
                    if (length == 1 && b == (byte) 0xB6) {
                        strings.setElementAt(null, column);
                    } else {
                        s = OB_EncodingUtilities.getStringNonLossyEncoding(currentBytes, start + 1, length);
                        if (maxFieldSize > 0) {
                            if (maxFieldSize < s.length() && columnTypes.charAt(column) == 'C') {
                                strings.setElementAt(s.substring(0, maxFieldSize), column);
                            } else {
                                strings.setElementAt(s, column);
                            }
                        } else {
                            strings.setElementAt(s, column);
                        }
                    }
                    offset = start - 1;
                }
            } else {
                for (column = columnCount - 1; column >= 0; column--) {
                    start = findStartOfString(offset);
                    length = offset - start;
                    b = currentBytes[offset];
                    if (length == 1 && b == (byte) 0xB6) {
                        strings.setElementAt(null, column);
                    } else {
                        s = new String(currentBytes, start + 1, length, encoding);
                        if (maxFieldSize > 0) {
                            if (maxFieldSize < s.length() && columnTypes.charAt(column) == 'C') {
                                strings.setElementAt(s.substring(0, maxFieldSize), column);
                            } else {
                                strings.setElementAt(s, column);
                            }
                        } else {
                            strings.setElementAt(s, column);
                        }
                    }
                    offset = start - 1;
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name surfaces as SQLState 22000, with the original message.
            throw new SQLException(ex.getMessage(), "22000");
        }
    }

    private void closeResultSet() throws SQLException {
        // resultSet is cleared even when its close throws, and the exception still reaches the
        // caller.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                throw e;
            } finally {
                resultSet = null;
            }
        }
    }

    public String getTableName(int position) {
        return (String) tableNames.elementAt(position);
    }

    public int getMaxLength(int position) {
        return maxLengths.elementAt(position);
    }

    public String getColumnName(int position) {
        return (String) columnNames.elementAt(position);
    }

    public void setPrecisions(String list) {
        if (precisions == null) {
            precisions = new OB_Vector(32);
        }
        precisions.addElementFromString(list);
    }

    public String getStringAt(int index) {
        // The value of column index in the current row, or null for SQL NULL.
        return (String) strings.elementAt(index);
    }

    public char columnTypeAt(int index) {
        return columnTypes.charAt(index);
    }

    public void addChunk(byte[] chunk) {
        chunks.addElement(chunk);
    }

    public void nextChunk() throws SQLException {
        // Precondition: a chunk after chunkIndex exists; the callers check isLastChunk first.
        offset = 0;
        currentBytes = (byte[]) chunks.elementAt(++chunkIndex);
    }

    // While the statement is locked, waits for more data to arrive when the last received chunk is reached.
    public boolean isLastChunk() throws SQLException {
        boolean result = true;
        if (currentBytes != null) {
            // Waits once, not in a loop, on the current chunk array's monitor, so after any wakeup
            // the chunk count is read again before answering.
            synchronized (currentBytes) {
                if (locked && (chunkIndex == chunks.size() - 1)) {
                    try {
                        currentBytes.wait();
                    } catch (InterruptedException e) {
                    }
                }
                result = ((chunkIndex == chunks.size() - 1));
                if (result && fetchError != null) {
                    throw fetchError;
                }
            }
        }
        return result;
    }

    /**
     * Decodes the row at offset as moveNext does, but leaves rowPosition and atBeginning
     * unchanged.
     */
    protected boolean prepareNext() throws SQLException {
        if (currentBytes == null) {
            return false;
        }
        if (offset >= currentBytes.length) {
            if (isLastChunk()) {
                return false;
            } else {
                nextChunk();
            }
        }
        decodeColumns();
        return true;
    }

    // Each value is a zero-terminated byte run; a single 0xB6 byte stands for SQL NULL.
    protected void decodeColumns() throws SQLException {
        String s = null;
        int pos, length;
        byte b;
        try {
            if (encodingType == OB_EncodingUtilities.NON_LOSSY_ASCII) {
                for (pos = 0; pos < columnCount; pos++) {
                    // Example: at offset 10 with the bytes "ab\0", endIdx is 12 and length is 2,
                    // the value is "ab", and offset moves to 13, the next value's first byte.
                    int endIdx = findEndOfString(offset);
                    length = endIdx - offset;
                    b = currentBytes[offset];
                    if (length == 1 && b == (byte) 0xB6) {
                        strings.setElementAt(null, pos);
                    } else {
                        s = OB_EncodingUtilities.getStringNonLossyEncoding(currentBytes, offset, length);
                        // maxFieldSize counts decoded characters, not bytes: with maxFieldSize 3,
                        // "abcdef" is kept as "abc".
                        if (maxFieldSize > 0) {
                            // Here any column longer than maxFieldSize characters is cut,
                            // whatever its type.
                            if (maxFieldSize < s.length()) {
                                strings.setElementAt(s.substring(0, maxFieldSize), pos);
                            } else {
                                strings.setElementAt(s, pos);
                            }
                        } else {
                            strings.setElementAt(s, pos);
                        }
                    }
                    offset = endIdx + 1;
                }
            } else {
                for (pos = 0; pos < columnCount; pos++) {
                    int endIdx = findEndOfString(offset);
                    length = endIdx - offset;
                    b = currentBytes[offset];
                    if (length == 1 && b == (byte) 0xB6) {
                        strings.setElementAt(null, pos);
                    } else {
                        s = new String(currentBytes, offset, length, encoding);
                        if (maxFieldSize > 0) {
                            if (maxFieldSize < s.length()) {
                                strings.setElementAt(s.substring(0, maxFieldSize), pos);
                            } else {
                                strings.setElementAt(s, pos);
                            }
                        } else {
                            strings.setElementAt(s, pos);
                        }
                    }
                    offset = endIdx + 1;
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new SQLException(ex.getMessage(), "22000");
        }
    }

    /**
     * Stores in maxLengths the largest byte length per column, over the current chunk only, after
     * padding maxLengths with zeros up to columnCount. Example: "ab\0c\0xyz\0\0" with columnCount
     * 2 gives [3, 1]. The one-byte NULL marker counts as length 1.
     */
    protected void computeMaxLengths() {
        int size;
        int pos, start = 0;
        // Padding lets setElementAt below index every column; values already present are only ever
        // raised, never reset.
        for (size = maxLengths.size(); size < columnCount; size++) {
            maxLengths.addElement(0);
        }
        if (currentBytes != null) {
            // Walks the chunk row by row, columnCount values per row, stepping over each
            // terminator.
            while (start < currentBytes.length) {
                for (pos = 0; pos < columnCount; pos++) {
                    size = lengthAt(start);
                    if (maxLengths.elementAt(pos) < size) {
                        maxLengths.setElementAt(size, pos);
                    }
                    start = start + size + 1;
                }
            }
        }
    }

    private int lengthAt(int start) {
        int length = 0;
        // Counts bytes up to the next zero; a run with no zero before the array's end throws
        // ArrayIndexOutOfBoundsException.
        while (currentBytes[start + length] != 0) {
            length++;
        }
        return length;
    }

    private int findEndOfString(int offset) {
        int index = 0;
        while (true) {
            if (currentBytes[offset + index] == 0) {
                return offset + index;
            }
            index++;
        }
    }

    private int findStartOfString(int offset) {
        // Returns the index of the nearest zero at or before offset, or -1 when there is none, so
        // the first value of a chunk starts at index 0 (start + 1). Setting index to 0 ends the
        // loop after the decrement.
        int index = offset, returnValue = -1;
        while (index >= 0) {
            if (currentBytes[index] == 0) {
                returnValue = index;
                index = 0;
            }
            index--;
        }
        return returnValue;
    }

    public DatabaseConnection getNetConnection() {
        return netConnection;
    }

    public void setTableNames(OB_Vector newTableNames) {
        tableNames = newTableNames;
    }

    public OB_Vector getTableNames() {
        return tableNames;
    }

    public void setColumnNames(OB_Vector newColumnNames) {
        columnNames = newColumnNames;
    }

    public OB_Vector getColumnNames() {
        return columnNames;
    }

    public void setLocked(boolean newLocked) {
        // While true, isLastChunk waits for more chunks, and close asks the network connection to
        // cancel.
        locked = newLocked;
    }

    public void setFetchError(SQLException error) {
        fetchError = error;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getRowPosition() {
        return rowPosition;
    }

    public OB_Vector getPrecisions() {
        return precisions;
    }

    public boolean isUpdateQuery() {
        return updateQuery;
    }

    public void setStrings(OB_Vector v) {
        strings = v;
    }

    public void setUpdateCount(int newCount) {
        // For queries this is the row total that bounds moveNext, moveBy and moveAbsolute.
        updateCount = newCount;
    }

    public int getUpdateCountValue() {
        return updateCount;
    }

    public void setFreshResult(boolean isFresh) {
        freshResult = isFresh;
    }

    public boolean isFreshResult() {
        return freshResult;
    }

    public void setColumnCount(int count) {
        // Every decode and skip loop reads this many values per row.
        columnCount = count;
        strings.ensureCapacity(count);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnTypes(String newColumnTypes) {
        columnTypes = newColumnTypes;
    }

    // JDBC 4 members

    /**
     * close() sets connection to null.
     */
    public boolean isClosed() throws SQLException {
        return connection == null;
    }

    /**
     * Statements are not pooled; the hint is ignored, like setEscapeProcessing.
     */
    public void setPoolable(boolean poolable) throws SQLException {
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public void closeOnCompletion() throws SQLException {
        throw ObDriver.notSupported();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return ObDriver.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
