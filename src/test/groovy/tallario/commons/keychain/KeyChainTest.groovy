/*
 * Tests for KeyChain check that keys are set, replaced and read back, and that they survive round
 * trips through a file or a string. They also check that a wrong password or bad data raises
 * KeyChainException with a fixed message prefix. Most tests build their chain through chainWith,
 * which creates it empty with the password 'pw' before adding keys. The last test gets the chain
 * from a Spring component scan instead of the constructor.
 */
package tallario.commons.keychain

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.context.annotation.AnnotationConfigApplicationContext

import static org.junit.jupiter.api.Assertions.*

class KeyChainTest {

    // JUnit gives each test its own fresh temporary directory, so saved files never leak between
    // tests.
    @TempDir
    File dir

    private static KeyChain chainWith(Map<String, String> keys) {
        KeyChain keyChain = new KeyChain()
        keyChain.createEmpty('pw')
        keys.each { alias, key -> keyChain.setKey(alias, key) }
        keyChain
    }

    @Test
    void keysAreSetReplacedAndReadBack() {
        KeyChain keyChain = chainWith([:])
        assertNull(keyChain.getKey('a'))
        keyChain.setKey('a', 'one')
        keyChain.setKey('a', 'two')
        keyChain.setKey('b', 'tökén€')
        assertEquals('two', keyChain.getKey('a'))
        assertEquals('tökén€', keyChain.getKey('b'))
        assertNull(keyChain.getKey('c'))
    }

    @Test
    void savedToFileAndLoadedBack() {
        String file = new File(dir, 'chain.p12').path
        chainWith(a: 'one').saveToFile(file, 'pw')
        KeyChain loaded = new KeyChain()
        loaded.loadFromFile(file, 'pw')
        assertEquals('one', loaded.getKey('a'))

        // Loading a file that does not exist empties the chain instead of throwing, so the earlier
        // 'a' entry is gone.
        loaded.loadFromFile(new File(dir, 'missing.p12').path, 'pw')
        assertNull(loaded.getKey('a'))
    }

    @Test
    void savedToStringAndLoadedBack() {
        KeyChain loaded = new KeyChain()
        loaded.loadFromString(chainWith(a: 'one').saveToString('pw'), 'pw')
        assertEquals('one', loaded.getKey('a'))

        // Saving under a new password and loading with it keeps the entries, so the password
        // belongs only to the saved form.
        loaded.loadFromString(loaded.saveToString('new'), 'new')
        assertEquals('one', loaded.getKey('a'))
    }

    @Test
    void wrongPasswordAndCorruptDataThrow() {
        String saved = chainWith(a: 'one').saveToString('pw')
        // Each pair is a string and a password: good data with the wrong password, then data that
        // is not a saved chain with the right password.
        [[saved, 'other'], ['bm90IGEga2V5IHN0b3Jl', 'pw']].each { string, password ->
            def e = assertThrows(KeyChainException) { new KeyChain().loadFromString(string, password) }
            assertTrue(e.message.startsWith('Key Chain ERROR - '))
        }
    }

    @Test
    void foundByComponentScan() {
        def context = new AnnotationConfigApplicationContext('tallario.commons.keychain')
        KeyChain keyChain = context.getBean(KeyChain)
        keyChain.createEmpty('pw')
        keyChain.setKey('a', 'one')
        assertEquals('one', keyChain.getKey('a'))
        context.close()
    }
}
