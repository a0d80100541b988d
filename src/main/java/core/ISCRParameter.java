package core;

/**
 * ISCRのサーバにアクセスするために必要なパラメータを保存しておくためのクラス
 */
public class ISCRParameter {

    /**
     * 認識させる文字列の種別を示すための列挙型
     */
    public static enum ATTRIBUTE {
        /**
         * The order of these constants matters, because the ordinal is packed into four bits of
         * the header.
         */
        JIS1, // JIS第一水準の文字
        ASCII,// 英数字のみ
        NUMERIC // 数字のみ
    }

    /**
     * APIを利用するための非公開のキー
     */
    public String apiKey;

    /**
     * 認識結果のうち，上位何件を返すか
     */
    public int topNum = 1;

    /**
     * 認識させる文字列の種別
     */
    public ATTRIBUTE attribute = ATTRIBUTE.JIS1;

    /**
     * 認識結果を信頼度と共に返すか
     */
    public boolean scored = false;

    /**
     * デフォルトのコンストラクタ
     */
    public ISCRParameter() {

    }

    /**
     * コンストラクタ
     *
     * @param apiKey    APIを利用するための非公開のキー
     * @param topNum    認識結果の上位何件を返すか
     * @param attribute 認識させる文字列の種別
     * @param scored    認識結果を信頼度と共に返すか
     */
    public ISCRParameter(String apiKey, int topNum, ATTRIBUTE attribute, boolean scored) {
        this.apiKey = apiKey;
        // Only the low four bits survive encoding, so 0 to 15 round-trips.
        this.topNum = topNum;
        this.attribute = attribute;
        this.scored = scored;
    }
}
