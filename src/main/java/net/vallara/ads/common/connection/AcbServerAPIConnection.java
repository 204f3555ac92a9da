/*
 * Turns a JSON payload into signed request parameters for a server API call and unwraps the
 * server's JSON reply. Just before connecting, startConnect converts the content into either its
 * plain JSON text or AES-encrypted Base64 text, stored under "content". It adds an HMAC-SHA256 hex
 * signature over that text and a "cten" marker naming the form used. setSigKey and setEncryptKey
 * supply the keys, each passed through a fixed 32-character substitution before being stored, and
 * signing fails with InvalidHashKeyException when no signing key is set. On the reply,
 * jsonFromResponseData decrypts an AES "content" field with the same encryption key, puts the
 * result under "data" and strips the transport fields.
 */
package net.vallara.ads.common.connection;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;

import org.json.JSONException;
import org.json.JSONObject;

public class AcbServerAPIConnection extends AcbHttpConnection {

    private static final String DATA = "data";
    private static final String SIGNATURE = "signature";
    private static final String SIG_KEY = "SigKey";
    private static final String HASH_KEY = "HashKey";
    private static final String CTEN_KV = "cten_kv";
    /**
     * "cten" carries CTEN_PLAIN or CTEN_AES to say how "content" is encoded; "cten_kv" carries the
     * encryption key version alongside it.
     */
    private static final String CTEN = "cten";
    private static final String CTEN_PLAIN = "p";
    private static final String CTEN_AES = "a";
    /**
     * ECB with PKCS5 padding; AES accepts only 16, 24 or 32 key bytes, so the byte length of the
     * stored key after getBytes decides whether cipher init succeeds.
     */
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String CONTENT = "content";

    /**
     * Held as a JSONObject and serialized only inside startConnect, so changes to it before
     * connecting are sent.
     */
    private final JSONObject content;
    /**
     * hashKey is the decoded HMAC key; sigKey holds the signing key version sent as "sig_kv";
     * encryptKey is the decoded AES key; encryptKeyVersion must be integer text because it is
     * parsed with Integer.valueOf.
     */
    private boolean enableEncryption = false;
    private String hashKey = null;
    private String sigKey = null;
    private String encryptKey = null;
    private String encryptKeyVersion = null;
    /**
     * Non-null only when built through the multipart constructors, which selects the multipart
     * branch in startConnect.
     */
    private List<AcbHttpMultiPart> bodyParts = null;

    /**
     * Raised by getSignedParameters when the signing key is null; startConnect converts it into an
     * AcbError instead of letting it escape.
     */
    public static class InvalidHashKeyException extends Exception {
        public InvalidHashKeyException() {
            super("Invalid or No availble Hash key");
        }
    }

    /**
     * The other constructors delegate here and default encryption to off.
     */
    public AcbServerAPIConnection(String url, HttpRequest.Method method, JSONObject content, boolean enableEncryption) {
        super(url, method);
        this.content = content;
        this.enableEncryption = enableEncryption;
    }

    public AcbServerAPIConnection(String url, HttpRequest.Method method, JSONObject content) {
        this(url, method, content, false);
    }

    public AcbServerAPIConnection(String url, JSONObject content, List<AcbHttpMultiPart> bodyParts) {
        this(url, content, bodyParts, false);
    }

    /**
     * Always POST; the caller's list is copied so parameters appended in startConnect land in this
     * object's list, and a null bodyParts argument throws from addAll.
     */
    public AcbServerAPIConnection(String url, JSONObject content, List<AcbHttpMultiPart> bodyParts, boolean enableEncryption) {
        this(url, HttpRequest.Method.POST, content, enableEncryption);
        this.bodyParts = new ArrayList<>();
        this.bodyParts.addAll(bodyParts);
    }

    public void setEnableEncryption(boolean enableEncryption) {
        this.enableEncryption = enableEncryption;
    }

    /**
     * The first argument is the substituted key text, not a version; a key not exactly 32
     * characters long is stored as null.
     */
    public void setEncryptKey(String hashKey, String encryptKeyVersion) {
        this.encryptKey = unobfuscateString(hashKey);
        this.encryptKeyVersion = encryptKeyVersion;
    }

    /**
     * The decoded key becomes the HMAC key in hashKey, while sigKeyVersion is what ends up as
     * "sig_kv".
     */
    public void setSigKey(String hashKey, String sigKeyVersion) {
        this.hashKey = unobfuscateString(hashKey);
        this.sigKey = sigKeyVersion;
    }

