/*
 * Loads a Properties table from a file whose path is built from a String that a linked call
 * returns, then reads a second, Base64-decoded stream into an EncryptedProperties that starts from
 * the plain entries. Every library step goes through a private static helper. On first use the
 * helper links a CallSite through the bootstrap method jH and caches it in one CallLinkage slot,
 * then invokes it with invokeExact. The constructor must run before load, because it prepares the
 * decoder and both file names. getFile and getProperties return null until load has succeeded.
 */
package es.zensavia.transport.util;

import es.zensavia.transport.util.a.EncryptedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.NoSuchPaddingException;

public final class ConfigLoader {

    /**
     * Assigned only by load; null before the first call, and kept even if the later reading fails.
     */
    private File file;
    /**
     * Static, so every instance shares it; while it is true, load also builds and returns the
     * EncryptedProperties.
     */
    private static boolean encrypted = true;
    /**
     * Null until load succeeds. It first holds the plain table and is replaced by the
     * EncryptedProperties only after the second stream has been read and closed.
     */
    private Properties properties;
    /**
     * Linked once per instance in the constructor and passed to wrapDecoder, which wraps the
     * encrypted file's stream.
     */
    private Base64.Decoder decoder;
    /**
     * Last path segment of the plain properties file; setPropertiesName can replace it, but only a
     * call made before load has any effect.
     */
    private String propertiesName;
    /**
     * Last path segment of the file read into the EncryptedProperties.
     */
    private String resourceName;

    /**
     * The first helper call links slots 0 and 1 (the bootstrap handle), so later helpers reuse the
     * cached bootstrap handle.
     */
    public ConfigLoader() {
        base64Encoder();
        decoder = base64Decoder();
        propertiesName = StringCipher.decrypt("");
        resourceName = StringCipher.decrypt("");
    }

