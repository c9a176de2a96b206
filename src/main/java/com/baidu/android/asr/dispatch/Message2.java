/*
 * One callback request for CallbackDispatchThread: a message code, an integer argument or an
 * object payload, an optional CancelChecker that delays codes 105 and 106, and the listener
 * target. The public constructors differ only in which of arg1 and payload is left at 0 or null.
 */
package com.baidu.android.asr.dispatch;

public final class Message2 {
    public int what;
    public int arg1;
    public Object payload;
    public CancelChecker stopCheck;
    public Object target;

    public Message2(int what, int arg1, CancelChecker stopCheck, Object target) {
        this(what, arg1, null, stopCheck, target);
    }



    public Message2(int what, Object payload, CancelChecker stopCheck, Object target) {
        this(what, 0, payload, stopCheck, target);
    }

    public Message2(int what, CancelChecker stopCheck, Object target) {
        this(what, 0, null, stopCheck, target);
    }


    private Message2(int what, int arg1, Object payload, CancelChecker stopCheck, Object target) {
        this.what = what;
        this.arg1 = arg1;
        this.payload = payload;
        this.stopCheck = stopCheck;
        this.target = target;
    }
}
