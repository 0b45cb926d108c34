/*
 * Stand-in for the QR-scan library's intent integrator (jim.h.common.android.lib.zxing, obfuscated
 * name c.a_2), which no registry serves. The library embeds its own camera screen; this stand-in
 * asks a barcode-scanner app for the scan through the ZXing SCAN intent instead.
 */
package jim.h.common.android.lib.zxing.c;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public final class a_2 {
    /** Request code of the scan; the callers' onActivityResult switches on it. */
    public static final int REQUEST_CODE = 0x0BA7C0DE;

    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    static final String EXTRA_SCAN_MODE = "SCAN_MODE";
    static final String EXTRA_TORCH = "TORCH_ENABLED";
    static final String EXTRA_RESULT = "SCAN_RESULT";

    private a_2() {
    }

    /** Starts a QR-code scan for a result; the answer comes back to the activity's onActivityResult. */
    public static void a(Activity activity, jim.h.common.android.lib.zxing.b.a_2 settings) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra(EXTRA_SCAN_MODE, "QR_CODE_MODE");
        intent.putExtra(EXTRA_TORCH, settings.d);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w("zxing", "no barcode scanner app handles " + ACTION_SCAN);
        }
    }

    /**
     * Reads the scan's text back from a result; null when the request code is not the scan's.
     * A cancelled scan gives a result whose text is null.
     */
    public static b a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new b(data.getStringExtra(EXTRA_RESULT));
        }
        return new b(null);
    }
}
