package com.zentetix.miacore.core;

import android.view.View;

/** A list whose rows are grouped under section headers. */
public interface ISectionedList {

	int getHeaderRowLayout();

	View getSectionHeaderView(String section);
}
