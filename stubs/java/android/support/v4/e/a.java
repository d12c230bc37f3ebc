// Stand-in for the support library's font request (obfuscated): holds the provider authority,
// package, query and certificates of a downloadable font.
package android.support.v4.e;

import java.util.List;

public final class a {

	private final String providerAuthority;
	private final String providerPackage;
	private final String query;
	private final List<List<byte[]>> certificates;

	public a(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
		this.providerAuthority = providerAuthority;
		this.providerPackage = providerPackage;
		this.query = query;
		this.certificates = certificates;
	}

	public String getProviderAuthority() {
		return providerAuthority;
	}

	public String getProviderPackage() {
		return providerPackage;
	}

	public String getQuery() {
		return query;
	}

	public List<List<byte[]>> getCertificates() {
		return certificates;
	}
}
