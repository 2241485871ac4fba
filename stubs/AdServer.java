// NordeLin 広告サーバーのスタンドイン(本物のサーバーではない)。
// 受けたリクエストごとにパスとクエリを1行表示し(開始・終了・クリック・バナー終了のビーコンが見える)、
// DIR に同じ名前のファイルがあればそれを返し(広告のアイコン)、なければ空の 200 を返す。
// 実行: java stubs/AdServer.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI());
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("NordeLin ad server stand-in on http://127.0.0.1:" + args[0]);
    }
}
