/*
 * Builds, but does not start, threads that test proxy servers and report the working ones. Each
 * MakeTest overload returns a Thread whose body takes a server list (fetched from ServerListUtil
 * by mode, a single given object, or a given array). It submits one new ProxyTester per server to
 * a fixed pool, keeps only the working results, sorts them by latency, calls
 * ProcessHelper.cleanUp, logs them and passes them to the callback. The callback runs on the
 * returned thread, and an exception anywhere in the body is logged and skips the callback.
 */
package net.melvono.tunnelingbase.Tester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Services.ProcessHelper;
import app.core.ServerListUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ProxyTesterRunner
{

    /**
     * Tests every server in the list for the given mode, ten at a time; the caller must start the
     * returned thread.
     */
    public static Thread MakeTest(ProxyTester.TestingMode mMode, IProxyTesterCallback mCallback)
    {
        return new Thread(() ->
        {
            try
            {
                long start = System.currentTimeMillis();

                // Filled concurrently by the pool's worker threads
                List<ProxyTesterResult> mResults = Collections.synchronizedList(new ArrayList<>());
                // Ten tests run at once, each starting its own daemon on its own free port.
                ExecutorService mProxyPool = Executors.newFixedThreadPool(10);
                JSONArray mData;

                // SS reads the Shadowsocks list; any other mode reads getSpeedPlusServers.
                if (mMode.equals(ProxyTester.TestingMode.SS))
                    mData = ServerListUtil.getShadowsocksServers();
                else
                    mData = ServerListUtil.getSpeedPlusServers();


                Timber.tag("Benchmark").v("Starting Benchmark , Total Servers : %d", mData.length());
                for (int i = 0; i < mData.length(); i++)
                {
                    // A non-object entry throws JSONException, which ends the run through the
                    // outer catch without calling the callback.
                    JSONObject mItem = mData.getJSONObject(i);

                    // mItem is a new local on each iteration, so each task captures its own
                    // server.
                    mProxyPool.submit(() ->
                    {
                        ProxyTester tester = new ProxyTester();
                        ProxyTesterResult mResult = tester.getProxyResult(mItem, mMode);

                        Timber.tag("Benchmark").v("Result for Servers[%s] = %s", mResult.getServer().optString("ServerName", "Unknown"), mResult.isWorking());
                        // Failed servers are dropped here, so the callback only ever sees working
                        // ones.
                        if (mResult.isWorking())
                            mResults.add(mResult);
                    });
                }


                // shutdown lets queued tasks finish but accepts no new ones; awaitTermination can
                // only return true after it.
                mProxyPool.shutdown();
                boolean allFinished = false;
                try
                {
                    // Waits at most 8 s in total. Tests still running then are not waited for, and
                    // the callback gets whatever has finished. allFinished is true only if every test
                    // finished.
                    allFinished = mProxyPool.awaitTermination(8, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the wait early; the run still goes on to report what has
                    // finished.
                    e.printStackTrace();
                }

                Timber.tag("Benchmark").v("Benchmarking State : %s", allFinished);
                // Copying takes a snapshot, so sorting and reporting are not disturbed by tasks
                // that still add results after the 8 s wait.
                List<ProxyTesterResult> mFinished = new ArrayList<>(mResults);
                // Ascending latency: the fastest working server comes first.
                Collections.sort(mFinished);

                Timber.tag("Benchmark").v("Benchmarking Done in %d ms , Total : %d", System.currentTimeMillis() - start, mFinished.size());
                ProcessHelper.cleanUp();

                for (ProxyTesterResult result : mFinished)
                    Timber.tag("Benchmark").v("Working Proxy Server %s With Latency : %d",
                            ServerListUtil.optValue(result.getServer(), "ServerName", ""),
                            result.getLatency());

                // Called on this thread; the list is empty when no server worked or none finished
                // in time.
                mCallback.OnTestCompleted(mFinished);
            }
            catch (Exception e)
            {
                Timber.v(e);
            }
        });


    }

    /**
     * Tests one server on a single-thread pool and waits for it without a time limit.
     */
    public static Thread MakeTest(ProxyTester.TestingMode mMode, IProxyTesterCallback mCallback, JSONObject mItem)
    {
        return new Thread(() ->
        {
            try
            {
                long start = System.currentTimeMillis();
                // One permit makes the add mutually exclusive; the list is read only after the
                // pool has terminated.
                final Semaphore mSemaphore = new Semaphore(1);
                List<ProxyTesterResult> mResults = new ArrayList<>();
                ExecutorService mProxyPool = Executors.newFixedThreadPool(1);


                mProxyPool.submit(() ->
                {
                    ProxyTester tester = new ProxyTester();
                    ProxyTesterResult mResult = tester.getProxyResult(mItem, mMode);


                    try
                    {
                        if (mResult.isWorking())
                        {
                            mSemaphore.acquire();
                            mResults.add(mResult);
                            mSemaphore.release();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Timber.v(e);
                    }
                });

                mProxyPool.shutdown();
                try
                {
                    // Effectively unbounded, so the callback comes only after the single test has
                    // ended.
                    mProxyPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // The list holds zero or one result here.
                Collections.sort(mResults);

                Timber.tag("Benchmark").i("Benchmarking Done in %d ms , Total : %d", System.currentTimeMillis() - start, mResults.size());
                ProcessHelper.cleanUp();

                for (ProxyTesterResult result : mResults)
                    Timber.tag("Benchmark").i("Working Proxy Server %s With Latency : %d", ServerListUtil.optValue(result.getServer(), "ServerName", ""), result.getLatency());

                // Empty when the server did not work.
                mCallback.OnTestCompleted(mResults);

            }
            catch (Exception e)
            {
                Timber.v(e);
            }
        });
    }

    /**
     * Same flow as the first overload, but tests the caller's array; the mode only chooses how
     * each entry is parsed and started.
     */
    public static Thread MakeTest(ProxyTester.TestingMode mMode, IProxyTesterCallback mCallback, JSONArray mData)
    {
        return new Thread(() ->
        {
            try
            {
                long start = System.currentTimeMillis();

                // Filled concurrently by the pool's worker threads
                List<ProxyTesterResult> mResults = Collections.synchronizedList(new ArrayList<>());
                ExecutorService mProxyPool = Executors.newFixedThreadPool(10);

                Timber.tag("Benchmark").v("Starting Benchmark , Total Servers : %d", mData.length());
                for (int i = 0; i < mData.length(); i++)
                {
                    // As in the first overload, a non-object entry aborts the run without a
                    // callback.
                    JSONObject mItem = mData.getJSONObject(i);

                    mProxyPool.submit(() ->
                    {
                        ProxyTester tester = new ProxyTester();
                        ProxyTesterResult mResult = tester.getProxyResult(mItem, mMode);

                        Timber.tag("Benchmark").v("Result for Servers[%s] = %s", mResult.getServer().optString("ServerName", "Unknown"), mResult.isWorking());
                        if (mResult.isWorking())
                            mResults.add(mResult);
                    });
                }

                mProxyPool.shutdown();
                boolean allFinished = false;
                try
                {
                    // The same 8 s cap: unfinished tests are not waited for, and allFinished is
                    // false then.
                    allFinished = mProxyPool.awaitTermination(8, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                Timber.tag("Benchmark").v("Benchmarking State : %s", allFinished);
                // Snapshot for the same reason as in the first overload: late tasks may still be
                // adding.
                List<ProxyTesterResult> mFinished = new ArrayList<>(mResults);
                Collections.sort(mFinished);

                Timber.tag("Benchmark").v("Benchmarking Done in %d ms , Total : %d", System.currentTimeMillis() - start, mFinished.size());
                ProcessHelper.cleanUp();

                for (ProxyTesterResult result : mFinished)
                    Timber.tag("Benchmark").v("Working Proxy Server %s With Latency : %d",
                            ServerListUtil.optValue(result.getServer(), "ServerName", ""),
                            result.getLatency());

                // Receives working servers sorted by ascending latency, possibly none.
                mCallback.OnTestCompleted(mFinished);
            }
            catch (Exception e)
            {
                Timber.v(e);
            }
        });


    }
}
