/*
 * Checks reachability by running the system ping once with a one-second deadline and treating exit
 * code 0 as reachable.
 */
package com.rallanix.nanu;

import java.io.IOException;

public class NetworkPingListener {

    public boolean isReachable(String ip)
    {
        boolean pingStatus = false;

        // An empty address returns false without running ping.
        if(ip.length() > 0)
        {
            Runtime r = Runtime.getRuntime();

            try {
                // ping -c <count> -w <deadline in seconds> IP address
                Process mIpAddrProcess = r.exec("/system/bin/ping -c 1 -w 1 "+ip);
                int mExitValue;
                try {
                    // Blocks until ping exits, and the process is destroyed in finally even if the
                    // wait is interrupted.
                    mExitValue = mIpAddrProcess.waitFor();
                } finally {
                    mIpAddrProcess.destroy();
                }

                // Exit code 0 means a reply arrived; any other code, or an exception, leaves the
                // result false.
                if(mExitValue == 0)
                {
                    pingStatus = true;
                }
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pingStatus;
    }
}
