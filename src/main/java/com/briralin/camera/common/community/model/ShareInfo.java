/*
 * Describes content to share: a resource type given to the only constructor, a type that says
 * whether the content is reached by local path or by URL, and text, cover, size and duration
 * fields set later through setters. The class only stores these values.
 */
package com.briralin.camera.common.community.model;

public class ShareInfo {
    public enum ResourceType{
        NONE,
        IMAGE,
        VIDEO
    }

    public enum Type{
        LOCALPATH,
        URL
    }

    /**
     * Defaults to URL, unlike Argument's origin, which defaults to LOCALPATH.
     */
    private Type type = Type.URL;


    private String caption;

    private String title;

    private String description;

    private String memo;

    private String coverUrl;

    /**
     * Width and height are kept as strings, not as ints as in Argument and CommunityModel, so any
     * numeric use needs parsing.
     */
    private String width;

    private String localPath;
    /**
     * localPath and shareUrl both start null and are independent of type: setType neither clears
     * nor fills either one.
     */
    private String shareUrl;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }



    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }





    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    private ResourceType resourceType = ResourceType.NONE;

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Every instance needs a resource type, and passing null replaces the NONE default with null.
     */
    public ShareInfo(ResourceType mediaType) {
        resourceType = mediaType;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    private String height;



    /**
     * Stays 0 until setDuration is called.
     */
    private int duration;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
