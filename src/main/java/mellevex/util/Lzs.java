/*
 * Compresses a char stream into an LZ77-style format and writes it to a Writer. The caller must
 * call SetWriter, Create, BeginWrite, then WriteBytes any number of times, and finally EndWrite.
 * Input goes into the circular pPattern buffer, and every position that has HashLength chars
 * available is hashed into chains (pRepStart heads, pRepLinks links). Each lookahead position is
 * matched against those chains. The code emits either a run of literals, written as a negative
 * length followed by the raw chars, or a positive length followed by a 2-byte distance back into
 * the window.
 */
package mellevex.util;

import java.io.Writer;

public  class Lzs {
	
	public Writer myout;
	
	public void SetWriter (Writer wr) {  myout=wr; }
	
	/**
	 * Emits the low LengthSize bytes of number, least significant first, one per char. For
	 * example, 300 with size 2 gives {44, 1], and -3 gives {0xFD, 0xFF} because the shift keeps
	 * the sign.
	 */
	char[] numberToLittleEndian(long number,int LengthSize) {
		char cLittleEndian[] = new char[LengthSize];
		for(int i=0;i<LengthSize;i++) {
			cLittleEndian[i]=(char)(number & (long)255);
			number=number>>8;
		}
		return cLittleEndian;
	}
	  
	void WriteDistance(short dist) {
		try {
			myout.write(numberToLittleEndian(dist,2));
		} 
		catch(Throwable t) {}
	}
	  
	void WriteLength(int len) {
		try {
			myout.write(numberToLittleEndian(len,LengthSize) );
		}
		catch(Throwable t) {}
	}
	  
	/**
	 * Combines HashLength chars from offset, wrapping at max_pattern, with XOR and multiply. The
	 * char arithmetic wraps at 16 bits, so the hash always indexes within the max_uns_short+1
	 * entries of pRepStart.
	 */
	char HashValue2(int offset)  {
		char hash = 0;
		int temp = HashLength;
		while(temp>0) {
			hash=(char)((long)hash ^ (long)pPattern[offset]) ;
			hash*=125;
			temp--;offset++;
			if(offset==max_pattern) offset=0;
		}
		return hash;
	}
	
	/**
	 * A match shorter than this many chars is not emitted, and the data is kept as literals
	 * instead.
	 */
	int CompressLength=7;
	int HashLength=7;
	/**
	 * Number of bytes in each length field; Create accepts only 1 or 2.
	 */
	int LengthSize=2;
	int max_uns_short=65535;
	char pPattern[]=null;
	/**
	 * Indexed by hash, this holds the newest window slot with that hash, or max_window when the
	 * chain is empty.
	 */
	char pRepStart[]=null;
	/**
	 * Indexed by window slot, this holds the previous slot with the same hash, forming the chain
	 * that the search walks.
	 */
	char pRepLinks[]=null;
	/**
	 * Window size and maximum match distance; it also serves as the "no entry" sentinel in both
	 * hash tables.
	 */
	int max_window;
	int max_pattern;
	/**
	 * Longest literal run or match a single length field can carry.
	 */
	int datalength;
	int patternpos;
	int patternstart;
	int patternstartlen;
	int patternend;
	int patternendlen;
	/**
	 * Start in pPattern of the literals not yet written; notsavedlen counts them.
	 */
	int notsaved;
	int notsavedlen;
	int SearchPos;
	int repstartm;
	int repstart;
	int repcur;
	int poscur;
	short repdist;
	short repdistm;
	/**
	 * Window slot (modulo max_window) that corresponds to patternpos.
	 */
	int poslink;
	int replen;
	int replenm;
	boolean bSearchInterrupted;
	boolean bFirst;
	char prev;
	
	static final String namelzs="LZS";

