/*
 * Stand-in for the Android Keystore, which Robolectric's JVM lacks.
 *
 * It only supplies the "AndroidKeyStore" JCA provider: a KeyStore of that name and an AES
 * KeyGenerator that accepts a KeyGenParameterSpec and keeps the generated key under the spec's
 * alias, in memory for the life of the process. The app's own code (storage/SecretStore) runs
 * unchanged against it; the AES/GCM cipher work is done by the JVM's own provider.
 * Register it once per run with StandInKeyStore.install().
 */
package com.rennolia.rivet.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object StandInKeyStore {
    const val NAME = "AndroidKeyStore"

    /** Keys by alias, shared by the KeyStore and the KeyGenerator. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider unless one named "AndroidKeyStore" is already there. */
    @JvmStatic
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInKeyStoreProvider())
    }
}

class StandInKeyStoreProvider : Provider(StandInKeyStore.NAME, "1.0", "Rivet stand-in for the Android Keystore") {
    init {
        putService(object : Service(this, "KeyStore", StandInKeyStore.NAME, StandInKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyStoreSpi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", StandInAesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInAesKeyGenerator()
        })
    }
}

/** A key store over [StandInKeyStore.keys]: secret keys only, no certificates. */
class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = StandInKeyStore.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException()
    }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException()
    }
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

/**
 * AES key generator for KeyGenParameterSpec: reads the spec's alias and key size by reflection (the
 * spec is an Android class) and keeps the new key under that alias.
 */
class StandInAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        if (random != null) this.random = random
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        engineInit(random)
        if (params == null) return
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        if (size > 0) bits = size
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        engineInit(random)
        bits = keysize
    }

    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(bits / 8).also { random.nextBytes(it) }
        val key = SecretKeySpec(bytes, "AES")
        alias?.let { StandInKeyStore.keys[it] = key }
        return key
    }
}

/**
 * The application for Robolectric runs (robolectric.properties: application=this class): the app
 * declares no Application of its own, so this one only registers the stand-in keystore first.
 */
class StandInKeyStoreApplication : android.app.Application() {
    override fun onCreate() {
        StandInKeyStore.install()
        super.onCreate()
    }
}
