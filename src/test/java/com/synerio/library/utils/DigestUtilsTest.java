/*
 * Checks that DigestUtils.decrypt builds its AES key from the password's MD5 written as 32 hex
 * digits, keeping a leading zero. A text is sealed with the expected key, and the test decrypts it
 * through both the String overload and the byte overload.
 */
package com.synerio.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DigestUtilsTest {

    @Test
    public void decryptsWithAPasswordWhoseDigestStartsWithAZero() throws Exception {
        // md5("clave14") = 03dd756b...: the key is its 32 hex digits, the leading zero included.
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("033d43c94ac3192aae987e47d7c68db5".getBytes(), "AES"),
                new IvParameterSpec("0123456789abcdef".getBytes()));
        // Both decrypt overloads take Base64 of the ciphertext, and both get the same 16-character
        // IV used here.
        byte[] sealed = Base64.getEncoder().encode(cipher.doFinal("Hola".getBytes(StandardCharsets.UTF_8)));

        assertEquals("Hola", DigestUtils.decrypt(new String(sealed), "0123456789abcdef", "clave14"));
        assertArrayEquals("Hola".getBytes(), DigestUtils.decrypt(sealed, "0123456789abcdef", "clave14"));
    }
}
