/*
 * Stand-in for the QR-scan library's scan result (jim.h.common.android.lib.zxing, obfuscated
 * name c.b), which no registry serves. Only the member the callers call.
 */
package jim.h.common.android.lib.zxing.c;

public class b {
    private final String contents;

    b(String contents) {
        this.contents = contents;
    }

    /** The scanned text, or null when the scan was cancelled. */
    public String a() {
        return contents;
    }
}
