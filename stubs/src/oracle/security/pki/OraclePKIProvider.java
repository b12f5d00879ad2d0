/*
 * Stand-in for the outside library oracle.security.pki, which can't be had here: a security
 * provider that serves the "OracleX509" TrustManagerFactory and KeyManagerFactory by handing on
 * to the JDK's own PKIX and SunX509 factories.
 */
package oracle.security.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class OraclePKIProvider extends Provider
{
    public OraclePKIProvider()
    {
        // Only the two OracleX509 manager factories are registered. The real provider also serves
        // wallet key store types such as SSO, which KeyStore.getInstance can't find through this
        // stub.
        super("OraclePKI", "1.0", "OracleX509 key and trust managers");
        put("TrustManagerFactory.OracleX509", TrustFactory.class.getName());
        put("KeyManagerFactory.OracleX509", KeyFactory.class.getName());
    }

    /** OracleX509 trust managers: the JDK's PKIX ones. */
    public static final class TrustFactory extends TrustManagerFactorySpi
    {
        private final TrustManagerFactory jdk;

        public TrustFactory() throws NoSuchAlgorithmException
        {
            jdk = TrustManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException
        {
            jdk.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec)
            throws InvalidAlgorithmParameterException
        {
            jdk.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers()
        {
            return jdk.getTrustManagers();
        }
    }

    /** OracleX509 key managers: the JDK's SunX509 ones. */
    public static final class KeyFactory extends KeyManagerFactorySpi
    {
        private final KeyManagerFactory jdk;

        public KeyFactory() throws NoSuchAlgorithmException
        {
            jdk = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
        {
            jdk.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec)
            throws InvalidAlgorithmParameterException
        {
            jdk.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers()
        {
            return jdk.getKeyManagers();
        }
    }
}
