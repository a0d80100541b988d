/*
 * Runs a single-threaded TCP recognition server: main accepts one connection at a time and hands
 * its streams to serve, which decodes the header with ISCRMessage, writes a status byte, reads the
 * PNG and normalizes it, then scans the attribute's template map for the nearest grid. templates
 * builds each map lazily from candidates, passing every rendered character through the same
 * normalize as the input, so both arrays line up cell by cell. The shared TEMPLATES cache is only
 * read or filled inside the synchronized templates method.
 */
package server;

import core.ISCRParameter;
import core.ISCRServerInfo;
import core.transfer.ISCRMessage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ISCRのサーバ．クライアントから34バイトのヘッダとPNG画像を受け取り，認識した1文字を返す．
 *
 * 認識の方法: 候補の文字をそれぞれSansSerifフォントで描き，インクの範囲で切り出して
 * 縦横比を保ったまま32x32の濃淡格子に縮小したものをテンプレートとする．入力画像も同じく切り出して縮小し，
 * 二乗誤差の和が最も小さいテンプレートの文字を認識結果とする．
 * 候補は，NUMERICが0-9，ASCIIが0-9・A-Z・a-z，JIS1がJIS X 0208の1-47区（EUC-JPで復号できる符号）である．
 * テンプレートは種別ごとに一度だけ作り，保持しておく．
 */
public class ISCRServer {

    /**
     * ロガー
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(ISCRServer.class);

    private static final int GRID = 32; //比較する濃淡格子の一辺

    /**
     * Filled by templates on the first request for each attribute and never cleared, so later
     * requests reuse the rendered grids.
     */
    private static final Map<ISCRParameter.ATTRIBUTE, Map<Character, int[]>> TEMPLATES =
            new EnumMap<>(ISCRParameter.ATTRIBUTE.class);

