package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A receptor of a component: value()[0] is the id junctions name it by, value()[1] the method
 * (taking one Object) that receives the signal's value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Receptor {
	String[] value();

	/**
	 * A receptor of a live component: its id, name, the uid of the component that owns it, and
	 * the code that receives a value.
	 */
	class Runtime {
		private final String id;
		private final String name;
		private final String uid;
		private final Impl impl;

		public Runtime(String id, String name, String uid, Impl impl) {
			this.id = id;
			this.name = name;
			this.uid = uid;
			this.impl = impl;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getUid() {
			return uid;
		}

		public Impl getImpl() {
			return impl;
		}

		public interface Impl {
			void call(Object value);
		}
	}
}
