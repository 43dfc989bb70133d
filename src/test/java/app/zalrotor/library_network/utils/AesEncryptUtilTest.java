/*
 * Checks that AesEncryptUtil.encrypt produces AES-CBC ciphertext in Base64 and that desEncrypt
 * turns it back into the plain text. It also checks that a key of the wrong length makes both
 * methods return null instead of throwing.
 */
package app.zalrotor.library_network.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric: the JDK's own provider does not know "AES/CBC/Pkcs7Padding". */
@RunWith(RobolectricTestRunner.class)
public class AesEncryptUtilTest {
    /**
     * Sixteen ASCII characters each, so the key is 128 bits and the IV fills exactly one AES
     * block.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void encryptGivesAesCbcBase64ThatDesEncryptTurnsBack() throws Exception {
        String text = "vodId=1024&episode=3";

        String encrypted = AesEncryptUtil.encrypt(text, KEY, IV);
        assertNotNull(encrypted);

        // The JDK pads 16-byte blocks under PKCS5Padding the same way as PKCS7, so this reference
        // cipher must give the util's exact bytes.
        Cipher reference = Cipher.getInstance("AES/CBC/PKCS5Padding");
        reference.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        byte[] expected = reference.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        // The MIME decoder skips line breaks, so the comparison holds whether or not the encoded
        // text is wrapped.
        assertArrayEquals(expected, Base64.getMimeDecoder().decode(encrypted));

        assertEquals(text, AesEncryptUtil.desEncrypt(encrypted, KEY, IV));
    }

    @Test
    public void wrongKeyLengthGivesNull() {
        // "short-key" is 9 bytes, which is no AES key length; both directions must report that as
        // null.
        assertNull(AesEncryptUtil.encrypt("text", "short-key", IV));
        String encrypted = AesEncryptUtil.encrypt("text", KEY, IV);
        assertNotNull(encrypted);
        assertNull(AesEncryptUtil.desEncrypt(encrypted, "short-key", IV));
    }
}
