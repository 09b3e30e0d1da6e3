/*
 * Immutable value that groups an Address, a Proxy and a resolved socket address, and the
 * constructor requires all three to be non-null. Equality and hashing use all three fields, so two
 * instances are equal only when every field matches.
 */
package okhttp3;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ag {
    final Address address;
    final Proxy proxy;
    final InetSocketAddress inetSocketAddress;

    public ag(Address address, Proxy proxy, InetSocketAddress inetSocketAddress) {
        // Checks each argument in order and names the first null one in the exception message.
        if (address == null) {
            throw new NullPointerException("address == null");
        } else if (proxy == null) {
            throw new NullPointerException("proxy == null");
        } else if (inetSocketAddress == null) {
            throw new NullPointerException("inetSocketAddress == null");
        } else {
            this.address = address;
            this.proxy = proxy;
            this.inetSocketAddress = inetSocketAddress;
        }
    }

    public final Address address() {
        return this.address;
    }

    public final Proxy proxy() {
        return this.proxy;
    }

    public final InetSocketAddress socketAddress() {
        return this.inetSocketAddress;
    }

    public final boolean requiresTunnel() {
        // True only when the address has an SSL socket factory and the proxy is of HTTP type.
        return this.address.sslSocketFactory() != null && this.proxy.type() == Proxy.Type.HTTP;
    }

    public final boolean equals(Object other) {
        if (other instanceof ag) {
            ag route = (ag) other;
            if (this.address.equals(route.address) && this.proxy.equals(route.proxy) && this.inetSocketAddress.equals(route.inetSocketAddress)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Uses the 31-multiplier hash seeded with 17 (17 × 31 = 527), combining address, proxy and
        // socket address in that order so that it agrees with equals.
        return ((((this.address.hashCode() + 527) * 31) + this.proxy.hashCode()) * 31) + this.inetSocketAddress.hashCode();
    }
}
