/*
 * Receives the latency-sorted list of working servers once a test run ends.
 */
package net.melvono.tunnelingbase.Tester;

import java.util.List;

public interface IProxyTesterCallback
{
    void OnTestCompleted(List<ProxyTesterResult> mResults);
}
