package com.zentetix.miacore.core;

/** A custom widget that builds its children and styles itself in init(). */
public interface IWidget {

	void init();
}
