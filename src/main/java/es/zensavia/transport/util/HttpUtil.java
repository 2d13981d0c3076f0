/*
 * Sends one HTTPS POST carrying a file and returns the response body when the status is exactly
 * 200. The TLS key and trust material both come from a single key store that is Base64-decoded in
 * memory. postRequest loads that store, builds key and trust managers and an SSL context from it,
 * attaches the resulting socket factory to one connection, writes a body framed by a boundary
 * value and reads the reply; main drives it once and prints the difference of two long readings
 * taken around the call. Most library calls go through private wrappers, each of which links a
 * call site on first use through Vf and Linkage.site. Each wrapper caches the outcome, either a
 * call site or a LinkageError, in its own slot of Linkage.cells; slots are written once by
 * compareAndSet, so concurrent first calls agree on one result and a failed link is never retried.
 */
package es.zensavia.transport.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
	
	/**
	 * Shared by every call; postRequest writes the response body here when the status is not 200,
	 * and getLogger hands the same instance to other code in the package.
	 */
	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
	/**
	 * These two static fields are not final and are read only when main passes them as arguments,
	 * so a change made before main calls postRequest takes effect; postRequest itself uses its
	 * parameters of the same names, which shadow these fields.
	 */
	private static int readTimeout = 3000;
	private static int connectTimeout = 3000;
	
	/**
	 * Order matters throughout: the key store is loaded before either factory is initialised, both
	 * factories are initialised before the SSL context, and the socket factory, headers and
	 * timeouts are set before the output stream is requested. The body is written and its stream
	 * closed before the response code and body are read. Every Throwable, checked or not, leaves
	 * through rethrow unwrapped, so callers may see checked exceptions even though none are
	 * declared.
	 */
	private static String postRequest(String url, String fileName, String fileContent, int connectTimeout,
			int readTimeout, Map<String, String> headers) {
		try {
			// The same char array unlocks the key store and initialises the key manager factory,
			// so the store and its private keys must share this one password.
			final char[] keyStorePassword = (char[]) toCharArray(b$c.u(""));

			// The store bytes are decoded from Base64 in memory with commons-codec, so nothing is
			// read from disk; a malformed input string is not rejected here and will fail later,
			// when the store is loaded.
			byte[] keyStoreFile = Base64.decodeBase64(b$c.u(""));
			
			InputStream keyStoreStream = new ByteArrayInputStream(keyStoreFile);
			// Load keystore and truststore
			KeyStore keyStore = getKeyStore(b$c.u(""));
			// Must run before both factory inits below, since each reads entries from the loaded
			// store; if the password or the bytes are wrong, the load fails and that failure
			// propagates through rethrow.
			load(keyStore, keyStoreStream, keyStorePassword);

			KeyManagerFactory kmf = getKeyManagerFactory(b$c.u(""));
			initKeyManagers(kmf, keyStore, keyStorePassword);

			// The trust factory is initialised with the same store as the key factory, so the
			// server's certificate chain must validate against entries in this one store.
			TrustManagerFactory trustManagerFactory = getTrustManagerFactory(b$c.u(""));
			initTrustManagers(trustManagerFactory, keyStore);

			SSLContext sslContext = getSSLContext(b$c.u(""));
			// Each factory result is cast to a manager array because the wrapper declares
			// KeyManager[] and TrustManager[] parameters to match methodType7; the fourth argument
			// is passed as null.
			initSslContext(sslContext, (KeyManager[]) getKeyManagers(kmf), (TrustManager[]) getTrustManagers(trustManagerFactory), null);

			// The factory is applied to this one connection further down and does not change any
			// JVM-wide default.
			SSLSocketFactory sslSocketFactory = getSocketFactory(sslContext);

			// The single boundary string is reused in the request header, the opening delimiter
			// and the closing delimiter; all three must carry the same value or the receiver
			// cannot split the body.
			String boundary = boundaryFor(currentTimeMillis());
			// Computed once and written several times, so every line break in the body is the same
			// byte sequence.
			byte[] lineBreak = (byte[]) getBytes(b$c.u(""), b$c.u(""));
			// The file text is encoded before any connection exists, so an encoding failure
			// happens before network I/O starts.
			byte[] fileBytes = (byte[]) getBytes2(fileContent, b$c.u(""));

			URL restService = new URL(url);
			// The cast holds only when the URL yields an HttpsURLConnection; any other connection
			// class raises ClassCastException, which the outer catch rethrows.
			HttpsURLConnection con = (HttpsURLConnection) openConnection(restService);

			// Set headers
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				setHeader(con, entry.getKey(), entry.getValue());
			}

			// Set SSL socket factory
			setSSLSocketFactory(con, sslSocketFactory);
			// Applied before the output stream is requested, as is the socket factory above, so
			// both are in place before the exchange begins.
			setHostnameVerifier(con, new d());

			// Both timeouts come from the parameters, not from the static fields.
			setConnectTimeout(con, connectTimeout);
			setReadTimeout(con, readTimeout);

			// Output must be enabled before getOutputStream is called; a URLConnection with output
			// disabled refuses to supply an output stream.
			setDoOutput(con, true);
			// The header value is built by appending the boundary to a prefix string, so the
			// receiver learns the boundary before it reads the body.
			setRequestProperty(con, b$c.u(""), (toString(append(new StringBuilder(b$c.u("")), boundary))));
			OutputStream out = getOutputStream(con);
			// Holds the first failure from the writes so that a failure while closing can be
			// attached to it instead of replacing it, as try-with-resources would do.
			Throwable outError = null;
			try {
				try {
					// Opening delimiter: a prefix followed by the boundary, encoded to bytes, then
					// terminated by the shared line break.
					write(out, (byte[]) getBytes3(toString2(append2(new StringBuilder(b$c.u("")), boundary)), b$c.u("")));
					write2(out, lineBreak);
					// Part header line that carries fileName between a prefix and a suffix; a
					// fileName containing line-break bytes would end this header line early.
					write3(out, (byte[]) getBytes4(toString3(append3(append4(new StringBuilder(b$c.u("")), fileName), b$c.u(""))), b$c.u("")));
					write4(out, lineBreak);
					// Second part header line, written from a fixed value.
					write5(out, (byte[]) getBytes5(b$c.u(""), b$c.u("")));
					write6(out, lineBreak);
					// A second line break directly after the first leaves an empty line, which
					// separates the part headers from the file bytes.
					write7(out, lineBreak);
					// The file bytes were encoded before the connection was opened; a null
					// fileContent would already have failed at that encoding step.
					write8(out, fileBytes);
					write9(out, lineBreak);
					// Flushes the part before the closing delimiter is written.
					flush(out);

					// Closing delimiter: a prefix, the same boundary, then a suffix, so the
					// receiver knows no further part follows.
					write10(out, (byte[]) getBytes6(toString4(append5(append6(new StringBuilder(b$c.u("")), boundary), b$c.u(""))), b$c.u("")));
					write11(out, lineBreak);
					// The stream is closed here and again by the next call and by the one after
					// this try block; the output must be closed before the response is requested.
					close(out);
					close2(out);
				} catch (Throwable t) {
					// Records the failure and rethrows it unchanged, so the outer catch can see
					// which throwable is the primary one.
					outError = t;
					throw t;
				}
			} catch (Throwable t) {
				// Cleanup on the failure path: the stream is closed, and any error from that close
				// is added to the primary failure as suppressed, so the original cause stays the
				// one that propagates.
				if (out != null) {
					if (outError != null) {
						try {
							close3(out);
						} catch (Throwable suppressed) {
							addSuppressed(outError, suppressed);
						}
					} else {
						close4(out);
					}
				}
				throw t;
			}
			if (out != null) {
				close5(out);
			}
			// The status is read before the body, and both are kept, so the body is available
			// either as the return value or for the error log.
			int responseCode = getResponseCode(con);
			InputStream inputStream = getInputStream(con);
			// Same primary-failure bookkeeping as for the output stream, applied to the response
			// stream.
			Throwable inError = null;
			String response;
			try {
				try {
					// Reads the whole response into one String with commons-io, decoded as UTF-8
					// whatever charset the server declares.
					response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
				} catch (Throwable t) {
					inError = t;
					throw t;
				}
			} catch (Throwable t) {
				// If reading fails, the stream is still closed, and a failure during that close
				// becomes suppressed on the read failure.
				if (inputStream != null) {
					if (inError != null) {
						try {
							close6(inputStream);
						} catch (Throwable suppressed) {
							addSuppressed2(inError, suppressed);
						}
					} else {
						close7(inputStream);
					}
				}
				throw t;
			}
			if (inputStream != null) {
				close8(inputStream);
			}
			// Only exactly 200 counts as success; for example 201 or 204 falls through to the
			// error path even though those are also 2xx codes.
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				return response;
			}
			// The body is passed as the single argument of the log message, so it is logged even
			// when empty.
			logger.error(b$c.u(""), response);
			// The message is built from a prefix, the url, a separator and the numeric code,
			// appended in that order.
			throw new RuntimeException(toString5(appendInt(append7(append8(new StringBuilder(b$c.u("")), url), b$c.u("")), responseCode)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Runs postRequest once with fixed url, file name and content, an empty header map and the
	 * static timeouts, then prints a prefix followed by the second long reading minus the first.
	 */
	public static void main(String[] args) {
        // First long reading, taken before any TLS or network setup, so the printed difference
        // includes that setup.
        long start = currentTimeMillis2();
        final String URL_SERVICE = b$c.u("");
        final String FILE_NAME = b$c.u("");
        final String FILE_CONTENT = b$c.u("");

        // Empty map, so the header loop in postRequest sets nothing; it is still required to be
        // non-null.
        final Map<String, String> HEADERS = new HashMap<>();

        // The returned body is discarded; a failure propagates out of main unwrapped, and the
        // printing line is then skipped.
        postRequest(URL_SERVICE, FILE_NAME, FILE_CONTENT, connectTimeout, readTimeout, HEADERS);
        // The difference is appended as a long, so a reading lower than the first would print a
        // negative number.
        println(System.out, (toString6(appendLong(new StringBuilder(b$c.u("")), currentTimeMillis3() - start))));
    }
	
    /**
     * Package-level access to the shared logger, so other code in the package can log to the same
     * target.
     */
    static Logger getLogger() {
        return HttpUtil.logger;
    }

    // Bootstrap method of the call sites below; bootstrapHandle() finds it by name.
    // The descriptor is decrypted with a key built from the first eight characters of the site name.
    private static Object Vf(Object lookup, Object name, Object type, Object descriptor) {
        MethodHandle handle;
        try {
            // All four state words start at zero for each link, so the same eight-character key
            // always yields the same keystream.
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int state4 = 0;
            // Four 32-bit key words are packed from eight chars, two per word, with the odd-index
            // char in the high half; for example chars 0x61 and 0x62 at positions 0 and 1 give
            // key[0] = 0x00620061.
            int[] key = new int[4];
            char[] nameChars;
            // The name may arrive as a char[] or a String; the failed cast is caught and the
            // String form is converted instead. A name shorter than eight chars fails the packing
            // below and ends up as BootstrapMethodError.
            try {
                nameChars = (char[]) name;
            } catch (Exception castError) {
                nameChars = ((String) name).toCharArray();
            }
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data;
            // A char[] descriptor is decoded in place and so overwritten; a String is first copied
            // into a new array by toCharArray, which leaves the caller's value unchanged.
            try {
                data = (char[]) descriptor;
            } catch (Exception castError) {
                data = ((String) descriptor).toCharArray();
            }
            int length = data.length;
            for (int index = 0; index < length; index++) {
                // A fresh block of keystream is produced every eight chars; the state carries over
                // between blocks, so block two depends on the 48 rounds of block one as well as on
                // its own 48.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each round folds the other state word, its shift mix and a
                        // round-dependent key word into one state word; with round 5, for example,
                        // key[1] + 5 is added. int overflow wraps silently, which this mixing
                        // relies on.
                        state2 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state1 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state4 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        state3 += state4 + (state4 << 6 ^ state4 >> 8) + (key[round % 4] + round);
                    }
                }
                // Each char of a block is XORed with 16 bits of one state word; because XOR is its
                // own inverse, applying the same keystream again restores the input.
                switch (index % 8) {
                    case 0:
                        // Slots 0 and 4 take the high half of state1, shifted down by 16 and
                        // truncated to a char.
                        data[index] = (char) (state1 >> 16 ^ data[index]);
                        break;
                    case 1:
                        // Slots 1 and 5 use the low half of state2, because the char cast keeps
                        // only the bottom 16 bits.
                        data[index] = (char) (state2 ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (state3 >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (state4 ^ data[index]);
                        break;
                    case 4:
                        // Slots 4 to 7 reuse the same four state values as slots 0 to 3, since the
                        // state changes only at block starts.
                        data[index] = (char) (state1 >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (state2 ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (state3 >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (state4 ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // Layout: opcode, class name length, class name, method name length, method name, method descriptor
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            // The first decoded char selects the lookup: the value tested here uses findStatic and
            // every other value uses findVirtual.
            switch (data[0]) {
                case '\u00b8':
                    // The descriptor is resolved with HttpUtil's class loader, so every type it
                    // names must be visible from that loader.
                    target = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), HttpUtil.class.getClassLoader()));
                    break;
                default:
                    // For a virtual target the receiver becomes the first parameter of the handle,
                    // so a wrapper's first argument is the object the method runs on.
                    target = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), HttpUtil.class.getClassLoader()));
                    break;
            }
            // Adapts the found handle to the site type the caller asked for, whose parameters are
            // mostly Object; argument casts then happen on each call, and a wrongly typed argument
            // fails there with ClassCastException.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite is fixed, so a cached site always calls the same
        // method.
        return new ConstantCallSite(handle);
    }

    /**
     * Throws any Throwable without wrapping it: the cast to T is erased, so checked exceptions
     * pass unchecked. The RuntimeException return type only lets callers write throw rethrow(t) so
     * the compiler treats the path as ending there.
     */
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Linking pattern that every wrapper below follows: read this method's own slot; on a miss,
     * link a call site through Vf with this method's fixed type and store it, or store the
     * LinkageError; then invoke the site's target. Slot 0 belongs to this method, with type
     * methodType1.
     */
    private static Object toCharArray(Object a1) {
        Linkage linked = Linkage.cells.get(0);
        // A null slot means no thread has linked this site yet; the check can pass in several
        // threads at once, and keep then stores only the first result.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""), null);
            } catch (LinkageError error) {
                // The error is cached instead of the site, so every later call rethrows this same
                // LinkageError through get, without linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to equal methodType1 exactly, which is why
            // the argument is typed Object and the result is cast to Object; changing either cast
            // causes WrongMethodTypeException at run time.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, is rethrown unwrapped through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to Vf that every other wrapper passes to Linkage.site; it is looked
     * up once by name and by methodType0.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup is done from inside HttpUtil, so the private Vf is accessible to it.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HttpUtil.class, "Vf", methodType0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure, such as the method not being found, is turned by failure
                // into the matching LinkageError and cached like any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the cached error if linking failed; otherwise it returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Must match Vf's four Object parameters and Object return; if Vf's signature changes, the
     * findStatic in bootstrapHandle stops finding it.
     */
    private static MethodType methodType0() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * One Object in and one Object out; shared by slots 0, 10 and 11.
     */
    private static MethodType methodType1() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Slot 2; the site type comes from methodType2, which takes a char[] third argument so the
     * password array is passed without conversion.
     */
    private static void load(Object a1, Object a2, char[] a3) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        // No cast is placed on the invocation, so its return type is void, matching methodType2.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2, a3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 2 and 4, both of which take two Objects and a char[] and return nothing.
     */
    private static MethodType methodType2() {
        return MethodType.methodType(void.class, Object.class, Object.class, char[].class);
    }

    /**
     * Slot 3; the KeyStore cast on the result is part of the exact call type and must stay equal
     * to methodType3's return type.
     */
    private static KeyStore getKeyStore(Object a1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns KeyStore from one Object; used only by slot 3.
     */
    private static MethodType methodType3() {
        return MethodType.methodType(KeyStore.class, Object.class);
    }

    /**
     * Slot 4; it shares methodType2 with load, yet it gets a separate slot and so a separate call
     * site.
     */
    private static void initKeyManagers(Object a1, Object a2, char[] a3) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2, a3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5; its KeyManagerFactory result goes to initKeyManagers and getKeyManagers in
     * postRequest.
     */
    private static KeyManagerFactory getKeyManagerFactory(Object a1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (KeyManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType4() {
        return MethodType.methodType(KeyManagerFactory.class, Object.class);
    }

    /**
     * Slot 6; it takes two Objects and returns nothing, through the widely shared methodType5.
     */
    private static void initTrustManagers(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 6, 19, 20, 55, 61 and 69; all take two Objects and return nothing.
     */
    private static MethodType methodType5() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    /**
     * Slot 7; the factory it returns is initialised with the same key store as the key manager
     * factory.
     */
    private static TrustManagerFactory getTrustManagerFactory(Object a1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (TrustManagerFactory) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType6() {
        return MethodType.methodType(TrustManagerFactory.class, Object.class);
    }

    /**
     * Slot 8; the two array parameters keep their array types in methodType7 while the other two
     * are Object.
     */
    private static void initSslContext(Object a1, KeyManager[] a2, TrustManager[] a3, Object a4) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2, a3, a4);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType7() {
        return MethodType.methodType(void.class, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
    }

    /**
     * Slot 9; the returned context must be initialised through slot 8 before slot 12 reads a
     * socket factory from it.
     */
    private static SSLContext getSSLContext(Object a1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType8(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (SSLContext) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType8() {
        return MethodType.methodType(SSLContext.class, Object.class);
    }

    /**
     * Slot 10; it returns Object, which postRequest casts to KeyManager[] before passing it on.
     */
    private static Object getKeyManagers(Object a1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11; its Object result is cast to TrustManager[] in postRequest, mirroring slot 10.
     */
    private static Object getTrustManagers(Object a1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12; it produces the socket factory that slot 19 later attaches to the connection.
     */
    private static SSLSocketFactory getSocketFactory(Object a1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType9(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (SSLSocketFactory) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType9() {
        return MethodType.methodType(SSLSocketFactory.class, Object.class);
    }

    /**
     * Slot 13; it takes a primitive long, so methodType10 must keep long rather than Object, or
     * invokeExact fails.
     */
    private static String boundaryFor(long a1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType10() {
        return MethodType.methodType(String.class, long.class);
    }

    /**
     * Slot 14; its long result is the only input to the boundary in postRequest.
     */
    private static long currentTimeMillis() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            // An empty argument list with a long cast matches methodType11 exactly.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType11() {
        return MethodType.methodType(long.class);
    }

    /**
     * Slot 15; it returns Object, which postRequest casts to byte[] for the shared line break.
     */
    private static Object getBytes(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Objects in and one Object out; shared by slots 15, 16, 29, 34, 40 and 47, each of which
     * postRequest casts to byte[].
     */
    private static MethodType methodType12() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    /**
     * Slot 16; it encodes fileContent, and its result is written once as the file part.
     */
    private static Object getBytes2(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17; it returns URLConnection, which postRequest narrows to HttpsURLConnection.
     */
    private static URLConnection openConnection(Object a1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType13(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (URLConnection) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType13() {
        return MethodType.methodType(URLConnection.class, Object.class);
    }

    /**
     * Slot 18; it is called once per header entry, with the key and value as the second and third
     * arguments.
     */
    private static void setHeader(Object a1, Object a2, Object a3) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType14(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2, a3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 18 and 24, both of which take a connection and two values.
     */
    private static MethodType methodType14() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    /**
     * Slot 19; it attaches the socket factory to one connection only.
     */
    private static void setSSLSocketFactory(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20; it receives the connection and a newly created verifier object.
     */
    private static void setHostnameVerifier(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21; the int parameter is primitive in methodType15, so the timeout value is not boxed
     * on the call.
     */
    private static void setConnectTimeout(Object a1, int a2) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType15(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType15() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    /**
     * Slot 22; it shares methodType15 with slot 21.
     */
    private static void setReadTimeout(Object a1, int a2) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType15(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23; its boolean parameter stays primitive in methodType16.
     */
    private static void setDoOutput(Object a1, boolean a2) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType16(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType16() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }

    /**
     * Slot 24; it sets the header that carries the boundary, and it must run before the output
     * stream is requested.
     */
    private static void setRequestProperty(Object a1, Object a2, Object a3) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType14(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2, a3);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 25; it turns the header builder into its String value.
     */
    private static String toString(Object a1) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Object in and String out; shared by slots 25, 30, 35, 48, 64 and 70.
     */
    private static MethodType methodType17() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 26; it appends the boundary to the header prefix and returns a builder, which slot 25
     * then converts.
     */
    private static StringBuilder append(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 26, 31, 36, 37, 49, 50, 66 and 67; each returns a builder, so the calls can
     * be nested.
     */
    private static MethodType methodType18() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Slot 27; all body writes go to the stream it returns.
     */
    private static OutputStream getOutputStream(Object a1) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType19(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (OutputStream) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType19() {
        return MethodType.methodType(OutputStream.class, Object.class);
    }

    /**
     * Slot 28; it writes the opening delimiter.
     */
    private static void write(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A receiver and a byte[] in, nothing out; shared by the eleven write slots 28, 32, 33, 38,
     * 39, 41, 42, 43, 44, 46 and 51.
     */
    private static MethodType methodType20() {
        return MethodType.methodType(void.class, Object.class, byte[].class);
    }

    /**
     * Slot 29; it encodes the opening delimiter text.
     */
    private static Object getBytes3(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30; its String result is the opening delimiter before encoding.
     */
    private static String toString2(Object a1) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 31; it appends the boundary to the opening prefix.
     */
    private static StringBuilder append2(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 32; it writes the line break that ends the opening delimiter.
     */
    private static void write2(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 33; it writes the header line that carries the file name.
     */
    private static void write3(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 34; it encodes the file-name header line.
     */
    private static Object getBytes4(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35; it turns the file-name header builder into a String.
     */
    private static String toString3(Object a1) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36; it appends the suffix after the file name. It is the outer call, so it runs second.
     */
    private static StringBuilder append3(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 37; it appends fileName to the prefix. It is nested innermost, so it runs first.
     */
    private static StringBuilder append4(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 38; it writes the line break that ends the file-name header.
     */
    private static void write4(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 39; it writes the second part header line.
     */
    private static void write5(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 40; it encodes that second header line from a fixed value.
     */
    private static Object getBytes5(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 41; it writes the line break that ends the second header.
     */
    private static void write6(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 42; this extra line break creates the empty line before the file bytes.
     */
    private static void write7(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 43; it writes the encoded file content.
     */
    private static void write8(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 44; it writes the line break that closes the file part.
     */
    private static void write9(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 45; a single-receiver call with no result, typed by the shared methodType21.
     */
    private static void flush(Object a1) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, nothing out; shared by slot 45 and the close slots 52, 53, 54, 56, 57, 60, 62
     * and 63.
     */
    private static MethodType methodType21() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Slot 46; it writes the closing delimiter.
     */
    private static void write10(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 47; it encodes the closing delimiter text.
     */
    private static Object getBytes6(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 48; it turns the closing delimiter builder into a String.
     */
    private static String toString4(Object a1) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 49; it appends the trailing suffix. It is the outer call, so it runs after slot 50.
     */
    private static StringBuilder append5(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 50; it appends the boundary to the closing prefix, first in the nested chain.
     */
    private static StringBuilder append6(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 51; it writes the final line break of the body.
     */
    private static void write11(Object a1, byte[] a2) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType20(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 52; it is the first close on the normal path.
     */
    private static void close(Object a1) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 53; it is a second close on the normal path, right after slot 52.
     */
    private static void close2(Object a1) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 54; it is reached only after a write has failed, and its own failure is attached to the
     * primary one.
     */
    private static void close3(Object a1) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 55; it attaches a close failure to the write failure as a suppressed throwable.
     */
    private static void addSuppressed(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 56; it closes the output on the failure path when no primary failure was recorded.
     */
    private static void close4(Object a1) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 57; it closes the output after the try block once all writes have succeeded.
     */
    private static void close5(Object a1) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 58; its primitive int result must match methodType22 exactly, so the cast stays int.
     */
    private static int getResponseCode(Object a1) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType22(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType22() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Slot 59; it supplies the stream that is read fully into the response String.
     */
    private static InputStream getInputStream(Object a1) {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType23(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType23() {
        return MethodType.methodType(InputStream.class, Object.class);
    }

    /**
     * Slot 60; it closes the response stream after a read failure.
     */
    private static void close6(Object a1) {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage.keep(60, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 61; it attaches a close failure to the read failure as suppressed.
     */
    private static void addSuppressed2(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage.keep(61, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 62; it closes the response stream on the failure path when no primary failure was
     * recorded.
     */
    private static void close7(Object a1) {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage.keep(62, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 63; it closes the response stream after a successful read.
     */
    private static void close8(Object a1) {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage.keep(63, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType21(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 64; it produces the message text of the non-200 exception.
     */
    private static String toString5(Object a1) {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try {
                linked = Linkage.keep(64, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 65; it appends the int status code last, typed by methodType24 with a primitive int.
     */
    private static StringBuilder appendInt(Object a1, int a2) {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage.keep(65, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType24(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType24() {
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }

    /**
     * Slot 66; it appends the separator after the url. It is the middle call of the chain.
     */
    private static StringBuilder append7(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null) {
            try {
                linked = Linkage.keep(66, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(66, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 67; it appends the url to the message prefix, innermost and first.
     */
    private static StringBuilder append8(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null) {
            try {
                linked = Linkage.keep(67, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType18(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(67, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 68; it takes the first reading in main. It shares methodType11 with slots 14 and 72.
     */
    private static long currentTimeMillis2() {
        Linkage linked = Linkage.cells.get(68);
        if (linked == null) {
            try {
                linked = Linkage.keep(68, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(68, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 69; main passes System.out as the receiver and the built text as the argument.
     */
    private static void println(Object a1, Object a2) {
        Linkage linked = Linkage.cells.get(69);
        if (linked == null) {
            try {
                linked = Linkage.keep(69, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(69, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 70; it turns main's output builder into a String.
     */
    private static String toString6(Object a1) {
        Linkage linked = Linkage.cells.get(70);
        if (linked == null) {
            try {
                linked = Linkage.keep(70, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 71; it appends the long difference, typed by methodType25 with a primitive long.
     */
    private static StringBuilder appendLong(Object a1, long a2) {
        Linkage linked = Linkage.cells.get(71);
        if (linked == null) {
            try {
                linked = Linkage.keep(71, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType25(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(71, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(a1, a2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType methodType25() {
        return MethodType.methodType(StringBuilder.class, Object.class, long.class);
    }

    /**
     * Slot 72; it takes the second reading, which is subtracted from the first reading in main.
     */
    private static long currentTimeMillis3() {
        Linkage linked = Linkage.cells.get(72);
        if (linked == null) {
            try {
                linked = Linkage.keep(72, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(72, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One immutable record per linked call site, holding either the value or the error that
     * linking produced.
     */
    private static final class Linkage
    {
        /**
         * Exactly 73 slots, indexed 0 to 72 and each owned by one wrapper; a new wrapper needs a
         * new index and a larger array, or get and compareAndSet throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(73);

        /**
         * Exactly one of value and error is set by the callers shown here: a site or handle on
         * success, a LinkageError on failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the record only if the slot is still empty, so when two threads
         * race, the loser's record is dropped and both return the winner's, read back from the
         * slot.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call, so one bad link makes its wrapper fail
         * for the life of the class.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * The arguments are lookup, name, type and descriptor, passed to the bootstrap handle in
         * that order; args[2] is the expected MethodType.
         */
        static Object site(final MethodHandle initHandle, final Object... args) {
            try {
                final Object site = initHandle.invokeWithArguments(args);
                // The bootstrap may return any Object, so a result that is not a CallSite is
                // rejected here.
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // The site's target must have exactly the requested type; any difference would
                // make the wrapper's invokeExact fail later, so it is caught here at link time
                // instead.
                if (!(((CallSite) site).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e) {throw e;}
            catch (Throwable e) {throw new BootstrapMethodError(e);}
        }

        static Object constant(final MethodHandle initHandle, final Object... args) {
            try {
                if (initHandle.type().parameterCount() < 2 || initHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(initHandle.invokeWithArguments(args));
            }
            catch (Error e) {throw e;}
            catch (Throwable e) {throw new BootstrapMethodError(e);}
        }

        /**
         * Maps a reflective failure to a LinkageError; a cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            // The checks run in sequence, so the last matching type decides; any other exception
            // stays IncompatibleClassChangeError.
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            // The cause chain keeps the original cause when one exists, and otherwise the
            // reflective exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as HttpUtil.rethrow; wrappers use it so that a target's checked
         * exceptions reach the caller unwrapped.
         */
        @SuppressWarnings("unchecked")
		static<T extends Throwable> RuntimeException pass(final Throwable ex) throws T {
            throw (T) ex;
        }
    }

}
