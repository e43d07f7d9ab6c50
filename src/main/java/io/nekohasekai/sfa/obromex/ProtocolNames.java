/*
 * Maps a protocol type string to its display name, matching the input regardless of case.
 */
package io.nekohasekai.sfa.obromex;

import java.util.Locale;

public final class ProtocolNames {

	public static final ProtocolNames INSTANCE = new ProtocolNames();

	private ProtocolNames() {
	}

	/**
	 * protocolType must not be null, since toLowerCase is called on it directly.
	 */
	public static String displayName(String protocolType) {
		// Locale.ROOT keeps matching independent of the device locale; under a Turkish locale
		// "TUIC" would lowercase to a dotless i and miss the "tuic" case.
		switch (protocolType.toLowerCase(Locale.ROOT)) {
			case "vless":
				return "VLESS";
			case "vmess":
				return "VMess";
			case "trojan":
				return "Trojan";
			case "hysteria2":
				return "Hysteria2";
			case "hysteria":
				return "Hysteria";
			case "tuic":
				return "TUIC";
			case "shadowsocks":
				return "Shadowsocks";
			case "wireguard":
				return "WireGuard";
			case "awg":
				return "AmneziaWG";
			default:
				// Unknown types are shown upper-cased, so "socks" becomes "SOCKS".
				return protocolType.toUpperCase(Locale.ROOT);
		}
	}
}
