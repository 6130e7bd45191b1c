package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A multipart/form-data request.
 *
 * Incoming: new MultipartRequest(session, tmpDir) parses the session's request.
 * Uploaded files are saved into tmpDir and getParameter returns the saved path.
 * A request that is not multipart falls back to its ordinary parameters.
 *
 * Outgoing: parts are added with addParam (type 0 = value, type 1 = path of
 * a file whose content is attached); getMultipartBody/writeMultipartBodyTo
 * encode all parts, parsed ones included, so that a parsed request can be
 * forwarded. The body is deterministic for a fixed boundary.
 */
public class MultipartRequest {

  /** part holding a plain value */
  private static final int TYPE_VALUE = 0;
  /** part holding the path of a file whose content is attached */
  private static final int TYPE_FILE = 1;

  private static final String CHARSET = "ISO-8859-1";

  /** one part: name, value, type and file name sent for a file part */
  private static class Part {
    String name, value, filename;
    int type;
    Part(String name, String value, int type, String filename) {
      this.name = name;
      this.value = value;
      this.type = type;
      this.filename = filename;
    }
  }

  private Vector<Part> m_parts = new Vector<Part>();
  /** first value of each parameter name, in order of appearance */
  private LinkedHashMap<String, String> m_params = new LinkedHashMap<String, String>();
  private String m_boundary = "----MelleVex" + UUID.randomUUID().toString().replace("-", "");
  private boolean m_isMultiPart = false;
  /** the character set the values were decoded with, and are encoded with again */
  private String m_charset = CHARSET;

  /**
   * Empty outgoing request.
   */
  public MultipartRequest() {
  }

