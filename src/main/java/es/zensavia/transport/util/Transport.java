/*
 * Sends one text request to a host and port and returns the whole reply as a string, over TLS or
 * over a plain socket depending on the static flag useTls. On the TLS path, request fills a key
 * store from an embedded base64 blob and a passphrase, feeds that store to key and trust manager
 * factories, initialises a context and gets a socket from its factory. Both paths then hand the
 * connected socket to exchange, which writes the request and reads lines until the stream ends.
 * Nearly every library call goes through a private wrapper that links a call site once through the
 * bootstrap method as, caches it in one slot of Linkage.cells and invokes its target.
 */
package es.zensavia.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class keeps no per-instance state; the only shared mutable state
 * is useTls and the linking outcomes stored in Linkage.cells.
 */
public class Transport {

    /**
     * Used only when TLS setup fails inside request.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Transport.class);

    /**
     * Read once at the start of every request call: true selects the TLS path, false the plain
     * socket path. Because the field is public, static and not volatile, a change made on one
     * thread is not guaranteed to be seen by requests already running on other threads.
     */
    public static boolean useTls = true;

    /**
     * Builds a new socket for every call, so nothing carries over from one request to the next.
     * The method declares no checked exceptions, but the outer catch rethrows whatever it catches,
     * unchanged, through rethrow. Callers can therefore receive an IOException or a key store
     * exception at runtime without it being declared.
     */
    public static String request(String server, int port, String request) {
        try {
            String reply;
            if (useTls) {
                try {
                    // loadStore and initKeyManagers both receive this one array, so it has to
                    // unlock both the store and the keys inside it.
                    final char[] passphrase = (char[]) passwordChars(b$e.c(""));
                    // The store bytes are held entirely in memory and the stream below wraps them,
                    // so no file is read.
                    final byte[] certAndKeyBase64 = Base64.decodeBase64(b$e.c(""));
                    final ByteArrayInputStream bais = new ByteArrayInputStream(certAndKeyBase64);
                    // The store must be filled before either factory is initialised, because both
                    // factories read from this same ks object.
                    final KeyStore ks = newKeyStore(b$e.c(""));
                    loadStore(ks, bais, passphrase);
                    final KeyManagerFactory kmf = newKeyManagerFactory(b$e.c(""));
                    initKeyManagers(kmf, ks, passphrase);
                    // The trust side receives the same ks object as the key side, so one embedded
                    // store supplies both.
                    final TrustManagerFactory tmf = newTrustManagerFactory(b$e.c(""));
                    initTrustManagers(tmf, ks);
                    final SSLContext ssc = newSslContext(b$e.c(""));
                    // The last argument is passed as null. keyManagers and trustManagers return
                    // Object, and the casts to the array types here are needed both for the call
                    // type of initContext and to catch a wrong return type as a ClassCastException
                    // at this point.
                    initContext(ssc, (KeyManager[]) keyManagers(kmf), (TrustManager[]) trustManagers(tmf), null);
                    // The factory comes from the initialised context, so initContext has to run
                    // first. The returned Socket is narrowed to SSLSocket and is connected only by
                    // the next call.
                    final SSLSocket socket = (SSLSocket) createSocket(socketFactory(ssc));
                    // Building the InetSocketAddress from server and port resolves the host name
                    // here. The connect call and the timeout call both receive the same 30000
                    // value.
                    connectTls(socket, new InetSocketAddress(server, port), 30000);
                    setTlsTimeout(socket, 30000);
                    reply = exchange(socket, request);
                } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
                    // The first entry logs the server, the port (boxed through boxPort) and the
                    // full request text as message arguments; the second entry logs the exception
                    // with its stack.
                    LOG.error(b$e.c(""), new Object[] { server, boxPort(port), request });
                    LOG.error(b$e.c(""), e);
                    throw new IOException(e);
                }
            }
            else {
                // The plain path creates, connects and closes its own Socket inside plainRequest.
                reply = plainRequest(server, port, request);
            }
            return reply;
        } catch (Throwable t) {
            // rethrow is declared to return RuntimeException so that this line can be written as a
            // throw and the method needs no return after it. It actually throws t as it is.
            throw rethrow(t);
        }
    }

    /**
     * Writes req once, reads the reply line by line until readLine yields null, and returns the
     * lines joined by lineSeparator. The nested blocks act like two resource blocks: the output
     * stream is taken first and closed last, and the input stream is closed before it on both the
     * success and the failure paths. If any read fails, the lines gathered so far are dropped,
     * because reply is never assigned.
     */
    private static String exchange(final Socket socket, final String req) throws IOException {
        OutputStream output = outputStream(socket);
        // Stays null unless something inside the outer try fails. The handler below uses it to
        // decide whether an error while closing output is attached as suppressed or thrown on its
        // own.
        Throwable outputError = null;
        String reply;
        try {
            try {
                InputStream input = inputStream(socket);
                Throwable inputError = null;
                try {
                    try {
                        // The PrintStream flushes automatically and uses a charset name taken from
                        // b$e.c. The reader below decodes with UTF-8 whatever that name is.
                        PrintStream out = new PrintStream(output, true, b$e.c(""));
                        print(out, req);
                        // The request is flushed before any read starts, so the peer holds the
                        // whole request by the time this side waits for the reply.
                        flush(out);
                        BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // The loop ends only when the peer ends its stream or a read throws. A
                        // thrown read leaves reply unassigned, so no partial text is returned.
                        while ((line = readLine(br)) != null) {
                            // The check uses the builder's current length, so separators go only
                            // between lines. Lines A and B give A, separator, B, with nothing
                            // after the last line. An empty first line leaves the length at 0, so
                            // lines "" and then B give just B.
                            if (length(sb) > 0) {
                                appendSeparator(sb, lineSeparator());
                            }
                            appendLine(sb, line);
                        }
                        reply = toText(sb);
                    } catch (Throwable e) {
                        // Records the first failure so that the handler below attaches any close
                        // error to it instead of letting the close error replace it.
                        inputError = e;
                        throw e;
                    }
                } catch (Throwable e) {
                    // The null check keeps a null stream from the inputStream wrapper from raising
                    // a NullPointerException that would hide the real failure.
                    if (input != null) {
                        if (inputError != null) {
                            try {
                                // An error while closing, after an earlier failure, is added as
                                // suppressed to that earlier failure, so the caller still sees the
                                // original cause first.
                                closeSuppressedInput(input);
                            } catch (Throwable closeError) {
                                addSuppressedInput(inputError, closeError);
                            }
                        } else {
                            // This branch runs only when the caught failure was not recorded in
                            // inputError; a close error then propagates by itself.
                            closeInput(input);
                        }
                    }
                    throw e;
                }
                if (input != null) {
                    // Input is closed normally inside the outer try. If this close throws, the
                    // handler below still closes the output stream.
                    closeInputNormally(input);
                }
            } catch (Throwable e) {
                // Any failure from the input side, including a rethrown one, is recorded here
                // before the output stream is closed.
                outputError = e;
                throw e;
            }
        } catch (Throwable e) {
            if (output != null) {
                if (outputError != null) {
                    try {
                        closeSuppressedOutput(output);
                    } catch (Throwable closeError) {
                        addSuppressedOutput(outputError, closeError);
                    }
                } else {
                    closeOutput(output);
                }
            }
            throw e;
        }
        // On success output is closed last. A failure during this close propagates, and reply is
        // not returned.
        if (output != null) {
            closeOutputNormally(output);
        }
        return reply;
    }

    /**
     * Creates a new Socket, connects it to server and port, sets its timeout, then delegates to
     * exchange. The socket is closed on every path. After a failure, an error while closing is
     * attached as suppressed to the first failure. On success the socket is closed before reply is
     * returned, and an error during that close is thrown in place of the reply.
     */
    private static String plainRequest(String server, int port, String request) throws IOException {
        Socket socket = new Socket();
        Throwable socketError = null;
        String reply;
        try {
            try {
                // Connecting has to come before setTimeout and exchange. Both calls receive the
                // same 30000 value.
                connectSocket(socket, new InetSocketAddress(server, port), 30000);
                setTimeout(socket, 30000);
                reply = exchange(socket, request);
            } catch (Throwable e) {
                socketError = e;
                throw e;
            }
        } catch (Throwable e) {
            if (socketError != null) {
                try {
                    closeSuppressedSocket(socket);
                } catch (Throwable closeError) {
                    addSuppressedSocket(socketError, closeError);
                }
            } else {
                closeSocket(socket);
            }
            throw e;
        }
        closeSocketNormally(socket);
        return reply;
    }

    // Decodes the packed target (owner class, method name, descriptor) with the key
    // and binds it to a constant call site of the requested type.
    private static Object as(Object lookup, Object key, Object type, Object data) {
        // key must hold at least eight chars, given either as a char[] or as a String, and data
        // holds the encoded target. Every failure, from a short key to a missing class or method,
        // ends in a BootstrapMethodError that carries no cause.
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] keyWords = new int[4];
            char[] keyChars;
            // A failed cast to char[] falls back to String. A char[] argument is changed in place
            // by the XOR loop below, while toCharArray gives a String argument a fresh copy first.
            try {
                keyChars = (char[]) key;
            } catch (Exception e) {
                keyChars = ((String) key).toCharArray();
            }
            // Each pair of chars becomes one 32-bit key word, with the odd-indexed char in the
            // high half. For example, chars 0x0001 and 0x0002 at indexes 0 and 1 give 0x00020001.
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars;
            try {
                chars = (char[]) data;
            } catch (Exception e) {
                chars = ((String) data).toCharArray();
            }
            // The four state words start at zero and are never reset. The mask for each block of
            // eight chars therefore depends on every round run for the earlier blocks as well.
            for (int i = 0; i < chars.length; i++) {
                if (i % 8 == 0) {
                    // Before indexes 0, 8, 16 and so on, 48 rounds run. Each round adds key word
                    // round % 4 plus the round number into the states, with wrapping int
                    // arithmetic. An 11-char input runs the rounds twice: before index 0 and
                    // before index 8.
                    for (byte round = 0; round <= 47; round++) {
                        state1 += (state0 + (((state0 << 6) ^ (state0 >> 8)) + (keyWords[round % 4] + round)));
                        state0 += (state1 + (((state1 << 6) ^ (state1 >> 8)) + (keyWords[round % 4] + round)));
                        state3 += (state2 + (((state2 << 6) ^ (state2 >> 8)) + (keyWords[round % 4] + round)));
                        state2 += (state3 + (((state3 << 6) ^ (state3 >> 8)) + (keyWords[round % 4] + round)));
                    }
                }
                // Positions 0 and 4 of a block share a mask taken from the high half of state0.
                // Positions 1 and 5 use state1, 2 and 6 the high half of state2, and 3 and 7 use
                // state3. The compound XOR on a char keeps only the low 16 bits of the int. The
                // default branch is never reached, because i % 8 is always in 0..7.
                switch (i % 8) {
                case 0:
                    chars[i] ^= (state0 >> 16);
                    break;
                case 1:
                    chars[i] ^= state1;
                    break;
                case 2:
                    chars[i] ^= (state2 >> 16);
                    break;
                case 3:
                    chars[i] ^= state3;
                    break;
                case 4:
                    chars[i] ^= (state0 >> 16);
                    break;
                case 5:
                    chars[i] ^= state1;
                    break;
                case 6:
                    chars[i] ^= (state2 >> 16);
                    break;
                case 7:
                    chars[i] ^= state3;
                    break;
                default:
                    break;
                }
            }
            // Decoded layout: chars[0] chooses the lookup kind and chars[1] is the owner name
            // length n, with the owner name starting at index 2. chars[n + 2] is the method name
            // length m, the method name starts at n + 3, and the descriptor fills the rest. For n
            // = 3 and m = 4: the owner spans 2..4, the length m sits at 5, the name spans 6..9 and
            // the descriptor starts at 10.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            String name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            // The descriptor is resolved with this class's loader, so every type it names must be
            // visible from that loader.
            MethodType descriptor = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    Transport.class.getClassLoader());
            MethodHandle target;
            // A first char equal to 184 selects a static lookup. Every other value selects a
            // virtual lookup, where the receiver becomes the handle's first parameter.
            switch (chars[0]) {
            case 184:
                target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, descriptor);
                break;
            default:
                target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, descriptor);
                break;
            }
            // asType adapts the handle to the requested call type, for example Object parameters
            // in place of the real ones, and Linkage.site later checks that the target has exactly
            // that type. Because the call site is constant, its target can never be replaced after
            // linking.
            return new ConstantCallSite(target.asType((MethodType) type));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Throws its argument unchanged. The type parameter is inferred as an unchecked type at each
     * call, so checked exceptions can leave methods that do not declare them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use. as is invoked with this class's lookup, a key argument, the
     * Object-to-Object call type and a data argument. The resulting call site, or the LinkageError
     * from linking, is stored once. Later calls reuse the stored site or rethrow the stored error
     * without trying again. request casts the result to char[].
     */
    private static Object passwordChars(Object password) {
        Linkage linked = Linkage.cells.get(0);
        // Two threads can both see null here and both link. keep lets only the first stored entry
        // win, and both threads go on with that entry.
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFromObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type of the call to match the site type exactly, here
            // one Object in and Object out, which is why the result is cast to Object. Changing
            // that cast or the parameter type would throw WrongMethodTypeException.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(password);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the static method as with the four-Object signature and caches the handle in cell
     * 1. Every other wrapper calls this during its own first link. A reflective failure is turned
     * into the matching LinkageError by failure. Either kind of error is cached, so get rethrows
     * it on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Transport.class, "as", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the parameter and return types of as exactly, or the findStatic lookup fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class, Object.class, Object.class });
    }

    private static MethodType objectFromObjectType() {
        return MethodType.methodType(Object.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 2, with call type (Object, Object, char[]) returning void. request passes the key
     * store, the in-memory byte stream and the passphrase, and it calls this before either factory
     * is initialised from that store.
     */
    private static void loadStore(Object ks, Object bais, char[] passwordChars)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsCharsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        // The call is a statement, so its type has a void return, matching
        // voidTwoObjectsCharsType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(ks, bais, passwordChars);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidTwoObjectsCharsType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, char[].class });
    }

    /**
     * Cell 3. The call type returns KeyStore itself, so the cast on the result is part of the
     * exact type match, not a check made after an Object return.
     */
    private static KeyStore newKeyStore(Object type) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyStoreType() {
        return MethodType.methodType(KeyStore.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 4 has the same (Object, Object, char[]) void shape as cell 2, but it is linked
     * separately because every wrapper owns its own slot.
     */
    private static void initKeyManagers(Object kmf, Object ks, char[] passphrase)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsCharsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(kmf, ks, passphrase);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5, one Object in and KeyManagerFactory out. request passes it a value taken from b$e.c.
     */
    private static KeyManagerFactory newKeyManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyManagerFactoryType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (KeyManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyManagerFactoryType() {
        return MethodType.methodType(KeyManagerFactory.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 6, two Objects in and void out. request passes the trust factory and the store that was
     * already filled.
     */
    private static void initTrustManagers(Object tmf, Object ks) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(tmf, ks);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidTwoObjectsType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Cell 7, the same shape as cell 5 but with TrustManagerFactory as the return type.
     */
    private static TrustManagerFactory newTrustManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", trustManagerFactoryType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (TrustManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType trustManagerFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 8. The manager arrays keep their array types in the call type while the context and the
     * last argument stay Object, so the array casts in request are required for the exact match.
     * request passes null as the last argument.
     */
    private static void initContext(Object ctx, KeyManager[] keyManagers, TrustManager[] trustManagers, Object rnd)
            throws KeyManagementException {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initContextType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(ctx, keyManagers, trustManagers, rnd);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initContextType() {
        return MethodType.methodType(void.class,
                new Class<?>[] { Object.class, KeyManager[].class, TrustManager[].class, Object.class });
    }

    /**
     * Cell 9, one Object in and SSLContext out. Its result is initialised through initContext
     * before socketFactory uses it.
     */
    private static SSLContext newSslContext(Object protocol) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sslContextType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (SSLContext) ((CallSite) linked.get()).getTarget().invokeExact(protocol);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType sslContextType() {
        return MethodType.methodType(SSLContext.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 10, Object to Object. request casts the result to KeyManager[] before passing it on.
     */
    private static Object keyManagers(Object kmf) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFromObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(kmf);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, Object to Object. request casts the result to TrustManager[].
     */
    private static Object trustManagers(Object tmf) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFromObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(tmf);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12, (Object, Object, int) returning void. connectSocket uses the same call type in its
     * own cell 35.
     */
    private static void connectTls(Object ts, Object inetSocketAddress, int timeout) throws IOException {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(ts, inetSocketAddress, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType connectType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, int.class });
    }

    /**
     * Cell 13 returns Socket. request narrows the result to SSLSocket, and a different socket
     * class would fail at that cast.
     */
    private static Socket createSocket(Object factory) throws IOException {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Socket) ((CallSite) linked.get()).getTarget().invokeExact(factory);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType socketType() {
        return MethodType.methodType(Socket.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 14 returns SSLSocketFactory. createSocket then receives the result as a plain Object.
     */
    private static SSLSocketFactory socketFactory(Object ctx) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (SSLSocketFactory) ((CallSite) linked.get()).getTarget().invokeExact(ctx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType socketFactoryType() {
        return MethodType.methodType(SSLSocketFactory.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 15, (Object, int) returning void. setTimeout reuses the same call type in cell 36.
     */
    private static void setTlsTimeout(Object ts, int timeout) throws IOException {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", timeoutType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(ts, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType timeoutType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
    }

    /**
     * Cell 16, int in and Integer out. It is used only to build the log arguments in request.
     */
    private static Integer boxPort(int port) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(port);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType integerType() {
        return MethodType.methodType(Integer.class, new Class<?>[] { int.class });
    }

    /**
     * Cell 17. exchange calls this before inputStream, which is why the output stream is the outer
     * resource there.
     */
    private static OutputStream outputStream(Object socket) throws IOException {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", outputStreamType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (OutputStream) ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType outputStreamType() {
        return MethodType.methodType(OutputStream.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 18. A failure here ends exchange with only the output stream open, and the output
     * handler then closes it.
     */
    private static InputStream inputStream(Object socket) throws IOException {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", inputStreamType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(socket);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType inputStreamType() {
        return MethodType.methodType(InputStream.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 19, two Objects in and void out. exchange passes the PrintStream and the request text.
     */
    private static void print(Object out, Object req) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out, req);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20, one Object in and void out. The same call type serves all the close wrappers, each
     * in its own cell.
     */
    private static void flush(Object out) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(out);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidObjectType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 21, Object to String. A null result ends the read loop in exchange.
     */
    private static String readLine(Object br) throws IOException {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(br);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringFromObjectType() {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 22. The (int) cast on the result is needed because the call type returns int, not
     * Object.
     */
    private static int length(Object sb) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intFromObjectType() {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
    }

    /**
     * Cell 23, (Object, Object) to StringBuilder. exchange ignores the returned builder and keeps
     * using its own reference.
     */
    private static StringBuilder appendSeparator(Object sb, Object separator) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, separator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Cell 24 takes no arguments. exchange calls it once for each line after the first, and each
     * call goes through the cached site.
     */
    private static String lineSeparator() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] {});
    }

    /**
     * Cell 25 has the same call type as cell 23, but in its own slot. It appends each line read in
     * exchange.
     */
    private static StringBuilder appendLine(Object sb, Object line) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, line);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26, Object to String. Its result becomes the reply returned by exchange.
     */
    private static String toText(Object sb) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27. It closes input only after a failure has already been recorded, so any error it
     * throws is attached as suppressed by the caller.
     */
    private static void closeSuppressedInput(Object input) throws IOException {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(input);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28. primary is the first failure and suppressed is the error from closing. A throw from
     * here propagates instead of the primary failure.
     */
    private static void addSuppressedInput(Object primary, Object suppressed) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(primary, suppressed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29. It closes input when the caught failure was not recorded, and any error it throws
     * propagates as it is.
     */
    private static void closeInput(Object input) throws IOException {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(input);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30. It closes input on the success path of exchange.
     */
    private static void closeInputNormally(Object input) throws IOException {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(input);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31. It closes output after a failure has been recorded in outputError.
     */
    private static void closeSuppressedOutput(Object output) throws IOException {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(output);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 32, with the same call type as cell 28. It attaches an error from closing output to the
     * earlier failure.
     */
    private static void addSuppressedOutput(Object primary, Object suppressed) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(primary, suppressed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33. It closes output when the caught failure was not recorded.
     */
    private static void closeOutput(Object output) throws IOException {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(output);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34. It closes output on the success path, after input is already closed.
     */
    private static void closeOutputNormally(Object output) throws IOException {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(output);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35. It connects the plain socket with the same call type as connectTls, linked
     * separately.
     */
    private static void connectSocket(Object s, Object inetSocketAddress, int timeout) throws IOException {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(s, inetSocketAddress, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36. It sets the plain socket's timeout and must run after connectSocket.
     */
    private static void setTimeout(Object s, int timeout) throws IOException {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", timeoutType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(s, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 37. It closes the plain socket after a failure, and the caller attaches any error as
     * suppressed.
     */
    private static void closeSuppressedSocket(Object s) throws IOException {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 38. It attaches an error from closing the socket to the failure that plainRequest is
     * about to rethrow.
     */
    private static void addSuppressedSocket(Object primary, Object suppressed) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(primary, suppressed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 39. It closes the socket when the caught failure was not recorded in socketError.
     */
    private static void closeSocket(Object s) throws IOException {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 40 is the last slot. It closes the socket on the success path before plainRequest
     * returns.
     */
    private static void closeSocketNormally(Object s) throws IOException {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one linking outcome: either a value (a call site, or the bootstrap handle in cell 1)
     * or the LinkageError that linking raised.
     */
    private static final class Linkage {

        /**
         * 41 slots, indexed 0 to 40, one for each wrapper. A new wrapper needs a new index and a
         * larger array. Reusing an index would give one wrapper another wrapper's cached site.
         */
        static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(41);

        /**
         * Each keep call shown passes either a value with a null error or a null value with an
         * error.
         */
        final Object v;

        final LinkageError e;

        Linkage(Object v, LinkageError e) {

            this.v = v;

            this.e = e;

        }

        /**
         * compareAndSet stores the new entry only if the slot is still empty, and the method then
         * returns whatever the slot holds. A caller that lost a race gets the winner's entry, and
         * its own entry is dropped. Entries are never cleared, so a stored error lasts as long as
         * the class.
         */
        static Linkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(v, e));

            return cells.get(i);

        }

        /**
         * Throws the stored error on every call, so one failed link makes every later call through
         * that slot fail in the same way.
         */
        Object get() {
            if (e != null)
                throw e;

            return v;

        }

        /**
         * Every wrapper passes lookup, key, call type and data, so arg[2] is the call type that
         * the linked target must equal exactly. A result that is not a CallSite, a target of the
         * wrong type, or any throwable that is not an Error becomes a BootstrapMethodError
         * carrying the cause. Errors pass through unchanged.
         */
        static Object site(MethodHandle bs, Object... arg) {

            try {
                // invokeWithArguments spreads the array into the four parameters of as.
                Object site = bs.invokeWithArguments(arg);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arg[2]))
                    throw new WrongMethodTypeException();

                return site;

            }
            catch (Error ex) {

                throw ex;

            }
            catch (Throwable t) {

                throw new BootstrapMethodError(t);

            }

        }

        static Object constant(MethodHandle bm, Object... arg) {
            try {

                if ((bm.type()).parameterCount() < 2
                        || (bm.type()).parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }
                else {

                    return (MethodHandles.identity((Class<?>) arg[2])

                            .invoke(bm.invokeWithArguments(arg)));

                }

            }
            catch (Error ex) {

                throw ex;

            }
            catch (Throwable t) {

                throw new BootstrapMethodError(t);

            }

        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type decides the error: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. Each keeps the
         * original message.
         */
        static LinkageError failure(ReflectiveOperationException e) {

            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError l = new IncompatibleClassChangeError(
                    e.getMessage());

            if (e instanceof IllegalAccessException)
                l = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                l = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                l = new NoSuchFieldError(e.getMessage());

            // The new error was created without a cause, so initCause can set one here. It uses
            // the original cause when there is one, and otherwise the exception itself.
            l.initCause(e.getCause() == null ? e : e.getCause());

            return l;

        }

        /**
         * The same unchecked rethrow as rethrow in the outer class. Wrappers write throw pass(t),
         * so every catch path ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {

            throw (T) t;

        }

    }
}
