package jp.co.weltalin.android.yssens;

import android.util.Base64;

/**
 * Static only; the private constructor keeps it from being instantiated.
 */
final class YSSensBase64 {

    private YSSensBase64() {
    }

    /**
     * @param flags android.util.Base64 のフラグ（2 は NO_WRAP）
     */
    static String encode(final byte[] input, final int flags) {
        return Base64.encodeToString(input, flags);
    }
}
