// Gets KeyChain as a Spring bean, keeps two secrets, and reads them back from a Base64 backup.
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import tallario.commons.keychain.KeyChain

def context = new AnnotationConfigApplicationContext('tallario.commons.keychain')
KeyChain keyChain = context.getBean(KeyChain)
keyChain.createEmpty('s3cret')
keyChain.setKey('database', 'db-password')
keyChain.setKey('mail', 'mail-password')
String backup = keyChain.saveToString('s3cret')

keyChain.loadFromString(backup, 's3cret')
println "database = ${keyChain.getKey('database')}"
println "mail = ${keyChain.getKey('mail')}"
context.close()
