/*
 * Represents one item of a community feed and turns a feed response into a list of such items.
 * parseList reads result.items from the JSON text, builds a model per entry with its tags and
 * comments, and returns the list; the models can then move between Android components as
 * Parcelables. writeToParcel and the Parcel constructor must list the same fields in the same
 * order, and Tags parcels the nested tag list. Only some fields go into the parcel, so the rest
 * come back at their defaults after unparcelling.
 */
package com.briralin.camera.common.community.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.briralin.camera.common.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityModel extends BaseModel implements Parcelable {
	private String mediaId;
	private String createdTime;
	private String thumbnailUrl;
	private String mediaUrl;
	private int mediaType;
	private	String mediaMemo;
	private	int likes;
	private	int comments;
	private	int liked;
	/**
	 * The defaults -1 and -2 remain only on models built with the no-arg constructor and never set
	 * afterwards. parseList overwrites them with optInt, which gives 0 when the key is missing.
	 */
	private int status = -1;
	private int isFollow = -2;
	private boolean isIqiyi;
	public int getWidth() {
		return width;
	}

	private int width;

	private int height;
	/**
	 * Initialised here so the Parcel constructor's readTypedList has a list to append to, because
	 * field initialisers run before the constructor body.
	 */
	private ArrayList<Tags> tags = new ArrayList<>();
	private ArrayList<Comment> commentList = new ArrayList<>();
	private String fileId;


	private String locationDesc;
	private String latitude;
	private String longitude;
	private String vendor;
	public void setVendor(String vendor){
		this.vendor = vendor;
	}

	public void setLocationDesc(String locationDesc){
		this.locationDesc = locationDesc;
	}
	public void setLatitude(String latitude){
		this.latitude = latitude;
	}
	public void setLongitude(String longitude){
		this.longitude = longitude;
	}

	public CommunityModel() {

	}

	/**
	 * Reads in exactly the order writeToParcel writes. vendor, the location fields, isIqiyi,
	 * length, commentList and BaseModel's content, coverUrl and summary are not parcelled, so they
	 * keep their defaults here.
	 */
	public CommunityModel(Parcel in) {
		userId = in.readString();
		userName = in.readString();
		userIcon = in.readString();
		mediaId = in.readString();
		createdTime = in.readString();
		thumbnailUrl = in.readString();
		mediaUrl = in.readString();
		mediaType = in.readInt();
		mediaMemo = in.readString();
		likes = in.readInt();
		comments = in.readInt();
		liked = in.readInt();
		isFollow = in.readInt();
		in.readTypedList(tags,Tags.CREATOR);
		fileId = in.readString();
		status = in.readInt();
		width = in.readInt();
		height = in.readInt();
	}


	private int length;

	public void setCommentList(ArrayList<Comment> list){
		this.commentList = list;
	}

	public void setWidth(int width) {
		this.width = width;

	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setLength(int length){
		this.length = length;
	}
	public void setIqiyi(boolean iqiyi){
		isIqiyi = iqiyi;
	}

	public ArrayList<Tags> getTags() {
		return tags;
	}

	public void setTags(ArrayList<Tags> tags) {
		this.tags = tags;
	}

	public void setUserId(String userId){
		this.userId = userId;
	}
	public void setUserName(String userName){
		this.userName = userName;
	}
	public void setUserIcon(String userIcon){
		this.userIcon = userIcon;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(String createdTime){
		this.createdTime = createdTime;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaMemo() {
		return mediaMemo;
	}
	public void setMediaMemo(String mediaMemo){
		this.mediaMemo = mediaMemo;
	}

	public void setLikes(int likes){
		this.likes = likes;
	}
	public void setComments(int comments){
		this.comments = comments;
	}
	public void setLiked(int liked){
		this.liked = liked;
	}


	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFollow(int follow) {
		isFollow = follow;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(userIcon);
		dest.writeString(mediaId);
		dest.writeString(createdTime);
		dest.writeString(thumbnailUrl);
		dest.writeString(mediaUrl);
		dest.writeInt(mediaType);
		dest.writeString(mediaMemo);
		dest.writeInt(likes);
		dest.writeInt(comments);
		dest.writeInt(liked);
		dest.writeInt(isFollow);
		dest.writeTypedList(tags);
		dest.writeString(fileId);
		dest.writeInt(status);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	/**
	 * Android needs this static CREATOR to rebuild models from a parcel, and createFromParcel
	 * hands off to the Parcel constructor.
	 */
	public static final Parcelable.Creator<CommunityModel> CREATOR = new Parcelable.Creator<CommunityModel>() {
		@Override
		public CommunityModel createFromParcel(Parcel source) {
			return new CommunityModel(source);
		}

		@Override
		public CommunityModel[] newArray(int size) {
			return new CommunityModel[size];
		}
	};

	// Parses the "result.items" array of a feed response into models.
	public List<CommunityModel> parseList(String result) {
		// Does not read or change this instance. Each entry gets a fresh model, and a null or
		// empty input returns the empty list at once.
		List<CommunityModel> models = new ArrayList<>();
		if (result != null && result.length() > 0) {
			try{
				JSONObject json = new JSONObject(result);
				if (json != null) {
					// getJSONObject and getJSONArray throw when result or items is missing or of
					// the wrong type. The catch below then returns an empty list.
					JSONObject resultObj = json.getJSONObject("result");
					if (resultObj != null) {
						JSONArray array = resultObj.getJSONArray("items");
						if (array != null && array.length() > 0) {
							int length = array.length();
							for (int i = 0; i < length; i++) {
								JSONObject obj = array.getJSONObject(i);
								CommunityModel model = new CommunityModel();
								// The opt getters do not throw: a missing number becomes 0 and a
								// missing string becomes an empty string.
								model.setComments(obj.optInt("comments"));
								model.setCreatedTime(obj.optString("createdTime"));
								model.setFileId(obj.optString("fileId"));
								model.setHeight(obj.optInt("height"));
								model.setVendor(obj.optString("isv"));
								model.setLength(obj.optInt("length"));
								model.setLikes(obj.optInt("likes"));
								model.setMediaMemo(obj.optString("mediaMemo"));
								model.setMediaUrl(obj.optString("mediaUrl"));
								model.setMediaType(obj.optInt("mediaType"));
								model.setStatus(obj.optInt("status"));
								model.setMediaId(obj.optString("mediaId"));
								model.setThumbnailUrl(obj.optString("thumbnailUrl"));
								model.setUserName(obj.optString("userName"));
								model.setUserId(obj.optString("userId"));
								model.setUserIcon(obj.optString("userIcon"));
								model.setLocationDesc(obj.optString("locationDesc"));
								model.setLatitude(obj.optString("latitude"));
								model.setLongitude(obj.optString("longitude"));
								// Only an islike of 1 counts as liked, so 0, 2 or a missing key
								// all store 0. isIqiyi below follows the same rule and becomes
								// true only for 1.
								if(obj.optInt("islike") == 1)
									model.setLiked(1);
								else
									model.setLiked(0);
								model.setFollow(obj.optInt("isFollow"));
								model.setIqiyi((obj.optInt("isIqiyi")==1));
								model.setWidth(obj.optInt("width"));
								JSONArray tagsArray = obj.optJSONArray("tagList");
								ArrayList<Tags> list = new ArrayList<>() ;
								// When tagList is missing or empty, the model keeps the empty list
								// from the field initialiser; otherwise the parsed list replaces
								// it.
								if (tagsArray != null && tagsArray.length() > 0) {
									for (int j = 0; j < tagsArray.length(); j++) {
										// optJSONObject returns null for an entry that is not an
										// object, and the next line then throws, which ends the
										// whole parse in the catch.
										JSONObject tempObj = tagsArray.optJSONObject(j);
										Tags tags = new Tags();
										tags.setId(tempObj.optInt("id"));
										tags.setName(tempObj.optString("name"));
										list.add(tags);
									}
									model.setTags(list);
								}
								JSONArray commentArray = obj.optJSONArray("commentResList");
								ArrayList<Comment> commentList = new ArrayList<>() ;
								// Comments follow the same rule: the list is replaced only when
								// commentResList has at least one entry.
								if(commentArray != null && commentArray.length() > 0)
								{
									for(int j = 0;j < commentArray.length();j++){
										JSONObject tempComment = commentArray.optJSONObject(j);
										Comment comment = new Comment();
										comment.setAuthorName(tempComment.optString("authorName"));
										comment.setContent(tempComment.optString("content"));
										comment.setReplyTo(tempComment.optString("replyTo"));
										comment.setReplyToName(tempComment.optString("replyToName"));
										comment.setCommentId(tempComment.optString("commentId"));
										comment.setAuthorId(tempComment.optString("authorId"));
										commentList.add(comment);
									}
									model.setCommentList(commentList);
								}
								// A model is added only after all its fields are set, so an
								// exception keeps just the earlier entries that were fully parsed.
								// For example, if the third entry fails, two models are returned.
								models.add(model);
							}
						}
					}
				}
			}catch (Exception e){
				// The exception is logged at debug level and not rethrown, and the caller receives
				// whatever was parsed so far.
				AppLogger.logDebugWithTag("CommunityModel", e != null?e.toString():"e is null", new Object[0]);
			}
		}
		return models;
	}


}
