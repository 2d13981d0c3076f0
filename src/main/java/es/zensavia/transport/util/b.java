/*
 * Chooses key-store aliases from an alias array paired index by index with an X509Certificate
 * array, and reads one attribute from a certificate's subject name. latestValidAlias and select
 * walk both arrays together and skip null certificates, while subjectAttribute parses the subject
 * as an LDAP name and decodes the matching value. Most calls these methods make go through private
 * helpers that link a call site on first use: Linkage.site runs the WU bootstrap, which decodes a
 * descriptor and looks up a static or virtual method. The resulting call site, or the LinkageError
 * raised while linking, is stored in a fixed slot of the shared Linkage.cells array and reused by
 * every later call.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility with no instance state; the only shared mutable state is the nineteen-slot
 * Linkage.cells array, indexed 0 to 18, one slot per linked helper.
 */
public class b {

    private static final Logger log = LoggerFactory.getLogger(b.class);

    /**
     * Both arrays must be non-null and of equal length, and aliases must be non-empty, or an
     * IllegalStateException is thrown; a null chain throws NullPointerException at the length
     * check. Returns null when no entry passes the checks, otherwise the alias whose certificate
     * wins the isEarlier comparison against every earlier pick.
     */
    public static String latestValidAlias(String[] aliases, X509Certificate[] chain) {
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException(b$c.u(""));
        }
        if (aliases.length != chain.length) {
            throw new IllegalStateException(b$c.u(""));
        }
        // Taken once, so every certificate in the loop is tested against the same instant.
        Date now = new Date();
        String selectedAlias = null;
        Date validFrom = null;
        for (int i = 0; i < aliases.length; i++) {
            String alias = aliases[i];
            X509Certificate certificate = chain[i];
            // A null certificate is logged with its alias and skipped, leaving the index pairing
            // of the remaining entries intact.
            if (certificate == null) {
                log.warn(b$c.u(""), alias);
                continue;
            }
            Date notBefore = notBefore(certificate);
            Date notAfter = notAfter(certificate);
            // An entry is dropped when isBefore(now, notBefore) or isAfter(now, notAfter) reports
            // true; neither date is kept for dropped entries.
            if (isBefore(now, notBefore) || isAfter(now, notAfter)) {
                continue;
            }
            // The first passing entry is taken unconditionally because validFrom is still null. A
            // later one replaces it only when isEarlier(current, candidate) is true. Example: with
            // passing entries A, B and C, A is picked, B replaces A only if isEarlier(A's date,
            // B's date), and on a false result the earlier pick stays, so ties keep the lower
            // index.
            if (validFrom == null || isEarlier(validFrom, notBefore)) {
                validFrom = notBefore;
                selectedAlias = alias;
            }
        }
        return selectedAlias;
    }

    /**
     * Fetches the subject principal, parses its name as an LdapName and returns the value of the
     * first RDN whose type satisfies matches(attribute, type). An unparsable name throws
     * IllegalStateException wrapping the InvalidNameException, and a name with no matching RDN
     * throws IllegalStateException from inside the try block.
     */
    public static String subjectAttribute(X509Certificate certificate, String attribute) {
        Principal principal = getSubjectX500Principal(certificate);
        String name = principal.getName();
        try {
            LdapName ldapName = new LdapName(name);
            Iterator<?> rdns = getRdns(ldapName).iterator();
            while (rdns.hasNext()) {
                Rdn rdn = (Rdn) rdns.next();
                if (matches(attribute, getType(rdn))) {
                    Object value = getValue(rdn);
                    // A string value is returned as it is; any other value is cast to byte[]
                    // below, so a value of another type throws ClassCastException.
                    if (value instanceof String) {
                        return (String) value;
                    }
                    byte[] data = (byte[]) value;
                    // skip the DER tag and length bytes
                    int offset = 2;
                    // The second byte is the DER length. Above 0x80 it is the long form, whose low
                    // seven bits count the extra length bytes to skip. Example: 0x82 gives offset
                    // 2 + 2 = 4, while 0x0C (short form) or exactly 0x80 leaves offset 2. An array
                    // shorter than two bytes throws ArrayIndexOutOfBoundsException here.
                    if ((data[1] & 0xFF) > 0x80) {
                        offset += data[1] & 0x7F;
                    }
                    // The content is everything from the computed offset to the end of the array,
                    // passed as from and to to the slot-14 helper.
                    byte[] subValue = (byte[]) copyOfRange(data, offset, data.length);
                    // Tag 30 (0x1E) is decoded with the UTF_16 charset, which reads big-endian
                    // when no byte-order mark is present; every other tag is decoded as UTF-8.
                    if (data[0] == 30) { // BMPString
                        return new String(subValue, StandardCharsets.UTF_16);
                    } else {
                        return new String(subValue, StandardCharsets.UTF_8);
                    }
                }
            }
            // The message is built by chaining appendMore and append on a new StringBuilder, with
            // the requested attribute in the middle, and is finished by toText.
            throw new IllegalStateException(
                toText(append(appendMore(new StringBuilder(b$c.u("")), attribute), b$c.u(""))));
        } catch (InvalidNameException e) {
            // Same message shape as the no-match case, but built with appendInput, appendRest and
            // toMessage; the parse exception is kept as the cause.
            throw new IllegalStateException(
                toMessage(appendRest(appendInput(new StringBuilder(b$c.u("")), attribute), b$c.u(""))), e);
        }
    }

    /**
     * Shorthand for select with keepMatches set to true.
     */
    public static String[] selectMatching(String[] aliases, X509Certificate[] chain) {
        return select(aliases, chain, true);
    }

    /**
     * Uses the same preconditions and exceptions as latestValidAlias and skips null certificates.
     * Each issuer name is tested with a case-insensitive containment check: true keeps the aliases
     * whose issuer contains the b$e.c value, false keeps those whose issuer does not. Input order
     * is preserved, and an empty result is logged and returned as a zero-length array, not null.
     */
    public static String[] select(String[] aliases, X509Certificate[] chain, boolean keepMatches) {
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException(b$e.c(""));
        }
        if (aliases.length != chain.length) {
            throw new IllegalStateException(b$e.c(""));
        }
        List<String> matching = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            if (chain[i] == null) {
                continue;
            }
            String issuerName = getIssuerName(chain[i]);
            // The two tests are exclusive for a given keepMatches, so each alias is added at most
            // once. StringUtils.containsIgnoreCase returns false for a null issuer name, so such
            // an entry is kept only when keepMatches is false.
            if (keepMatches && (StringUtils.containsIgnoreCase(issuerName, b$e.c("")))) {
                matching.add(aliases[i]);
            }
            if (!keepMatches && !(StringUtils.containsIgnoreCase(issuerName, b$e.c("")))) {
                matching.add(aliases[i]);
            }
        }
        if (keepMatches && matching.isEmpty()) {
            log.warn(b$e.c(""));
        }
        if (!keepMatches && matching.isEmpty()) {
            log.warn(b$e.c(""));
        }
        // Sizing the target array to the list size lets toArray fill it in place.
        return matching.toArray(new String[matching.size()]);
    }

    /**
     * Bootstrap used by every linked helper, with parameters lookup, name, requested MethodType
     * and encoded descriptor, all typed as Object so one handle type fits. Any failure, including
     * a name shorter than eight characters, a malformed descriptor or a missing class or method,
     * ends in a BootstrapMethodError with no cause.
     */
    private static Object WU(Object lookup, Object name, Object type, Object encoded) {
        try {
            // decode the call-site descriptor with a key taken from the name
            int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
            final int[] key = new int[4];
            // When name or encoded arrive as char[], the array is used directly, and the decoding
            // below overwrites that caller's array in place.
            final char[] value = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            // Chars are unsigned, so value[1] << 16 | value[0] packs two characters into one int
            // with no sign-extension bits. Characters 0 to 7 of the name fill the four key words.
            key[0] = (value[1] << 16 | value[0]);
            key[1] = (value[3] << 16 | value[2]);
            key[2] = (value[5] << 16 | value[4]);
            key[3] = (value[7] << 16 | value[6]);
            final char[] cipher = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            for (int x = 0; x < cipher.length; ++x) {
                // The four state words carry over from one eight-character block to the next; they
                // are not reset, so each block depends on all the rounds run before it.
                if (x % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each of the 48 rounds mixes one pair of state words with key[round % 4]
                        // plus the round number, cycling through all four key words twelve times.
                        // The int arithmetic wraps on overflow.
                        v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (key[round % 4] + round);
                        v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[round % 4] + round);
                        v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[round % 4] + round);
                        v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[round % 4] + round);
                    }
                }
                // Even positions XOR with the high 16 bits of v0 or v2 (shifted by 16, then
                // truncated to char), and odd positions XOR with the low 16 bits of v1 or v3.
                switch (x % 8) {
                    case 0:
                        cipher[x] ^= (char) (v0 >> 0x0010);
                        break;
                    case 1:
                        cipher[x] ^= (char) (v1 >> 0x0000);
                        break;
                    case 2:
                        cipher[x] ^= (char) (v2 >> 0x0010);
                        break;
                    case 3:
                        cipher[x] ^= (char) (v3 >> 0x0000);
                        break;
                    case 4:
                        cipher[x] ^= (char) (v0 >> 0x0010);
                        break;
                    case 5:
                        cipher[x] ^= (char) (v1 >> 0x0000);
                        break;
                    case 6:
                        cipher[x] ^= (char) (v2 >> 0x0010);
                        break;
                    case 7:
                        cipher[x] ^= (char) (v3 >> 0x0000);
                        break;
                }
            }
            // cipher[0] - invocation kind (184 = static)
            // cipher[1] - owner.length
            // cipher[[2 .. owner.length + 2)] - owner
            // cipher[owner.length + 2] - mname.length
            // cipher[[owner.length + 3 .. owner.length + mname.length + 3)] - mname
            // rest - method descriptor
            final Class<?> ownerClass = Class.forName(new String(cipher, 2, cipher[1]));
            final MethodHandle handle;
            // Every kind other than 184 is resolved with findVirtual, whose handle takes the
            // receiver as its first parameter.
            switch (cipher[0]) {
                case 184:
                    // The descriptor is resolved with b's class loader, so types named in it must
                    // be visible to that loader.
                    handle = ((MethodHandles.Lookup) lookup).findStatic(ownerClass,
                        new String(cipher, cipher[1] + 3, cipher[cipher[1] + 2]), MethodType
                            .fromMethodDescriptorString(
                                new String(cipher, cipher[1]
                                    + cipher[cipher[1] + 2] + 3,
                                    cipher.length
                                        - (cipher[1] + cipher[cipher[1]
                                            + 2] + 3)),
                                b.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(ownerClass,
                        new String(cipher, cipher[1] + 3, cipher[cipher[1] + 2]), MethodType
                            .fromMethodDescriptorString(
                                new String(cipher, cipher[1]
                                    + cipher[cipher[1] + 2] + 3,
                                    cipher.length
                                        - (cipher[1] + cipher[cipher[1]
                                            + 2] + 3)),
                                b.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the requested type, for example Object parameters
            // to the real receiver type, and throws when no such conversion exists. Linkage.site
            // later checks that the adapted type equals the requested one.
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Linking pattern shared by every helper below: read the slot; if it is empty, run the
     * bootstrap through Linkage.site with the lookup, a name, the call type and a descriptor, then
     * store the call site, or on a LinkageError store the error. keep returns whichever entry won
     * the slot, so threads that race to link all end up using the same call site.
     */
    private static Date notBefore(Object certificate) {
        Linkage linkage_0 = Linkage.cells.get(0);
        if (linkage_0 == null) {
            try {
                linkage_0 = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(),
                        ""),
                    null);
            } catch (LinkageError error) {
                linkage_0 = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to equal the target's type, here
            // (Object)Date: the parameter is declared Object and the result is cast to Date.
            // Changing either one makes the call throw WrongMethodTypeException.
            return (Date) ((CallSite) linkage_0.get()).getTarget()
                .invokeExact(certificate);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown unchanged through pass
            // rather than being wrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches a handle to WU itself. MethodHandles.lookup() in this class has private
     * access, which findStatic needs for the private WU. A reflective failure is turned into the
     * matching LinkageError and cached, so every later call to this method throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage_1 = Linkage.cells.get(1);
        if (linkage_1 == null) {
            try {
                linkage_1 = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(b.class, "WU", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage_1 = Linkage.keep(1, null,
                    Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkage_1 = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage_1.get();
    }

    /**
     * Must match WU's signature of four Object parameters and an Object result, or findStatic
     * fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * Call type for the single-argument helpers that return a Date (slots 0 and 2).
     */
    private static MethodType dateType() {
        return MethodType.methodType(Date.class, Object.class);
    }

    /**
     * Slot 2, linked with dateType and invoked exactly with (Object)Date, following the same
     * pattern as notBefore.
     */
    private static Date notAfter(Object certificate) {
        Linkage linkage_2 = Linkage.cells.get(2);
        if (linkage_2 == null) {
            try {
                linkage_2 = Linkage.keep(2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(),
                        ""),
                    null);
            } catch (LinkageError error) {
                linkage_2 = Linkage.keep(2, null, error);
            }
        }
        try {
            return (Date) ((CallSite) linkage_2.get()).getTarget()
                .invokeExact(certificate);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 3, typed (Object, Object)boolean; the two arguments reach the target in the order
     * given.
     */
    private static boolean isBefore(Object date, Object when) {
        Linkage linkage_3 = Linkage.cells.get(3);
        if (linkage_3 == null) {
            try {
                linkage_3 = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        booleanType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_3 = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage_3.get()).getTarget()
                .invokeExact(date, when);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Shared call type of the three two-argument comparison helpers and of matches.
     */
    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Slot 4, linked with booleanType; latestValidAlias passes now first and the certificate's
     * notAfter value second.
     */
    private static boolean isAfter(Object date, Object when) {
        Linkage linkage_4 = Linkage.cells.get(4);
        if (linkage_4 == null) {
            try {
                linkage_4 = Linkage.keep(4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        booleanType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_4 = Linkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage_4.get()).getTarget()
                .invokeExact(date, when);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 5, linked with booleanType; latestValidAlias passes the currently selected date first
     * and the candidate second.
     */
    private static boolean isEarlier(Object date, Object when) {
        Linkage linkage_5 = Linkage.cells.get(5);
        if (linkage_5 == null) {
            try {
                linkage_5 = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        booleanType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_5 = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage_5.get()).getTarget()
                .invokeExact(date, when);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6, typed (Object)Principal; its result is what subjectAttribute parses as an LDAP name.
     */
    private static Principal getSubjectX500Principal(Object certificate) {
        Linkage linkage_6 = Linkage.cells.get(6);
        if (linkage_6 == null) {
            try {
                linkage_6 = Linkage.keep(6,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        principalType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_6 = Linkage.keep(6, null, error);
            }
        }
        try {
            return (Principal) ((CallSite) linkage_6.get()).getTarget()
                .invokeExact(certificate);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType principalType() {
        return MethodType.methodType(Principal.class, Object.class);
    }

    /**
     * Slot 7, typed (Object)List; the raw List is iterated, and each element is cast to Rdn by the
     * caller.
     */
    private static List getRdns(Object ldapName) {
        Linkage linkage_7 = Linkage.cells.get(7);
        if (linkage_7 == null) {
            try {
                linkage_7 = Linkage.keep(7,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listType(),
                        ""),
                    null);
            } catch (LinkageError error) {
                linkage_7 = Linkage.keep(7, null, error);
            }
        }
        try {
            return (List) ((CallSite) linkage_7.get()).getTarget()
                .invokeExact(ldapName);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType listType() {
        return MethodType.methodType(List.class, Object.class);
    }

    /**
     * Slot 8, typed (Object)String; it ends the message chain for the no-match case.
     */
    private static String toText(Object builder) {
        Linkage linkage_8 = Linkage.cells.get(8);
        if (linkage_8 == null) {
            try {
                linkage_8 = Linkage.keep(8,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(),
                        ""),
                    null);
            } catch (LinkageError error) {
                linkage_8 = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage_8.get()).getTarget()
                .invokeExact(builder);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 9, typed (Object, Object)StringBuilder; the builder it returns is passed on to toText.
     */
    private static StringBuilder append(Object builder, Object str) {
        Linkage linkage_9 = Linkage.cells.get(9);
        if (linkage_9 == null) {
            try {
                linkage_9 = Linkage.keep(9,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        builderType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_9 = Linkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage_9.get()).getTarget()
                .invokeExact(builder, str);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType builderType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Slot 10, with the same builderType as append but its own call site and descriptor.
     */
    private static StringBuilder appendMore(Object builder, Object str) {
        Linkage linkage_10 = Linkage.cells.get(10);
        if (linkage_10 == null) {
            try {
                linkage_10 = Linkage.keep(10,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        builderType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_10 = Linkage.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage_10.get()).getTarget()
                .invokeExact(builder, str);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 11, typed (Object, Object)boolean; subjectAttribute passes the requested attribute
     * first and the RDN type second.
     */
    private static boolean matches(Object str, Object pattern) {
        Linkage linkage_11 = Linkage.cells.get(11);
        if (linkage_11 == null) {
            try {
                linkage_11 = Linkage.keep(11,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        booleanType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_11 = Linkage.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage_11.get()).getTarget()
                .invokeExact(str, pattern);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 12, typed (Object)String, applied to each Rdn.
     */
    private static String getType(Object rdn) {
        Linkage linkage_12 = Linkage.cells.get(12);
        if (linkage_12 == null) {
            try {
                linkage_12 = Linkage.keep(12,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_12 = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage_12.get()).getTarget()
                .invokeExact(rdn);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 13, typed (Object)Object; the cast to Object is still needed so that invokeExact's
     * static return type matches objectType.
     */
    private static Object getValue(Object rdn) {
        Linkage linkage_13 = Linkage.cells.get(13);
        if (linkage_13 == null) {
            try {
                linkage_13 = Linkage.keep(13,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        objectType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_13 = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage_13.get()).getTarget()
                .invokeExact(rdn);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType objectType() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Slot 14; sliceType keeps byte[] and int as the exact parameter types, so the arguments must
     * keep these declared types for invokeExact to match.
     */
    private static Object copyOfRange(byte[] original, int from, int to) {
        Linkage linkage_14 = Linkage.cells.get(14);
        if (linkage_14 == null) {
            try {
                linkage_14 = Linkage.keep(14,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        sliceType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_14 = Linkage.keep(14, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage_14.get()).getTarget()
                .invokeExact(original, from, to);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType sliceType() {
        return MethodType.methodType(Object.class, byte[].class, int.class, int.class);
    }

    /**
     * Slot 15, typed (Object)String; it ends the message chain for the parse-failure case.
     */
    private static String toMessage(Object builder) {
        Linkage linkage_15 = Linkage.cells.get(15);
        if (linkage_15 == null) {
            try {
                linkage_15 = Linkage.keep(15,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(),
                        ""),
                    null);
            } catch (LinkageError error) {
                linkage_15 = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage_15.get()).getTarget()
                .invokeExact(builder);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 16, typed with builderType; it takes the builder returned by appendInput.
     */
    private static StringBuilder appendRest(Object builder, Object str) {
        Linkage linkage_16 = Linkage.cells.get(16);
        if (linkage_16 == null) {
            try {
                linkage_16 = Linkage.keep(16,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        builderType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_16 = Linkage.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage_16.get()).getTarget()
                .invokeExact(builder, str);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 17, typed with builderType; it is the first step of the parse-failure message chain.
     */
    private static StringBuilder appendInput(Object builder, Object str) {
        Linkage linkage_17 = Linkage.cells.get(17);
        if (linkage_17 == null) {
            try {
                linkage_17 = Linkage.keep(17,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        builderType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_17 = Linkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage_17.get()).getTarget()
                .invokeExact(builder, str);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 18, the last slot in the array; select feeds its result to the case-insensitive
     * containment test.
     */
    private static String getIssuerName(Object certificate) {
        Linkage linkage_18 = Linkage.cells.get(18);
        if (linkage_18 == null) {
            try {
                linkage_18 = Linkage.keep(18,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType(), ""),
                    null);
            } catch (LinkageError error) {
                linkage_18 = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage_18.get()).getTarget()
                .invokeExact(certificate);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One immutable slot entry holding either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class Linkage {

        final Object                               value;

        final LinkageError                         error;

        /**
         * Holds nineteen slots, each written once by keep; a new linked helper would need a free
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);

        /**
         * compareAndSet only writes into an empty slot, so the first entry stored wins and any
         * entry built by a losing thread is discarded. Reading the slot back returns the winner
         * either way.
         */
        static Linkage keep(final int slot, final Object value, final LinkageError e) {
            cells.compareAndSet(slot, null, new Linkage(value, e));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on each call, so a site that failed to link keeps failing for
         * as long as the class stays loaded.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * args are, in order, the lookup, name, call type and descriptor, so args[2] is the
         * requested type checked against the target. The ClassCastException and
         * WrongMethodTypeException raised here are not Errors, so the second catch wraps them in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Requires a bootstrap whose first of at least two parameters is a Lookup; its result is
         * passed through an identity handle for the class in args[2], which converts it to that
         * type or fails. Errors pass through unchanged, and other throwables are wrapped.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                    || (bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                    .identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned directly. Otherwise the exception type picks
         * the error type, with IncompatibleClassChangeError as the default. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(
                cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                ret = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(cause.getMessage());
            }
            ret.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return ret;
        }

        /**
         * Type erasure makes the cast to T unchecked, so any throwable, including a checked one,
         * is rethrown as it is. The method never returns normally, and its RuntimeException return
         * type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
