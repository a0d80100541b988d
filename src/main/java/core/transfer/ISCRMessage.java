/*
 * Packs recognition parameters into a fixed 34-byte header and unpacks them again, for both sides
 * of the connection. Bytes 0–31 hold the API key in Shift_JIS. Byte 32 holds the result count in
 * its high four bits and the attribute ordinal in its low four, and byte 33 holds the scored flag
 * in bit 0. The stream form of decode reads that many bytes and hands them to the array form.
 */
package core.transfer;

import core.ISCRParameter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import server.ISCRServer;

/**
 * サーバとクライアント間でパラメータや，文字列を送受信するための処理を行うクラス
 */
public class ISCRMessage {

    private static final int API_KEY_START = 0; // apiKeyを記録し始めるバイト

    private static final int API_KEY_SIZE = 32; //apiKeyのByte

    private static final int PARAM_START = 32; //認識パラメータを記録し始めるByte

    private static final int PARAM_SIZE = 2; //認識パラメータのByte数

    private static final int BUFFSIZE = 34; //転送するデータの全体のByte数

    /**
     * 認識に必要なパラメータを特定のbyte列に変換して返す．
     *
     * @param param 認識に必要なパラメータ
     * @return  特定のbyte列に変換したパラメータ．エラーが発生した場合は，nullを返す．
     */
    public static byte[] encode(ISCRParameter param) {

        byte[] b = new byte[BUFFSIZE];

        byte[] tmp;

        try {
            tmp = param.apiKey.getBytes("Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            ISCRServer.LOGGER.warn("文字エンコードエラー", e);
            return null;
        }

        // Exactly 32 key bytes are copied: a longer key is cut off, and one that encodes to fewer
        // than 32 bytes makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(tmp, 0, b, API_KEY_START, API_KEY_SIZE);

        tmp = new byte[PARAM_SIZE];
        // For topNum 3 and ASCII (ordinal 1), (3 << 4) | 1 gives 0x31; only topNum values 0–15
        // survive decoding, since decode keeps four bits.
        tmp[0] = (byte) (
                (param.topNum << 4) |(param.attribute.ordinal() & 0xF)
        );
        tmp[1] = (byte) (
                (param.scored ? 1 : 0)
        );

        System.arraycopy(tmp, 0, b, PARAM_START, PARAM_SIZE);

        return b;
    }

    /**
     *
     * 特定のbyte列のByte列を認識に必要なパラメータに変換し，返す．
     *
     * @param b 特定のbyte列に変換したパラメータ
     * @return  認識に必要なパラメータ．エラーが発生した場合は，nullを返す．
     */
    public static ISCRParameter decode(byte[] b) {

        ISCRParameter param = new ISCRParameter();

        byte[] tmp = new byte[API_KEY_SIZE];
        System.arraycopy(b, API_KEY_START, tmp, 0, API_KEY_SIZE);

        try {
            param.apiKey = new String(tmp, "Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            ISCRServer.LOGGER.warn("文字エンコードエラー", e);
            return null;
        }

        tmp = new byte[PARAM_SIZE];

        System.arraycopy(b, PARAM_START, tmp, 0, PARAM_SIZE);

        // Masking after the shift drops the sign bits of a negative byte, so 0x31 yields 3 and
        // 0xF1 yields 15.
        param.topNum = (tmp[0] >> 4) & 0xF;
        int attributeIndex = tmp[0] & 0xF;
        ISCRParameter.ATTRIBUTE[] attributes = ISCRParameter.ATTRIBUTE.values();
        // Ordinals 3 to 15 name no attribute, so they give null.
        if (attributeIndex >= attributes.length) {
            return null;
        }
        param.attribute = attributes[attributeIndex];
        param.scored = (tmp[1] & 1) == 1;

        return param;
    }

    /**
     * InputStreamを現在位置から読み込み，認識に必要なパラメータに変換して返す．
     * @param is InputStream
     * @return 認識に必要なパラメータ．エラーが発生した場合は，nullを返す．
     * @throws IOException  InputStreamの読み込み時エラー．34バイトに満たないうちに終わった場合も含む．
     */
    public static ISCRParameter decode(InputStream is) throws IOException {
        byte[] b = new byte[BUFFSIZE];
        // Reads until all 34 bytes have come, however they were split on the way.
        new DataInputStream(is).readFully(b);
        return ISCRMessage.decode(b);
    }
}
