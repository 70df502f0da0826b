/*
 * Lazily starts one EmbeddedElasticsearch node and one Spring context per JVM, and gives tests
 * clients and small helpers around them. client() picks a port on its first call, starts the node
 * there and registers a shutdown hook that closes it; every call returns a fresh
 * RestHighLevelClient, which the caller owns and must close. app() builds the AppConfig context
 * once, and AppConfig in turn calls client() for its client bean. Both methods lock the class, so
 * tests running in parallel share one port and one context.
 */
package cn.bradevik.test;

import cn.bradevik.stub.EmbeddedElasticsearch;
import cn.bradevik.test.app.Book;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One Elasticsearch stand-in per test JVM on a free loopback port, and the shared application context.
 */
public final class EsTestSupport {

    /**
     * Zero means the node has not been started; the first client() call sets it.
     */
    private static int port;

    private static AnnotationConfigApplicationContext app;

    public static synchronized RestHighLevelClient client() {
        if (port == 0) {
            // Binding to port 0 lets the OS choose a free loopback port.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = socket.getLocalPort();
                // The socket is released before the node starts so the node can bind the same
                // port.
                socket.close();
                EmbeddedElasticsearch node = EmbeddedElasticsearch.start(port);
                // The node closes at JVM exit, and errors while closing are ignored.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        node.close();
                    } catch (Exception ignored) {
                    }
                }));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // This returns a new client on each call, so closing one client never affects another.
        return new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", port, "http")));
    }

    /** The context of cn.bradevik.test.app, started once. */
    public static synchronized <T> T app(Class<T> type) {
        if (app == null) {
            // AppConfig calls client() while this runs; the class lock is reentrant, so that call
            // does not block on the same thread.
            app = new AnnotationConfigApplicationContext(cn.bradevik.test.app.AppConfig.class);
        }
        return app.getBean(type);
    }

    /**
     * This makes recent writes searchable. It opens and closes its own client and wraps checked
     * failures as IllegalStateException.
     */
    public static void refresh(String... indices) {
        try (RestHighLevelClient client = client()) {
            client.indices().refresh(new RefreshRequest(indices), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> ids(List<Book> books) {
        return books.stream().map(Book::getId).collect(Collectors.toList());
    }

    /**
     * Sorting makes assertions independent of hit order.
     */
    public static List<String> sortedIds(List<Book> books) {
        return books.stream().map(Book::getId).sorted().collect(Collectors.toList());
    }
}
