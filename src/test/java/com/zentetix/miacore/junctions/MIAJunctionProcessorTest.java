/*
 * Links fake components through MIAJunctionProcessor using JSON rows that name a sender uid,
 * signal id, receiver uid and receptor id, then fires the sender's signal and sees which node's
 * receptor got the value. Firing walks whatever receptors the processor attached to the signal, so
 * received shows exactly which links exist. The cases covered are matching that ignores case, a
 * duplicated link, unlinking, and rows that name nothing that exists.
 */
package com.zentetix.miacore.junctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zentetix.miacore.components.listeners.ComponentListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** A junction of the container description carries a fired value to its linked receptor only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MIAJunctionProcessorTest {

	/** A component with one signal and one receptor, firing as components do. */
	static class Node implements ComponentListener, Junctionable {
		final String uid;
		final Signal.Runtime signal = new Signal.Runtime("s_out", "out");
		final Receptor.Runtime receptor;
		/**
		 * Stays null until this node's receptor is called; the tests read it to see which node was
		 * reached.
		 */
		Object received;

		Node(String uid) {
			this.uid = uid;
			// Junction rows name this receptor by its id r_in; calling it records the value.
			receptor = new Receptor.Runtime("r_in", "onIn", uid, value -> received = value);
		}

		/**
		 * Calls each receptor attached to the named signal in list order; an unknown name does
		 * nothing.
		 */
		public void fireSignal(String name, Object value) {
			Signal.Runtime fired = getSignalExplByName(name);
			if (fired != null)
				for (Receptor.Runtime r : fired.getReceptorsRuntime())
					r.getImpl().call(value);
		}
		/**
		 * Lookups ignore case, so the rows' S_OUT finds signal s_out; receptors are found only by
		 * id, never by name.
		 */
		public Signal.Runtime getSignalExplById(String id) { return signal.getId().equalsIgnoreCase(id) ? signal : null; }
		public Signal.Runtime getSignalExplByName(String name) { return signal.getName().equalsIgnoreCase(name) ? signal : null; }
		public Receptor.Runtime getReceptorExplById(String id) { return receptor.getId().equalsIgnoreCase(id) ? receptor : null; }
		public Receptor.Runtime getReceptorExplByName(String name) { return null; }
		public void makeJunctionable(Object o) { }
		public void makeJunctionableAtRuntime(Object o) { }
		public boolean shouldDisableJunctions() { return false; }
		public String onNameRequested() { return "node"; }
		public String onUidRequested() { return uid; }
		public String onParentUidRequested() { return ""; }
		public String onTargetUidRequested() { return ""; }
		public void onFetchChildComponents() { }
		public void onSetParentComponentUID(String parentUid) { }
		public Object onMessageReceived(String receiverUid, String receiverName, Object data) { return null; }
	}

	private static JSONArray junction(String sender, String receiver) throws Exception {
		return new JSONArray().put(new JSONObject().put("sender", sender).put("signal", "S_OUT")
				.put("receiver", receiver).put("receptor", "r_in"));
	}

	@Test
	public void firedValueReachesLinkedReceptorOnlyUntilUnlinked() throws Exception {
		Node sender = new Node("sender"), receiver = new Node("receiver"), other = new Node("other");
		ArrayList<Node> components = new ArrayList<>(Arrays.asList(sender, receiver, other));
		MIAJunctionProcessor processor = new MIAJunctionProcessor();

		// The two rows differ only in the case of their uids, yet one receptor is expected on the
		// signal below, so the processor must count them as the same link.
		processor.linkJunctions(junction("Sender", "RECEIVER"), components);
		processor.linkJunctions(junction("sender", "receiver"), components);
		sender.fireSignal("out", "hello");
		assertEquals("hello", receiver.received);
		assertNull(other.received);
		assertNull(sender.received);
		assertEquals(1, sender.signal.getReceptorsRuntime().size());

		// After unlinking, the second fire reaches nobody and received keeps the first value.
		processor.unlinkJunctions(junction("sender", "receiver"), components);
		sender.fireSignal("out", "again");
		assertEquals("hello", receiver.received);
	}

	@Test
	public void junctionNamingUnknownPartsLinksNothing() throws Exception {
		Node sender = new Node("sender"), receiver = new Node("receiver");
		ArrayList<Node> components = new ArrayList<>(Arrays.asList(sender, receiver));
		MIAJunctionProcessor processor = new MIAJunctionProcessor();

		// An unknown receiver, a row without signal and receptor keys, and a null array must each
		// link nothing without throwing.
		processor.linkJunctions(junction("sender", "missing"), components);
		processor.linkJunctions(new JSONArray().put(new JSONObject().put("sender", "sender").put("receiver", "receiver")), components);
		processor.linkJunctions(null, components);
		sender.fireSignal("out", "hello");
		assertNull(receiver.received);
	}
}
