// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves:
// makes the attribute sets that go with a profile field.
package com.sromku.simple.fb.utils;

public class Attributes {

	public static PictureAttributes createPictureAttributes() {
		return new PictureAttributes();
	}
}
