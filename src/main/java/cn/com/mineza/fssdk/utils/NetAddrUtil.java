package cn.com.mineza.fssdk.utils;

/**
 * Reads the host and port out of a url such as tcp://host:port/path. A url that names no port
 * gives the tracker's default port.
 */
public class NetAddrUtil {

    public static class IpPort {
        public String ip;
        public int port;
    }

    private NetAddrUtil() {

    }

    public static String getIpFromUrl(String url) {
        return getIpPortFromUrl(url).ip;
    }

    public static IpPort getIpPortFromUrl(String url) {
        String address = url.substring(url.indexOf("://") < 0 ? 0 : url.indexOf("://") + 3);
        if (address.indexOf('/') >= 0) {
            address = address.substring(0, address.indexOf('/'));
        }
        int colon = address.lastIndexOf(':');
        IpPort ipPort = new IpPort();
        ipPort.ip = colon < 0 ? address : address.substring(0, colon);
        ipPort.port = colon < 0 ? FSConsts.FAST_DFS_TRACKER_PORT : Integer.parseInt(address.substring(colon + 1));
        return ipPort;
    }
}
