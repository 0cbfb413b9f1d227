/*
 * Decodes a Base64 parameter to text and reads single values from its key=value pairs. getValue
 * also parses the scanner's announcements.
 */
package app.sender.ui.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The connect parameter of links and QR codes: URL-safe Base64 of "ip=IP&dev=ID&ssid=SSID&pkey=PASSWORD".
 */
public class ParamDecoder {
    /** The decoded text, or null for null, or for what isn't URL-safe Base64 of UTF-8 text. */
    public static String decode(String param) {
        if (param == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(param);
            // A fresh decoder reports malformed UTF-8 instead of replacing it, and that is what
            // makes bad bytes return null.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return null;
        }
    }

    /** The value of key in "key=value&key=value" text, or null. */
    public static String getValue(String decoded, String key) {
        if (decoded == null) {
            return null;
        }
        for (String pair : decoded.split("&")) {
            // The limit of 2 keeps any later '=' in the value: for "pkey=a=b" and the key pkey,
            // the result is "a=b". A pair without '=' is skipped, and the first match wins.
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals(key)) {
                return keyValue[1];
            }
        }
        return null;
    }
}
