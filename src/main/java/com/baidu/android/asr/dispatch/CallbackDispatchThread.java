/*
 * Runs recognition callbacks on their own thread. Producers call enqueue, and run takes the
 * messages in FIFO order, turning each message code into one call on a RecognitionListener2
 * target. enqueue and requestQuit share the object's monitor with run and notify it, so a waiting
 * run wakes up. For codes 105 and 106, delivery first blocks until the message's CancelChecker
 * reports cancelled, so final candidates and errors are delivered only after that checker's work
 * has gone idle.
 */
package com.baidu.android.asr.dispatch;

import android.os.Bundle;

import com.baidu.android.recognition.RecognitionListener2;
import com.baidu.android.recognition.RecognitionResult;

import java.util.LinkedList;
import java.util.List;

public final class CallbackDispatchThread extends Thread {
    private boolean quit = false;
    private List<Message2> mQueue = new LinkedList<Message2>();

    public CallbackDispatchThread() {
        super();
    }

    /**
     * Polls rather than relying on a notify: each pass waits at most 50 ms on the checker's
     * monitor and then rechecks isCancelled. A null or non-CancelChecker argument returns at once.
     * An interrupt is printed and the loop keeps waiting.
     */
    private static void waitUntilDone(Object o) {
        if (o != null && o instanceof CancelChecker) {
            CancelChecker checker = (CancelChecker) o;
            while (!checker.isCancelled()) {
                synchronized (checker) {
                    try {
                        checker.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public synchronized void enqueue(Message2 what) {
        mQueue.add(what);
        notify();
    }

    public synchronized void requestQuit(boolean result) {

        quit = true;

        notify();
    }

    @Override
    public void run() {
        Message2 msg = null;
        // Once quit is set, the loop ends after the current message, and messages still in mQueue
        // are not delivered.
        while (!quit) {
            synchronized (this) {
                if (!mQueue.isEmpty()) {
                    msg = mQueue.remove(0);
                }

                // Waits only when nothing was taken. enqueue or requestQuit wakes it, and the loop
                // then re-checks quit before taking the next message.
                if (msg == null && !quit) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Ignore.
                    }
                }
            }

            if (msg != null) {
                // Messages whose target is null or not a RecognitionListener2 are dropped without
                // any callback.
                if (msg.target != null && msg.target instanceof RecognitionListener2) {
                    RecognitionListener2 l = (RecognitionListener2) msg.target;
                    // The payload must be a List<RecognitionResult> for 104 and 105 and a Bundle for 100.
                    // Unknown what codes are ignored.
                    switch (msg.what) {
                        case 101: {
                            l.onReady();
                        }
                        break;

                        case 104: {

                            l.onPartialResults((List<RecognitionResult>) msg.payload);
                        }
                        break;

                        case 105: {

                            // Final results and errors wait for the checker to report done;
                            // other messages do not.
                            waitUntilDone(msg.stopCheck);
                            l.onCandidates((List<RecognitionResult>) msg.payload);
                        }
                        break;

                        case 100: {

                            l.onResults((Bundle) msg.payload);
                        }
                        break;

                        case 106: {

                            waitUntilDone(msg.stopCheck);
                            l.onError(msg.arg1);
                        }
                        break;

                        case 102: {

                            l.onProgress(msg.arg1);
                        }
                        break;

                        case 103: {

                            l.onEnd();
                        }
                        break;
                    }
                }
                // Cleared so the next pass waits for new work instead of delivering this message
                // again.
                msg = null;
            }
        }
    }

}
