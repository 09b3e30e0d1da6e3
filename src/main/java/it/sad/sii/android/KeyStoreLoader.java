package it.sad.sii.android;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Utility to load a BouncyCastle KeyStore from a stream, closing the stream afterwards.
 */
public final class KeyStoreLoader 
{
	/**
	 * The stream is always closed. A close failure is only printed, so it never hides the load
	 * exception.
	 */
	public static KeyStore loadKeyStore(final InputStream inputStream) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// The key store is in BKS, "BouncyCastle KeyStore", format.
		KeyStore keyStore = KeyStore.getInstance("BKS");
		try
		{
			keyStore.load(inputStream, "password".toCharArray());
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return keyStore;
	}
}
