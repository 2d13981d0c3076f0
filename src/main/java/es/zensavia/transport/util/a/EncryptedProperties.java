/*
 * Keeps every property key and value in the inherited table as encrypted, base64-encoded text,
 * using a key built from the constructor's password through a DESKeySpec. The public accessors
 * encrypt the caller's plain key before touching the table, and decrypt stored values or names on
 * the way out. Each library call they need, from building the key factory and ciphers to base64,
 * string bytes and doFinal, goes through a private static helper. On first use the helper links a
 * call site through the eD bootstrap and caches it in its own one of the fourteen Linkage cells,
 * and on every use it invokes that site's target. The constructor must finish initializing both
 * ciphers before any property method runs.
 */
package es.zensavia.transport.util.a;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class EncryptedProperties extends Properties {

    /**
     * Filled during class initialization, so the first link through eD happens before any instance
     * exists; a linking failure here stops the class from initializing at all.
     */
    private static Base64.Encoder encoder = encoder();
    private static Base64.Decoder decoder = decoder();
    /**
     * Two ciphers are kept because a Cipher holds a single mode once initialized; both are only
     * used inside the synchronized encrypt and decrypt, since a Cipher carries state between
     * calls.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * DESKeySpec throws InvalidKeyException when the password has fewer than eight bytes and uses
     * only its first eight bytes, so passwords that share those bytes give the same key.
     */
    public EncryptedProperties(final byte[] password)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        // The key needs the factory and the spec, and both ciphers need the key, so this order of
        // steps cannot be swapped.
        final SecretKeyFactory factory = keyFactory(xh.U(
                ""));
        final SecretKey key = makeKey(factory, new DESKeySpec(
                password));
        encryptCipher = encryptCipher(xh.U(""));
        decryptCipher = decryptCipher(xh.U(""));
        // Both ciphers get the same key, which is what lets getProperty decrypt what setProperty
        // encrypted on this or any instance built from the same password.
        initEncrypt(encryptCipher, Cipher.ENCRYPT_MODE, key);
        initDecrypt(decryptCipher, Cipher.DECRYPT_MODE, key);
    }

    @Override
    public String getProperty(final String key) {
        try {
            // The table is searched by the encrypted form of the key, so a lookup only finds an
            // entry if encrypt returns the same text for the same plain key on every call.
            final String encryptedValue = super.getProperty(encrypt(key));

            // A null from the table means the key is absent; any other result is ciphertext and is
            // decrypted before being returned.
            return (encryptedValue == null)
                    ? null
                    : decrypt(encryptedValue);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            // The override cannot declare the checked cipher exceptions, so they are wrapped in an
            // unchecked exception with the original as its cause.
            throw new IllegalStateException(xh.U(
                    ""), e);
        }
    }

    @Override
    public String getProperty(final String key, final String defaultValue) {
        try {
            final String encryptedValue = super.getProperty(encrypt(key));

            // Unlike the one-argument form, this returns the caller's default rather than null
            // when the encrypted key is missing.
            if (encryptedValue == null) {
                return defaultValue;
            }
            return decrypt(encryptedValue);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            throw new IllegalStateException(xh.U(
                    ""), e);
        }
    }

    @Override
    public synchronized Object setProperty(final String key,
            final String value) {
        try {
            // Both the name and the value are encrypted before storing. The returned previous
            // value is the stored encrypted text, not the plain value.
            return super.setProperty(encrypt(key),
                    encrypt(value));
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            throw new IllegalStateException(xh.U(
                    ""), e);
        }
    }

    @Override
    public Set<String> stringPropertyNames() {
        final Set<String> plainPropertyNames = new HashSet<>();

        // Every stored name is decrypted, so one name that was not written through encrypt makes
        // the whole call throw. The result is a new set, so changing it does not change the table.
        for (String encryptedPropertyName : super.stringPropertyNames()) {
            try {
                plainPropertyNames.add(
                        decrypt(encryptedPropertyName));
            } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
                throw new IllegalStateException(xh.U(
                        ""), e);
            }
        }
        return plainPropertyNames;
    }

    @Override
    public synchronized boolean containsKey(final Object key) {
        try {
            // The key is cast to String, so a key of any other type fails with ClassCastException
            // before any lookup.
            return super.containsKey(encrypt((String) key));
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IllegalStateException(ox.S(
                    ""), e);
        }
    }

    @Override
    public synchronized Object remove(final Object key) {
        try {
            // Removal needs the encrypted form of the key for the same reason as lookup, and the
            // value it returns is still encrypted.
            return super.remove(encrypt((String) key));
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IllegalStateException(ox.S(
                    ""), e);
        }
    }

    /**
     * Reverses encrypt step by step: base64 text to bytes, doFinal with the decrypt cipher, then
     * bytes to a String. It is synchronized because every call shares decryptCipher, and doFinal
     * returns that cipher to its initialized state, so it can be called again.
     */
    private synchronized String decrypt(final String str)
            throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException {
        // Decode base64 to get bytes
        final byte[] dec = (byte[]) decodeBase64(decoder,
                str);
        // Decrypt
        final byte[] plain = (byte[]) doFinalDecrypt(decryptCipher,
                dec);
        return new String(plain, xh.U(""));
    }

    /**
     * Encrypt a string.
     *
     * @param unencrypted the plain text
     * @return the encrypted text
     * @throws java.io.UnsupportedEncodingException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    private synchronized String encrypt(final String unencrypted)
            throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException {
        // The text is turned into bytes with a charset, encrypted in one doFinal call, and
        // base64-encoded so the result can be held as a String property.
        final byte[] bytes = (byte[]) getBytes(unencrypted, xh.U(""));
        final byte[] encrypted = (byte[]) doFinalEncrypt(encryptCipher,
                bytes);
        return encode(encoder, encrypted);
    }

    /**
     * Bootstrap for the linked call sites. The descriptor is deciphered with
     * the key and holds the call kind, the owner class, the method name and
     * the method descriptor.
     */
    private static Object eD(Object lookup, Object key,
            Object type, Object descriptor) {
        final MethodHandle handle;

        try {
            // Two pairs of state words, A/B and C/D, are stepped in the same way and carried from
            // one block of eight characters to the next.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            final int[] seed = new int[4];
            char[] keyChars;

            // The key may arrive as a char array or a String; a failed cast falls back to the
            // String form.
            try {
                keyChars = (char[]) key;
            } catch (Exception e) {
                keyChars = ((String) key).toCharArray();
            }

            // Each seed word packs two key characters, with the odd one in the high half: key
            // chars 'a' (0x61) and 'b' (0x62) give seed[0] = 0x00620061. At least eight characters
            // are needed; fewer throw an index error, which ends up as BootstrapMethodError.
            seed[0] = keyChars[1] << 16 | keyChars[0];
            seed[1] = keyChars[3] << 16 | keyChars[2];
            seed[2] = keyChars[5] << 16 | keyChars[4];
            seed[3] = keyChars[7] << 16 | keyChars[6];

            char[] chars;

            try {
                chars = (char[]) descriptor;
            } catch (Exception e) {
                chars = ((String) descriptor).toCharArray();
            }

            final int length = chars.length;

            for (int i = 0; i < length; i++) {
                // the state is mixed again every eight characters
                if (i % 8 == 0) {
                    // Before each block of eight characters the state goes through 48 more rounds
                    // that use seed[round % 4] + round, so round 5 adds seed[1] + 5. Changing the
                    // round count, the shifts or the order of the four updates changes every
                    // output character.
                    for (int round = 0; round <= 47; round++) {
                        stateB += stateA + (stateA << 6 ^ stateA >> 8)
                                + (seed[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8)
                                + (seed[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8)
                                + (seed[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8)
                                + (seed[round % 4] + round);
                    }
                }

                // Positions 0 and 4 of each block use the high half of stateA, 1 and 5 the low
                // half of stateB, 2 and 6 the high half of stateC, and 3 and 7 the low half of
                // stateD. The char cast keeps 16 bits, so stateA = 0x12345678 XORs 0x1234 into
                // position 0.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (stateA >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (stateB ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (stateC >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (stateD ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (stateA >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (stateB ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (stateC >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (stateD ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }

            // The result is laid out as kind at chars[0], owner-name length at chars[1] and the
            // owner name from index 2. If chars[1] is 5, the owner is chars 2 to 6, chars[7] is
            // the method-name length, say 3, the name is chars 8 to 10, and the method descriptor
            // runs from index 11 to the end.
            final Class owner = Class.forName(new String(chars, 2, chars[1]));
            final MethodHandle found;

            switch (chars[0]) {
                case '\u00b8':
                    found = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner,
                                    new String(chars, chars[1] + 3,
                                            chars[chars[1] + 2]),
                                    MethodType
                                    .fromMethodDescriptorString(
                                            new String(chars,
                                                    chars[1]
                                                    + chars[chars[1]
                                                    + 2]
                                                    + 3,
                                                    chars.length
                                                    - (chars[1]
                                                    + chars[chars[1]
                                                    + 2]
                                                    + 3)),
                                            EncryptedProperties.class
                                            .getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner,
                                    new String(chars, chars[1] + 3,
                                            chars[chars[1] + 2]),
                                    MethodType
                                    .fromMethodDescriptorString(
                                            new String(chars,
                                                    chars[1]
                                                    + chars[chars[1]
                                                    + 2]
                                                    + 3,
                                                    chars.length
                                                    - (chars[1]
                                                    + chars[chars[1]
                                                    + 2]
                                                    + 3)),
                                            EncryptedProperties.class
                                            .getClassLoader()));
                    break;
            }

            // asType adapts the found handle to the requested call-site type, for example by
            // casting Object parameters to the method's declared types, so a wrong argument fails
            // with ClassCastException when the site is called.
            handle = found.asType((MethodType) type);
        } catch (Exception e) {
            // Every failure, from a bad cast to a missing class or method, becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }

        // A constant call site fixes the target, so a cached site can be reused without linking
        // again.
        return new ConstantCallSite(handle);
    }

    private static Base64.Encoder encoder() {
        // Only the first call links the site. Later calls read the cell, which holds either the
        // site or the LinkageError from the first attempt, and that error is thrown again rather
        // than retried.
        if (Linkage.cells.get(0) == null) {
            try {
                Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", encoderType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to equal the target type exactly, here no
            // arguments and a Base64.Encoder result; that is why the cast is required, and
            // changing it would cause WrongMethodTypeException.
            return (Base64.Encoder) ((CallSite) Linkage.cells.get(0).get())
                    .getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Every helper links through this handle, so it is cached in cell 1 and resolved only
        // once; a lookup failure is turned into a LinkageError and kept the same way as a site.
        if (Linkage.cells.get(1) == null) {
            try {
                Linkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                EncryptedProperties.class,
                                "eD",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) Linkage.cells.get(1).get();
    }

    private static MethodType bootstrapType() {
        // Four Object parameters and an Object result match eD's declaration exactly, which
        // findStatic requires.
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType encoderType() {
        return MethodType.methodType(Base64.Encoder.class);
    }

    private static Base64.Decoder decoder() {
        // Same link-once pattern as encoder, in cell 2, for the instance used by decodeBase64.
        if (Linkage.cells.get(2) == null) {
            try {
                Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decoderType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(2, null, e);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) Linkage.cells.get(2).get())
                    .getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType decoderType() {
        return MethodType.methodType(Base64.Decoder.class);
    }

    private static SecretKey makeKey(Object factory, Object spec) {
        SecretKey result;

        if (Linkage.cells.get(3) == null) {
            try {
                Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", makeKeyType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(3, null, e);
            }
        }

        try {
            // The arguments are passed as Object so the call matches makeKeyType; the linked
            // target's asType applies the real parameter types.
            return (SecretKey) ((CallSite) Linkage.cells.get(3).get())
                    .getTarget().invokeExact(factory, spec);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType makeKeyType() {
        return MethodType.methodType(SecretKey.class, Object.class, Object.class);
    }

    private static SecretKeyFactory keyFactory(Object algorithm) {

        if (Linkage.cells.get(4) == null) {
            try {
                Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", keyFactoryType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(4, null, e);
            }
        }

        try {
            // Same pattern in cell 4; the single Object argument matches keyFactoryType.
            return (SecretKeyFactory) ((CallSite) Linkage.cells.get(4).get())
                    .getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType keyFactoryType() {
        return MethodType.methodType(SecretKeyFactory.class, Object.class);
    }

    private static Cipher encryptCipher(Object transformation) {

        if (Linkage.cells.get(5) == null) {
            try {
                Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", cipherType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(5, null, e);
            }
        }

        try {
            // encryptCipher and decryptCipher share cipherType but link separate sites in cells 5
            // and 6, so each keeps its own cached result.
            return (Cipher) ((CallSite) Linkage.cells.get(5).get()).getTarget()
                    .invokeExact(transformation);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType cipherType() {
        return MethodType.methodType(Cipher.class, Object.class);
    }

    private static Cipher decryptCipher(Object transformation) {

        if (Linkage.cells.get(6) == null) {
            try {
                Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", cipherType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(6, null, e);
            }
        }

        try {
            return (Cipher) ((CallSite) Linkage.cells.get(6).get()).getTarget()
                    .invokeExact(transformation);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void initEncrypt(Object cipher, int mode, Object key) {
        if (Linkage.cells.get(7) == null) {
            try {
                Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", initType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(7, null, e);
            }
        }

        try {
            ((CallSite) Linkage.cells.get(7).get()).getTarget()
                    .invokeExact(cipher, mode, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType initType() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE, Object.class);
    }

    private static void initDecrypt(Object cipher, int mode, Object key) {
        if (Linkage.cells.get(8) == null) {
            try {
                Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", initType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(8, null, e);
            }
        }

        try {
            ((CallSite) Linkage.cells.get(8).get()).getTarget()
                    .invokeExact(cipher, mode, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static Object decodeBase64(Object decoder, Object text) {

        if (Linkage.cells.get(9) == null) {
            try {
                Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectPairType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(9, null, e);
            }
        }

        try {
            // The result is typed Object and cast to byte[] by decrypt; the (Object) cast keeps
            // the call's result type equal to objectPairType.
            return (Object) ((CallSite) Linkage.cells.get(9).get()).getTarget()
                    .invokeExact(decoder, text);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectPairType() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    private static Object doFinalDecrypt(Object cipher, byte[] input) {

        if (Linkage.cells.get(10) == null) {
            try {
                Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", bytesType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(10, null, e);
            }
        }

        try {
            // The input is passed as byte[] to match the byte[] parameter in bytesType exactly.
            return (Object) ((CallSite) Linkage.cells.get(10).get()).getTarget()
                    .invokeExact(cipher, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType bytesType() {
        return MethodType.methodType(Object.class, Object.class, byte[].class);
    }

    private static Object getBytes(Object text, Object charset) {

        if (Linkage.cells.get(11) == null) {
            try {
                Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectPairType(),
                                ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(11, null, e);
            }
        }

        try {
            // Linked in cell 11 with the same type as decodeBase64 but through its own site.
            return (Object) ((CallSite) Linkage.cells.get(11).get()).getTarget()
                    .invokeExact(text, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static Object doFinalEncrypt(Object cipher, byte[] input) {

        if (Linkage.cells.get(12) == null) {
            try {
                Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", bytesType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(12, null, e);
            }
        }

        try {
            // Same type as doFinalDecrypt, but kept in cell 12 so encryption and decryption never
            // share a cached site.
            return (Object) ((CallSite) Linkage.cells.get(12).get()).getTarget()
                    .invokeExact(cipher, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String encode(Object encoder, byte[] input) {

        if (Linkage.cells.get(13) == null) {
            try {
                Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", encodeType(), ""),
                        null);
            } catch (LinkageError e) {
                Linkage.keep(13, null, e);
            }
        }

        try {
            // The String result type and byte[] parameter must match encodeType for invokeExact to
            // succeed.
            return (String) ((CallSite) Linkage.cells.get(13).get())
                    .getTarget().invokeExact(encoder, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType encodeType() {
        return MethodType.methodType(String.class, Object.class, byte[].class);
    }

    /**
     * Holds the outcome of one linking attempt, either a value or the LinkageError that stopped
     * it. The static array gives each helper a fixed slot.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            // Fourteen slots cover the indexes 0 to 13 used by the helpers.
            cells = new AtomicReferenceArray<>(14);
        }

        Linkage(final Object value,
                final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell,
                final Object value,
                final LinkageError error) {
            final Linkage linkage;

            linkage = new Linkage(value, error);

            // compareAndSet lets only the first thread store a result; a thread that loses the
            // race returns the result already stored, so all callers see one outcome.
            if (cells.compareAndSet(cell, null, linkage)) {
                return linkage;
            }
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every read, so a failed link keeps failing the
                // same way.
                throw this.error;
            } else {
                return this.value;
            }
        }

        @SuppressWarnings("empty-statement")
        static Object site(final MethodHandle bootstrap,
                final Object... args) {
            final Object value;

            try {
                // The arguments are the lookup, a name, the expected MethodType and a descriptor,
                // in that order. That is why args[2] is the type the site's target is checked
                // against.
                value = bootstrap.invokeWithArguments(args);

                if (! (value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (! ((CallSite) value).getTarget().type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t){
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap,
                final Object... args) {
            final Object value;

            try {
                // The bootstrap must take at least two parameters with a Lookup first, or linking
                // is refused before it is invoked.
                if ((bootstrap.type().parameterCount() < 2) ||
                        (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in args[2] converts
                // it to that type with invoke's casting and unboxing, so a result of the wrong
                // type fails here.
                value = MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            LinkageError error;

            // A LinkageError cause is returned as it is. Otherwise the reflective exception maps
            // to the matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
            // with IncompatibleClassChangeError for any other kind.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());

                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // The cause is the exception's own cause when it has one, otherwise the exception
                // itself.
                error.initCause((e.getCause() == null) ? e : e.getCause());
                return error;
            }
        }

        @SuppressWarnings(value = {"unchecked", "throws"})
        static <T extends Throwable> RuntimeException pass(final Throwable t)
                throws T {
            // Because T is erased, this throws any Throwable, checked or not, without declaring
            // it. It never returns; the RuntimeException return type only lets callers write
            // "throw pass(t)".
            throw (T) t;
        }
    }
}
