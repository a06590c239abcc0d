/*
 * Checks the checksum rules in CryptoUtils: Adler-32 values, whole numbers hashed like longs, and
 * collections and maps combined in any order. It also checks what the encryption, digest, hex and
 * gzip helpers return in this setup, and runs the RSA block loop with a generated key.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Adler32;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void checksumIsAdler32OfTheValueWithWholeNumbersAsLongs() {
        // Adler-32 of abc: a = 1+97+98+99 = 295 and b = 98+196+295 = 589, so the value is
        // 589*65536+295 = 38600999.
        assertEquals(38600999L, CryptoUtils.checksum("abc"));
        // null gives 1, the Adler-32 start value, the same as adding no bytes.
        assertEquals(1L, CryptoUtils.checksum(null));
        // 3.0 and 3.0f hash like 3L, while 3.5, which has a fraction, does not.
        assertEquals(CryptoUtils.checksum(3L), CryptoUtils.checksum(3.0));
        assertEquals(CryptoUtils.checksum(3L), CryptoUtils.checksum(3.0f));
        assertNotEquals(CryptoUtils.checksum(3L), CryptoUtils.checksum(3.5));
    }

    @Test
    public void collectionsAndMapsAreSummedInAnyOrder() {
        // Elements are combined without regard to order, and 2 matches 2.0 by the whole-number
        // rule.
        assertEquals(CryptoUtils.checksum(Arrays.asList("a", "b", 2)), CryptoUtils.checksum(Arrays.asList(2.0, "b", "a")));
        // Dropping an element changes the result.
        assertNotEquals(CryptoUtils.checksum(Arrays.asList("a", "b")), CryptoUtils.checksum(Arrays.asList("a")));

        Map<Object, Object> forward = new LinkedHashMap<Object, Object>();
        forward.put("a", 1);
        forward.put("b", Arrays.asList("x", "y"));
        Map<Object, Object> backward = new LinkedHashMap<Object, Object>();
        backward.put("b", Arrays.asList("y", "x"));
        backward.put("a", 1.0);
        // Neither key order nor nested list order matters, and the value 1 matches 1.0.
        assertEquals(CryptoUtils.mapChecksum(forward), CryptoUtils.mapChecksum(backward));
        Map<Object, Object> swapped = new LinkedHashMap<Object, Object>();
        swapped.put(1, "a");
        swapped.put("b", Arrays.asList("x", "y"));
        // Swapping a key with its value changes the result, so keys and values are told apart.
        assertNotEquals(CryptoUtils.mapChecksum(forward), CryptoUtils.mapChecksum(swapped));

        Adler32 expected = new Adler32();
        CryptoUtils.updateChecksum(expected, CryptoUtils.mapChecksum(forward));
        // A map's checksum equals a fresh Adler32 updated with mapChecksum's result, which ties
        // the two functions together.
        assertEquals(expected.getValue(), CryptoUtils.checksum(forward));
    }

    @Test
    public void hiddenAlgorithmNamesLeaveDigestsAndCipherEmpty() throws Exception {
        byte[] data = {1, 2, 3, 4};
        // readStream returns every byte of the stream, here all four.
        assertArrayEquals(data, CryptoUtils.readStream(new ByteArrayInputStream(data)));
        // the key, algorithm, format and charset names are hidden (""): the code's failure paths answer
        assertEquals("", CryptoUtils.encrypt("secret"));
        assertEquals("", CryptoUtils.digestSorted(Arrays.asList("b", "a"), null, Arrays.asList("c"), null));
        assertEquals("", CryptoUtils.toHex(data));
        // Comparing with getClass requires exactly UnsupportedEncodingException, not a subclass of
        // it.
        try {
            CryptoUtils.gzip("text");
            fail();
        } catch (Exception e) {
            assertEquals(UnsupportedEncodingException.class, e.getClass());
        }
    }

    @Test
    public void aPayloadShorterThanABlockDecryptsToItself() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key with PKCS#1 v1.5 padding gives 128-byte blocks that hold at most 117
        // bytes of data, so the 5 bytes of hello fit in a single block.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        // encrypt() names its key and algorithm with hidden strings; its block loop is called with a known key here
        Method processBlocks = CryptoUtils.class.getDeclaredMethod("processBlocks", byte[].class, int.class, Cipher.class);
        processBlocks.setAccessible(true);
        // processBlocks is private and static, so it is reached by reflection and invoked with a
        // null target.
        byte[] encrypted = (byte[]) processBlocks.invoke(null, "hello".getBytes("UTF-8"), Cipher.ENCRYPT_MODE, cipher);
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // A single doFinal with the private key recovers hello, so the loop produced one ordinary
        // RSA block.
        assertEquals("hello", new String(cipher.doFinal(encrypted), "UTF-8"));
    }
}
