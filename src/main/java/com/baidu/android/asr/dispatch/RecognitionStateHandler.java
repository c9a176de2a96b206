/*
 * Converts per-frame VAD statuses from the recognizer into begin, end and error callbacks, each
 * fired only when the status changes. The status remembered in state starts at 4.
 */
package com.baidu.android.asr.dispatch;

final public class RecognitionStateHandler {

    // 状态值与VAD返回值一致
    private int state = 4;

    private EventListener listener;

    private LocalSpeechRecognitionCore recognizer;

    public RecognitionStateHandler(LocalSpeechRecognitionCore inRecognizer,
            EventListener inListener) {
        this.recognizer = inRecognizer;
        this.listener = inListener;
    }

    /**
     * 释放资源
     */
    public final void release() {
        listener = null;
        recognizer = null;
    }

    /**
     * 处理event
     */
    public final boolean feed(short[] samples, int len, boolean isLast) {
        boolean returned = false;
        if (recognizer != null) {
            // Statuses 1, 2 and 3 map to onBegin, onEnd and onError(3). A repeat of the last
            // status sends nothing: 1, 1, 2 yields one onBegin and then one onEnd. Unknown values
            // are ignored.
            int status = recognizer.getVadState(samples, len, isLast);

            switch (status) {
                case 1: {
                    // With no listener attached, the remembered state is not updated either.
                    if (listener != null && state != 1) {
                        state = 1;
                        listener.onBegin();
                    }
                    break;
                }
                case 2: {
                    if (listener != null && state != 2) {
                        state = 2;
                        listener.onEnd();
                    }
                    break;
                }
                case 3: {
                    if (listener != null && state != 3) {
                        state = 3;
                        listener.onError(3);
                    }
                    // Status 3 makes feed return true even when the error was already reported or
                    // no listener is attached.
                    returned = true;
                    break;
                }
                case 4: {
                    // Resets the remembered status without a callback, so a later 1 fires onBegin
                    // again.
                    state = 4;
                    break;
                }
                default:
                    break;
            }
        }
        return returned;
    }
}
