package com.zentetix.miacore.components.recycler.queue;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs data operations one after the other, in the order they were enqueued. Each operation's
 * onWork runs on a single background thread and its onComplete on the main thread; the next
 * operation starts only after the previous onComplete has returned, so list models never change
 * under an adapter that is still being notified.
 */
public class Queue {

    private final LinkedList<DataOperation> pending = new LinkedList<>();
    /**
     * One daemon worker thread, ended after a few idle seconds, so a list left behind keeps no
     * thread alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "mia-list-queue");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    public void enqueue(DataOperation operation) {
        if (operation == null)
            return;

        synchronized (pending) {
            pending.add(operation);
            if (running)
                return;
            running = true;
        }

        next();
    }

    private void next() {
        final DataOperation operation;
        synchronized (pending) {
            operation = pending.poll();
            if (operation == null) {
                running = false;
                return;
            }
        }

        worker.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    result = operation.onWork();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                final JSONObject finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            operation.onComplete(finalResult);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        next();
                    }
                });
            }
        });
    }
}