    @Override
    protected JSONObject jsonFromResponseData(byte[] data) {
        // Only when cten equals "a" is decryption tried; any other or missing cten leaves the
        // parsed JSON as it is apart from the removals below.
        JSONObject responseJSON = super.jsonFromResponseData(data);
        if (responseJSON != null) {
            JSONObject decipheredData = null;
            if (TextUtils.equals(responseJSON.optString(CTEN), CTEN_AES)) {
                String hashKey = getEncryptKey();
                decipheredData = dataDecryptedFromContent(responseJSON.optString(CONTENT), hashKey);
                // A non-empty content that fails to decode, decrypt or parse as JSON rejects the
                // whole reply with null; an empty content under "a" passes through with no "data"
                // added.
                if (decipheredData == null && !TextUtils.isEmpty(responseJSON.optString(CONTENT))) {
                    return null;
                }
            }
            if (decipheredData != null) {
                try {
                    // put replaces any "data" value the server already sent.
                    responseJSON.put(DATA, decipheredData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // remove key stuff from json
            responseJSON.remove(CTEN);
            responseJSON.remove(CTEN_KV);
            responseJSON.remove(CONTENT);
        }

        return responseJSON;
    }

    @Override
    protected AcbError startConnect() {
        try {
            // Parameters are built here rather than in the constructor, so setter calls made after
            // construction (keys, encryption flag) still take effect.
            if (connectionOption.method == HttpRequest.Method.POST) {
                // The header is added on both POST branches, before the choice between a form body
                // and multipart parts.
                addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                if (bodyParts == null) {
                    // Plain POST: the signed map becomes one form-encoded body, for example
                    // content=...&signature=...&cten=p in the map's iteration order.
                    setRequestBody(getFormURLEncodedString(getParameters(content, enableEncryption)));
                } else {
                    HashMap<String, String> params = getParameters(content, enableEncryption);
                    for (String key : params.keySet()) {
                        // Each parameter is appended to the stored list, so every call of
                        // startConnect adds another set of parts.
                        bodyParts.add(new AcbHttpMultiPart(key, params.get(key)));
                    }
                    setMultiParts(bodyParts);
                }
            } else {
                // Calls the superclass directly because this class's own setRequestParams override
                // returns null without storing anything.
                super.setRequestParams(getParameters(content, enableEncryption));
            }
        } catch (InvalidHashKeyException e) {
            // On a missing signing key the failure callback runs and the superclass connection is
            // never started.
            error = new AcbError(ACB_CONNECTION_ERROR_HASH_KEY_INVALID, "Invalid or No Available Hash Key");
            callBackOnConnectionFailed(error);
            return error;
        }
        return super.startConnect();
    }

    private JSONObject dataDecryptedFromContent(String strContent, String encryptKey) {
        if (TextUtils.isEmpty(strContent)) {
            return null;
        }
        // Base64.DEFAULT decoding accepts input with or without '=' padding, matching what the
        // request side sends without padding.
        byte[] encryptedBytes = Base64.decode(strContent, Base64.DEFAULT);
        SecretKeySpec keySpec = new SecretKeySpec(encryptKey.getBytes(), KEY_ALGORITHM);
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or padding, or a rejected key length, is treated as
            // unrecoverable and rethrown as AssertionError, while bad ciphertext below only yields
            // null.
            throw new AssertionError(e);
        } catch (NoSuchPaddingException e) {
            throw new AssertionError(e);
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
        } catch (InvalidKeyException e) {
            throw new AssertionError(e);
        }

        byte[] decipheredBytes = null;
        try {
            // Wrong key material or truncated ciphertext surfaces here as a block size or padding
            // error and the method returns null.
            decipheredBytes = cipher.doFinal(encryptedBytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Decrypted bytes are read as UTF-8; text that is not a JSON object also returns null.
            JSONObject jsonObject = new JSONObject(new String(decipheredBytes, "utf-8"));
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the HMAC as lowercase hex with two characters per byte, so the 32-byte SHA-256 MAC
     * becomes 64 characters.
     */
    private static String hmacSha256(String data, String key) {
        String result = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            byte[] bytes = null;

            // Create secret key
            try {
                // Both key and data are encoded as UTF-8, so the signature covers exactly the
                // UTF-8 bytes of the text passed in.
                SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
                sha256_HMAC.init(secret_key);
                bytes = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // A negative byte prints as its unsigned value: byte -1 gives "ff" and byte 10
                // gives "0a".
                String hex = String.format("%02x", bytes[i]);
                hash.append(hex);
            }
            result = hash.toString();

        } catch (NoSuchAlgorithmException e2) {
            // If HmacSHA256 is unavailable the method returns null instead of throwing.
            e2.printStackTrace();
        }
        return result;
    }

    private HashMap<String, String> getParameters(JSONObject content, boolean enableEncryption)
            throws InvalidHashKeyException {
        // The encrypted and plain paths both end in getSignedParameters, so both need the signing
        // key.
        return enableEncryption ? getEncryptedParameters(content) : getPlainParameters(content);
    }
    private String getEncryptKey() {
        return this.encryptKey;
    }

    private HashMap<String, String> getEncryptedParameters(JSONObject content)
            throws InvalidHashKeyException {
        // Encryption requires a key version; without one the request is aborted with an
        // AssertionError, not an InvalidHashKeyException.
        if (TextUtils.isEmpty(this.encryptKeyVersion)) {
            throw new AssertionError();
        }

        String hashKey = getEncryptKey();
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (NoSuchPaddingException e) {
            throw new AssertionError(e);
        }

        SecretKeySpec keySpec = new SecretKeySpec(hashKey.getBytes(), KEY_ALGORITHM);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        } catch (InvalidKeyException e) {
            throw new AssertionError(e);
        }

        byte[] cipheredBytes = null;
        try {
            // The JSON text is encoded with the platform default charset; PKCS5 pads it to the
            // next multiple of 16 bytes, so 20 bytes of JSON become 32 bytes of ciphertext.
            cipheredBytes = cipher.doFinal(content.toString().getBytes());
        } catch (IllegalBlockSizeException e) {
            throw new AssertionError(e);
        } catch (BadPaddingException e) {
            throw new AssertionError(e);
        }

        // NO_PADDING drops trailing '=' and NO_WRAP drops line breaks, so 32 ciphertext bytes give
        // 43 Base64 characters instead of 44.
        String base64String = Base64.encodeToString(cipheredBytes, Base64.NO_PADDING | Base64.NO_WRAP);

        // The signature is computed over the Base64 ciphertext, not over the plain JSON.
        HashMap<String, String> result = getSignedParameters(base64String, this.sigKey, this.hashKey);
        result.put(CTEN, CTEN_AES);
        // Parsing then printing normalizes the version text, so "007" is sent as "7", while
        // non-numeric text throws NumberFormatException out of this method.
        result.put(CTEN_KV, Integer.valueOf(this.encryptKeyVersion).toString());

        return result;
    }

    private HashMap<String, String> getPlainParameters(JSONObject jsonParams)
            throws InvalidHashKeyException {
        // In plain mode the signature covers the exact JSON text that is sent as "content".
        HashMap<String, String> params = getSignedParameters(jsonParams.toString(), this.sigKey, this.hashKey);
        params.put(CTEN, CTEN_PLAIN);
        return params;
    }

    /**
     * Passes a null key, so this overload throws InvalidHashKeyException on every call.
     */
    public static HashMap<String, String> getSignedParameters(JSONObject jsonData)
            throws InvalidHashKeyException {
        return getSignedParameters(jsonData.toString(), null, null);
    }


    /**
     * Both parameter overrides ignore their input and return null, so request parameters come only
     * from content via startConnect.
     */
    @Override
    public AcbHttpConnection putRequestParam(String name, String value) {
        return null;
    }

    @Override
    public AcbHttpConnection setRequestParams(Map<String, String> urlParams) {
        return null;
    }

    public static HashMap<String, String> getSignedParameters(String strData, String sigKeyVersion, String hashKey)
            throws InvalidHashKeyException {
        // content and sig_kv are put before the key check, but when it throws the map is dropped
        // and the caller gets only the exception.
        HashMap<String, String> params = new HashMap<>();
        params.put(CONTENT, strData);
        if (sigKeyVersion != null) {
            params.put("sig_kv", sigKeyVersion);
        }
        if (hashKey == null) {
            throw new InvalidHashKeyException();
        }
        // The signature is taken from the raw strData, before any URL encoding done later by
        // getFormURLEncodedString.
        String signature = hmacSha256(strData, hashKey);
        params.put(SIGNATURE, signature);
        return params;
    }

    /**
     * Joins entries as key=value with '&' between them; only values are URL-encoded, keys are
     * appended raw, and the order follows the map's key iteration.
     */
    public static String getFormURLEncodedString(Map<String, String> parameters) {
        StringBuffer sbUrl = new StringBuffer("");
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (!first) {
                sbUrl.append("&");
            } else {
                first = false;
            }
            try {
                // URLEncoder encodes a space as '+' and reserved characters as %XX, so the value
                // "a b&c" becomes "a+b%26c".
                sbUrl.append(key + "=" + URLEncoder.encode(parameters.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return sbUrl.toString();
    }

    /**
     * Encodes each value in place and returns the same map; replacing values of existing keys
     * during keySet iteration is not a structural change, so the loop stays valid.
     */
    private static Map<String, String> URLEncode(Map<String, String> urlParams) {
        for (String key : urlParams.keySet()) {
            try {
                urlParams.put(key, URLEncoder.encode(urlParams.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return urlParams;
    }

    /**
     * Returns null unless the input is exactly 32 characters; otherwise each character is replaced
     * by its entry in a fixed table, position by position, so equal input characters always give
     * equal output characters.
     */
    private static String unobfuscateString(String str){
        if(str.length() != 32){
            return null;
        }
        // The array has 33 slots with the last set to 0, but only the first 32 are copied into the
        // result.
        char[] unobfuscatedChars = new char[33];
        unobfuscatedChars[32] = 0;
        for (int i = 0; i < 32; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '1':
                    unobfuscatedChars[i] = 'n';
                    break;
                case '2':
                    unobfuscatedChars[i] = '/';
                    break;
                case '3':
                    unobfuscatedChars[i] = '9';
                    break;
                case '4':
                    unobfuscatedChars[i] = '-';
                    break;
                case '5':
                    unobfuscatedChars[i] = '2';
                    break;
                case '!':
                    unobfuscatedChars[i] = 118;
                    break;
                case '6':
                    unobfuscatedChars[i] = '|';
                    break;
                case ' ':
                    unobfuscatedChars[i] = 'f';
                    break;
                case '7':
                    unobfuscatedChars[i] = '%';
                    break;
                case '\"':
                    unobfuscatedChars[i] = 114;
                    break;
                case '8':
                    unobfuscatedChars[i] = '\\';
                    break;
                case '#':
                    unobfuscatedChars[i] = 'H';
                    break;
                case '9':
                    unobfuscatedChars[i] = 'S';
                    break;
                case '$':
                    unobfuscatedChars[i] = ';';
                    break;
                case '%':
                    unobfuscatedChars[i] = 'W';
                    break;
                case '&':
                    unobfuscatedChars[i] = 'V';
                    break;
                case '\'':
                    unobfuscatedChars[i] = 109;
                    break;
                case '(':
                    unobfuscatedChars[i] = 'I';
                    break;
                case ':':
                    unobfuscatedChars[i] = '}';
                    break;
                case ')':
                    unobfuscatedChars[i] = 'G';
                    break;
                case '`':
                    unobfuscatedChars[i] = 120;
                    break;
                case '*':
                    unobfuscatedChars[i] = 43;
                    break;
                case ';':
                    unobfuscatedChars[i] = 'T';
                    break;
                case 't':
                    unobfuscatedChars[i] = 33;
                    break;
                case '+':
                    unobfuscatedChars[i] = 'F';
                    break;
                case '<':
                    unobfuscatedChars[i] = 116;
                    break;
                case ',':
                    unobfuscatedChars[i] = '`';
                    break;
                case '=':
                    unobfuscatedChars[i] = 'y';
                    break;
                case '-':
                    unobfuscatedChars[i] = 'Z';
                    break;
                case 'u':
                    unobfuscatedChars[i] = '*';
                    break;
                case 'v':
                    unobfuscatedChars[i] = ']';
                    break;
                case '.':
                    unobfuscatedChars[i] = 'z';
                    break;
                case 'w':
                    unobfuscatedChars[i] = '^';
                    break;
                case 'x':
                    unobfuscatedChars[i] = '1';
                    break;
                case '/':
                    unobfuscatedChars[i] = 'k';
                    break;
                case 'y':
                    unobfuscatedChars[i] = '@';
                    break;
                case '>':
                    unobfuscatedChars[i] = 'd';
                    break;
                case '?':
                    unobfuscatedChars[i] = 'l';
                    break;
                case 'z':
                    unobfuscatedChars[i] = '$';
                    break;
                case '@':
                    unobfuscatedChars[i] = ' ';
                    break;
                case 'A':
                    unobfuscatedChars[i] = 'o';
                    break;
                case 'B':
                    unobfuscatedChars[i] = 'g';
                    break;
                case 'C':
                    unobfuscatedChars[i] = '[';
                    break;
                case '{':
                    unobfuscatedChars[i] = 'C';
                    break;
                case 'X':
                    unobfuscatedChars[i] = 'B';
                    break;
                case '0':
                    unobfuscatedChars[i] = 'E';
                    break;
                case 'Y':
                    unobfuscatedChars[i] = 'i';
                    break;
                case 'D':
                    unobfuscatedChars[i] = 'a';
                    break;
                case 'E':
                    unobfuscatedChars[i] = 's';
                    break;
                case 'Z':
                    unobfuscatedChars[i] = '=';
                    break;
                case '[':
                    unobfuscatedChars[i] = 'q';
                    break;
                case '|':
                    unobfuscatedChars[i] = 'K';
                    break;
                case 'F':
                    unobfuscatedChars[i] = 'Y';
                    break;
                case 'G':
                    unobfuscatedChars[i] = 'X';
                    break;
                case '~':
                    unobfuscatedChars[i] = '5';
                    break;
                case 'H':
                    unobfuscatedChars[i] = ')';
                    break;
                case 'I':
                    unobfuscatedChars[i] = 'u';
                    break;
                case '_':
                    unobfuscatedChars[i] = '0';
                    break;
                case 'b':
                    unobfuscatedChars[i] = '7';
                    break;
                case 'T':
                    unobfuscatedChars[i] = ':';
                    break;
                case 'J':
                    unobfuscatedChars[i] = '4';
                    break;
                case 'c':
                    unobfuscatedChars[i] = 'j';
                    break;
                case 'U':
                    unobfuscatedChars[i] = '3';
                    break;
                case 'K':
                    unobfuscatedChars[i] = '>';
                    break;
                case 'd':
                    unobfuscatedChars[i] = '_';
                    break;
                case '\\':
                    unobfuscatedChars[i] = 'P';
                    break;
                case 'e':
                    unobfuscatedChars[i] = 'J';
                    break;
                case 'L':
                    unobfuscatedChars[i] = 'U';
                    break;
                case 'f':
                    unobfuscatedChars[i] = '6';
                    break;
                case 'M':
                    unobfuscatedChars[i] = '\'';
                    break;
                case 'g':
                    unobfuscatedChars[i] = '&';
                    break;
                case 's':
                    unobfuscatedChars[i] = 'p';
                    break;
                case ']':
                    unobfuscatedChars[i] = 'h';
                    break;
                case '}':
                    unobfuscatedChars[i] = '8';
                    break;
                case 'h':
                    unobfuscatedChars[i] = 'L';
                    break;
                case 'N':
                    unobfuscatedChars[i] = 'Q';
                    break;
                case 'i':
                    unobfuscatedChars[i] = 'R';
                    break;
                case 'O':
                    unobfuscatedChars[i] = '?';
                    break;
                case 'P':
                    unobfuscatedChars[i] = '#';
                    break;
                case 'j':
                    unobfuscatedChars[i] = ',';
                    break;
                case 'k':
                    unobfuscatedChars[i] = 'w';
                    break;
                case 'Q':
                    unobfuscatedChars[i] = 'O';
                    break;
                case 'l':
                    unobfuscatedChars[i] = 'e';
                    break;
                case 'R':
                    unobfuscatedChars[i] = 'A';
                    break;
                case 'S':
                    unobfuscatedChars[i] = '{';
                    break;
                case '^':
                    unobfuscatedChars[i] = '(';
                    break;
                case 'a':
                    unobfuscatedChars[i] = 'c';
                    break;
                case 'm':
                    unobfuscatedChars[i] = 'b';
                    break;
                case 'n':
                    unobfuscatedChars[i] = 'N';
                    break;
                case 'V':
                    unobfuscatedChars[i] = '\"';
                    break;
                case 'o':
                    unobfuscatedChars[i] = 'D';
                    break;
                case 'W':
                    unobfuscatedChars[i] = 'M';
                    break;
                case 'p':
                    unobfuscatedChars[i] = '<';
                    break;
                case 'q':
                    unobfuscatedChars[i] = '~';
                    break;
                case 'r':
                    unobfuscatedChars[i] = '.';
                    break;
                default:
                    // characters above '~' map to a fixed value, those below ' ' stay 0
                    if (c > '~') {
                        unobfuscatedChars[i] = '\u00cc';
                    }
                    break;
            }
        }
        return String.copyValueOf(unobfuscatedChars,0,32);
    }
}
