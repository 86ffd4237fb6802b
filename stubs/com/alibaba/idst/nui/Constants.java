// Plain stand-in for the Alibaba NUI speech engine (com.alibaba.idst.nui.Constants): the log level
// passed to tts_initialize and the events the engine reports to its callback.
package com.alibaba.idst.nui;

public class Constants {

    public enum LogLevel {
        LOG_LEVEL_VERBOSE
    }

    /**
     * START when a text begins, END when all of its audio has been delivered, CANCEL when the
     * engine was released during synthesis, ERROR (with a code) when the text was refused.
     */
    public enum TtsEvent {
        TTS_EVENT_START,
        TTS_EVENT_END,
        TTS_EVENT_CANCEL,
        TTS_EVENT_ERROR
    }
}
