/*
 * Starts ISCRServer.main once on a background thread and polls the port until it answers, then
 * tests it over real sockets. recognize draws a character and sends it through ISCRClient;
 * refusedStatus sends a bare 34-byte header and returns the status byte, serving both as the
 * readiness probe and as the refusal test.
 */
package server;

import static org.junit.Assert.assertEquals;

import client.ISCRClient;
import core.ISCRParameter;
import core.ISCRServerInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ISCRServerTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef";

    @BeforeClass
    public static void startServer() throws Exception {
        Thread server = new Thread(() -> {
            try {
                ISCRServer.main(new String[0]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests finish.
        server.setDaemon(true);
        server.start();
        // Up to 101 attempts with 50 ms pauses, about five seconds, before the last connection
        // failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                refusedStatus();
                return;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** 種別の4ビットが0xFのヘッダを送り，サーバが返した状態を返す． */
    private static int refusedStatus() throws IOException {
        byte[] header = new byte[34];
        // Only byte 32 is set; every other header byte stays zero.
        header[32] = 0x1F;
        try (Socket socket = new Socket("localhost", ISCRServerInfo.SERVER_PORT)) {
            socket.getOutputStream().write(header);
            return socket.getInputStream().read();
        }
    }

    private static String recognize(String c, ISCRParameter.ATTRIBUTE attribute) {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 80));
        // Drawn at 80 points on a 120x120 canvas, larger than the 48-point templates, so a match
        // depends on the server's cropping and scaling.
        g.drawString(c, 20, 95);
        g.dispose();
        return new ISCRClient().recognition(img, new ISCRParameter(KEY, 1, attribute, false));
    }

    @Test
    public void recognizesDrawnCharacters() {
        assertEquals("7", recognize("7", ISCRParameter.ATTRIBUTE.NUMERIC));
        assertEquals("K", recognize("K", ISCRParameter.ATTRIBUTE.ASCII));
        assertEquals("字", recognize("字", ISCRParameter.ATTRIBUTE.JIS1));
    }

    @Test
    public void refusesUnknownAttribute() throws IOException {
        assertEquals(1, refusedStatus());
    }
}