	public boolean Create(short max_window2) {
		boolean bRet=true;
		if(max_window2<=0)  return false;
		// A length field is signed, with negative values marking literal runs, so only 7 or 15
		// bits hold the count.
		if (LengthSize == 1) datalength=127;
		else if (LengthSize==2) datalength=32767;
		else return false;
		max_window=max_window2;
		// The buffer must hold both the retained history (up to max_window) and up to datalength
		// unwritten literals. For example, window 4096 with LengthSize 2 gives 2*32767 = 65534.
		if(datalength>max_window) max_pattern=2*datalength;
		else max_pattern = max_window + datalength;
		try {
			pPattern    =new char[max_pattern] ;
			pRepLinks   =new char[max_window]  ;
			pRepStart   =new char[max_uns_short+1] ;
		}
		catch(Throwable t)  { bRet=false;  }
		if(pPattern==null || pRepLinks==null || pRepStart==null  ) bRet=false;
		return bRet;
	}
	
	public boolean BeginWrite() {
		patternpos = 0;
		patternstart = 0;
		patternstartlen= 0;
		patternend = 0;
		patternendlen= 0;
		bSearchInterrupted=false;
		notsaved= 0;
		notsavedlen= 0;
		poslink = 0;
		bFirst=true;
		// Marks every hash chain as empty.
		if(pRepStart != null)   for(int i=0;i<=max_uns_short;i++)  pRepStart[i]=(char)max_window;
		try {
			// The header is "LZS" followed by the window size as two little-endian bytes.
			myout.write(namelzs);
			myout.write(numberToLittleEndian(max_window,2) );
			return true;
		}
		catch (Throwable t) {
			return false;
		} 
		
	}

	public boolean WriteBytes(char[] pStr) {
		return WriteBytes(pStr, pStr.length);
	}

	public boolean WriteBytes(String str) {
		return WriteBytes(str.toCharArray());
	}

