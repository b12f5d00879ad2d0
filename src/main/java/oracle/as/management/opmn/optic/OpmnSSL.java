/*
 * Opens a TLS client socket whose own keys and trusted certificates both come from one wallet
 * keystore. The PKI provider is registered first, then the wallet's KeyStore feeds a key manager
 * and a trust manager that set up an SSL context, and its socket factory connects to the given
 * address.
 */
package oracle.as.management.opmn.optic;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oracle.security.pki.OraclePKIProvider;
import oracle.security.pki.OracleWallet;

public class OpmnSSL {

    public static synchronized Socket getSecureSocket(String walletPath, String walletPassword, InetSocketAddress sockAddr) throws OpticBadConnectException {
        
        // Position 1 gives this provider top preference so the "OracleX509" factories below
        // resolve; if it is already installed, this call adds nothing.
        Security.insertProviderAt(new OraclePKIProvider(), 1);
        
        try {
            //this should return the OracleX509 TrustManager and KeyManager
            final String keyManagerAlgorithm = "OracleX509";
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(keyManagerAlgorithm);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
            SSLContext ctx = SSLContext.getInstance("SSL");
    
            char[] walletPass = null;
            // A null password stays a null array for both the wallet open and the key manager.
            if (walletPassword != null)
                walletPass = walletPassword.toCharArray();
            
            OracleWallet owallet = new OracleWallet();
            owallet.open(walletPath, walletPass);
            KeyStore ks = owallet.getKeyStore();
            kmf.init(ks, walletPass);
            tmf.init(ks);
    
            // A null SecureRandom selects the default source.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLSocketFactory factory = ctx.getSocketFactory();
    
            return factory.createSocket(sockAddr.getHostName(), sockAddr.getPort());
        } catch (Exception e) {
            // Every failure, including wallet open errors, becomes this exception with the cause
            // kept.
            throw new OpticBadConnectException("Could not get secure socket for host " + sockAddr.getHostName() + 
                                               " and port "+sockAddr.getPort(), e);
        }
    }
    
}
