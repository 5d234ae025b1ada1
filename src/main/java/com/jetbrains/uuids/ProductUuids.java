/*
 * Decrypts fourteen UUID strings when the class loads and publishes them as public static fields.
 * The static initializer builds a DES key from a long, decrypts length-prefixed chunks from two
 * strings in turn with one cipher, decodes each plaintext with the local UTF-8 routine, and parses
 * the results into UUIDs in a fixed, permuted order. A static guard int is set during loading and
 * read by probeGuard. Any failure is rethrown unchanged, so class initialization fails.
 */
package com.jetbrains.uuids;

import com.runtime.common.errors.types.GuardException;
import com.runtime.support.keys.core.KeyProvider;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProductUuids {

    /**
     * Only the static initializer writes these fields, each from a fixed slot of results.
     */
    public static UUID firstId;
    public static UUID secondId;
    public static UUID thirdId;
    public static UUID fourthId;
    public static UUID fifthId;
    public static UUID sixthId;
    public static UUID seventhId;
    public static UUID eighthId;
    public static UUID ninthId;
    public static UUID tenthId;
    public static UUID eleventhId;
    public static UUID twelfthId;
    public static UUID thirteenthId;
    public static UUID fourteenthId;

    private static int guard;

    static {
        try {
            Cipher  cipher;
            long    key = KeyProvider
                    .create(1918311857950529947L, 2181388112825381080L, null)
                    .derive(70375544113824L) ^ 0xAAD0CBAD220L;
            // The guard is zero on first load, so it reads 76 afterwards unless setGuard changes
            // it.
            if (getGuard() == 0) setGuard(76);
            cipher = Cipher
                    .getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The long is split big-endian: byte i holds bits 63-8i down to 56-8i, so
            // 0x0102030405060708L gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            // doFinal returns the cipher to its initialized state, so this single init serves
            // every chunk below, each decrypted separately with the all-zero IV.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            String[] results = new String[14];
            int index        = 0;

            // each encrypted chunk is followed by the length of the next one
            String encrypted    = "";
            int encryptedLength = ""
                    .length();
            // The first chunk's length comes from this char. After each chunk, pos lands on the
            // char giving the next length, and the pos++ at the top of the loop steps past it. A
            // 40-char chunk at 0..39 therefore puts the next length at 40 and the next chunk at
            // 41.
            char chunkLength    = '(';
            int pos             = -1;
            while (true) {
                pos++;
                // ISO-8859-1 maps each char from 0 to 255 to the same byte value, so the string
                // carries the raw ciphertext.
                String result = decodeUtf8(cipher.doFinal(encrypted.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                // The second loop shares index, so its chunks fill results after these. More than
                // fourteen chunks in total throws, and the catch rethrows it.
                results[index++] = result;
                if ((pos += chunkLength) >= encryptedLength) {
                    break;
                }
                chunkLength = encrypted.charAt(pos);
            }

            String encrypted2    = "";
            int encryptedLength2 = ""
                    .length();
            char chunkLength2    = '(';
            int pos2             = -1;
            while (true) {
                pos2++;
                String result = decodeUtf8(cipher.doFinal(encrypted2.substring(pos2, pos2 + chunkLength2).getBytes("ISO-8859-1"))).intern();
                results[index++] = result;
                if ((pos2 += chunkLength2) >= encryptedLength2) {
                    break;
                }
                chunkLength2 = encrypted2.charAt(pos2);
            }

            // fromString throws on any plaintext that is not a UUID.
            firstId          = UUID.fromString(results[13]);
            secondId         = UUID.fromString(results[3]);
            thirdId          = UUID.fromString(results[11]);
            fourthId         = UUID.fromString(results[10]);
            fifthId          = UUID.fromString(results[7]);
            sixthId          = UUID.fromString(results[2]);
            seventhId        = UUID.fromString(results[4]);
            eighthId         = UUID.fromString(results[1]);
            ninthId          = UUID.fromString(results[6]);
            tenthId          = UUID.fromString(results[9]);
            eleventhId       = UUID.fromString(results[0]);
            twelfthId        = UUID.fromString(results[5]);
            thirteenthId     = UUID.fromString(results[8]);
            fourteenthId     = UUID.fromString(results[12]);
        } catch (Throwable e) {
            // rethrow never returns, and the throw only satisfies the compiler. The original
            // Throwable escapes the initializer, so class initialization fails.
            throw rethrow(e);
        }
    }

    public static void setGuard(int guard) {
        ProductUuids.guard = guard;
    }

    public static int getGuard() {
        return guard;
    }

    /**
     * Returns 52 only when the guard is zero, which after loading needs an explicit setGuard(0).
     */
    public static int probeGuard() {
        int guard = ProductUuids.getGuard();
        try {
            return guard == 0 ? 52 : 0;
        } catch (GuardException e) {
            throw wrapException(e);
        }
    }

    private static GuardException wrapException(GuardException exception) {
        return exception;
    }

    private static String decodeUtf8(byte[] bytes) {
        // decode as utf-8
        int len     = bytes.length;
        // Each output char consumes at least one input byte, so len slots always suffice, and
        // outPos trims the rest.
        char[] arr = new char[len];
        // our position in the UTF-8 input stream
        int inPos;
        // our position in the final array
        int outPos  = 0;
        // the code point
        int cp;
        for (inPos = 0; inPos < len; inPos++) {
            // decode UTF-8
            int first = bytes[inPos] & 0xff;

            // Every byte below 0xC0, including a stray continuation byte, becomes one char.
            if (first < 0xc0) {
                cp = first;
            } else if (first < 0xe0) {
                // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                cp = first & 0x1f;
                cp <<= 6;
                inPos++;
                cp |= bytes[inPos] & 0x3f;
            } else if (inPos < len - 2) {
                cp = first & 0xf;
                cp <<= 6;
                inPos++;
                cp |= bytes[inPos] & 0x3f;
                cp <<= 6;
                inPos++;
                cp |= bytes[inPos] & 0x3f;
            } else {
                // truncated three-byte sequence is skipped
                continue;
            }

            arr[outPos++] = (char) cp;
        }
        return new String(arr, 0, outPos);
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable, checked or not, is
     * thrown without a throws clause, and the erased cast never fails.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
