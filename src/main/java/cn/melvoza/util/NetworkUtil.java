/*
 * Returns the address of the local host name as text, or null if the lookup fails.
 */
package cn.melvoza.util;

import java.net.InetAddress;

public class NetworkUtil {
    public static String getLocalhostIp(){
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex){
            return null;
        }
    }
}
