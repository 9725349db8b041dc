package com.solsavia.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the report server, a renderer that cannot be had here: plain. runReport answers with
 * a short plain-text document built from the request.
 */
public class ReportServer extends StandInServer {

    public ReportServer() throws IOException {
        super(0);
    }

    @Override
    protected void handle(Session session, Request request) throws IOException {
        String name = request.get("reportName");
        if (!"runReport".equals(request.get("action")) || name == null) {
            session.replyData("error", "Unknown request", null);
            return;
        }
        String document = "Report " + name + "\n" + request.get("entity") + " where " + request.get("keyAttribute")
                + " = " + request.get("keyValue") + "\n";
        session.replyData("runReport", name, document.getBytes(StandardCharsets.UTF_8));
    }
}
