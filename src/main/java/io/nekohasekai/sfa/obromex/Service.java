/*
 * Enumerates the checked services, each paired with a display label and an HTTPS canary URL.
 */
package io.nekohasekai.sfa.obromex;

public enum Service {
	/**
	 * Declaration order fixes the order values() returns, and so the chip order when
	 * ServiceCheckView renders values() directly.
	 */
	YouTube("YouTube", "https://www.youtube.com/generate_204"),
	Meta("Meta", "https://www.instagram.com/favicon.ico"),
	Netflix("Netflix", "https://www.netflix.com/robots.txt"),
	Spotify("Spotify", "https://www.spotify.com/robots.txt");

	private final String label;
	private final String canaryUrl;

	Service(String label, String canaryUrl) {
		this.label = label;
		this.canaryUrl = canaryUrl;
	}

	public final String getCanaryUrl() {
		return canaryUrl;
	}

	public final String getLabel() {
		return label;
	}
}
