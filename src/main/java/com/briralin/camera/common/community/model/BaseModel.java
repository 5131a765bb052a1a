/*
 * Declares public author and content fields shared by subclasses such as CommunityModel.
 */
package com.briralin.camera.common.community.model;

/**
 *  社区基类
 */
public class BaseModel {

    public String userId;

    public String userName;

    public String userIcon;

    public String content;

    public String coverUrl;

    public String summary;
}
