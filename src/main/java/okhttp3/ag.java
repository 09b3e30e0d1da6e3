package okhttp3;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ag {
    final Address a;
    final Proxy b;
    final InetSocketAddress c;

    /**
     * All three parts are required; a null one throws before any field is set.
     */
    public ag(Address address, Proxy proxy, InetSocketAddress inetSocketAddress) {
        if (address == null) {
            throw new NullPointerException("address == null");
        } else if (proxy == null) {
            throw new NullPointerException("proxy == null");
        } else if (inetSocketAddress == null) {
            throw new NullPointerException("inetSocketAddress == null");
        } else {
            this.a = address;
            this.b = proxy;
            this.c = inetSocketAddress;
        }
    }

    public final Address a() {
        return this.a;
    }

    public final Proxy b() {
        return this.b;
    }

    public final InetSocketAddress c() {
        return this.c;
    }

    public final boolean d() {
        // True only when the address has an SSL socket factory and the proxy is of HTTP type.
        return (this.a.sslSocketFactory() == null || this.b.type() != Proxy.Type.HTTP) ? false : true;
    }

    public final boolean equals(Object other) {
        if (other instanceof ag) {
            ag route = (ag) other;
            if (this.a.equals(route.a) && this.b.equals(route.b) && this.c.equals(route.c)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Uses the same three fields as equals, so equal routes hash alike; 527 is 17 * 31.
        return ((((this.a.hashCode() + 527) * 31) + this.b.hashCode()) * 31) + this.c.hashCode();
    }
}
