package com.yahoo.search.android.trending.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple command executor implementation to run {@link Runnable}s.
 */
public class CommandExecutor {
    private static CommandExecutor instance = new CommandExecutor();
    private final ExecutorService executor;

    private CommandExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    public static CommandExecutor getInstance() {
        return instance;
    }

    /**
     * Executes passed the command.
     * @param command {@link Runnable} Runnable to be executed.
     */
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