  /**
   * Parses the session's request; uploaded files are saved into tmpDir.
   */
  public MultipartRequest(IMSession session, String tmpDir) throws IOException {
    HttpServletRequest request = session.request;
    if (request.getCharacterEncoding() != null)
      m_charset = request.getCharacterEncoding();
    String boundary = getBoundary(request.getContentType());
    if (boundary == null) {
      for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        String[] values = request.getParameterValues(name);
        for (int i = 0; values != null && i < values.length; i++)
          addPart(name, values[i], TYPE_VALUE, null);
      }
      return;
    }
    m_isMultiPart = true;
    parse(new BufferedInputStream(request.getInputStream()), boundary, m_charset, tmpDir);
  }

  /**
   * @return the boundary of a multipart/form-data content type, or null if it is none
   */
  private static String getBoundary(String contentType) {
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data"))
      return null;
    int pos = contentType.toLowerCase().indexOf("boundary=");
    if (pos == -1)
      return null;
    String boundary = contentType.substring(pos + 9);
    int end = boundary.indexOf(';');
    if (end != -1)
      boundary = boundary.substring(0, end);
    boundary = boundary.trim();
    if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\""))
      boundary = boundary.substring(1, boundary.length() - 1);
    return "".equals(boundary) ? null : boundary;
  }

  private void parse(InputStream in, String boundary, String charset, String tmpDir) throws IOException {
    byte[] delimiter = ("\r\n--" + boundary).getBytes(CHARSET);
    // skip the preamble; the body starts with the delimiter without its leading CRLF
    if (!readUntil(in, delimiter, 2, null))
      return;
    while (true) {
      String line = readLine(in, charset);
      if (line == null || line.startsWith("--"))
        return;
      String name = null, filename = null;
      while ((line = readLine(in, charset)) != null && !"".equals(line)) {
        if (line.toLowerCase().startsWith("content-disposition:")) {
          name = getHeaderParam(line, "name");
          filename = getHeaderParam(line, "filename");
        }
      }
      if (line == null)
        return;
      if (filename == null) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        if (!readUntil(in, delimiter, 0, value))
          return;
        if (name != null)
          addPart(name, value.toString(charset), TYPE_VALUE, null);
      } else if (name == null || "".equals(filename)) {
        // no file chosen for this field
        if (!readUntil(in, delimiter, 0, null))
          return;
      } else {
        // browsers may send the full client path
        filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        File file = File.createTempFile("upload.", ".tmp", new File(tmpDir));
        OutputStream os = new FileOutputStream(file);
        boolean complete;
        try {
          complete = readUntil(in, delimiter, 0, os);
        } finally {
          os.close();
        }
        if (!complete) {
          file.delete();
          return;
        }
        addPart(name, file.getAbsolutePath(), TYPE_FILE, filename);
      }
    }
  }

  /**
   * Copies in to out (if not null) up to the delimiter, which is consumed.
   * The delimiter holds no CR after its first byte, so on a mismatch
   * a new match can only start at a CR.
   * @param matched number of delimiter bytes taken as already matched
   * @return false if the stream ended before the delimiter
   */
  private static boolean readUntil(InputStream in, byte[] delimiter, int matched, OutputStream out) throws IOException {
    int b;
    while ((b = in.read()) != -1) {
      if (b == (delimiter[matched] & 0xff)) {
        if (++matched == delimiter.length)
          return true;
        continue;
      }
      if (out != null && matched > 0)
        out.write(delimiter, 0, matched);
      if (b == '\r') {
        matched = 1;
      } else {
        matched = 0;
        if (out != null)
          out.write(b);
      }
    }
    return false;
  }

  /**
   * @return the next line without CRLF, or null at the end of the stream
   */
  private static String readLine(InputStream in, String charset) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n')
      line.write(b);
    if (b == -1 && line.size() == 0)
      return null;
    String s = line.toString(charset);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * @return the value of parameter param of a header line like
   * Content-Disposition: form-data; name="x"; filename="y", or null
   */
  private static String getHeaderParam(String header, String param) {
    String[] tokens = header.split(";");
    for (int i = 1; i < tokens.length; i++) {
      String token = tokens[i].trim();
      int eq = token.indexOf('=');
      if (eq == -1 || !param.equalsIgnoreCase(token.substring(0, eq).trim()))
        continue;
      String value = token.substring(eq + 1).trim();
      if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
        value = value.substring(1, value.length() - 1);
      return value;
    }
    return null;
  }

  private void addPart(String name, String value, int type, String filename) {
    m_parts.add(new Part(name, value, type, filename));
    if (!m_params.containsKey(name))
      m_params.put(name, value);
  }

  /**
   * @return the (first) value of the parameter; for a file the path of the saved or attached file
   */
  public String getParameter(String name) {
    return m_params.get(name);
  }

  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(m_params.keySet());
  }

  /**
   * @return true if the parsed request was multipart/form-data
   */
  public boolean isMultiPart() {
    return m_isMultiPart;
  }

  /**
   * Adds a part.
   * @param type TYPE_VALUE (0): value is sent as is; TYPE_FILE (1): value is the path of a file whose content is sent
   */
  public void addParam(String name, String value, int type) {
    addPart(name, value, type, type == TYPE_FILE ? new File(value).getName() : null);
  }

  public void setBoundary(String boundary) {
    m_boundary = boundary;
  }

  public String getContentType() {
    return "multipart/form-data; boundary=" + m_boundary;
  }

  /**
   * @return the encoded body
   * @throws UncheckedIOException if an attached file cannot be read
   */
  public byte[] getMultipartBody() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      writeMultipartBodyTo(os);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return os.toByteArray();
  }

  public void writeMultipartBodyTo(OutputStream os) throws IOException {
    for (int i = 0; i < m_parts.size(); i++) {
      Part part = m_parts.get(i);
      String header = "--" + m_boundary + "\r\n" +
        "Content-Disposition: form-data; name=\"" + part.name + "\"";
      if (part.type == TYPE_FILE)
        header += "; filename=\"" + part.filename + "\"\r\nContent-Type: application/octet-stream";
      os.write((header + "\r\n\r\n").getBytes(m_charset));
      if (part.type == TYPE_FILE) {
        InputStream in = new FileInputStream(part.value);
        try {
          byte[] buf = new byte[8192];
          int n;
          while ((n = in.read(buf)) != -1)
            os.write(buf, 0, n);
        } finally {
          in.close();
        }
      } else if (part.value != null) {
        os.write(part.value.getBytes(m_charset));
      }
      os.write("\r\n".getBytes(CHARSET));
    }
    os.write(("--" + m_boundary + "--\r\n").getBytes(CHARSET));
  }
}
