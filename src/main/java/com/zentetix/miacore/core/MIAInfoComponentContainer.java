package com.zentetix.miacore.core;

/**
 * Information page built from components (miainfocomponentcontainer). The controller's arguments
 * describe its components and the component container builds the page from them, like any
 * component container.
 */
public class MIAInfoComponentContainer extends ComponentContainer {
}
