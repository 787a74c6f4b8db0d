/*
 * Keeps text secrets as AES secret-key entries in an in-memory PKCS#12 key store. The store is
 * created empty, or loaded from a file or a Base64 string, and can be written back to either. Call
 * createEmpty or a load method first: they build the key store and the entry protection that
 * getKey, setKey and both save methods depend on.
 */
package tallario.commons.keychain

import groovy.util.logging.Slf4j
import org.springframework.stereotype.Component

import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.SecretKey
import javax.crypto.spec.PBEParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Simple key-chain to store sensitive secrets.
 *
 * The key-chain is a PKCS#12 file that can contain one or
 * more encryption keys.
 *
 * The key-chain can also be saved to a String for backup purposes.
 * The string will be therefore encrypted.
 */
@Slf4j
@Component
class KeyChain {

    /**
     * Stays null until createEmpty or a load method runs.
     */
    private KeyStore keyStore
    /**
     * Protection applied to every entry read or written, rebuilt on each load and on a save under
     * another password.
     */
    KeyStore.PasswordProtection passwordProtection

    void createEmpty(String password) {
        load(null, password)
    }

    void loadFromFile(String filename, String password) {
        FileInputStream is = null
        // A missing or unreadable file is only logged; the stream stays null, so load starts an
        // empty chain instead of failing.
        try {
            is = new FileInputStream(filename)
        } catch (Exception e) {
            log.warn("Cannot access key chain at '$filename': ${e.message}")
        }
        try {
            load(is, password)
        } finally {
            is?.close()
        }
    }

    void loadFromString(String string, String password) {
        // The string holds the binary key chain encoded in Base64
        InputStream is = new ByteArrayInputStream(string.decodeBase64())
        load(is, password)
    }

    private void load(InputStream is, String password) {
        char[] keyChainPassword = password as char[]

        String protectionAlgorithm = 'PBEWithHmacSHA512AndAES_256'
        // A new random 20-byte salt with 100,000 iterations is drawn on every load, so entries set
        // afterwards use fresh parameters.
        byte[] salt = new byte[20]
        new SecureRandom().nextBytes(salt)
        PBEParameterSpec protectionParams = new PBEParameterSpec(salt, 100_000)

        passwordProtection = new KeyStore.PasswordProtection(
                keyChainPassword, protectionAlgorithm, protectionParams
        )

        // Any failure, such as a wrong password or corrupt data, is rethrown as KeyChainException
        // carrying only the original message.
        try {
            String keyChainFileFormat = 'PKCS12'
            keyStore = KeyStore.getInstance(keyChainFileFormat)
            keyStore.load(is, keyChainPassword)
        } catch (Exception e) {
            throw new KeyChainException(e.message)
        }
    }

    void saveToFile(String filename, String password) {
        FileOutputStream os = new FileOutputStream(filename)
        os.withCloseable { save(os, password) }
    }

    String saveToString(String password) {
        ByteArrayOutputStream os = new ByteArrayOutputStream()
        save(os, password)
        // Base64 keeps the binary key chain intact inside a String
        return os.toByteArray().encodeBase64().toString()
    }

    private void save(OutputStream os, String password) {
        char[] keyChainPassword = password as char[]
        try {
            if (keyChainPassword != passwordProtection.password) {
                // Entries are protected again with the new password, so a reload with it reads them
                KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(keyChainPassword,
                        passwordProtection.protectionAlgorithm, passwordProtection.protectionParameters)
                keyStore.aliases().toList().each {
                    keyStore.setEntry(it, keyStore.getEntry(it, passwordProtection), protection)
                }
                passwordProtection = protection
            }
            keyStore.store(os, keyChainPassword)
        } catch (Exception e) {
            throw new KeyChainException(e.message)
        }
    }

    String getKey(String alias) {
        // Returns null when the alias has no entry; the key bytes are turned back into text as UTF-8.
        KeyStore.SecretKeyEntry entry = keyStore.getEntry(alias, passwordProtection)
        if (entry)
            return new String(entry.secretKey.encoded, 'UTF-8')
        return null
    }

    void setKey(String alias, String key) {
        SecretKey keySpec = new SecretKeySpec(key.getBytes('UTF-8'), 'AES')
        KeyStore.SecretKeyEntry secretKey = new KeyStore.SecretKeyEntry(keySpec)
        // Replaces any entry already stored under the same alias.
        keyStore.setEntry(alias, secretKey, passwordProtection)
    }
}
