package com.solsavia.net;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Runs on its own connection, so file transfers do not interleave with statement traffic.
 */
public class BlobConnection extends OB_Connection
{
    private byte[] blobData;
    
    public BlobConnection(final String host, final int port) throws SQLException {
        this(host, port, "database blob server");
    }
    
    public BlobConnection(final String host, final int port, String serviceName) throws SQLException {
        super(host, serviceName, 32768, defaultBlockSize);
        this.blobData = null;
        connectPort(port);
    }
    
    /**
     * Data is stored only when both tokens are present; otherwise it is null. The trailing token
     * is consumed and state set only when data arrived.
     */
    @Override
    protected void readCommandResponse() throws IOException {
        this.blobData = null;
        // Two reply tokens precede the file data
        if (readObject() != null && readObject() != null) {
            this.blobData = (byte[])readData();
            if (this.blobData != null) {
                readObject();
                state = 3;
            }
        }
    }
    
    /**
     * One extra token precedes the two that readCommandResponse expects.
     */
    protected void readBlobResponse() throws IOException {
        readObject();
        this.readCommandResponse();
    }
    
    protected byte[] fetchBlob(final String fileKey) throws SQLException {
        try {
            sendDictionaryRequest();
            sendKeyValue("action", "call_getFile");
            sendKeyValue("fileKey", fileKey);
            flush();
            // The reply is parsed here rather than through readResponse.
            this.readBlobResponse();
        }
        catch (IOException ex) {
            throw new SQLException(getErrorMessage(communicationErrorCode), "08006", communicationErrorCode);
        }
        return this.blobData;
    }
    
    public byte[] getBlobData() {
        return this.blobData;
    }
}
