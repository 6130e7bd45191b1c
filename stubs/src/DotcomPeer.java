// Stand-in for another MelleVex server's /dotcom/*.jsp pages (getconfig, syncStudy, sync2parent), which are not in this repository; test use only.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mellevex.dotcom.DCCompositeField;
import mellevex.dotcom.DCRoot;
import mellevex.dotcom.DCStringField;

/**
 * A peer server listening on a local address: it describes itself (its ID and the ProcessMode of its self.rec)
 * to /dotcom/getconfig.jsp, keeps the study rows POSTed to /dotcom/syncStudy.jsp (per study and table, replacing
 * the earlier ones, as a DB-only server does) and answers /dotcom/sync2parent.jsp?cStudy= with OK when it holds
 * that study (as the study's owner would push it up again), 404 otherwise.
 */
public class DotcomPeer
{
  final String id;
  /** ProcessMode of the peer's own self.rec: Database = a DB-only (consolidation worklist) server */
  public volatile String processMode;
  final Map<String, Map<String, List<Map<String, String>>>> studies = new HashMap<>();
  final List<String> resyncs = new ArrayList<>();
  HttpServer server;

  public DotcomPeer(String id, String processMode)
  {
    this.id = id;
    this.processMode = processMode;
  }

  public void start(String host, int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/dotcom/getconfig.jsp", x -> answer(x, 200, config()));
    server.createContext("/dotcom/syncStudy.jsp", x -> answer(x, 200, sync(x)));
    server.createContext("/dotcom/sync2parent.jsp", x -> {
      String study = query(x).get("cStudy");
      synchronized (this) { resyncs.add(study); }
      if (rows(study, "Dcstudy").isEmpty()) answer(x, 404, "ERROR study " + study + " not found");
      else answer(x, 200, "OK");
    });
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  /** The rows of the study's table received so far, column name to value (SQL NULL as null). */
  public synchronized List<Map<String, String>> rows(String study, String table)
  {
    Map<String, List<Map<String, String>>> tables = studies.get(study);
    return tables == null || !tables.containsKey(table) ? Collections.emptyList() : tables.get(table);
  }

  /** The studies this peer was asked to synchronize to its parent. */
  public synchronized List<String> resyncRequests()
  {
    return new ArrayList<>(resyncs);
  }

  String config() throws IOException
  {
    DCRoot root = new DCRoot("RemoteConfig");
    root.addSubField(new DCStringField("DeviceId", id));
    DCCompositeField device = new DCCompositeField("DotcomDevice");
    device.addSubField(new DCStringField("ID", id));
    DCCompositeField mode = new DCCompositeField("ProcessModeSettings");
    mode.addSubField(new DCStringField("ProcessMode", processMode));
    device.addSubField(mode);
    DCCompositeField table = new DCCompositeField("DeviceTable");
    table.addSubField(device);
    root.addSubField(table);
    StringWriter w = new StringWriter();
    root.save(w);
    return w.toString();
  }

  /** Stores the tables of a StudySynchronizer request (cStudy, cNumTables, cTableName<i>, cFields<i>, cValues<i>). */
  String sync(HttpExchange x) throws IOException
  {
    Map<String, String> p = multipart(x);
    String study = p.get("cStudy");
    if (study == null || p.get("cNumTables") == null) return "ERROR no study";
    Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    for (int i = 0; i < Integer.parseInt(p.get("cNumTables")); i++)
    {
      String[] fields = p.get("cFields" + i).split(",");
      List<Map<String, String>> rows = new ArrayList<>();
      for (String line : p.get("cValues" + i).split("\n"))
      {
        if (line.isEmpty()) continue;
        List<String> values = values(line);
        Map<String, String> row = new LinkedHashMap<>();
        for (int f = 0; f < fields.length; f++) row.put(fields[f], values.get(f));
        rows.add(row);
      }
      tables.put(p.get("cTableName" + i), rows);
    }
    synchronized (this) { studies.computeIfAbsent(study, s -> new HashMap<>()).putAll(tables); }
    return "OK";
  }

  /** One row of comma separated SQL literals: 'quoted' with backslash escapes, numbers, null. */
  static List<String> values(String line)
  {
    List<String> values = new ArrayList<>();
    int i = 0;
    while (i <= line.length())
    {
      StringBuilder v = new StringBuilder();
      if (i < line.length() && line.charAt(i) == '\'')
      {
        for (i++; line.charAt(i) != '\''; i++)
          v.append(line.charAt(i) == '\\' ? line.charAt(++i) : line.charAt(i));
        values.add(v.toString());
        i += 2;
      }
      else
      {
        int end = line.indexOf(',', i);
        if (end < 0) end = line.length();
        String s = line.substring(i, end);
        values.add("null".equals(s) ? null : s);
        i = end + 1;
      }
    }
    return values;
  }

  static Map<String, String> query(HttpExchange x) throws IOException
  {
    Map<String, String> p = new HashMap<>();
    String q = x.getRequestURI().getRawQuery();
    if (q != null)
      for (String kv : q.split("&"))
        p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "ISO-8859-1"),
            URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "ISO-8859-1"));
    return p;
  }

  /** The value parts of a multipart/form-data body. */
  static Map<String, String> multipart(HttpExchange x) throws IOException
  {
    Map<String, String> p = new HashMap<>();
    String type = x.getRequestHeaders().getFirst("Content-Type");
    if (type == null || !type.contains("boundary=")) return p;
    String body = new String(read(x.getRequestBody()), "ISO-8859-1");
    String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
    for (String part : body.split(java.util.regex.Pattern.quote(delimiter)))
    {
      int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
      if (head < 0 || name < 0 || name > head) continue;
      String value = part.substring(head + 4);
      p.put(part.substring(name + 6, part.indexOf('"', name + 6)),
          value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
    }
    return p;
  }

  static byte[] read(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    in.transferTo(b);
    return b.toByteArray();
  }

  static void answer(HttpExchange x, int code, String text) throws IOException
  {
    byte[] b = text.getBytes("ISO-8859-1");
    x.sendResponseHeaders(code, b.length);
    try (OutputStream out = x.getResponseBody()) { out.write(b); }
  }
}
