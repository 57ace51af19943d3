package com.zentetix.miacore.core;

/**
 * Categories screen built from components (miacategoriesccviewcontroller). The controller's
 * arguments describe its components (data source, category list...) and the component container
 * builds the page from them, like any component container.
 */
public class MIACategoriesCCViewController extends ComponentContainer {
}
