package com.pd.module;

// 算法滤镜资源项
public class AlgFilterItem {
    // model路径
    public String model;

    // 图片路径
    public String img;
    
    // 标题
    public String title;

    // 示例图路径
    public String sample;
}
