package net.melvono.tunnelingbase.Tester;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Application;
import net.melvono.tunnelingbase.Models.Shadowsocks;
import net.melvono.tunnelingbase.Models.ShadowsocksR;
import net.melvono.tunnelingbase.Services.GuardedProcess;
import net.melvono.tunnelingbase.Services.ProcessHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class ProxyTester
{
    /**
     * Filled by getProxyResult and performTest and returned as-is, so reusing a tester for a
     * second server overwrites the first result.
     */
    ProxyTesterResult result = new ProxyTesterResult();

    /**
     * @param object Object to Test
     * @return Result
     */
    public ProxyTesterResult getProxyResult(JSONObject object, TestingMode mMode)
    {
        // Set before anything can fail, so even a failed result still carries its server for
        // logging.
        result.setServer(object);
        int port = getFreePort();
        GuardedProcess mProcess = null;
        switch (mMode)
        {
            case SS:
                Shadowsocks mSS = Shadowsocks.ParseObject(object);
                mProcess = ProcessHelper.startShadowsocksDaemon(Application.getContext(), mSS.getAddress(), mSS.getPort(), mSS.getPassword(), mSS.getEncryption(), port);
                break;
            case SSR:
                ShadowsocksR mSSR = ShadowsocksR.ParseObject(object);
                mProcess = ProcessHelper.startSpeedPlusDaemon(Application.getContext(), mSSR.getAddress(), mSSR.getPort(), mSSR.getPassword(), mSSR.getEncryption(), mSSR.getProtocol(), mSSR.getObfs(), port, true);
                break;
        }

        // Polls at most 10 times at 100 ms, about 1 s; an interrupted sleep does not increment
        // pid_wait, so it does not count toward the limit.
        int pid_wait = 0;
        while (mProcess.getPid() < 0 && pid_wait < 10)
        {
            try
            {
                Thread.sleep(100);
                pid_wait++;
            }
            catch (InterruptedException e)
            {
                //
            }
        }
        // The test still runs after a timeout; if nothing listens on the port, the request throws
        // and the server is marked not working.
        if (pid_wait >= 10)
            Timber.e("Timeout Reached! %s", mProcess.getName());


        ProxyTesterResult mResult = performTest(port);

        // Kill Process
        mProcess.stop();
        return mResult;
    }

    /**
     * Perform a connectivity test through the local SOCKS proxy :
     *
     * @return Result For this Server
     */
    private synchronized ProxyTesterResult performTest(int port)
    {
        try
        {
            // Latency covers building the client and the whole request, e.g. start 1000 and end
            // 1350 give 350 ms.
            long start = System.currentTimeMillis();

            InetSocketAddress mAddress = new InetSocketAddress("127.0.0.1", port);
            Proxy mProxy = new Proxy(Proxy.Type.SOCKS, mAddress);

            // Every timeout is 1 s, so a dead proxy fails quickly instead of holding a pool
            // thread.
            OkHttpClient mClient = new OkHttpClient.Builder()
                    .proxy(mProxy)
                    .callTimeout(1, TimeUnit.SECONDS)
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .writeTimeout(1, TimeUnit.SECONDS)
                    .build();

            Request mRequest = new Request.Builder()
                    .url("http://google.com/generate_204")
                    .build();

            Response mResponse = mClient.newCall(mRequest).execute();

            // Only status 204 counts as working; any other status still records a latency.
            if (mResponse.code() == 204)
                result.setWorking(true);
            else
                result.setWorking(false);
            mResponse.close();

            long end = System.currentTimeMillis();
            result.setLatency(end - start);
        }
        catch (Exception e)
        {
            // Any failure marks the server not working and leaves latency at its default of -1.
            Timber.v(e);
            result.setWorking(false);
        }
        return result;
    }

    /**
     * Return Free Port .
     *
     * @return Free Port as Integer
     */
    private synchronized int getFreePort()
    {
        try
        {
            // Binding to port 0 lets the OS pick an unused port; the socket is closed so the
            // daemon can bind it.
            ServerSocket mSocket = new ServerSocket(0);
            Timber.d("Got Free Port : %d", mSocket.getLocalPort());
            int port = mSocket.getLocalPort();
            mSocket.close();
            return port;
        }
        catch (Exception e)
        {
            Timber.d(e);
        }
        // Returned when no socket could be opened.
        return -1;
    }

    /**
     * Testing Mode :
     * SS : Shadowsocks Testing Mode
     * SSR : ShadowsocksR Testing Mode
     */
    public enum TestingMode
    {
        SSR,
        SS
    }
}
