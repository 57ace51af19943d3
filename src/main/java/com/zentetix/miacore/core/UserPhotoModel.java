package com.zentetix.miacore.core;

import com.google.gson.annotations.SerializedName;

/**
 * A photo of a gallery: the image URL and, for photos users uploaded (the "ugc_images" JSON of a
 * detail), who uploaded it.
 */
public class UserPhotoModel {

	@SerializedName(value = "username", alternate = { "user_name" })
	private String username;
	@SerializedName(value = "image", alternate = { "url" })
	private String image;
	@SerializedName(value = "userpicture", alternate = { "user_picture" })
	private String userpicture;

	public UserPhotoModel() {
	}

	public UserPhotoModel(String username, String image, String userpicture) {
		this.username = username;
		this.image = image;
		this.userpicture = userpicture;
	}

	public String getUserName() {
		return username;
	}

	public String getImage() {
		return image;
	}

	public String getUserPicture() {
		return userpicture;
	}
}
