/*
 * Checks with JUnit 5 how b's alias pickers handle bad input: latestValidAlias, selectMatching and
 * select throw IllegalStateException in the cases below, and skip aliases whose certificate slot
 * is null.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class bTest {

    @Test
    void latestValidAliasRejectsMissingAliasesAndAMismatchedChain() {
        assertThrows(IllegalStateException.class, () -> b.latestValidAlias(null, new X509Certificate[0]));
        assertThrows(IllegalStateException.class, () -> b.latestValidAlias(new String[0], new X509Certificate[0]));
        // Two aliases against a one-slot certificate array: the two arrays must be the same
        // length.
        assertThrows(IllegalStateException.class,
                () -> b.latestValidAlias(new String[] {"one", "two"}, new X509Certificate[1]));
    }

    @Test
    void latestValidAliasSkipsAliasesWithoutACertificate() {
        // Both slots of a new X509Certificate[2] are null, so no alias qualifies and the result is
        // null, not an exception.
        assertNull(b.latestValidAlias(new String[] {"one", "two"}, new X509Certificate[2]));
    }

    @Test
    void selectRejectsMissingAliasesAndAMismatchedChain() {
        assertThrows(IllegalStateException.class, () -> b.selectMatching(null, new X509Certificate[0]));
        assertThrows(IllegalStateException.class, () -> b.select(new String[0], new X509Certificate[0], false));
        assertThrows(IllegalStateException.class,
                () -> b.select(new String[] {"one"}, new X509Certificate[2], true));
    }

    @Test
    void selectSkipsAliasesWithoutACertificateWhetherKeepingOrDroppingMatches() {
        String[] aliases = {"one", "two"};
        // With every certificate null, the result is an empty array rather than null.
        assertArrayEquals(new String[0], b.selectMatching(aliases, new X509Certificate[2]));
        assertArrayEquals(new String[0], b.select(aliases, new X509Certificate[2], false));
    }
}
