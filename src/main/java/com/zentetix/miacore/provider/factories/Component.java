package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Provider;

/**
 * Creates the components a container description names. Names match exactly.
 */
public class Component {
	private final Provider provider;

	public Component(Provider provider) {
		this.provider = provider;
	}

	/**
	 * The class registered under the name, or null for an unknown name.
	 */
	public Class<?> getComponentClass(String name) {
		Object value = provider.get(name);
		return value instanceof Class ? (Class<?>) value : null;
	}

	/**
	 * A new instance of the component registered under the name, or null when the name is unknown
	 * or the class cannot be instantiated.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getComponent(String name) {
		Class<?> componentClass = getComponentClass(name);
		if (componentClass == null)
			return null;
		try {
			return (T) componentClass.newInstance();
		} catch (Exception ex) {
			Logger.onChannel(Channel.DEBUG, "# cannot create component " + name + ": " + ex);
			return null;
		}
	}
}
