/*
 * Sends one character image to the recognition server and returns the decoded result. recognition
 * opens a socket to the fixed host and port, writes the 34-byte parameter header from
 * ISCRMessage.encode and waits for a one-byte status. Only if the header is accepted does it send
 * the image as PNG and read a two-byte reply; any exception is printed and null is returned.
 */
package client;

import core.ISCRParameter;
import core.ISCRServerInfo;
import core.transfer.ISCRMessage;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.imageio.ImageIO;

/**
 * ISCRのサーバにアクセスし，認識結果を取得するクライアント
 */
public class ISCRClient {

    /**
     * 文字認識にアクセスし，認識結果を取得するためのメソッド
     *
     * @param srcImg  認識させる文字画像
     * @param param   認識に関連するパラメータ
     * @return        文字認識結果．サーバに受け付けられなかった場合やエラーが発生した場合はnullを返す
     */
    public String recognition(BufferedImage srcImg, ISCRParameter param) {

        String resStr = null;
        Socket socket = null;

        InputStream is = null;
        OutputStream os = null;

        try {
            socket = new Socket(ISCRServerInfo.SERVER_HOST, ISCRServerInfo.SERVER_PORT);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            byte[] header = ISCRMessage.encode(param);
            os.write(header);

            // サーバが1を返した場合は受け付けられなかったことを表す
            byte status = (byte) is.read();
            // A status of 1, or the end of the stream (-1), means the request was refused, and then
            // no image is sent.
            if (status == 1 || status == -1) {
                return null;
            }
            // The image goes out only after the status byte accepts the header, so the server sees
            // the header and then the PNG, in that order.
            ImageIO.write(srcImg, "png", os);

            byte[] b = new byte[2];
            new DataInputStream(is).readFully(b);
            // Two bytes in UTF-16 make one character; with no byte order mark Java reads them
            // big-endian.
            resStr = new String(b, "UTF-16");

        } catch(Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return resStr;
    }
}
