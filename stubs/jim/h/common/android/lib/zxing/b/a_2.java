/*
 * Stand-in for the QR-scan library's scan settings (jim.h.common.android.lib.zxing, obfuscated
 * name b.a_2), which no registry serves. Only the member the callers set.
 */
package jim.h.common.android.lib.zxing.b;

public class a_2 {
    /** Turns the camera's light on while scanning; handed to the scanner with the scan intent. */
    public boolean d = false;
}