	/**
	 * Null or empty input returns true; a negative count or one past the array's end returns
	 * false. Any exception, including a write failure, makes the method return false.
	 */
	public boolean WriteBytes(char[]  pStr, int nLength) {
		if (pStr==null || nLength==0) return true;
		if (nLength < 0 || nLength > pStr.length ) return false;
		int runend;
		int temp;
		int pos;
		int len;
		int linkpos;
		int startpos;
		char link;
		char hash;
		short dist;
		int nCur=0;
		boolean bRet=true;
		try {
	        while(nCur<nLength) 	{
	        	// Lookahead may grow only into space not used by the history or by unwritten
	        	// literals, whichever reaches further back.
	        	if(patternstartlen>notsavedlen) runend=max_pattern-patternstartlen;
	        	else runend = max_pattern-notsavedlen;
	        	while(nCur<nLength && patternendlen<runend) 	{
	            	pPattern[patternend]=pStr[nCur++];
	            	patternend++;
	            	if(patternend==max_pattern) patternend=0;
	            	patternendlen++;
	            	// While the lookahead is shorter than a hash, each new char completes the hash
	            	// string of a position that lies temp chars behind patternpos. For example,
	            	// patternendlen 3 gives temp 4. Such positions were skipped when they were
	            	// consumed, so they are chained here.
	            	if(patternendlen<HashLength && patternstartlen+patternendlen>=HashLength) {
	            		temp=HashLength-patternendlen;
	            		if(patternpos>=temp) pos=patternpos-temp;
	            		else pos = max_pattern-(temp-patternpos);
	            		if(poslink>=temp) link=(char)(poslink-temp);
	            		else link = (char)(max_window-(temp-poslink));
	   		            hash=HashValue2(pos);
	   		            pRepLinks[link]=pRepStart[hash];
			            pRepStart[hash]=link;
			            bFirst=false;
			            prev=pPattern[pos];
	            	}
	       		}
	        	boolean bStop = false;
	        	// A match search needs at least HashLength lookahead chars.
	        	while(patternendlen >= HashLength && bStop==false) {
	        		if(! bSearchInterrupted) {
	                    hash=HashValue2(patternpos);
	                    SearchPos=pRepStart[hash];
	                    // Distance back from the current slot to the chain head, wrapping around
	                    // the window ring.
	                    if(SearchPos != max_window) {
	                    	if(poslink>SearchPos) repdistm=(short)(poslink-SearchPos);
	                    	else repdistm =(short)(max_window-(SearchPos-poslink));
	                    }
	                    replen=0;
	                }
	                startpos = patternpos;
	                // a search interrupted by the end of the input is resumed where it stopped
	                boolean bResume = bSearchInterrupted;
	                bSearchInterrupted=false;
	                while(SearchPos != max_window && bSearchInterrupted==false ) {
	                	if(bResume == false)	{
	                		if(patternpos>=repdistm) repstartm=patternpos-repdistm;
	                		else repstartm = max_pattern-(repdistm-patternpos);
	                        repcur=repstartm;
	                        poscur=patternpos;
	                        replenm=0;
	                    }
	                	bResume=false;
	                	// Compares chars directly, so a hash collision only yields a short match.
	                	while(replenm<datalength && replenm<patternendlen) {
	                		if(pPattern[repcur]==pPattern[poscur]) {
	                			repcur++;
	                			if(repcur==max_pattern) repcur=0;
	                			poscur++;
	                			if(poscur==max_pattern) poscur=0;
	                			replenm++;
	                		}
	                		else break;
	                	}
	                	// A match that reaches the end of the lookahead but is still below
	                	// datalength might grow with more input. The search therefore pauses,
	                	// keeping repcur, poscur and replenm, and resumes on the next call.
	                	bSearchInterrupted=replenm<datalength && replenm==patternendlen;
	                	if(bSearchInterrupted == false) {
	                		// The match must be strictly longer to replace the best, so on a tie
	                		// the nearer candidate, found first, wins.
	                		if(replenm>=CompressLength && (replen==0||replenm>replen) ) {
	                			replen=replenm;
	                			repdist=repdistm;
	                			repstart=repstartm;
	                		}
	                		SearchPos=pRepLinks[SearchPos];
	                		if(SearchPos != max_window) {
	                			if(poslink>SearchPos) dist=(short)(poslink-SearchPos);
	                			else dist=(short)(max_window-(SearchPos-poslink));
	                		    // Chains run from newest to oldest, so each step must move further
	                		    // back and stay inside the history. Otherwise the walk ends, which
	                		    // also keeps it from following links to slots that have been
	                		    // reused.
	                		    if(dist>repdistm && dist<=patternstartlen) repdistm=dist;
	                		    else SearchPos=max_window;
	                		}
	                	}
	                }
	                if(bSearchInterrupted == false) {
	                    if(replen>0) {
	                    	// Pending literals are written before the match. Two writes handle a
	                    	// run that wraps past the end of pPattern.
	                    	if (notsavedlen>0) {
	                    		WriteLength(-notsavedlen);
	                    		len=notsavedlen;
	                    		if(len<max_pattern-notsaved) temp=len;
	                    		else temp=max_pattern-notsaved; 
	                    		myout.write(pPattern, notsaved,temp) ;
	                    		if(temp<len) myout.write(pPattern,0, len-temp) ;
	                    	}
	                    	WriteLength(replen);
	                    	WriteDistance(repdist);
	                    	patternpos += replen;
	                    	if(patternpos>=max_pattern) patternpos %= max_pattern;
	                    	notsaved=patternpos;
	                    	notsavedlen=0;
	                    	// runend now counts the positions consumed by this step.
	                    	runend=replen;
	                    }
	                    else  {
	                    	patternpos++;
	                        if(patternpos==max_pattern) patternpos=0;
	                        notsavedlen++;
	                        runend = 1;
	                        // A literal run is flushed as soon as it fills one length field.
	                        if(notsavedlen>=datalength) {
	                            WriteLength( -datalength);
	                            len=datalength;
	                            if(len<max_pattern-notsaved) temp=len;
	                    		else temp=max_pattern-notsaved; 
	                    		myout.write(pPattern, notsaved,temp) ;
	                    		if(len>temp) myout.write(pPattern,0, len-temp) ;
	                    		notsaved+=len;
	                    		if(notsaved>=max_pattern) notsaved %= max_pattern;
	                            notsavedlen-=len;
	                        }
	                    }
	                    len=patternstartlen+runend;
	                    // History beyond max_window is dropped. A hash head that still names a
	                    // dropped slot is reset to empty; linkpos starts at the slot of the oldest
	                    // history char.
	                    if(len > max_window) {
	                    	temp = len - max_window;
	                        pos=patternstart;
	                        patternstart += temp;
	                        if(patternstart>=max_pattern) patternstart %= max_pattern;
	                        if(poslink>=patternstartlen) linkpos=poslink-patternstartlen;
	                        else linkpos = max_window-(patternstartlen-poslink);
	                        while(pos!=patternstart) {
	                            hash=HashValue2(pos);
	                            if(pRepStart[hash]==(char)linkpos) pRepStart[hash]=(char)max_window ;
	                            pos++;
	                            if(pos==max_pattern) pos=0;
	                            linkpos++;
	                            if(linkpos==max_window) linkpos=0;
	                        }
	                        patternstartlen=max_window;
	                    }
	                    else patternstartlen += runend;
	                    // Only consumed positions whose full HashLength string is present are
	                    // chained now. For example, patternendlen 9 with runend 5 gives min(3, 5)
	                    // = 3.
	                    if (patternendlen >= HashLength) temp =patternendlen - HashLength + 1;
	                    else temp = 0;
	                    if (temp > runend) temp = runend;
	                    patternendlen -= runend;
	                    pos = startpos;
	                    len = startpos + temp;
	                    if (len >= max_pattern) len %= max_pattern;
	                    linkpos = poslink ;
	                    bFirst=true;
	                    while(pos!=len) {
	                        // Inside a run of identical chars, only the first position is chained,
	                        // which keeps chains short.
	                        if(bFirst==true || prev != pPattern[pos]) {
	                            hash=HashValue2(pos);
	                            pRepLinks[linkpos]=pRepStart [hash];
	                            pRepStart [hash]=(char)linkpos ;
	                        }
	                        prev=pPattern[pos];
	                        bFirst=false;
	                        pos++;
	                        if(pos==max_pattern) pos=0;
	                        linkpos++;
	                        if(linkpos==max_window) linkpos=0;
	                    }
	                    poslink += runend ;
	                    if(poslink >= max_window) poslink %= max_window;
	                }
	                // A paused search leaves this loop so the outer loop can take more input, or
	                // return if the input is used up.
	                bStop = bSearchInterrupted;
	            }
	        }
		}
		catch (Throwable t) {
			bRet=false;
		}
        return bRet;
	}
	
