/*
 * Collects operations on a builder and freezes them into a Task, which starts when run is called.
 * The builder's lists are copied at build time, so operations added later never reach a task
 * already built, and one builder can yield several tasks. Each call to run starts its own new
 * thread and posts its own batch to the main looper.
 */
package com.zentetix.miacore.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a task in three steps: pre operations run at once on the calling thread, work operations
 * run in order on a background thread, and post operations run on the main thread once the work
 * is done (also when a work operation throws).
 */
public class TaskBuilder {

    public interface PreOperation {
        void doWork();
    }

    public interface WorkOperation {
        void doWork();
    }

    public interface PostOperation {
        void doWork();
    }

    private final List<PreOperation> preOperations = new ArrayList<>();
    private final List<WorkOperation> workOperations = new ArrayList<>();
    private final List<PostOperation> postOperations = new ArrayList<>();

    public TaskBuilder addPreOperation(PreOperation operation) {
        // Null operations are dropped here, so the run loops never meet a null element.
        if (operation != null) preOperations.add(operation);
        return this;
    }

    public TaskBuilder addWorkOperation(WorkOperation operation) {
        if (operation != null) workOperations.add(operation);
        return this;
    }

    public TaskBuilder addPostOperation(PostOperation operation) {
        if (operation != null) postOperations.add(operation);
        return this;
    }

    public Task build() {
        return new Task(new ArrayList<>(preOperations), new ArrayList<>(workOperations), new ArrayList<>(postOperations));
    }

    public static class Task implements Runnable {

        private final List<PreOperation> preOperations;
        private final List<WorkOperation> workOperations;
        private final List<PostOperation> postOperations;

        private Task(List<PreOperation> pre, List<WorkOperation> work, List<PostOperation> post) {
            this.preOperations = pre;
            this.workOperations = work;
            this.postOperations = post;
        }

        @Override
        public void run() {
            // A pre operation that throws leaves run before the thread is made, so no work or post
            // operation runs.
            for (PreOperation operation : preOperations) {
                operation.doWork();
            }
            // The handler is bound to the main looper rather than the caller's, so post operations
            // land on the main thread even when run is called from a background thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The try wraps the whole loop: an Exception in one work operation skips the
                    // remaining work operations, but the post operations are still posted.
                    try {
                        for (WorkOperation operation : workOperations) {
                            operation.doWork();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (PostOperation operation : postOperations) {
                                operation.doWork();
                            }
                        }
                    });
                }
            }, "TaskBuilder").start();
        }
    }
}
