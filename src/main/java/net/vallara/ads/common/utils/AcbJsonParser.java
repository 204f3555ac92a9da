/*
 * Turns a byte stream into plain Java values: maps, lists, strings, Integers, Doubles and
 * Booleans. parse reads a seven-byte prefix. When the prefix matches the marker, the rest of the
 * stream is AES-decrypted and then inflated with the caller's Inflater before JSON reading.
 * Otherwise the prefix is pushed back and the stream is read as plain JSON. toObject, toMap and
 * toList recurse over the JsonReader tokens, and every failure collapses into a null result that
 * parseMap turns into an empty map.
 */
package net.vallara.ads.common.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public final class AcbJsonParser {
    /**
     * Thrown by toObject for a token that cannot start a value; parse catches it along with I/O
     * errors and returns null.
     */
    private static class HSJsonParserException extends Exception {
        HSJsonParserException(String message) {
            super(message);
        }
    }

    /**
     * The stream must begin with this marker to be treated as encrypted and compressed; its length
     * also sets how many bytes parse reads before choosing a path.
     */
    private static byte[] header = {'A', 'C', 'B', 'J', 'A', 0x01, 0x00};

    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS7Padding";
    private static final String KEY_ALGORITHM = "AES";

    private AcbJsonParser() {
    }

    /**
     * The caller owns both the stream and the inflater, and nothing here closes or ends them. Any
     * read, decryption, inflation or JSON error gives null rather than an exception.
     */
    private static Object parse(InputStream inputStream, Inflater unzipper) {
        int headerLength = header.length;

        // read partial data header
        byte[] inHeader = new byte[headerLength];
        try {
            inputStream.read(inHeader);
        } catch (IOException e) {
            return null;
        }

        if (checkFileHeader(inHeader, header)) {
            // Decryption runs first and inflation second, so the payload after the marker must be
            // compressed and then encrypted. If cipher setup fails, the null stream makes the
            // reader construction throw, and the catch below returns null.
            InputStream abcStream = genUnzipStream(genDecodeStream(inputStream), unzipper);
            try {
                // JSON is decoded as UTF-8 in both paths, and only the first value is read;
                // anything after it in the stream is not consumed.
                JsonReader jsonReader = new JsonReader(new InputStreamReader(abcStream, "UTF-8"));
                return toObject(jsonReader);
            } catch (Exception e) {
                return null;
            }
        } else {
            // plain json: put the header bytes back in front of the rest of the stream
            InputStream stream = new SequenceInputStream(new ByteArrayInputStream(inHeader), inputStream);
            try {
                JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                return toObject(jsonReader);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Opens the file with its own Inflater and releases both in the finally block, whether parsing
     * succeeds, returns null or the file is missing.
     */
    private static Object parse(File file) {
        FileInputStream inputStream = null;
        Inflater unzipper = null;
        try {
            inputStream = new FileInputStream(file);
            unzipper = new Inflater();
            return parse(inputStream, unzipper);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (unzipper != null) {
                unzipper.end();
            }
        }
    }

    /**
     * @param inS   read data
     * @param unzip inflater used when the read data is compressed
     */
    public static Map<String, Object> parseMap(InputStream inS, Inflater unzip) {
        // Anything that is not a JSON object at the top level, such as an array, a bare string or
        // a failed parse, yields a new empty LinkedHashMap, so callers never receive null from
        // here.
        Object object = parse(inS, unzip);
        if (object != null && object instanceof Map) {
            return (Map<String, Object>) object;
        } else {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Keys keep document order through LinkedHashMap. Members whose value is JSON null or an
     * unparseable number are left out entirely, and a repeated key keeps its last non-null value.
     */
    private static Map toMap(JsonReader jsonReader) throws IOException, HSJsonParserException {
        Map<String, Object> map = new LinkedHashMap<>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            Object object = toObject(jsonReader);
            if (object != null) {
                map.put(name, object);
            }
        }
        jsonReader.endObject();
        return map;
    }

    /**
     * Peeks at the next token without consuming it, so each branch then consumes exactly one
     * complete value, recursing for objects and arrays.
     */
    private static Object toObject(JsonReader jsonReader) throws IOException, HSJsonParserException {
        JsonToken jsonToke = jsonReader.peek();
        switch (jsonToke) {
            case BEGIN_OBJECT:
                return toMap(jsonReader);
            case BEGIN_ARRAY:
                return toList(jsonReader);
            case STRING:
                return jsonReader.nextString();
            case NUMBER:
                // Numbers are read as text and tried as int first, then as double: "42" gives
                // Integer 42, "3.5" gives Double 3.5, and "3000000000" overflows int and becomes
                // Double 3.0E9.
                String number = jsonReader.nextString();
                try {
                    return Integer.parseInt(number);
                } catch (NumberFormatException integerParseException) {
                    try {
                        return Double.parseDouble(number);
                    } catch (NumberFormatException doubleParseException) {
                        // Text that neither parser accepts turns into null, so the enclosing map
                        // or list drops it like a JSON null.
                        return null;
                    }
                }
            case BOOLEAN:
                return jsonReader.nextBoolean();
            case NULL:
                jsonReader.nextNull();
                return null;
            // Reached for END_OBJECT, END_ARRAY, NAME or END_DOCUMENT, none of which can start a
            // value; the exception aborts the whole parse.
            default:
                throw new HSJsonParserException("Invalid jsonToke : " + jsonToke);
        }
    }

    /**
     * Null elements are skipped rather than stored, so later indices shift down: [1, null, 2]
     * becomes a two-element list [1, 2].
     */
    private static List toList(JsonReader jsonReader) throws IOException, HSJsonParserException {
        List list = new ArrayList();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            Object object = toObject(jsonReader);
            if (object != null) {
                list.add(object);
            }
        }
        jsonReader.endArray();
        return list;
    }

    /**
     * Returns false when the lengths differ, otherwise true only if every byte matches at the same
     * position.
     */
    private static boolean checkFileHeader(byte[] data, byte[] header) {
        if (data.length != header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (data[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the stream for AES decryption in ECB mode with PKCS7 padding. Returns null for a null
     * input, or when the cipher cannot be created or initialised.
     */
    private static InputStream genDecodeStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        String secret = "YOUR_AES_KEY_16B";
        // The key is reordered in four-character blocks: characters 4–7, then 0–3, then 12–15,
        // then 8–11. AES init succeeds only if the resulting UTF-8 bytes are 16, 24 or 32 long.
        StringBuilder sb = new StringBuilder();
        sb.append(secret.subSequence(4, 8))
                .append(secret.subSequence(0, 4))
                .append(secret.subSequence(12, 16))
                .append(secret.subSequence(8, 12));
        String keyStr = sb.toString();

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(keyStr.getBytes("UTF-8"), KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new CipherInputStream(inputStream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inflates through the supplied Inflater, which holds native state until ended, so the caller
     * must call end on it. A null input passes through as null.
     */
    private static InputStream genUnzipStream(InputStream inputStream, Inflater unzipper) {
        if (inputStream == null) {
            return null;
        }

        return new InflaterInputStream(inputStream, unzipper);
    }
}
