package mellevex.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trust manager for the connections to other devices: a certificate chain is accepted when the
 * JVM's trust store (javax.net.ssl.trustStore, else the JDK's cacerts) vouches for it.
 * The peer's host is then checked by IMHostnameVerifier.
 * */
public class IMTrustManager implements X509TrustManager {

	private final X509TrustManager m_default;

	public IMTrustManager()
	{
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			m_default = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		m_default.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		m_default.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return m_default.getAcceptedIssuers();
	}
}
