/*
 * Stand-in for the decoder of the hidden string constants, which is not part of
 * these sources and is not rebuilt here. It hands its argument back unchanged and
 * decodes nothing, so the code around each hidden string compiles and runs.
 */
package es.zensavia.transport.util.a;

public final class xh {

    private xh() {
    }

    public static String U(String hidden) {
        return hidden;
    }
}
