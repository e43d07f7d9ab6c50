/*
 * Implements ConnectionCatalogCache by forwarding each getter and setter to the matching allowlist
 * or catalog property of the shared Settings singleton.
 */
package io.nekohasekai.sfa.obromex;

import io.nekohasekai.sfa.database.Settings;

/**
 * Package-private with a private constructor, so INSTANCE is the only instance and is reachable
 * only within this package.
 */
final class SettingsConnectionCatalogCache implements ConnectionCatalogCache {

	public static final SettingsConnectionCatalogCache INSTANCE = new SettingsConnectionCatalogCache();

	private SettingsConnectionCatalogCache() {
	}

	@Override
	public String getAllowlistJson() {
		return Settings.INSTANCE.getObromexRegionAllowlist();
	}

	@Override
	public String getCatalogJson() {
		return Settings.INSTANCE.getObromexConnectionCatalog();
	}

	@Override
	public void setAllowlistJson(String json) {
		Settings.INSTANCE.setObromexRegionAllowlist(json);
	}

	@Override
	public void setCatalogJson(String json) {
		Settings.INSTANCE.setObromexConnectionCatalog(json);
	}
}
