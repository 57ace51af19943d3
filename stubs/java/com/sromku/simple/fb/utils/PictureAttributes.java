// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// the size and shape asked for the profile picture.
package com.sromku.simple.fb.utils;

public class PictureAttributes {

	public enum PictureType {
		SQUARE
	}

	private int width;
	private int height;
	private PictureType type;

	PictureAttributes() {
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setType(PictureType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "picture(" + width + "x" + height + (type != null ? ", " + type.name().toLowerCase() : "") + ")";
	}
}
