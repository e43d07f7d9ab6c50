/*
 * Abstracts storage of two JSON strings, a region allowlist and a connection catalog, behind
 * getters and setters.
 */
package io.nekohasekai.sfa.obromex;

public interface ConnectionCatalogCache {

	String getAllowlistJson();

	String getCatalogJson();

	void setAllowlistJson(String json);

	void setCatalogJson(String json);
}
