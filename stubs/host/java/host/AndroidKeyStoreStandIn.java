/*
 * Stand-in for the device's keystore: the "AndroidKeyStore" JCA provider of a phone, which the
 * Robolectric host lacks. It keeps AES keys in memory under their aliases (KeyStore
 * "AndroidKeyStore") and makes them from a KeyGenParameterSpec (KeyGenerator "AES"). The
 * "AES/CBC/PKCS7Padding" cipher that uses them comes from the security provider Robolectric
 * installs (Conscrypt, or BouncyCastle with Conscrypt off). The host side (tests, the start
 * program) calls install() first.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {

	public static final String NAME = "AndroidKeyStore";

	/** The device's keys, by alias; they outlive KeyStore instances as on a phone. */
	private static final Map<String, Key> keys = new ConcurrentHashMap<>();
	private static final Map<String, Date> created = new ConcurrentHashMap<>();

	public AndroidKeyStoreStandIn() {
		super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
	}

	/**
	 * Adds the provider once. A provider left by another Robolectric sandbox (another class
	 * loader, so other android classes) is replaced.
	 */
	public static synchronized void install() {
		Provider installed = Security.getProvider(NAME);
		if (installed instanceof AndroidKeyStoreStandIn)
			return;
		if (installed != null)
			Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	public static final class Store extends KeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			if (stream != null)
				throw new IllegalArgumentException("InputStream not supported");
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
			created.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(keys.keySet());
		}

		@Override
		public int engineSize() {
			return keys.size();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return created.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			keys.put(alias, key);
			created.put(alias, new Date());
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Operation not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Operation not supported");
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
		}
	}

	public static final class AesKeyGenerator extends KeyGeneratorSpi {

		private KeyGenParameterSpec spec;
		private SecureRandom random;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec))
				throw new InvalidAlgorithmParameterException("Unsupported params class: " + params
						+ ". Supported: " + KeyGenParameterSpec.class.getName());
			// Only the alias and key size of the spec are used; its purposes, block modes,
			// paddings and user-authentication settings are not enforced, whereas on a device the
			// key refuses any use its KeyGenParameterSpec did not allow.
			this.spec = (KeyGenParameterSpec) params;
			this.random = random;
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (spec == null)
				throw new IllegalStateException("Not initialized");
			try {
				KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
				int size = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
				jdk.init(size, random);
				SecretKey key = jdk.generateKey();
				// The key is a plain SunJCE AES key held only in this JVM's memory, so getEncoded
				// gives its bytes and it is gone when the process ends, unlike a key of a device's
				// AndroidKeyStore, which outlives the process and does not reveal its material.
				keys.put(spec.getKeystoreAlias(), key);
				created.put(spec.getKeystoreAlias(), new Date());
				return key;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
