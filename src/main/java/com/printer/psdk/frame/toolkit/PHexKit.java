/*
 * Converts bytes to upper-case hex text, two digits per byte, with no separators: {0x0A, (byte)
 * 0xFF} gives "0AFF".
 */
package com.printer.psdk.frame.toolkit;

/**
 * 字节转HEX
 */
public class PHexKit {

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes){
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
