// Plain stand-in for the Alibaba NUI speech engine (com.alibaba.idst.nui.INativeTtsCallback): what
// the engine calls back with while it synthesizes a text.
package com.alibaba.idst.nui;

public interface INativeTtsCallback {

    /** A state change of the task taskId; retCode is 0 except for TTS_EVENT_ERROR. */
    void onTtsEventCallback(Constants.TtsEvent event, String taskId, int retCode);

    /** One chunk of 16 kHz mono 16-bit little-endian PCM; info is the subtitle text, if any. */
    void onTtsDataCallback(String info, int infoLen, byte[] data);
}
