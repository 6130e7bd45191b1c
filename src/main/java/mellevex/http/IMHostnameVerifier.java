package mellevex.http;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** check whether a connection's peer host is correct. This does nothing more but check
 * if the resolved list of targeted IPs shares an address with the (also resolved) host
 * the server's certificate names (its CN)
 * */
public class IMHostnameVerifier implements HostnameVerifier {
	
	public boolean verify(String hostname, SSLSession session)
	{
		// just check if the address we connect to is EXACTLY the one we get certificated as
		boolean found=false;

		try {
			// the host the server is certificated as: the CN of its certificate
			String subject=((X509Certificate)session.getPeerCertificates()[0]).getSubjectX500Principal().getName();
			Matcher cn=Pattern.compile("(?:^|,)CN=([^,]+)").matcher(subject);
			if (!cn.find())
				return false;
			String peerHost=cn.group(1);
			int srcPos=hostname.indexOf(':');
			int enemyPos=peerHost.indexOf(':');
			String newHostname= ( srcPos==-1 ? hostname : hostname.substring(0,srcPos) );
			String newPeerHost= ( enemyPos==-1 ? peerHost : peerHost.substring(0,enemyPos) );

			InetAddress[] addresses=InetAddress.getAllByName(newHostname);
			InetAddress[] enemies=InetAddress.getAllByName(newPeerHost);
			for (int aa=0;aa<addresses.length;aa++)
				for (int bb=0;bb<enemies.length;bb++)
					if (addresses[aa].equals(enemies[bb]))
					{
						found=true;
						break;
					}


		} catch (Throwable t) { }

		return found;

	}
}
