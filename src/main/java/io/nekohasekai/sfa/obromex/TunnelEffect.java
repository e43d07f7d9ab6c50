/*
 * Defines five tunnel effects, Render, Start, Stop, Reseed and ArmWatchdog, as stateless
 * singletons. Each nested class has a private constructor and a single INSTANCE. equals accepts
 * any object of the same class, hashCode returns a fixed constant and toString returns the
 * effect's name, so effects compare and print like value objects.
 */
package io.nekohasekai.sfa.obromex;

public interface TunnelEffect {

	/**
	 * Start, Stop, Reseed and ArmWatchdog below repeat this same singleton pattern.
	 */
	final class Render implements TunnelEffect {
		public static final Render INSTANCE = new Render();

		private Render() {
		}

		/**
		 * A type check rather than identity alone still treats any Render as equal, keeping equals
		 * consistent with the constant hashCode.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof Render;
		}

		@Override
		public int hashCode() {
			// A fixed hash is valid because every Render is equal to every other.
			return -1450246558;
		}

		@Override
		public String toString() {
			return "Render";
		}
	}

	final class Start implements TunnelEffect {
		public static final Start INSTANCE = new Start();

		private Start() {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof Start;
		}

		@Override
		public int hashCode() {
			return -1430897130;
		}

		@Override
		public String toString() {
			return "Start";
		}
	}

	final class Stop implements TunnelEffect {
		public static final Stop INSTANCE = new Stop();

		private Stop() {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof Stop;
		}

		@Override
		public int hashCode() {
			return 1754957774;
		}

		@Override
		public String toString() {
			return "Stop";
		}
	}

	final class Reseed implements TunnelEffect {
		public static final Reseed INSTANCE = new Reseed();

		private Reseed() {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof Reseed;
		}

		@Override
		public int hashCode() {
			return -1450096656;
		}

		@Override
		public String toString() {
			return "Reseed";
		}
	}

	/**
	 * Same pattern as the other effects, with its own name and constant hash.
	 */
	final class ArmWatchdog implements TunnelEffect {
		public static final ArmWatchdog INSTANCE = new ArmWatchdog();

		private ArmWatchdog() {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof ArmWatchdog;
		}

		@Override
		public int hashCode() {
			return 346455869;
		}

		@Override
		public String toString() {
			return "ArmWatchdog";
		}
	}
}
