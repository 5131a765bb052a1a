/*
 * Data holder for one sticker with image and clip paths and their local copies after download,
 * where categoryId stays -1 until assigned.
 */
package com.pd.module;

// 资源项
public class StickerItem {
    public int categoryId = -1;
    
    public int id;
    
    public String name;
    
    public String img;
    
    public String clipUrl;

    //本地下载后的预览图
    public String localImgPath;

    //本地下载后的合成图
    public String localClipPath;
}