	/**
	 * Settles any paused search, then writes every remaining lookahead char as literals. It
	 * returns false if any exception occurs.
	 */
	public boolean EndWrite() {
		int temp;
		boolean bRet=true;
		try {
	        // When the input ran out, the paused candidate is judged as final, the same way
	        // WriteBytes judges it.
	        if(bSearchInterrupted==true) {
	        	if(replenm>=CompressLength && (replen==0||replenm>replen) ) {
	        		replen=replenm;
	        		repdist=repdistm;
	        		repstart=repstartm;
	        	}
	        	if(replen>0)  {
	        		if(notsaved!=patternpos) {
	        			WriteLength((int)(-notsavedlen) );
	        			if(notsavedlen<max_pattern-notsaved) temp=notsavedlen;
	        			else temp=max_pattern-notsaved;
	        			myout.write(pPattern, notsaved,temp) ;
	        			if(temp<notsavedlen) myout.write(pPattern,0, notsavedlen-temp) ;
	        		}
	        		WriteLength((int) replen);
	        		WriteDistance (repdist);
	        		patternpos = (patternpos + replen)%max_pattern;
	        		notsaved=patternpos;
	        		notsavedlen=0;
	        		patternendlen=0;
	        	}
	        }
	        // Leftover lookahead joins the pending literals.
	        notsavedlen+=patternendlen;
	        if(notsavedlen>0) {
	        	while(notsavedlen>0)  {
	        		temp = notsavedlen;
	        		if(temp>datalength) temp=datalength;
	        		// Each block is capped at datalength and at the buffer's end, so it is a
	        		// single contiguous write. For example, 40000 pending chars with datalength
	        		// 32767 are written as 32767 and then 7233, split further if they wrap.
	        		if (max_pattern-notsaved < (long)temp) temp=max_pattern-notsaved;
	        		WriteLength( -temp);
	        		myout.write(pPattern, notsaved,temp);
	        		notsaved = (notsaved+temp)%max_pattern;
	        		notsavedlen-=temp;
	        	}
	        }
		}
		catch (Throwable t) {
			bRet=false;
		}
		return bRet;
	}
	
}
