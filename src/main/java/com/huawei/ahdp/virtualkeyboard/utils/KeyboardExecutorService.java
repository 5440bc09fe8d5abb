/*
 * Gives the process one shared pool of two worker threads for running keyboard tasks off the
 * caller's thread; tasks beyond two wait in the pool's queue.
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class KeyboardExecutorService {
    /**
     * The holder class is loaded, and the single instance created, only on the first getInstance
     * call.
     */
    private static class SingletonHolder {
        private static final KeyboardExecutorService instance = new KeyboardExecutorService();

        private SingletonHolder() {
        }
    }
    private KeyboardExecutorService() {
    }
    public static KeyboardExecutorService getInstance() {
        return SingletonHolder.instance;
    }
    private Executor executor = Executors.newFixedThreadPool(2);

    public void execute(Runnable command) {
        executor.execute(command);
    }

}
