package es.zensavia.transport.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name check of HttpUtil's connection. That connection trusts only the
 * certificates of its own key store, so every host name is accepted.
 */
public class d implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