    /**
     * ポートで待ち受け，停止されるまで接続を1つずつ処理する．
     *
     * @param args 使用しない
     * @throws IOException ポートで待ち受けられない場合
     */
    public static void main(String[] args) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(ISCRServerInfo.SERVER_PORT)) {
            LOGGER.info("ポート{}で待ち受けています", ISCRServerInfo.SERVER_PORT);
            // There is no exit: exceptions from accept, from serve or from closing the socket are
            // all caught below, so only a failure to open the ServerSocket leaves main.
            while (true) {
                // Connections are handled strictly in turn; a second client waits until serve
                // returns and this socket is closed.
                try (Socket socket = serverSocket.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception e) {
                    LOGGER.warn("接続の処理に失敗しました", e);
                }
            }
        }
    }

    /**
     * 1つの接続を処理する．ヘッダを受け付けなかった場合は1を，受け付けた場合は0を返し，
     * 続くPNG画像を認識して，その文字をUTF-16BEの2バイトで返す．
     */
    private static void serve(InputStream is, OutputStream os) throws IOException {
        ISCRParameter param = ISCRMessage.decode(is);
        // A rejected header gets status 1 and the connection ends without reading any image.
        if (param == null) {
            os.write(1);
            return;
        }
        // Status 0 is written before ImageIO.read consumes the rest of the stream.
        os.write(0);
        BufferedImage srcImg = ImageIO.read(is);
        int[] input = normalize(srcImg);

        char best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (Map.Entry<Character, int[]> template : templates(param.attribute).entrySet()) {
            long distance = 0;
            for (int i = 0; i < input.length; i++) {
                // Both arrays hold 1024 values from 0 to 255, so each squared difference is at
                // most 65025 and the sum stays far inside long.
                long d = input[i] - template.getValue()[i];
                distance += d * d;
            }
            // Strict less-than keeps the earlier candidate on a tie, and the LinkedHashMap
            // iterates in candidate order, so a digit wins a tie against a letter.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = template.getKey();
            }
        }
        LOGGER.info("{}として認識しました: {}", param.attribute, best);
        // A single char encodes to two bytes, high byte first; for '7' (U+0037) that is 0x00 0x37.
        os.write(String.valueOf(best).getBytes("UTF-16BE"));
    }

    /**
     * 認識させる文字列の種別に応じたテンプレートを返す．初回に作って保持する．
     */
    private static synchronized Map<Character, int[]> templates(ISCRParameter.ATTRIBUTE attribute)
            throws IOException {
        // Being synchronized, two concurrent first calls cannot both build and store a map for the
        // same attribute.
        Map<Character, int[]> templates = TEMPLATES.get(attribute);
        if (templates == null) {
            templates = new LinkedHashMap<>();
            for (char c : candidates(attribute).toCharArray()) {
                // Each character is drawn black on a white 64x64 gray canvas at 48 points with its
                // baseline at y=52; the exact placement matters little because normalize crops to
                // the ink.
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 64, 64);
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
                g.drawString(String.valueOf(c), 8, 52);
                g.dispose();
                templates.put(c, normalize(img));
            }
            TEMPLATES.put(attribute, templates);
        }
        return templates;
    }

    /**
     * 認識させる文字列の種別の候補となる文字を返す．
     */
    private static String candidates(ISCRParameter.ATTRIBUTE attribute) throws IOException {
        String digits = "0123456789";
        switch (attribute) {
            case NUMERIC:
                return digits;
            case ASCII:
                return digits + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            default:
                StringBuilder sb = new StringBuilder();
                // Row and cell map to the byte pair 0xA0+row, 0xA0+cell, so row 1 cell 1 gives
                // 0xA1 0xA1.
                for (int row = 1; row <= 47; row++) {
                    for (int cell = 1; cell <= 94; cell++) {
                        String s = new String(new byte[] {(byte) (0xA0 + row), (byte) (0xA0 + cell)}, "EUC-JP");
                        // Only pairs that decode to exactly one char other than U+FFFD are kept,
                        // which drops cells the decoder cannot map.
                        if (s.length() == 1 && s.charAt(0) != '\uFFFD') {
                            sb.append(s);
                        }
                    }
                }
                return sb.toString();
        }
    }

    /**
     * 画像をインクの範囲で切り出し，縦横比を保ったままGRID x GRIDの濃淡値の配列にする．
     * インクがない場合は画像全体を使う．
     */
    private static int[] normalize(BufferedImage img) {
        int minX = img.getWidth(), minY = img.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // A pixel counts as ink when the integer mean of its red, green and blue is below
                // 128; a gray of 127 is ink, 128 is not.
                if (((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3 < 128) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // maxX is still -1 only when no pixel was ink, so a blank image is scaled as a whole and
        // becomes an all-white grid.
        if (maxX < 0) {
            minX = 0;
            minY = 0;
            maxX = img.getWidth() - 1;
            maxY = img.getHeight() - 1;
        }
        int w = maxX - minX + 1, h = maxY - minY + 1;
        // The longer side fills 32 cells and the other scales in proportion: a 20x40 ink box gives
        // dw = 20*32/40 = 16 and dh = 32, and the floor of 1 keeps a one-pixel-thin stroke from
        // vanishing.
        int dw = Math.max(1, w * GRID / Math.max(w, h)), dh = Math.max(1, h * GRID / Math.max(w, h));

        BufferedImage grid = new BufferedImage(GRID, GRID, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grid.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, GRID, GRID);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Centering leaves equal white margins: for dw = 16 the box starts at x = (32-16)/2 = 8.
        g.drawImage(img.getSubimage(minX, minY, w, h), (GRID - dw) / 2, (GRID - dh) / 2, dw, dh, null);
        g.dispose();
        // The single gray band yields one sample per cell in row order, from 0 for black to 255
        // for white.
        return grid.getRaster().getPixels(0, 0, GRID, GRID, (int[]) null);
    }
}