    /**
     * Any checked exception from the linked calls or from FileInputStream leaves through rethrow
     * unchanged and undeclared; only key and cipher setup failures are wrapped in
     * IllegalStateException.
     */
    public void load()
    {
        try
        {
            // The String returned here becomes the base directory for both files.
            String workingDir = property(StringCipher.decrypt(""));
            file = new File(workingDir);
            // Two segments are resolved onto the directory's Path, so the plain file sits at
            // base/segment/propertiesName.
            Path config = toPath(file).resolve(StringCipher.decrypt("")).resolve(propertiesName);
            Properties p = new Properties();
            // Opened outside the try blocks, so a failure to open skips every close step below and
            // goes straight to the outer catch.
            BufferedReader reader = newReader(config, StandardCharsets.UTF_8);
            // Set only when the load itself fails, so the catch below can attach a close failure
            // to the load error instead of losing it.
            Throwable readError = null;
            try
            {
                try
                {
                    loadProperties(p, reader);
                }
                catch (Throwable e)
                {
                    readError = e;
                    throw e;
                }
            }
            catch (Throwable e)
            {
                // On a failed load the reader is closed. An exception from close is added as
                // suppressed to the original error, which is then rethrown.
                if (reader != null)
                {
                    if (readError != null)
                    {
                        try
                        {
                            closeReaderSuppressed(reader);
                        }
                        catch (Throwable closeError)
                        {
                            addSuppressedReader(readError, closeError);
                        }
                    }
                    else
                    {
                        closeReaderOnFailure(reader);
                    }
                }
                throw e;
            }
            // The success path closes the reader before the table is stored, so a close failure
            // here also aborts load.
            if (reader != null)
            {
                closeReader(reader);
            }
            // Stored before the encrypted step. If that step throws, this plain table stays
            // visible through getProperties.
            properties = p;
            if (encrypted)
            {
                // The linked call's result is cast to byte[], so whatever it returns must be a
                // byte array or a ClassCastException ends load.
                byte[] secret = (byte[]) getBytes(StringCipher.decrypt(""), StandardCharsets.UTF_8);
                try
                {
                    // This constructor can throw the four crypto exceptions caught below.
                    EncryptedProperties encryptedProperties = new EncryptedProperties(secret);
                    // Each plain entry is copied in before the encrypted stream is read, so both
                    // sets of entries end up in one table.
                    for (String name : p.stringPropertyNames())
                    {
                        encryptedProperties.setProperty(name, p.getProperty(name));
                    }
                    // The second file's Path comes from the String nameOf returns for file,
                    // followed by one segment and resourceName.
                    Path loc = resolvePath(nameOf(file), new String[]{StringCipher.decrypt(""), this.resourceName});
                    // The raw FileInputStream is handed straight to wrapDecoder, so a failure
                    // inside wrapDecoder leaves it unclosed, and the in != null checks below never
                    // see it.
                    InputStream in = wrapDecoder(decoder, new FileInputStream(loc.toFile()));
                    Throwable streamError = null;
                    try
                    {
                        try
                        {
                            // Same close-and-suppress handling as the plain reader, applied to the
                            // decoded stream.
                            loadEncrypted(encryptedProperties, in);
                        }
                        catch (Throwable e)
                        {
                            streamError = e;
                            throw e;
                        }
                    }
                    catch (Throwable e)
                    {
                        if (in != null)
                        {
                            if (streamError != null)
                            {
                                try
                                {
                                    closeStreamSuppressed(in);
                                }
                                catch (Throwable closeError)
                                {
                                    addSuppressedStream(streamError, closeError);
                                }
                            }
                            else
                            {
                                closeStreamOnFailure(in);
                            }
                        }
                        throw e;
                    }
                    if (in != null)
                    {
                        closeStream(in);
                    }
                    // The caller sees the EncryptedProperties only once the stream has been read
                    // and closed without error.
                    properties = encryptedProperties;
                }
                catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException e)
                {
                    // Only these four crypto exceptions are wrapped. I/O or parse errors from the
                    // stream pass through unwrapped.
                    throw new IllegalStateException(StringCipher.decrypt(""), e);
                }
            }
        }
        catch (Throwable t)
        {
            // Declared to return RuntimeException only so that throw ends the method for the
            // compiler; rethrow itself always throws t.
            throw rethrow(t);
        }
    }

    /**
     * Null until load has run.
     */
    public File getFile() { return file; }

    public void setPropertiesName(String propertiesName) {
        this.propertiesName = propertiesName;
    }

    /**
     * Null before load. After a successful load with encrypted true, it is the EncryptedProperties
     * instance.
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Bootstrap for the call sites below: decrypts the owner class, member name and
     * descriptor from the record with the key and links a static or virtual method.
     */
    private static Object jH(Object lookup, Object key, Object type, Object record) {
        // The call passes lookup as a MethodHandles.Lookup, type as the requested MethodType, and
        // key and record as char[] or String.
        MethodHandle handle;
        try {
            // The key needs at least eight chars, or the index throws and ends up as
            // BootstrapMethodError.
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            // Pairs of chars pack into four ints, low char first: chars 0x0041 and 0x0042 at
            // indices 0 and 1 give 0x00420041.
            int[] keyWords = new int[4];
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            // Decoded in place, so a char[] record passed by the caller is overwritten.
            char[] data = record instanceof char[] ? (char[]) record : ((String) record).toCharArray();
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            // The four state ints persist across blocks, so each 8-char block gets a fresh
            // keystream that depends on all earlier blocks.
            for (int i = 0; i < data.length; i++) {
                if (i % 8 == 0) {
                    // Forty-eight rounds run before every 8-char block; each round mixes one key
                    // word plus the round index into both state pairs.
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keyWords[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keyWords[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keyWords[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high 16 bits of s0, 2 and 6 those of s2; positions 1,
                // 5, 3 and 7 use the low 16 bits of s1 or s3 through the char cast.
                switch (i % 8) {
                case 0:
                case 4:
                    data[i] = (char) (s0 >> 16 ^ data[i]);
                    break;
                case 1:
                case 5:
                    data[i] = (char) (s1 ^ data[i]);
                    break;
                case 2:
                case 6:
                    data[i] = (char) (s2 >> 16 ^ data[i]);
                    break;
                default:
                    data[i] = (char) (s3 ^ data[i]);
                    break;
                }
            }
            // After decoding, data[1] holds the owner name's length and the owner name starts at
            // index 2.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // Example: with an owner length of 5, the owner occupies 2..6, the name length sits at
            // index 7 and the name starts at 8.
            int nameStart = data[1] + 3;
            int nameLength = data[data[1] + 2];
            // Continuing that example with a name length of 3, the descriptor starts at index 11
            // and runs to the end of the record.
            int descriptorStart = data[1] + data[data[1] + 2] + 3;
            MethodHandle target;
            // data[0] chooses the lookup kind.
            switch (data[0]) {
            // 0xB8 is the invokestatic opcode
            case '\u00b8':
                target = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, nameStart, nameLength),
                        MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart),
                                ConfigLoader.class.getClassLoader()));
                break;
            default:
                // Any value other than the static case links a virtual method, so the receiver
                // becomes the first parameter of the handle.
                target = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, nameStart, nameLength),
                        MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart),
                                ConfigLoader.class.getClassLoader()));
                break;
            }
            // Adapts the found method to the type the call site asked for, so invokeExact in the
            // helpers matches their Object-typed signatures.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            // Any Exception, whether a bad key, a malformed record, a missing class or a failed
            // asType, is reported as a BootstrapMethodError without a cause; Errors pass through
            // untouched.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so each slot is linked once for the life of the
        // class.
        return new ConstantCallSite(handle);
    }

    /**
     * Generic erasure turns the cast into a no-op, so t is thrown as is, checked or not, without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Slot 0. A LinkageError from linking is cached too, so every later call rethrows the same
     * error without trying to link again.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Base64.Encoder base64Encoder() {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", encoderType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the call's static type ()Base64.Encoder to match the linked
            // type exactly; the cast supplies that return type.
            return (Base64.Encoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle for jH itself, so every other slot's first link reuses one handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ConfigLoader.class, "jH", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object return, which jH's declaration matches; findStatic
     * needs that exact type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType encoderType() {
        return MethodType.methodType(Base64.Encoder.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Base64.Decoder base64Decoder() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType decoderType() {
        return MethodType.methodType(Base64.Decoder.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String property(Object defaultValue) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(3, null, e);
            }
        }
        try {
            // The argument stays typed Object so the call's static type is (Object)String,
            // matching stringFromObjectType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(defaultValue);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType stringFromObjectType() {
        return MethodType.methodType(String.class, Object.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Path toPath(Object file) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPathType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(4, null, e);
            }
        }
        try {
            // Slot 4. The File is passed as Object to keep the exact type (Object)Path.
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(file);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType objectToPathType() {
        return MethodType.methodType(Path.class, Object.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BufferedReader newReader(Object config, Object charset) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", readerType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(5, null, e);
            }
        }
        try {
            // Slot 5; both arguments are passed as Object, so the call's type is
            // (Object,Object)BufferedReader.
            return (BufferedReader) ((CallSite) linked.get()).getTarget().invokeExact(config, charset);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType readerType() {
        return MethodType.methodType(BufferedReader.class, Object.class, Object.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadProperties(Object p, Object reader) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(6, null, e);
            }
        }
        // The void helpers call invokeExact as a bare statement, which gives it a void return and
        // matches the Void.TYPE method types.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p, reader);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType voidTwoObjectsType() {
        // Void.TYPE is void.class; this type is shared by slots 6, 8, 15 and 17.
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Object.class, Object.class});
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void closeReaderSuppressed(Object reader) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(reader);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType voidObjectType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addSuppressedReader(Object error, Object closeError) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(8, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(error, closeError);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void closeReaderOnFailure(Object reader) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(reader);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void closeReader(Object reader) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(10, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(reader);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object getBytes(Object secret, Object charset) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectTwoType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(11, null, e);
            }
        }
        try {
            // The (Object) cast is needed so the call's return type is Object, as objectTwoType
            // declares; load casts to byte[] afterwards.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(secret, charset);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType objectTwoType() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Path resolvePath(Object first, String[] more) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(12, null, e);
            }
        }
        try {
            // The varargs tail is typed String[], matching pathType exactly.
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType pathType() {
        return MethodType.methodType(Path.class, Object.class, String[].class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Object file) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(file);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static InputStream wrapDecoder(Object decoder, Object stream) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(14, null, e);
            }
        }
        try {
            // Slot 14; the decoder and the stream are passed as Object and an InputStream comes
            // back.
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(decoder, stream);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadEncrypted(Object p, Object in) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(15, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p, in);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void closeStreamSuppressed(Object stream) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(16, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addSuppressedStream(Object error, Object closeError) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(17, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(error, closeError);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void closeStreamOnFailure(Object stream) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(18, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void closeStream(Object stream) {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(19, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(stream);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /** Holds each linked call site (or its linkage error) once per slot. */
    private static final class CallLinkage {

        /**
         * Twenty slots, one per helper (0 to 19), plus slot 1 for the bootstrap handle; reusing an
         * index would hand one helper another's call site.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
            new AtomicReferenceArray<CallLinkage>(20);

        /**
         * The linked CallSite or MethodHandle; null whenever error is set.
         */
        final Object value;
        /**
         * Cached failure, rethrown by get on every access.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and the method then reads the slot back.
         * When threads race, all of them use the first value stored, even if they linked their own
         * copies.
         */
        static CallLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A cached failure is rethrown as the same LinkageError object each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, MethodType and record in that order, which is the order jH takes
         * its parameters.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                // invokeWithArguments spreads the array across jH's four Object parameters.
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Requires the target type to equal the requested MethodType exactly; jH's asType
                // guarantees this when linking succeeds.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is exactly Lookup and that takes at least
         * two parameters.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] casts the bootstrap's result to that class and
                // fails if it does not fit.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default. IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
            // NoSuchMethodError and NoSuchFieldError.
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
