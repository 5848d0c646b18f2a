/*
 * Stand-in for the device's secure-hardware key store, which Robolectric lacks: a java.security
 * provider named "AndroidKeyStore" with a KeyStore, an EC KeyPairGenerator taking a
 * KeyGenParameterSpec and an EC KeyFactory answering KeyInfo. Keys are software EC P-256 keys held
 * in memory that report themselves inside secure hardware with user authentication enforced there;
 * each has a certificate chain of a leaf and an issuer made with bcpkix, the leaf carrying the
 * attestation challenge. Its Application, named in robolectric.properties, installs a fresh provider
 * before the app's code runs, as the platform does.
 */
package com.ralnolin.flowline.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    private static final ASN1ObjectIdentifier KEY_DESCRIPTION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private KeyPair issuer;
    private X509Certificate issuerCertificate;

    private record Entry(PrivateKey key, Certificate[] chain, KeyGenParameterSpec spec, Date created) {}

    /** The app's Application under Robolectric: replaces any earlier provider with a fresh one. */
    public static class Application extends android.app.Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the secure-hardware key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Keys.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Keys();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
        putService(new Service(this, "KeyFactory", "EC", Factory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Factory();
            }
        });
    }

    private synchronized Certificate[] certify(PublicKey key, String alias, byte[] challenge) throws Exception {
        if (issuer == null) {
            issuer = ecKeyPair();
            issuerCertificate = certificate("CN=Stand-in Attestation CA", issuer.getPublic(), null);
        }
        X509Certificate leaf = certificate("CN=" + alias, key, challenge);
        return new Certificate[] {leaf, issuerCertificate};
    }

    private X509Certificate certificate(String subject, PublicKey key, byte[] challenge) throws Exception {
        X500Name issuerName = new X500Name("CN=Stand-in Attestation CA");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name(subject), key);
        // The platform store fills this extension with a full ASN.1 key description; here it holds
        // only the raw challenge as an octet string. The leaf is issued by this stub's own CA even
        // without a challenge, where the platform gives a self-signed certificate.
        if (challenge != null) builder.addExtension(KEY_DESCRIPTION, false, new DEROctetString(challenge));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuer.getPrivate())));
    }

    private static KeyPair ecKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private final class Keys extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore takes no stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain().clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain()[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().chain()[0].equals(certificate)) return entry.getKey();
            }
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // The platform store imports keys given here; this stub refuses every import.
            throw new KeyStoreException("keys are made by the KeyPairGenerator only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the KeyPairGenerator only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            // The platform store keeps trusted-certificate entries; this stub refuses them.
            throw new KeyStoreException("certificates come with generated keys only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec parameters, SecureRandom random) {
            if (!(parameters instanceof KeyGenParameterSpec)) throw new IllegalArgumentException("not a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) parameters;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Always a P-256 key, whatever key size or curve the spec names, unlike the
                // platform generator, which follows the spec.
                KeyPair keys = ecKeyPair();
                Certificate[] chain = certify(keys.getPublic(), spec.getKeystoreAlias(), spec.getAttestationChallenge());
                entries.put(spec.getKeystoreAlias(), new Entry(keys.getPrivate(), chain, spec, new Date()));
                return keys;
            } catch (Exception exception) {
                throw new ProviderException(exception);
            }
        }
    }

    private final class Factory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            for (Map.Entry<String, Entry> stored : entries.entrySet()) {
                KeyGenParameterSpec spec = stored.getValue().spec();
                if (stored.getValue().key() == key && type == KeyInfo.class) {
                    // Always reports a 256-bit key inside secure hardware at the
                    // trusted-environment level, whatever the device or spec, where the platform
                    // reports the key's real properties.
                    return (T) new KeyInfo(stored.getKey(), true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                            spec.getPurposes(), new String[0], new String[0], spec.getDigests(), new String[0],
                            spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                            spec.getUserAuthenticationType(), spec.isUserAuthenticationRequired(), false, false, false,
                            spec.isInvalidatedByBiometricEnrollment(), false, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1);
                }
            }
            throw new InvalidKeySpecException("not a key of this store, or not KeyInfo");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the KeyPairGenerator only");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the KeyPairGenerator only");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws java.security.InvalidKeyException {
            throw new java.security.InvalidKeyException("keys are made by the KeyPairGenerator only");
        }
    }
}
