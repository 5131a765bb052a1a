/*
 * Holds one comment's author, reply target, content and id. CommunityModel.parseList creates one
 * per commentResList entry and fills every field through these setters from the matching JSON
 * keys, so a missing key becomes an empty string.
 */
package com.briralin.camera.common.community.model;

public class Comment {
	private String authorName;
	private String replyToName;

	public void setReplyToName(String replyToName){
		this.replyToName = replyToName;
	}
	private String replyTo;

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	private String content;

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	private String commentId;
	public void setAuthorName(String name){
		this.authorName = name;
	}

	private String authorId;

	public void setContent(String content ){
		this.content = content;
	}

}
