/*
 * Copies a local file into private storage and then asks an internal file server over HTTP to
 * publish it. uploadToPrivateStorage hands the transfer to FileStorageUtils and packs the returned
 * id, the decoded SHA-1 and the local file size into an UploadingResult. publishToPublicStorage
 * sends one GET per call, parses the JSON reply and returns a PublishingContext. While the
 * reported interval is above zero, the file is not yet published and the call can be repeated
 * later. Transport and status failures surface as FileUploadException, with the cause kept as
 * innerException.
 */
package com.xiaomi.marketing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploader {
    
    /**
     * The result classes are non-static inner classes, so they can only be created through a
     * FileUploader instance.
     */
    public class PublishingContext {
        // nextCheckingInterval is the "left" value reported by the file server;
        // 0 means the file is published and externalFileId is set
        public long   nextCheckingInterval;
        public String externalFileId;
    }

    public class UploadingResult {
        public String internalFileId;
        /**
         * Holds raw digest bytes decoded from the hex string, or null when that string is null,
         * empty or of odd length.
         */
        public byte[] sha1;
        public long   size;
        public int    reserved;
    }

    /**
     * Extends Throwable rather than Exception, so catch (Exception e) blocks will not catch it.
     */
    public class FileUploadException extends Throwable{
        public FileUploadException(String what, Throwable inner) {
            this.what           = what;
            this.innerException = inner;
        }

        public Throwable innerException = null;
        public String    what           = null;
    }

    public UploadingResult uploadToPrivateStorage(String localFileToUpload, String storageChannel) throws FileUploadException {
        FileStorageUtils.FileStorageUtilsResult storageResult;
        try {
            storageResult = FileStorageUtils.uploadFile(localFileToUpload, storageChannel);
        } catch (Throwable t) {
            throw new FileUploadException("upload failed", t);
        }
        UploadingResult result = new UploadingResult();
        result.sha1 = FileUploader.hexToBytes(storageResult.sha1);
        // The size comes from the local file, not from storage; File.length gives 0 if the file
        // has since disappeared.
        result.size = new File(localFileToUpload).length();
        result.internalFileId = storageResult.externalUrl;
        return result;
    }

    public PublishingContext publishToPublicStorage(String fileId) throws FileUploadException {
        HttpClient client = null;
        GetMethod method = null;
        StringBuffer sb = null;
        try {
            client = new HttpClient();
            HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
            // Connect timeout is 30 s and read timeout is 10 min, both in milliseconds.
            params.setConnectionTimeout(30000);
            params.setSoTimeout(600000);

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://");
            urlBuilder.append(FILE_SERVER_INTERNAL_FQDN);
            urlBuilder.append(':');
            urlBuilder.append(FILE_SERVER_INTERNAL_PORT);
            urlBuilder.append("/publish?id=");
            urlBuilder.append(URLEncoder.encode(fileId, StandardCharsets.UTF_8));

            method = new GetMethod(urlBuilder.toString());
            int callerStatus = client.executeMethod(method);
            LOG.info("Publish status:" + callerStatus);
            // Integer division keeps only the hundreds digit: 200 to 299 give 2 and pass, while
            // 302 gives 3 and fails.
            if (2 != (callerStatus / 100)) {
                // The catch below catches this exception too and rewraps it, so callers see
                // "Failed to publish" with this one as innerException.
                throw new FileUploadException(String.format("Publish failed for file %s(status: %d)", fileId, callerStatus), null);
            }

            sb = new StringBuffer();
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8"));
                // Lines are joined without separators, which does not affect JSON parsing.
                while (null != (line = br.readLine())) {
                    sb.append(line);
                }
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (Throwable t) {
            throw new FileUploadException("Failed to publish " + fileId, t);
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
            if (client != null) {
                // Each call builds its own client, so closing idle connections with zero idle time
                // frees the sockets this call opened.
                client.getHttpConnectionManager().closeIdleConnections(0);
            }
        }

        if (sb == null) {
            throw new FileUploadException("Failed to publish " + fileId, null);
        }

        JSONObject jObj = JSONObject.fromObject(sb.toString());
        if (!"ok".equals(jObj.getString("s"))) {
            throw new FileUploadException("Failed to publish " + fileId, null);
        }
        String leftField = jObj.getString("left");
        // This parse runs outside the try, so a non-numeric value escapes as an unchecked
        // NumberFormatException.
        long left = Long.parseLong(leftField);
        if (0 > left) {
            throw new FileUploadException(String.format("Failed to publish %s, due to got wrong left field: %s", fileId, leftField), null);
        }
        PublishingContext result = new PublishingContext();
        // Example: left 0 reads exloc into externalFileId, while left 30 leaves externalFileId
        // null and nextCheckingInterval 30.
        if (0 == left) {
            result.externalFileId = jObj.getString("exloc");
        }
        result.nextCheckingInterval = left;
        return result;
    }

    private static byte[] hexToBytes(String hex) {
        byte [] bytes = null;
        String hexDigits = "0123456789ABCDEF";
        // 1&length is 1 for odd lengths, and an odd-length string cannot split into whole byte
        // pairs.
        if ((null == hex) || ("".equals(hex) || (1 == (1&hex.length())))) {
            return bytes;
        }
        bytes = new byte [hex.length() / 2];
        for (int i=0; i<bytes.length; i++) {
            // Each pair becomes the high and low nibble; for "1f", 1<<4 | 15 gives 31.
            bytes[i] = (byte)((hexDigits.indexOf(Character.toUpperCase(hex.charAt(i*2)))<<4)|hexDigits.indexOf(Character.toUpperCase(hex.charAt(i*2+1))));
        }
        return bytes;
    }
	
    private static final Logger LOG = LoggerFactory.getLogger(FileUploader.class);

    private static final String FILE_SERVER_INTERNAL_FQDN = "file.storage.example";
    private static final int FILE_SERVER_INTERNAL_PORT = 8756;
}
