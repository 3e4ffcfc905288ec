/*
 * Checks a model pack's Ed25519 signature: the pack's key id selects a trusted 32-byte public key,
 * and the signature must verify over the catalog's canonical UTF-8 payload.
 */
package com.sysatra.core.network

import java.security.MessageDigest
import java.util.Base64

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

object ModelPackSignatureCheck {
    /**
     * Ed25519 签名校验（key_id 白名单）。
     *
     * - 使用 net.i2p.crypto:eddsa 的 Ed25519 实现；默认可信公钥来自 [ModelPackTrust.trustedKeys]。
     * - 公钥须为 32 字节，签名解码后须为 64 字节；任何解码或校验异常都视为校验失败。
     */
    fun verify(
        pack: ModelPack,
        trustedKeys: Map<String, ByteArray> = ModelPackTrust.trustedKeys(),
    ): Boolean {
        val publicKey = trustedKeys[pack.signature.keyId]
        // An unknown key id, a wrong-length key or an empty signature fails before any decoding is
        // attempted.
        if (publicKey == null || publicKey.size != 32 || pack.signature.value.isEmpty()) return false
        // Any thrown exception, such as malformed Base64, turns into false through getOrDefault.
        return runCatching {
            val signatureBytes = Base64.getDecoder().decode(pack.signature.value)
            // Because runCatching is inline, this return leaves verify directly with false.
            if (signatureBytes.size != 64) return false
            val spec = EdDSANamedCurveTable.getByName("Ed25519")
            val key = EdDSAPublicKey(EdDSAPublicKeySpec(publicKey, spec))
            val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
            engine.initVerify(key)
            engine.update(ModelPackCatalog.canonicalPayload(pack).toByteArray(Charsets.UTF_8))
            engine.verify(signatureBytes)
        }.getOrDefault(false)
    }
}
