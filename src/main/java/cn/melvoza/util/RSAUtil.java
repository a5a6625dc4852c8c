package cn.melvoza.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class RSAUtil {
    private static BASE64Decoder decoder = new BASE64Decoder();
    private static BASE64Encoder encoder = new BASE64Encoder();

    public static String base64Encoder(byte[] signed){
        return encoder.encode(signed);
    }

    public static String signData(String plainText,String priKey,String charset) throws Exception{
        BASE64Decoder decoder = new BASE64Decoder();
        // 构造PrivateKey实例
        byte[] priBytes = decoder.decodeBuffer(priKey);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(priBytes));

        //签名
        Signature signer = Signature.getInstance("SHA1WithRSA");
        signer.initSign(privateKey);
        signer.update(plainText.getBytes(charset));
        byte[] signed = signer.sign();
        String result = new String(encoder.encode(signed));
        return result;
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
            byte[] pubBytes = decoder.decodeBuffer(pubKey);
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(pubBytes));

            //验签
            Signature verifier = Signature.getInstance("SHA1WithRSA");
            verifier.initVerify(publicKey);
            byte[] signBytes = decoder.decodeBuffer(signedData);
            verifier.update(plainText.getBytes(charset));

            boolean r = verifier.verify(signBytes);
            return r;
    }
}
