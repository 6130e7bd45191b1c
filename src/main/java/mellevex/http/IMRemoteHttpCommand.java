/*
 * Runs one HTTP request at a time on a background thread and waits up to a timeout in
 * milliseconds. Each call or getToStream overload loads post data, headers and an optional
 * multipart body or output stream into the shared HttpHelper. doCall then starts a
 * RemoteCommandThread and polls the helper's finished flag, and the result is read back from the
 * helper, so all calls on one instance share that state.
 */
package mellevex.http;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class IMRemoteHttpCommand {
	HttpHelper helper;
	/**
	 * Wait limit in milliseconds used by doCall; setTimeout changes it.
	 */
	long timeout=30000;

	public IMRemoteHttpCommand(URL dest)
	{
		helper=new HttpHelper();
		helper.url=dest;
		
	}
	
	// does not throw; URL construction errors are only logged
	public IMRemoteHttpCommand(String protocol,String hostname, int port,String target)
	{
		helper=new HttpHelper();
		// On IOException, helper.url is left unassigned.
		try {
			helper.url= IMProxy.createURL(protocol,hostname,port,target);
		} catch (IOException ioe)
		{
			try {
				Helper.ERRORLOG("IMRemoteHttpCommand","An exception caught while constructing URL for "+protocol+"://"+hostname+":"+port+"/"+target+" :: "+Helper.throwable2String(ioe));
			} catch (Throwable t) { }
		}
		
	}
	

	
	private void doCall(byte[] postData,Properties requestHeaders,Properties responseHeaders)
	{
		// Reset per-call fields so that a previous call's finished flag or response cannot end
		// this wait early.
		helper.postData=postData;
		helper.requestHeaders=requestHeaders;
		helper.responseHeaders=responseHeaders;
		helper.finished=false;
		helper.elapsed=0;
		helper.response=null;
		
		RemoteCommandThread er=new RemoteCommandThread(helper);
		
		Thread runner=new Thread(er);
		runner.start();
		
		try {
			// elapsed grows by 50 per sleep rather than by wall time, so the default 30000 gives
			// about 600 polls and may wait somewhat longer.
			while (true)
			{
				if ( (helper.finished) || (helper.elapsed>=timeout) )
					break;
				Thread.sleep(50);
				helper.elapsed+=50;
			}
		} catch (InterruptedException ie) {;}
		// in case we do definitively time out, destroy the thread and set a respective mark into the response header!
		if (!helper.finished)
		{			
			// The worker is only interrupted, not joined, so it may still be running after this
			// returns.
			try { runner.interrupt(); } catch (Throwable ignored) { ; }
			if (responseHeaders!=null)
				responseHeaders.setProperty("IM_INTERRUPTED","true");
		}
		
	}
	
	public String call(byte[] postData,Properties requestHeaders,Properties responseHeaders)
	{
		doCall(postData,requestHeaders,responseHeaders);
		// Still null unless the worker set a response before the wait ended.
		return helper.response;
	}

	public String call(String postData,Properties requestHeaders,Properties responseHeaders)
	{
		return call((postData==null ? null : postData.getBytes()),requestHeaders,responseHeaders);
	}	

	
	public String call(MultipartRequest multipartData,Properties requestHeaders,Properties responseHeaders)
	{
		IMEnv.debugLog("IMRemoteHttpCommand::call() multipart request");
		helper.multipartRequest=multipartData;
		// The cast selects the byte[] overload, and null post data leaves the body to the
		// multipart request.
		return call((byte[])null,requestHeaders,responseHeaders);
	}
	
	
	
	public boolean getToStream(OutputStream in,byte[] postData,Properties requestHeaders,Properties responseHeaders)
	{
		helper.outStream=in;
		doCall(postData,requestHeaders,responseHeaders);
		// True only if helper.outStream is still non-null after the call.
		return (helper.outStream!=null);
	}
	
	public boolean getToStream(OutputStream in,String postData,Properties requestHeaders,Properties responseHeaders)
	{
		return getToStream(in,(postData==null ? null : postData.getBytes()),requestHeaders,responseHeaders);
	}	

	
	public boolean getToStream(OutputStream in,MultipartRequest multipartData,Properties requestHeaders,Properties responseHeaders)
	{
		helper.multipartRequest=multipartData;
		return getToStream(in,(byte[])null,requestHeaders,responseHeaders);
	}



	
	public void setTimeout(long newValue)
	{
		timeout=newValue; 
	}
	
}
