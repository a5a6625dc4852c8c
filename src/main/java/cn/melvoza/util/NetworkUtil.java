package cn.melvoza.util;

import java.net.InetAddress;

public class NetworkUtil {
    public static String getLocalhostIp(){
        try {
            String ip = InetAddress.getLocalHost().getHostAddress();
            return ip;
        } catch (Exception ex){
            return null;
        }
    }
}
