package mellevex.util;

import java.util.Properties;

public class GetOpt {
 String optstr,opt,optarg;
 String[] arg;
 int currentArg,lengthArg;
 boolean bEnd=false;
 Properties prpOpts;
 int errorCode;

 private void parseNext()
 {
   opt=null;optarg=null;
   String next=null;

   try{ next=arg[currentArg]; }
   catch(Throwable t){}

   if (next==null) { bEnd=true; return; }

   if (next.equals("--")){ bEnd=true;currentArg++;return; }
   if (next.equals("-"))	{ bEnd=true;return; }
   if (!next.startsWith("-"))	{ bEnd=true;return; }

   // if we are here, so there was option
   // or it is malformed
   currentArg++;
   opt=""+next.charAt(1);

   int startOfArg=2;

   String optInfo=prpOpts.getProperty(opt);

   if (null == optInfo) { errorCode=1;opt=null;return; }
   if ("T" == optInfo)
   {
      // so there should be parameter
      if (next.length()==2)
      {
	startOfArg=0;
	try{ next=arg[currentArg++]; }
	catch(Throwable t){ next=null; }
      }
      if (next!=null) optarg=next.substring(startOfArg);
      if (optarg==null) { errorCode=2;return;}
   }
 } // private void parseNext()

 private void parseOptString(String strOpt)
 {
	strOpt+='#';
	prpOpts=new Properties();
	for (int i=0;i<strOpt.length()-1;i++)
	{
		char c=strOpt.charAt(i);
		if (Character.isLetter(c))
			if (':'==strOpt.charAt(i+1))
			{
				i++;
				prpOpts.setProperty(""+c,"T");
			}
			else
				prpOpts.setProperty(""+c,"F");
	}// for
 }

 public GetOpt(String[] torturedArguments,String strPossibleArgs)
 {
  arg=torturedArguments;lengthArg=arg.length;currentArg=0;errorCode=0;
  parseOptString(strPossibleArgs);
 }

 public String getNextOption()
 {
  // it is assumed that there are only comparable parameters
  // before not comparable
  // so after first not comparable parameter all others belongs to him
  parseNext();
  return opt;
 }

 public String getArgument()
 {
   return optarg;
 }

 public String getNextParameter()
 {
   String paramName=null;
   try{ paramName=arg[currentArg++]; }
   catch(Throwable t){}
   return paramName;
 }

 public int getError() { return errorCode;}
}
