/*
 * Builds one OkHttpClient for mutual TLS, with 60-second connect, read and write timeouts. It
 * checks server certificates against the bundled truststore.bks asset and presents the client key
 * from keystore.bks. init then wraps that client in a Retrofit BackendInterface rooted at the
 * stored server address plus "/api/", and getBackendInterface hands it out. Calling init again
 * rebuilds the interface for a changed address while reusing the same client. Any key-store or TLS
 * setup failure in the constructor is rethrown as a RuntimeException.
 */
package com.jalnezo.android.comm;

import android.content.Context;
import android.widget.Toast;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.ProductFlavor;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BackendClient {
	
	private final OkHttpClient httpClient;
	private BackendInterface backendInterface;
	private final Context context;
	
	public BackendClient(Context context) {
		
		try {
			// Assigned first because loadKeyStore reads the assets through this field.
			this.context = context;
			
			SSLContext sslContext = SSLContext.getInstance("SSL");
			
			// Server certificates are checked against the bundled truststore
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(loadKeyStore("truststore.bks"));
			X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(loadKeyStore("keystore.bks"), "KEYSTORE_PASSWORD".toCharArray());
			
			sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, new SecureRandom());
			
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60,TimeUnit.SECONDS)
					.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
			
			// Free builds keep OkHttp's default hostname verifier, while all others use the strict
			// one.
			if(!ProductFlavor.isFree()) {
				builder.hostnameVerifier(new StrictHostnameVerifier());
			}
			
			httpClient = builder.build();
			
			// Must follow build(), since the Retrofit instance takes httpClient.
			init();
			
		} catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException | KeyManagementException | UnrecoverableKeyException e) {
			throw new RuntimeException(e);
		}
	}
	
	private KeyStore loadKeyStore(String file) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		try (InputStream is = context.getAssets().open(file)) {
			KeyStore keyStore = KeyStore.getInstance("BKS");
			// A null password loads the store without checking its integrity.
			keyStore.load(is, null);
			is.close();
			return keyStore;
		}
	}
	
	public void init() {
		
		try {
			// Retrofit rejects a base URL that does not end in "/". The "/api/" suffix keeps
			// relative paths like "image" resolving to address/api/image.
			backendInterface = new Retrofit.Builder()
					.baseUrl(JalneZoApplication.getPreferences().getServerAddress() + "/api/")
					.addConverterFactory(ScalarsConverterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.client(httpClient)
					.build()
					.create(BackendInterface.class);
		} catch(IllegalArgumentException e) {
			// On a bad address backendInterface keeps its previous value, which is null on the
			// first call.
			Toast.makeText(context, "Invalid URL", Toast.LENGTH_LONG).show();
		}
		
	}
	
	public BackendInterface getBackendInterface() {
		return backendInterface;
	}
}
