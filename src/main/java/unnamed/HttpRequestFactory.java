/*
 * Builds POST requests for form posts, empty posts and multipart image uploads, and parses the
 * query-style text replies the server sends back. The static builders turn their fields into a
 * byte body, wrap it in an HttpRequest with the caller's listener and then set headers. The parse
 * methods decode the reply bytes, read its result parameter and return it, plus any extra fields,
 * in a string array. The instance fields hold one row's layout data set by the public constructor;
 * no static method reads them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class HttpRequestFactory {
  Rect2 bounds;
  int rowHeight;
  Font font;
  int index;
  Object target;

  /**
   * The owner argument is not kept; font starts as TextRenderer's default font and bounds as a
   * fresh Rect2.
   */
  public HttpRequestFactory(ComposeScreen owner, Object target, int index, int rowHeight) {

    this.bounds= new Rect2();
    this.font= TextRenderer.defaultFont;
    this.target= target;
    this.index= index;
    this.rowHeight= rowHeight;
  }

  private HttpRequestFactory() {
  }




  /**
   * Builds the form body as cat, title, sign and content, in that order, with each value passed
   * through UrlEncoder.encode with the true flag, then sends it as a form-urlencoded POST.
   */
  public static HttpRequest createPostRequest(String url, String content, String title, String sign, String category,
    PairListener listener) {

    String cat= category;
    String sig= sign;
    String ttl= title;
    String body= content;
    byte[] data;
    if (content == null) {
      data= null;
    } else {
      StringBuffer buffer= new StringBuffer();
      buffer.append("cat=");
      buffer.append(UrlEncoder.encode(cat, true));
      buffer.append("&title=");
      buffer.append(UrlEncoder.encode(ttl, true));
      buffer.append("&sign=");
      buffer.append(UrlEncoder.encode(sig, true));
      buffer.append("&content=");
      buffer.append(UrlEncoder.encode(body, true));
      byte[] encoded;
      // Content-Length below is taken from the length of these bytes, not from the string, so it
      // matches what is actually sent.
      encoded= DataInputReader.toBytes(buffer.toString());
      data= encoded;
    }
    byte[] payload= data;
    HttpRequest request;
    request= new HttpRequest(url, payload, listener, true);
    request.setMethod("POST");
    request.setHeader("User-Agent", System.getProperty("microedition.platform"));
    request.setHeader("Content-Length", new StringBuffer().append(payload.length).toString());
    request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    return request;
  }



  /**
   * POST with a zero-length body; Content-Length is set to 0 and no Content-Type header is sent.
   */
  public static HttpRequest createEmptyPost(String url, PairListener listener) {

    byte[] payload= new byte[0];
    HttpRequest request;
    request= new HttpRequest(url, payload, listener, true);
    request.setMethod("POST");

    request.setHeader("User-Agent", System.getProperty("microedition.platform"));
    request.setHeader("Content-Length", "0");

    return request;
  }

  /**
   * Wraps the file bytes in one multipart/form-data part named picFile, between an opening
   * boundary line and a closing boundary line. The same boundary string goes into the Content-Type
   * header, which is how the receiver splits the body.
   */
  public static HttpRequest createMultipartRequest(String url, byte[] fileData, PairListener listener) {

    String sep= "----------KghFcRizl283jC6kgx3EfQ";

    byte[] body;

    // A null fileData leaves the body null.
    if (fileData == null || sep == null) {
      body= null;
    } else {
      StringBuffer buffer= new StringBuffer();
      buffer.append("--");
      buffer.append(sep);
      buffer.append("\r\n");
      buffer.append("Content-Disposition:form-data;name=\"picFile\";");
      // Appending the current time in milliseconds gives each upload its own .jpg file name.
      String fileName= (new StringBuffer("qq")).append(System.currentTimeMillis()).append(".jpg").toString();
      buffer.append((new StringBuffer("filename=\"")).append(fileName).append("\"").toString());
      buffer.append("\r\n");

      buffer.append("Content-Type:image/jpg");
      buffer.append("\r\n");
      // The empty line after the part headers separates them from the raw file bytes.
      buffer.append("\r\n");
      byte[] bytes= buffer.toString().getBytes();

      StringBuffer footerBuffer= new StringBuffer();
      footerBuffer.append("\r\n");
      footerBuffer.append("--");
      footerBuffer.append(sep);
      // The closing delimiter is the boundary followed by two dashes, which marks the end of the
      // multipart body.
      footerBuffer.append("--\r\n");
      byte[] footer= footerBuffer.toString().getBytes();

      // header part, file bytes and closing boundary in one body
      byte[] combined= new byte[bytes.length + fileData.length + footer.length];
      // Copies the header bytes at offset 0, the file bytes right after them, and the footer after
      // both. For example, a 120-byte header and a 5000-byte file put the footer at offset 5120.
      TextUtil.copyRange(combined, 0, bytes, bytes.length);
      TextUtil.copyRange(combined, bytes.length, fileData, fileData.length);
      TextUtil.copyRange(combined, bytes.length + fileData.length, footer, footer.length);
      body= combined;
    }

    byte[] payload= body;
    HttpRequest request;
    request= new HttpRequest(url, payload, listener, true);
    request.setMethod("POST");
    request.setHeader("User-Agent", System.getProperty("microedition.platform"));
    request.setHeader("Content-Type", (new StringBuffer("multipart/form-data;boundary=")).append(sep).toString());
    request.setHeader("Connection", "close");
    return request;
  }

  /**
   * Returns {result, decoded url}, but the url slot is filled only when result parses to a number
   * of zero or more. So result=-2 gives {"-2", null}. An empty or non-numeric result returns null.
   */
  public static String[] parseResponse(byte[] data) {

    String[] array= new String[2];
    String text= TextUtil.readModifiedUtf(data, 0, data.length).trim();
    String result;
    result= TextUtil.getQueryParam("result", text);
    if (result.equals(""))
      return null;

    array[0]= result;
    int code;
    try {
      code= Integer.parseInt(result);
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
    if (code >= 0) {
      String encoded= TextUtil.getQueryParam("url", text).trim();
      array[1]= UrlEncoder.decode(encoded, true);
    }
    return array;
  }

  /**
   * A non-zero result gives {result}. Result 0 with num of zero or less gives {result, num}.
   * Otherwise the array is {result, num, name1..nameN} with each name URL-decoded, so
   * result=0&num=2&names=a,b gives {"0","2","a","b"}. Any exception is printed, and the array
   * built so far is returned, or null if none was built yet.
   */
  public static String[] parseListResponse(byte[] data) {

    String[] result= null;
    String text= TextUtil.readModifiedUtf(data, 0, data.length).trim();
    String status;
    status= TextUtil.getQueryParam("result", text);
    if (status.equals(""))
      return null;

    int number= 0;
    int count= 0;
    try {
      number= Integer.parseInt(status);
      if (number != 0) {
        result= new String[1];
        result[0]= status;
      } else {
        String countText;
        countText= TextUtil.getQueryParam("num", text);
        count= Integer.parseInt(countText);
        if (count <= 0) {
          result= new String[2];
          result[0]= status;
          result[1]= countText;
        } else {
          String names;
          names= TextUtil.getQueryParam("names", text);
          String[] parts= new String[count];
          result= new String[2 + count];
          result[0]= status;
          result[1]= countText;
          {
            // split the comma separated names into at most count parts
            String inputStr= names;
            String[] strAry= parts;
            // Name strings of 2560 characters or more are not split, so every parts entry stays
            // null.
            if (strAry != null && inputStr != null && inputStr.length() < 2560) {
              int filled= 0;
              while (true) {
                // Each comma ends one name, and the text after the last comma becomes the final
                // part. Splitting stops once count parts are filled, so extra names are dropped;
                // fewer names leave trailing entries null.
                int pos= inputStr.indexOf(',');
                if (pos == -1) {
                  strAry[filled++]= inputStr;
                  break;
                } else {
                  strAry[filled++]= inputStr.substring(0, pos);
                  if (filled == strAry.length) {
                    break;
                  }
                  inputStr= inputStr.substring(pos + 1);
                }
              }
            }
          }
          // Decoded names go into the result slots after the two leading entries, hence the offset
          // of 2.
          for (int counter= 0; counter < parts.length; counter++) {
            String encoded= parts[counter];
            encoded= UrlEncoder.decode(encoded, true);
            result[2 + counter]= encoded;
          }
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return result;
  }
}
