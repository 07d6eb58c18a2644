/*
 * Immutable value describing one way to reach a server: an Address, the Proxy to go through and
 * the resolved socket address. The constructor rejects null for each part, and equals and hashCode
 * both use all three fields, so equal routes hash alike and work as keys in sets and maps.
 */
package okhttp3;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {

    /**
     * The address that forms this route.
     */
    final Address address;


    /**
     * The proxy server used by this route.
     */
    final Proxy proxy;


    /**
     * The IP address and port of the server.
     */
    final InetSocketAddress socketAddress;


    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        if (address == null) {
            throw new NullPointerException("address == null");
        }
        if (proxy == null) {
            throw new NullPointerException("proxy == null");
        }
        if (socketAddress == null) {
            throw new NullPointerException("inetSocketAddress == null");
        }
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    public Address getAddress() {
        return address;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    /**
     * Returns true if this route tunnels HTTPS through an HTTP proxy.
     */
    public boolean requiresTunnel() {
        // Both conditions must hold: an address with an SSL socket factory behind a DIRECT or
        // SOCKS proxy gives false, as does an address with no SSL socket factory behind an HTTP
        // proxy.
        return address.sslSocketFactory != null && proxy.type() == Proxy.Type.HTTP;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Route) {
            Route other = (Route) obj;
            return address.equals(other.address)
                    && proxy.equals(other.proxy)
                    && socketAddress.equals(other.socketAddress);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, starting from 17 and multiplying by
        // 31 at each step, so equal routes always get equal hashes.
        int result = 17;
        result = 31 * result + address.hashCode();
        result = 31 * result + proxy.hashCode();
        result = 31 * result + socketAddress.hashCode();
        return result;
    }

}
