package ipc.parcel;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task synchronously, before execute returns.
 */
public final class DirectExecutor implements Executor {

    public static final DirectExecutor DIRECT = new DirectExecutor(0);
    public static final DirectExecutor IMMEDIATE = new DirectExecutor(1);

    public final int mode;

    /**
     * Runs each task on the calling thread.
     * @param mode instance selector; both modes behave the same
     */
    public DirectExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public void execute(Runnable command) {
        // Both branches run the task the same way; mode only tells the two shared instances apart.
        switch (mode) {
            case 0: command.run(); break;
            default: command.run();
        }
    }
}
