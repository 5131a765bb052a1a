/*
 * Bundles one media file with the settings sent to a target platform: path, file type, source path
 * with its origin, and platform, description, memo, duration, privacy and height. The constructor
 * fixes the four file fields, setters fill the rest later, and getters read them back.
 */
package com.briralin.camera.common.community.model;

public class Argument {
	public enum Platform {
		NONE("none"),WECHAT("wechat"),MOMENTS("moment"),QQ("qq"),VEER("veer"), WEIBO("weibo"),
		FACEBOOK("facebook"),YOUTUBE("youtube"),MORE("more");

		private String mode;

		private Platform(String mode) {
			this.mode = mode;
		}


		/**
		 * Returns the lowercase key rather than the constant name, so MOMENTS prints as "moment",
		 * and string concatenation or String.valueOf produce that key.
		 */
		public String toString(){
			return mode;
		}
	}

	public enum Origin {
		LOCALPATH,
		URL
	}

	public enum FileType {
		NONE,
		VIDEO,
		IMAGE
	}

	private String filePath;
	private String memo;
	private String sourcePath;
	private String uploadId;

	private String title;
	private String subtitle;
	private FileType fileType = FileType.NONE;

	/**
	 * Starts as NONE, whose key is "none", until setPlatform is called.
	 */
	private Platform platform = Platform.NONE;
	private String description;
	/**
	 * duration, privacy and height stay 0 until their setters run.
	 */
	private int duration;
	private int privacy;
	private int height;
	public void setDescription(String description){
		this.description = description;
	}
	public String getDescription(){return description;}
	public String getTagsJson() {
		return tagsJson;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * tagsJson starts as the text of an empty JSON array, and caption and shareText as empty
	 * strings, so their getters return non-null values.
	 */
	private String tagsJson = "[]";
	private String caption = "";

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	private Origin origin = Origin.LOCALPATH;

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public String getFilePath() {
		return filePath;
	}

	public FileType getFileType() {
		return fileType;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return platform;
	}

	public Origin getOrigin() {
		return origin;
	}

	public String getShareText() {
		return shareText;
	}

	private String shareText = "";

	/**
	 * The only constructor; a null fileType or origin replaces the NONE or LOCALPATH default with
	 * null.
	 */
	public Argument(String filePath, FileType fileType, String sourcePath,Origin origin) {
		this.filePath = filePath;
		this.fileType = fileType;
		this.sourcePath = sourcePath;
		this.origin = origin;
	}

	public String getTitle(){
		return title;
	}
	public String getSubtitle(){return subtitle;}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}

	public int getPrivacy() {
		return privacy;

	}

	public int getHeight() {
		return height;

	}

	public void setHeight(int height) {
		this.height = height;
	}
}
