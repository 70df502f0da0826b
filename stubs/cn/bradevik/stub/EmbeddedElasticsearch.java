/*
 * Stand-in for an Elasticsearch cluster, for tests and for trying the library by hand.
 * It runs the real Elasticsearch 7.12.1 server (the jars from Maven Central) embedded in
 * this JVM as a single node that binds only to 127.0.0.1. It is not part of the library.
 */
package cn.bradevik.stub;

import static java.util.Collections.emptyMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.internal.io.IOUtils;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.transport.Netty4Plugin;

public class EmbeddedElasticsearch extends Node {

    static {
        // Otherwise the node fails to start if anything else in this JVM touched Netty first.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
    }

    private final Path home;

    private EmbeddedElasticsearch(Settings settings, Path home) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, emptyMap(), null, () -> "node"),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true);
        this.home = home;
    }

    /** Starts a single node with its HTTP API on http://127.0.0.1:{port}. */
    public static EmbeddedElasticsearch start(int port) throws IOException, NodeValidationException {
        Path home = Files.createTempDirectory("embedded-es");
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "embedded-es")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("discovery.type", "single-node")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build();
        EmbeddedElasticsearch node = new EmbeddedElasticsearch(settings, home);
        node.start();
        return node;
    }

    /** Stops the node and deletes its temporary folder. */
    @Override
    public synchronized void close() throws IOException {
        if (isClosed()) {
            return;
        }
        super.close();
        try {
            awaitClose(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        IOUtils.rm(home);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("http.port", 9200);
        EmbeddedElasticsearch node = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch 7.12.1 listening on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
