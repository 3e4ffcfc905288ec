/*
 * Encrypts media blobs with AES-256-GCM under a fresh random data key for each blob, and decrypts
 * them again. encrypt splits the 16-byte tag off the cipher output and returns the key in Base64;
 * metadataFrom then Base64-encodes the nonce and tag into BlobCryptoMetadata. decrypt reverses
 * this: it resolves the key, decodes nonce and tag, and reattaches the tag before the GCM check. A
 * stored key of exactly 32 bytes is used as it is, while a longer one can be unwrapped with a
 * transfer key.
 */
package com.sysatra.core.network

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MediaBlobCrypto {
    private const val GCM_TAG_BITS = 128
    private const val NONCE_BYTES = 12
    private const val PLAIN_DEK_BYTES = 32
    private const val TRANSFER_AAD = "sysatra-transfer-v1"

    fun encrypt(
        plaintext: ByteArray,
        mimeType: String,
    ): EncryptedBlobPackage {
        val keyGen = KeyGenerator.getInstance("AES").apply { init(256) }
        val dek = keyGen.generateKey().encoded
        // A new 12-byte nonce per call keeps nonce reuse impossible even though each key is also
        // new.
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(dek, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        val encryptedWithTag = cipher.doFinal(plaintext)
        // GCM output is ciphertext followed by the tag, so a 100-byte plaintext yields 116 bytes,
        // split into 100 and 16.
        require(encryptedWithTag.size >= GCM_TAG_BITS / 8) { "encryption failed" }
        val tagBytes = GCM_TAG_BITS / 8
        val tag = encryptedWithTag.copyOfRange(encryptedWithTag.size - tagBytes, encryptedWithTag.size)
        val ciphertext = encryptedWithTag.copyOfRange(0, encryptedWithTag.size - tagBytes)
        return EncryptedBlobPackage(
            ciphertext = ciphertext,
            nonce = nonce,
            tag = tag,
            dekWrappedBase64 = Base64.getEncoder().encodeToString(dek),
            plaintextSizeBytes = plaintext.size,
            mimeType = mimeType,
        )
    }

    fun decrypt(
        ciphertext: ByteArray,
        crypto: BlobCryptoMetadata,
    ): ByteArray {
        // No transfer key is passed here, so only a plain 32-byte key, or other bytes returned
        // unchanged, can reach the cipher.
        val dek = resolvePlainDek(crypto.dekWrapped, transferKeyBase64 = null)
        val nonce = Base64.getDecoder().decode(crypto.nonce)
        val tag = Base64.getDecoder().decode(crypto.tag)
        return decrypt(ciphertext, dek, nonce, tag)
    }

    fun resolvePlainDek(
        base64: String,
        transferKeyBase64: String?,
    ): ByteArray {
        val wrapped = Base64.getDecoder().decode(base64)
        // Length alone picks the case: the key encrypt stores is raw and 32 bytes long, so it
        // returns here.
        if (wrapped.size == PLAIN_DEK_BYTES) {
            return wrapped
        }
        if (!transferKeyBase64.isNullOrBlank()) {
            val transferKey = Base64.getDecoder().decode(transferKeyBase64)
            return unwrapTransferDek(wrapped, transferKey)
        }
        // Without a transfer key, bytes of any other length are returned unchanged.
        return wrapped
    }

    fun unwrapTransferDek(
        wrapped: ByteArray,
        transferKey: ByteArray,
    ): ByteArray {
        // The layout is nonce, then ciphertext, then tag, so more than 28 bytes are needed; a
        // wrapped 32-byte key is 60 bytes.
        require(transferKey.size == PLAIN_DEK_BYTES && wrapped.size > NONCE_BYTES + GCM_TAG_BITS / 8) {
            "invalid transfer-wrapped DEK"
        }
        val nonce = wrapped.copyOfRange(0, NONCE_BYTES)
        val withTag = wrapped.copyOfRange(NONCE_BYTES, wrapped.size)
        val tagBytes = GCM_TAG_BITS / 8
        val tag = withTag.copyOfRange(withTag.size - tagBytes, withTag.size)
        val ciphertext = withTag.copyOfRange(0, withTag.size - tagBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(transferKey, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        // The associated data must match what was used when wrapping, or doFinal throws
        // AEADBadTagException.
        cipher.updateAAD(TRANSFER_AAD.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(ciphertext + tag)
    }

    fun decrypt(
        ciphertext: ByteArray,
        dek: ByteArray,
        nonce: ByteArray,
        tag: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(dek, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        // The JCE GCM decrypt expects the tag appended to the ciphertext; a wrong key, nonce or
        // tag makes doFinal throw instead of returning data.
        return cipher.doFinal(ciphertext + tag)
    }

    fun metadataFrom(encryptedPackage: EncryptedBlobPackage): BlobCryptoMetadata =
        BlobCryptoMetadata(
            dekWrapped = encryptedPackage.dekWrappedBase64,
            nonce = Base64.getEncoder().encodeToString(encryptedPackage.nonce),
            tag = Base64.getEncoder().encodeToString(encryptedPackage.tag),
            mimeType = encryptedPackage.mimeType,
            plaintextSizeBytes = encryptedPackage.plaintextSizeBytes,
        )
}
