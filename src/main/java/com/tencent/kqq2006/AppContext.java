/*
 * Holds the application's shared objects in static fields and wires them together at startup.
 * initialize must run first: it sets the server list, builds the canvas, opens the request pool
 * and gives it a user agent built from screen size and font height. It then builds the registry
 * and stats that depend on those, and hands the rest to InitTask on a new thread.
 */
package com.tencent.kqq2006;

import javax.microedition.midlet.MIDlet;

import unnamed.AppEngine;
import unnamed.Cipher;
import unnamed.ConfigUpdater;
import unnamed.HttpRequest;
import unnamed.MainCanvas;
import unnamed.PacketInfo;
import unnamed.ResourceRegistry;
import unnamed.ServerConfig;
import unnamed.SessionStats;
import unnamed.TextRenderer;
import unnamed.TextUtil;

public final class AppContext {

    private static MIDlet midlet;
    /**
     * 主界面
     */
    public static MainCanvas engine;
    /**
     * 负责通信以及数据解析
     */
    public static AppEngine connection;
    /**
     * 消息队列，缓存从服务器解析后的数据
     */
    public static ResourceRegistry messageQueue;
    /**
     * Null until initialize runs; sendLog checks for that before sending.
     */
    public static ServerConfig requestPool;
    /**
     * 消息分发 Handler
     */
    public static SessionStats packetHandler;

    public static void initialize(MIDlet app) {
        midlet = app;
        ConfigUpdater.setServers(app.getAppProperty("KQQ-Servers"));
        engine = new MainCanvas(midlet);
        requestPool = new ServerConfig(4, 20);
        requestPool.open();
        requestPool.setUserAgent(SoftKeys.buildUserAgent(engine.getScreenWidth(), engine.getScreenHeight(), TextRenderer.font.getHeight()));

        messageQueue = new ResourceRegistry(requestPool, engine);
        packetHandler = new SessionStats(messageQueue);
        // connection has not been assigned yet at this point; InitTask calls setSession again once
        // its AppEngine exists.
        engine.setSession(connection, messageQueue);
        engine.initGame();
        PacketInfo.prepare();
        //start initTask threads
        Thread thread = new Thread(new InitTask());
        // initialize returns before InitTask finishes, so connection may still be null right after
        // this call.
        thread.start();
    }

    /**
     * Encrypts the UTF-8 text with SessionStats.key and posts it hex-encoded as the form field
     * LOG. Nothing is sent if encryption yields null or an empty array, or if requestPool is null.
     */
    static void sendLog(String log) {
        byte[] clog;
        String hexLog;
        Cipher encyrter = new Cipher();
        clog = encyrter.transform(TextUtil.encodeUtf8(log), SessionStats.key);
        if (clog != null && clog.length > 0) {
            hexLog = TextUtil.toHexString(clog);
            HttpRequest req;
            req = new HttpRequest(ResourceRegistry.getStoredString((byte) 37), ("LOG=" + hexLog).getBytes(), engine, true);
            req.setMethod("POST");
            req.setTimeout(5);
            req.setHeader("Content-Type", "application/x-www-form-urlencoded");
            if (requestPool != null) {
                requestPool.send(req);
            }
        }
    }

	static void startWorker(){
		Thread thread=new Thread(new WorkerTask());
		thread.start();
	}
}
