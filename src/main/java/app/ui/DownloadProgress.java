/*
 * Immutable value holding a download's status code, reason code, bytes downloaded and total, with
 * value equality over all four fields and a readable toString.
 */
package app.ui;

import app.strings.StringBuilderFactory;

public final class DownloadProgress {
    public final long downloaded;
    public final int reason;
    public final int status;
    public final long total;

    public DownloadProgress(int status, int reason, long downloaded, long total) {
        this.status = status;
        this.downloaded = downloaded;
        this.total = total;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadProgress)) {
            return false;
        }
        DownloadProgress downloadProgress = (DownloadProgress) other;
        // Equal only when all four fields match, which are the same fields hashCode mixes, so
        // equal instances always hash alike.
        return this.status == downloadProgress.status && this.downloaded == downloadProgress.downloaded && this.total == downloadProgress.total && this.reason == downloadProgress.reason;
    }

    @Override
    public final int hashCode() {
        // Folds status, downloaded, total, then reason with multiplier 31; for example status 1
        // with the other three at 0 gives ((1*31+0)*31+0)*31+0 = 29791.
        return Integer.hashCode(this.reason) + ((Integer.hashCode(this.status) * 31 + Long.hashCode(this.downloaded)) * 31 + Long.hashCode(this.total)) * 31;
    }

    @Override
    public final String toString() {
        // Builds text such as Progress(status=2, downloaded=512, total=1024, reason=0); the reason
        // and the closing text are handed to StringBuilderFactory.appendClose to finish the
        // string.
        return StringBuilderFactory.appendClose(new StringBuilder("Progress(status=").append(this.status).append(", downloaded=").append(this.downloaded).append(", total=").append(this.total).append(", reason="), this.reason, ")");
    }
}
