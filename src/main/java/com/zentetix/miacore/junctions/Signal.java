package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * A signal a component can fire: value()[0] is the id junctions name it by, value()[1] the name
 * the component fires it with.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Signal {
	String[] value();

	/**
	 * A signal of a live component, with the receptors the junctions linked to it.
	 */
	class Runtime {
		private final String id;
		private final String name;
		private final ArrayList<Receptor.Runtime> receptorsRuntime = new ArrayList<>();

		public Runtime(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public ArrayList<Receptor.Runtime> getReceptorsRuntime() {
			return receptorsRuntime;
		}
	}
}
