package com.briralin.mediaplayer.listener;

/**
 * Every callback returns nothing, so a listener cannot consume or veto an event.
 */
public interface TouchListener {//播放事件监听器

    void onCompletion();//播放完成

    void onFrameAvailable();//新帧可用

    void onPrepared(int durationMs, int fps);//准备完成：时长与帧率

    void onError(int what, int extra);//播放错误

    void onPosition(int position);//播放位置

    void onBufferingUpdate(int buffered);//缓冲进度
}
