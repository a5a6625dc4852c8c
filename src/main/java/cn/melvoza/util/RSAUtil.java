/*
 * Signs text with an RSA private key and checks such signatures with the public key, using
 * SHA1withRSA, with keys and signatures carried as Base64 text.
 */
package cn.melvoza.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import java.util.Base64;

public class RSAUtil {
    /**
     * The MIME decoder skips line breaks and other non-alphabet characters, so wrapped Base64 keys
     * decode. The MIME encoder wraps its output at 76 characters with CRLF.
     */
    private static Base64.Decoder decoder = Base64.getMimeDecoder();
    private static Base64.Encoder encoder = Base64.getMimeEncoder();

    public static String base64Encoder(byte[] signed){
        return encoder.encodeToString(signed);
    }

    /**
     * Expects priKey as Base64 of a PKCS#8 DER private key. The text is turned into bytes with the
     * given charset, so signer and verifier must use the same charset. The signature is returned
     * as MIME Base64.
     */
    public static String signData(String plainText,String priKey,String charset) throws Exception{
        // 构造PrivateKey实例
        byte[] priBytes = decoder.decode(priKey);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(priBytes));

        //签名
        Signature signer = Signature.getInstance("SHA1WithRSA");
        signer.initSign(privateKey);
        signer.update(plainText.getBytes(charset));
        byte[] signed = signer.sign();
        return encoder.encodeToString(signed);
    }

    /**
     * 验签
     *
     * @param signedData 签名串,base64.
     * @param plainText 原文
     * @param pubKey 用于验签的公钥,base64.
     * @param charset 原文的字符集
     * @return 验签是否通过
     * @throws Exception
     */
    public static boolean verifyData(String signedData,String plainText,String pubKey,String charset) throws Exception{
            //PublicKey
            KeyFactory factory = KeyFactory.getInstance("RSA");
            byte[] pubBytes = decoder.decode(pubKey);
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(pubBytes));

            //验签
            Signature verifier = Signature.getInstance("SHA1WithRSA");
            verifier.initVerify(publicKey);
            byte[] signBytes = decoder.decode(signedData);
            verifier.update(plainText.getBytes(charset));

            return verifier.verify(signBytes);
    }
}
