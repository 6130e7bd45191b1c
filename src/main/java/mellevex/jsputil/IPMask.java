/*
 * Parses an IPv4 pattern into a 32-bit address and mask held in longs, and tests whether another
 * pattern falls inside it. An octet written as "*" matches anything, and an optional part after
 * "/" replaces the per-octet mask with either a prefix length or a dotted mask. The stored address
 * keeps only the masked bits.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;

public class IPMask {
    long ip;
    long mask;

    public IPMask() {
        ip = mask = 0;
    }

    public IPMask(String input) throws IMException {
	int quinput = 0x100;
        ip = mask = 0;

	for (int i = 0; i < 4; i++) {
	  String tmp;
	  if (i < 3) {
            int pm = input.indexOf(".");
            if (pm == -1) {
                // forces a NumberFormatException for a missing dot
                Integer.parseInt(".");
            }
            tmp = input.substring(0, pm);
            input = input.substring(pm + 1);
	  } else {
            int pm = input.indexOf("/");
            if (pm == -1) {
	      tmp = input;
	      input = "";
            } else {
	      tmp = input.substring(0, pm);
	      input = input.substring(pm + 1);
            }
	  }

	  int localip, localmask;
	  if (tmp.equals("*")) {
	    localip = 0;
	    localmask = 0;
	  } else {
	    localip = Integer.parseInt(tmp);
	    localmask = quinput - 1;
	  }
	  ip = (ip << 8) + localip;
	  mask = (mask << 8) + localmask;
	} // for

	if (! input.equals("")) {
          // there is a specific mask
	  String origmask = input;

          // For "/24" the formula gives 4294967295 - 256 + 1, which is 0xFFFFFF00, and "/0" gives
          // 0.
          if (input.indexOf(".") == -1) {
	    // just one number after the /
                mask = 4294967295L - (1L << (32 - Integer.parseInt(input))) + 1L;
	  } else {
	    // old style, like 255.255.255.0
	    mask = 0;
            for (int i = 0; i < 3; i++) {
	      int slash = input.indexOf(".");

	      if (slash < 0) {
		throw new IMException("Invalid ipmask (" + origmask +
				      "), it should contain three dots.");
	      }

	      String tmp = input.substring(0, slash);
	      input = input.substring(slash + 1);
	      mask = (mask << 8) + Integer.parseInt(tmp);
	    } // for
	    mask = (mask << 8) + Integer.parseInt(input);
	  }
	  // the mask bits must be contiguous ones followed by zeros
	  int maskbin = (int) mask;
	  if (((maskbin >> 1) & maskbin) != maskbin) {
            throw new IMException
	      ("Invalid format for IP mask: " + origmask);
	  }
      } // if (! input.equals(""))
      
      ip = ip & mask;
    }

    public boolean contains(IPMask newmask) {
      // This mask must be a subset of the other's, so a /16 can contain a /24 but a /24 never
      // contains a /16; then both addresses must agree on this mask's bits.
      if ((mask & newmask.getMask()) != mask) {
	return false;
      } else {
	boolean contained =
	  ((newmask.getIP() & mask) == (ip & mask));
	return contained;
      }
    }

  @Override
  public String toString() {
    return "" +
      (long)(ip/256/256/256) + "." +
      (long)((ip/256/256) & 255) + "." +
      (long)((ip/256) & 255) + "." +
      (long)(ip & 255) + "/" +
      (long)(mask/256/256/256) + "." +
      (long)((mask/256/256) & 255) + "." +
      (long)(mask/256 & 255) + "." +
      (long)(mask & 255);
  }

  public long getIP() {
    return ip;
  }

  public long getMask() {
    return mask;
  }

}
