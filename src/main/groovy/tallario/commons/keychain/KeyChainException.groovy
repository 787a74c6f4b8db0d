/*
 * Checked key chain error whose message always gets a fixed prefix.
 */
package tallario.commons.keychain

class KeyChainException extends Exception {

    KeyChainException(String message) {
        super("Key Chain ERROR - $message")
    }

}
