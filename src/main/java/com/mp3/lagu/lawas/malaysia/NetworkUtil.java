/*
 * Static check for network connectivity, answering from the interfaces Java reports rather than
 * from any Android service.
 */
package com.mp3.lagu.lawas.malaysia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    // true when a network interface other than loopback is up
    static boolean isOnline()
    {
        // A SocketException from listing or querying an interface stops the scan and yields false,
        // so errors count as offline; a null enumeration also means offline.
        try
        {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null)
            {
                for (final NetworkInterface networkInterface : Collections.list(interfaces))
                {
                    if (networkInterface.isUp() && !networkInterface.isLoopback())
                    {
                        return true;
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
