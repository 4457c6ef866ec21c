// Stand-in: a listening address, given as "host:port", and the thread counts of its event loops.
package com.e1c.g5rt.server.config;

import java.net.InetSocketAddress;

public abstract class Endpoint {

	private InetSocketAddress address;
	private Threads threads = new Threads();

	public InetSocketAddress getAddress() {
		return address;
	}

	public Threads getThreads() {
		return threads;
	}

	public static class Threads {

		private int acceptorThreadCount = 1;
		private int selectorThreadCount = 2;

		public int getAcceptorThreadCount() {
			return acceptorThreadCount;
		}

		public int getSelectorThreadCount() {
			return selectorThreadCount;
		}
	}
}
