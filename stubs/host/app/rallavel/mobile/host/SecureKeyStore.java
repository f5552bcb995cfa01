/*
 * Stand-in for the device's AndroidKeyStore (secure hardware), which Robolectric's host lacks: a
 * software java.security.Provider named "AndroidKeyStore" with a KeyStore (aliases, entries, a
 * certificate holding the public key, deleteEntry), an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec, and an EC KeyFactory whose KeyInfo reports what the spec asked for, as held
 * in secure hardware. Keys are made by the platform's software EC provider.
 */
package app.rallavel.mobile.host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SecureKeyStore extends Provider {
    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public SecureKeyStore() {
        super("AndroidKeyStore", "1.0", "Software stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Added last, so plain "EC" stays with the platform's providers. */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new SecureKeyStore());
    }

    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        ENTRIES.clear();
    }

    private static final class Entry {
        final KeyPair pair;
        final KeyGenParameterSpec spec;
        final Certificate certificate;

        Entry(KeyPair pair, KeyGenParameterSpec spec) {
            this.pair = pair;
            this.spec = spec;
            // The certificate only wraps the key: getEncoded returns the public key's own encoding
            // and verify throws, where the device keystore holds a self-signed X.509 certificate
            // for each generated key.
            this.certificate = new Certificate("X.509") {
                @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
                @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return "Certificate for " + spec.getKeystoreAlias(); }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Entry entry = ENTRIES.get(alias); return entry == null ? null : entry.pair.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate certificate = engineGetCertificate(alias); return certificate == null ? null : new Certificate[] { certificate }; }
        @Override public Certificate engineGetCertificate(String alias) { Entry entry = ENTRIES.get(alias); return entry == null ? null : entry.certificate; }
        /**
         * The creation date is always null here; the device keystore reports when the entry was
         * made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Imports are refused here, though the device keystore accepts imported private keys with
         * their chain and trusted certificate entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { synchronized (ENTRIES) { return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet())); } }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Looking up an alias by certificate always gives null here, unlike the device keystore,
         * which finds the matching entry.
         */
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator platform = KeyPairGenerator.getInstance("EC", "BC");
                platform.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = platform.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair, spec));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            if (type != KeyInfo.class) throw new InvalidKeySpecException("only KeyInfo");
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> item : ENTRIES.entrySet()) {
                    KeyGenParameterSpec spec = item.getValue().spec;
                    if (item.getValue().pair.getPrivate() != key) continue;
                    // The key size is always 256 and the security level always trusted
                    // environment, whatever curve the spec chose; the device keystore reports the
                    // key's actual size and where it is held.
                    return type.cast(new KeyInfo(item.getKey(), true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                        spec.getPurposes(), new String[0], new String[0], spec.getDigests(), new String[0],
                        spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                        spec.getUserAuthenticationType(), true, false, false, false, spec.isInvalidatedByBiometricEnrollment(),
                        false, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT));
                }
            }
            throw new InvalidKeySpecException("not a key of this store");
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException { throw new InvalidKeySpecException("unsupported"); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException { throw new InvalidKeySpecException("unsupported"); }
        @Override protected Key engineTranslateKey(Key key) { return key; }
    }
}
