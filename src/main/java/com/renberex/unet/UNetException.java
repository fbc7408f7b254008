/*
 * A checked exception carrying one of the detector's numeric error codes. toString shows only that
 * code and never the message.
 */
package com.renberex.unet;

public class UNetException extends Exception {
    private final int err;

    public UNetException(int err) {
        this.err = err;
    }

    public UNetException(int err, String what) {
        super(what);
        this.err = err;
    }

    public int getErr() {
        return this.err;
    }

    public String toString() {
        return "UNet Errno: " + this.err;
    }
}
