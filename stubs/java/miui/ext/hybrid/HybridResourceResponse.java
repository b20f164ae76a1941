/*
 * Stand-in for the phone's hybrid web layer (miui.ext.hybrid): a resource answered locally,
 * handed to the WebView as a WebResourceResponse.
 */
package miui.ext.hybrid;

import java.io.InputStream;

public class HybridResourceResponse {
    private final String mMimeType;
    private final String mEncoding;
    private final InputStream mData;

    public HybridResourceResponse(String mimeType, String encoding, InputStream data) {
        mMimeType = mimeType;
        mEncoding = encoding;
        mData = data;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public InputStream getData() {
        return mData;
    }
}
