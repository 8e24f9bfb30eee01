/*
 * Turns strings into lowercase hex MD5 digests and decrypts Base64 AES data. md5 hashes the input
 * with a fixed suffix appended, while md5Raw hashes the input as given. Both encode each digest
 * byte as two hex digits, giving 32 characters, and both return "" if MD5 is unavailable. The two
 * decrypt overloads derive the same AES key and IV from a password and an IV string. They differ
 * only in whether they take and return text or raw bytes, and both return null on any failure.
 */
package com.synerio.library.utils;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DigestUtils {

    // MD5 An MD5 Hash is simply a Hash Digest
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The "|" and suffix make md5(s) differ from md5Raw(s) for the same s. getBytes uses
            // the platform default charset.
            digest.update((s + "|" + new String(new char[] {'S','A','L','T','_','P','L','A','C','E','H','O','L','D','E','R'})).getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps signed bytes to 0..255, so byte -1 becomes "ff". The
                // value 10 gives "a", which the next line pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    // MD5 An MD5 Hash is simply a Hash Digest
    public static String md5Raw(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String decrypt(String input, String legacyIv, String password){
        String result = null;
        try {
            MessageDigest mdMd5 = MessageDigest.getInstance("MD5");
            // The key material is the 16-byte MD5 of the password in the default charset, not the
            // password itself.
            byte[] key              = mdMd5.digest(password.getBytes());

            // Hex form of the password digest, all 32 digits with leading zeros, is the AES key
            String keyString        = String.format("%032x", new BigInteger(1,key));
            // The 32 hex characters become 32 ASCII bytes, so AES runs with a 256-bit key. %032x
            // keeps leading zeros, so a digest starting 0x0a begins "0a".
            SecretKey skeySpec      = new SecretKeySpec(keyString.getBytes(), "AES");

            // AES needs a 16-byte IV, so any other length makes init throw and the method return
            // null.
            IvParameterSpec ivSpec  = new IvParameterSpec(legacyIv.getBytes());

            // CFB8 without padding yields plaintext as long as the decoded ciphertext, so input of
            // any length is accepted.
            Cipher cipher   = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec , ivSpec);
            byte[] decrypted = cipher.doFinal(Base64.decode(input.getBytes(),0));

            result = new String(decrypted, "UTF8");

        } catch (Exception e) {
            Log.d("CANDELA", "Problem decrypting the data", e);
        }

        return result;
    }

    /**
     * Uses the same key and IV derivation as the String overload, but decodes the Base64 bytes
     * directly and returns the plaintext bytes without charset conversion.
     */
    public static byte[] decrypt(byte[] input, String legacyIv, String password){
        byte[] result = null;
        try {
            MessageDigest mdMd5 = MessageDigest.getInstance("MD5");
            byte[] key              = mdMd5.digest(password.getBytes());

            // Hex form of the password digest, all 32 digits with leading zeros, is the AES key
            String keyString        = String.format("%032x", new BigInteger(1,key));
            SecretKey skeySpec      = new SecretKeySpec(keyString.getBytes(), "AES");

            IvParameterSpec ivSpec  = new IvParameterSpec(legacyIv.getBytes());

            Cipher cipher   = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec , ivSpec);
            result = cipher.doFinal(Base64.decode(input,0));

        } catch (Exception e) {
            Log.d("CANDELA", "Problem decrypting the data", e);
        }

        return result;
    }
}
