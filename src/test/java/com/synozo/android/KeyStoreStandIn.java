/*
 * Registers a JCA provider named "AndroidKeyStore" that serves both a KeyStore and an AES
 * KeyGenerator, and both read and write one static map from alias to key. The generator must first
 * be initialised with a KeyGenParameterSpec, because engineGenerateKey files the new key under
 * that spec's alias. The store then reads, lists, replaces and deletes entries in the same map. No
 * certificates are kept, and load and store do nothing, so the map is the only state.
 */
package com.synozo.android;

import android.security.keystore.KeyGenParameterSpec;

import java.security.Key;
import java.security.KeyStore;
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
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" (a system service that Robolectric lacks): the AES keys that
 * KeyGenerator makes for a KeyGenParameterSpec are kept in memory under its alias, and the key store hands them back
 * (RenvetoManager.makeNewKeystoreEntry / getPassword). Part of the host: install() before the app registers a device.
 */
public final class KeyStoreStandIn extends Provider {

    /**
     * Static, so every Generator and Store instance shares it, and keys survive a later install().
     * ConcurrentHashMap rejects null keys, so putting or getting with a null alias throws
     * NullPointerException.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
        // JCA creates the classes named in these entries by reflection, which is why Generator and
        // Store are public static classes with no-argument constructors.
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs the stand-in (again, for this test's class loader). */
    public static void install() {
        // Security.addProvider does nothing and returns -1 while a provider with the same name is
        // installed, so the old one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        /**
         * Leaves the alias as it was. A generator set up only this way, or by key size, stores its
         * key under null, and that put throws.
         */
        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Any spec that is not a KeyGenParameterSpec makes this cast throw ClassCastException.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // 32 bytes gives a 256-bit key, whatever size was passed to engineInit(int,
            // SecureRandom). The SecureRandom handed to init is not used.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            SecretKey secret = new SecretKeySpec(key, "AES");
            // This put is what lets KeyStore.getKey(alias) return the same key later. Generating
            // again under the same alias replaces the earlier key.
            KEYS.put(alias, secret);
            return secret;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = KEYS.get(alias);
            // Treats every stored key as a SecretKey and returns null for an unknown alias.
            return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password and chain are ignored, and an existing alias is overwritten.
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every alias present is reported as a key entry, never as a certificate entry.
            return KEYS.containsKey(alias);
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
        public void engineStore(java.io.OutputStream out, char[] password) {
        }

        /**
         * KeyStore still refuses calls until load has been called once, for example load(null),
         * even though nothing is read here.
         */
        @Override
        public void engineLoad(java.io.InputStream in, char[] password) {
        }
    }
}
