/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS7 padding, carrying ciphertext as
 * Base64 text via Base64Utils. The three-argument methods take key and IV strings on each call,
 * and the one-argument overloads pass the class-level KEY and IV instead. Failures are caught and
 * return null rather than an exception.
 */
package app.zalrotor.library_network.utils;

import app.zalrotor.module_base.utils.LogUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptUtil {
    /**
     * Both fields are mutable statics, so every caller of the one-argument overloads uses whatever
     * values they hold at the time.
     */
    private static String KEY = "";
    private static String IV = "";


    /**
     * 加密
     *
     * @param str 加密字符串
     * @param key 加密key
     * @param ivs 加密偏量
     * @return 加密后结果
     */
    public static String encrypt(String str, String key, String ivs) {
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/Pkcs7Padding");
            byte[] srcBytes = str.getBytes();
            // Key and IV are the raw bytes of the strings in the platform default charset, so AES
            // needs 16, 24 or 32 key bytes and exactly 16 IV bytes, or init throws and null is
            // returned.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivs.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            byte[] cryBytes = cipher.doFinal(srcBytes);
            result = Base64Utils.base64Encode2String(cryBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解密
     */
    public static String desEncrypt(String message, String key, String ivs) {
        try {
            // Reverses encrypt by decoding the Base64 text back to bytes before decrypting; a
            // wrong key or IV, or corrupted input, fails in decoding or padding and yields null
            // after logging.
            byte[] srcBytes = Base64Utils.base64Decode(message);
            Cipher cipher = Cipher.getInstance("AES/CBC/Pkcs7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivs.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] cryBytes = cipher.doFinal(srcBytes);
            return new String(cryBytes);
        } catch (Exception ex) {
            LogUtils.i("解密异常 is :" + ex.toString());

            ex.printStackTrace();
        }
        return null;
    }


    public static String encrypt(String str) throws Exception {
        return encrypt(str, KEY, IV);
    }

    public static String desEncrypt(String message) throws Exception {
        return desEncrypt(message, KEY, IV);
    }
}
