package core;

/**
 * ISCRのサーバにアクセスする際に必要な情報を保存しておくためのクラス
 */
public class ISCRServerInfo {

    /**
     * SERVERのホスト名
     */
    public static final String SERVER_HOST = "iscr-server.example";

    /**
     * SERVERのポート
     */
    public static final int SERVER_PORT = 7023;



}
