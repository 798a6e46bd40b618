/*
 * Holds one token's domain, token, identity, secret and expiry, with two text forms: toString for
 * a detailed line and readable for a compact space-separated one.
 */
package org.rallavan.tools.dynamoreader;

import java.util.Date;

public class ShowToken {
	private final String domain;
	public final String token;
	private final String identity;
	private final String secret;
	private final Date validUntil;

	public ShowToken(String domain, String token, String identity, String secret, Date validUntil) {
		this.domain = domain;
		this.token = token;
		this.identity = identity;
		this.secret = secret;
		this.validUntil = validUntil;
	}

	@Override
	public String toString() {
		return token + "/" + secret + " => " + identity + " [until " + validUntil + "]";
	}

	public String readable() {
        // For example, token t, domain d and secret s give "t.d s " followed by the Date text.
        return token + "." + domain + " " + secret + " " + validUntil;
	}

}
