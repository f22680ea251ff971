package com.qualcomm.qti.libraries.upgrade.data;

import lib.shared.bluetooth.core.data.util.ByteUtils;

/**
 * Exception raised by the upgrade process.
 */
public class UpgradeException extends Exception {

    /** The concerned error code of the exception. */
    private final int errorCode;

    /** The received bytes */
    private final byte[] receivedBytes;

    /**
     * @param errorCode     The building error.
     * @param receivedBytes The original byte array
     */
    public UpgradeException(int errorCode, byte[] receivedBytes) {
        this.errorCode = errorCode;
        this.receivedBytes = receivedBytes;
    }

    @Override
    public String toString() {
        // Only error code 0 includes the received bytes as hex. Every other code gives the same
        // fixed text.
        final StringBuilder builder = new StringBuilder();

        // The error has occurred during the build of an UpgradeMessage
        if (errorCode == 0) {
            builder.append("Build of an UpgradeMessage failed: ")
                    .append("the byte array does not contain the minimum required information");
            builder.append("\nReceived bytes: ");
            builder.append(ByteUtils.toHexString(receivedBytes));
        } else {
            builder.append("UpgradeException occurs");
        }

        return builder.toString();
    }
}
