package com.briralin.mediaplayer.listener;

/**
 * Every callback returns nothing, so a listener cannot consume or veto an event.
 */
public interface TouchListener {//触摸事件监听器

    void onTap();//单击

    void onRelease();//释放触摸

    void onDrag(int dx, int dy);//拖动

    void onFling(int dx, int dy);//滑动

    void onZoom(int zoom);//缩放

    void onSelect(int index);//选择事件
}
