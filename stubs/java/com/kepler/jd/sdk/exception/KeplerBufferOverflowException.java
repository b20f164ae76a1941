/* Stand-in for the JD (Kepler) SDK: thrown when a page request is too long. */
package com.kepler.jd.sdk.exception;

public class KeplerBufferOverflowException extends Exception {
    public KeplerBufferOverflowException(String message) {
        super(message);
    }
}
