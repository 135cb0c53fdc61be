/*
 * Runs game commands one at a time on its own thread. enqueue stores an integer command, and run
 * passes the head to game.processCommand, removing it once that returns true and retrying after
 * 450 ms otherwise. The queue object is the lock for both sides, so enqueue waits while a command
 * is being processed or during that retry sleep.
 */
import java.util.Vector;

/**
 * This class manages a queue of commands to be called in order by the thread.
 */
public class CommandQueue implements Runnable {

    private volatile boolean running = false;
    private Vector queue = new Vector(5);
    private Game game;

    public CommandQueue(Game game) {
        this.game = game;
    }

    public final void enqueue(int command) {
        synchronized (queue) {
            // A command is accepted only when nothing is waiting, so one sent while another is
            // pending is dropped.
            if (queue.size() == 0) {

                queue.addElement(new Integer(command));
            }
        }
    }

    public final void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public final void stop() {
        // Clearing running ends the loop after its current pass; run then empties the queue and
        // drops its references.
        Game.releaseLock(Game.commandLock);
        running = false;
    }

    public final void run() {
        boolean finished = true;
        int command;
        while (running) {
            synchronized (queue) {
                if (queue.size() == 0) {
                    Thread.yield();
                } else {

                    try {
                        command = ((Integer) queue.firstElement()).intValue();
                        if (command < 15) {
                            // finished is preset to true, so an IllegalStateException from
                            // processCommand counts as done and the command is removed.
                            finished = true;
                            try {
                                finished = game.processCommand(command);
                            } catch (IllegalStateException ise) {
                            }
                            if (finished) {
                                queue.removeElementAt(0);
                            } else {

                                try {
                                    Thread.sleep(450);
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            Thread.yield();
        }
        queue.removeAllElements();
        queue = null;
        game = null;
    }
}
