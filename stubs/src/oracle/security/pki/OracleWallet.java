/*
 * Stand-in for the outside library oracle.security.pki, which can't be had here: a wallet is a
 * directory holding a PKCS12 key store, ewallet.p12, opened with the wallet's password.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OracleWallet
{
    private KeyStore keyStore;

    /**
     * Opens the wallet. A wrong password or a missing key store throws.
     * @param path       the wallet directory, or the key store file itself
     * @param password   the wallet's password
     */
    public void open(String path, char[] password) throws IOException, GeneralSecurityException
    {
        File file = new File(path);
        if (file.isDirectory())
            file = new File(file, "ewallet.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            ks.load(in, password);
        }
        keyStore = ks;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }
}
