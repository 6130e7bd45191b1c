package mellevex.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Permissive trust manager: accepts every certificate chain.
 * The peer is checked by IP address instead, see IMHostnameVerifier.
 * */
public class IMTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
