package crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts text for the server with the app's RSA public key (rsaEncryptChannel).
 */
public final class RsaEncryption {

    /**
     * The public half of the project's own key pair, X.509 DER in Base64; its private half lies
     * among the tests (rsa_private_key.b64). The server's own public key replaces it.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuwYSNLxm/j0wddvlZDYwAskPBLrBZPO6pOQDrCCShVXwDZgoZIyYfBCP+ybBxJ7wFx3EzDMyD94I0g5yTDpKrT0mBkiBcPZSDNmBmcmx8Jwd8hyu/guJy9QhI721s3wPrKIZitQEXiBjhoN8bvugS927GvY1lqE4SRvgPTE4BAuaejHE1XeD3A3XhZF77iezgqCMOJMCM6Z5++np3I3QW6r393kUQZBbcKbesSpbse8wCoYSm3DDbM8QobZgYAGyrX8Yn56UoFaVn8THQTQgGlKt26A0OWAJw8GH8Tu663++BobSLm985uv+6ZxGA3jxvzinhnto9wcv8NLDCWrmnwIDAQAB";

    /**
     * Returns the UTF-8 text encrypted with RSA/ECB/PKCS1Padding, in Base64 without line breaks. A
     * text longer than the key allows (245 bytes for this 2048-bit key) throws.
     */
    public static String rsaEncrypt(String text) throws Exception {
        byte[] der = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
