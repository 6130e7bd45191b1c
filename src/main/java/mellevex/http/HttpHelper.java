/*
 * Mutable holder for one HTTP exchange's inputs (URL, post data, multipart request, request
 * headers) and its outputs, completion flag and elapsed time.
 */
package mellevex.http;

import mellevex.util.MultipartRequest;

import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

// local assistance class

class HttpHelper
{
	public URL url=null;
	public byte[] postData=null;
	public MultipartRequest multipartRequest=null;
	public Properties requestHeaders=null;
	public Properties responseHeaders=null;
	public String response=null;
	public OutputStream outStream=null;
	public boolean finished=false;
	public long elapsed=0;
}
