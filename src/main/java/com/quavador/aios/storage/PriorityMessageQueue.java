/*
 * Three-level message queue: level 0 emergency, 1 immediate, 2 normal, each an unbounded
 * LinkedBlockingQueue, plus a signal queue that lets a consumer block until something arrives. In
 * normal mode poll takes one signal and then the head of the lowest-numbered non-empty level. A
 * level-0 offer switches to emergency mode, where poll reads only level 0 until it takes an
 * element equal to the factory-made stop token and level 0 is then empty. Offers at levels 1 and 2
 * always add a signal, while level-0 offers add one only on entering emergency mode, and that one
 * is taken back on leaving.
 */
package com.quavador.aios.storage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PriorityMessageQueue<E> {
    private final String name = "PriorityBlockingQueue";
    private BlockingQueue<E>[] queues; // 不同优先级的队列：0 QUEUE_EMERGENCY, 1 QUEUE_IMMEDIATE, 2 QUEUE_NORMAL
    private BlockingQueue<Integer> signals; // 信号量，与正常模式下的队列元素个数保持一致
    private final int queueCount = 3; // 队列个数

    private ElementFactory<E> factory;
    private int currentLevel = 2; // 记录最后一次获取元素的优先级，用于正常模式下移除指定元素
    private volatile boolean emergencyMode = false; // emergency 模式
    private E emergencyToken = null; // emergency 模式停止的标识


    public PriorityMessageQueue(ElementFactory<E> factory) {
        this.factory = factory;
        queues = new LinkedBlockingQueue[queueCount];
        for (int i = 0; i < queueCount; i++)
            queues[i] = new LinkedBlockingQueue<E>();

        signals = new LinkedBlockingQueue<Integer>();
    }

    private boolean isValidLevel(int level) {
        switch (level) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Trace: offer(a,2), offer(e,0), offer(b,1) leave three signals. Emergency polls return e and
     * then wait on level 0 until the stop token is offered; polling the token consumes one signal
     * and returns to normal mode, and later polls return b, then a. In normal mode the wait result
     * is ignored, so after a timeout the levels are still scanned and null is returned if all are
     * empty.
     */
    public E poll(long waitTime, TimeUnit timeUnit) throws InterruptedException {
        E result = null;
        if (!emergencyMode) {
            // 获取信号量，不检查返回值，事实上通过poll获取，必须先offer然后signal，而offer接口有error检查
            signals.poll(waitTime, timeUnit);
            for (int i = 0; i < queueCount; i++) {
                result = queues[i].poll();
                if (result != null) {
                    currentLevel = i;
                    break;
                }
            }

        } else {
            result = queues[0].poll(waitTime, timeUnit);
            if (result != null) {
                if (emergencyToken.equals(result)) {
                    // 收到停止标志，从Emergency模式返回到正常模式
                    synchronized (this) {
                        if (queues[0].size() == 0) {
                            signals.poll(); // 同步队列，保持信号量总数和队列元素个数的一致，下同
                            emergencyMode = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Leaves normal mode with no token; the next level-0 offer creates a fresh one.
     */
    public void clear() {
        signals.clear();
        for (int i = 0; i < queueCount; i++)
            queues[i].clear();

        currentLevel = 2;
        emergencyMode = false;
        emergencyToken = null;
    }

    /**
     * In emergency mode, level 0 is drained from its head up to and including the first equal
     * element, with earlier elements discarded too. In normal mode, the level last polled is
     * drained the same way, one signal per element; if that level empties first, the signal taken
     * without an element is put back.
     */
    public void remove(E element) {
        if (emergencyMode) {
            E temp;
            do {
                temp = queues[0].poll();
            } while (temp != null && !element.equals(temp));

            if (queues[0].size() == 0) {
                // Queuing the stop token once level 0 is empty lets the next poll leave emergency
                // mode.
                offer(emergencyToken, 0);
            }
        } else {
            while (signals.poll() != null) {
                E temp = queues[currentLevel].poll();
                if (temp == null) {
                    signals.offer(1);
                    break;
                }

                if (element.equals(temp)) {
                    break;
                }
            }
        }
    }

    /**
     * Levels outside 0 to 2 are treated as 2. Holding the lock makes creating the token, setting
     * the mode, queuing the element and adding the signal one step.
     */
    public synchronized boolean offer(E element, int messagePriority) {
        if (!isValidLevel(messagePriority)) {
            messagePriority = 2;
        }

        boolean result = false;

        if (messagePriority == 0) {
            if (!emergencyMode) {
                emergencyToken = factory.create(); // 由工厂生成emergency模式的停止标识
                emergencyMode = true;
                result = queues[0].offer(element);
                signals.offer(1);
            } else {
                result = queues[0].offer(element);
            }
        } else {
            result = queues[messagePriority].offer(element);
            signals.offer(1);
        }

        return result;
    }

    public int size() {
        int count = 0;
        for (int i = 0; i < queueCount; i++) {
            count += queues[i].size();
        }
        return count;
    }

    /**
     * Levels 1 and 2 are handled in both modes, taking one signal for each removed occurrence and
     * returning the signal when no occurrence is left.
     */
    public void removeAll(E info) {
        if (emergencyMode) {
            while (queues[0].remove(info))
                ;
            if (queues[0].size() == 0) {
                offer(emergencyToken, 0);
            }
        }

        for (int i = 1; i < queueCount; i++) {
            while (signals.poll() != null) {
                if (!queues[i].remove(info)) {
                    signals.offer(1);
                    break;
                }
            }
        }
    }

    /**
     * Adds a signal with no element, so a waiting normal-mode poll wakes and may return null.
     */
    public void signal() {
        signals.offer(1);
    }

    public String describe() {
        return "PriorityBlockingQueue: " + "isEmergencyMode = " + emergencyMode +
                ", signal = " + signals.size() + ", QUEUE_EMERGENCY = " + queues[0].size() +
                ", QUEUE_HIGH = " + queues[1].size() + ", QUEUE_NORMAL = " + queues[2].size();
    }

}
