/*
 * A Thread can be started only once, so restart runs this object's run method again on a newly
 * created thread.
 */
package de.ei.eas2.common;

public abstract class RestartableThread extends Thread {
    public void restart() {
        Runnable r = () -> run();
        Thread t = new Thread(r);
        t.start();
    }
}
